// Stand-in for net.minecraft.core.Holder (Minecraft 1.21.1).
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
