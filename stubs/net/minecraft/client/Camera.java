// Stand-in for net.minecraft.client.Camera (Minecraft 1.21.1): placed at the local player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
    }
}
