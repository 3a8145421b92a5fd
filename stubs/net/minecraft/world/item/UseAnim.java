// Stand-in for net.minecraft.world.item.UseAnim (Minecraft 1.21.1).
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK }
