// Stand-in for org.lwjgl.opengl.GL12 (LWJGL 3.3.3): constants only; nothing is drawn.
package org.lwjgl.opengl;

public class GL12 extends GL11 {
    public static final int GL_TEXTURE_MAX_LEVEL = 0x813D;
}
