// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (Minecraft 1.21.1): sounds are ignored.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
