// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft 1.21.1): sounds are ignored.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) { }
}
