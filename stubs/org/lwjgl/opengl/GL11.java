// Stand-in for org.lwjgl.opengl.GL11 (LWJGL 3.3.3): constants only; nothing is drawn.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1;
}
