// Stand-in for com.mojang.serialization.MapCodec (Mojang DataFixerUpper); a marker, nothing is encoded with it.
package com.mojang.serialization;

import java.util.function.Supplier;

public final class MapCodec<A> {
    public static <A> MapCodec<A> unit(A value) { return new MapCodec<>(); }
    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>(); }
}
