// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Mojang blaze3d, Minecraft 1.21.1): a real matrix stack.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) { stack.peek().pose.scale(x, y, z); }
    public void mulPose(Quaternionf rotation) { stack.peek().pose.rotate(rotation); }
    public void pushPose() { stack.push(new Pose(new Matrix4f(stack.peek().pose))); }

    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }

    /**
     * Only the position matrix; the real Pose also keeps a normal matrix.
     */
    public record Pose(Matrix4f pose) { }
}
