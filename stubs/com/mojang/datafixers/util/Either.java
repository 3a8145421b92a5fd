// Stand-in for com.mojang.datafixers.util.Either (Mojang DataFixerUpper).
package com.mojang.datafixers.util;

import java.util.function.Consumer;

public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) { this.left = left; this.right = right; }
    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null); }
    /**
     * A null left value is skipped here, unlike in DataFixerUpper.
     */
    public Either<L, R> ifLeft(Consumer<? super L> action) { if (left != null) action.accept(left); return this; }
    @Override public String toString() { return left != null ? "Left[" + left + "]" : "Right[" + right + "]"; }
}
