// Stand-in for com.mojang.blaze3d.platform.Window (Mojang blaze3d, Minecraft 1.21.1): size and GUI scale only.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed starting size; the real window's size comes from GLFW.
     */
    private int width = 1280, height = 720;
    private double guiScale = 2;

    public void resize(int width, int height, double guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
