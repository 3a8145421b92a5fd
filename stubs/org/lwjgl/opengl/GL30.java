// Stand-in for org.lwjgl.opengl.GL30 (LWJGL 3.3.3): no-op; nothing is drawn.
package org.lwjgl.opengl;

public class GL30 extends GL12 {
    public static void glGenerateMipmap(int target) { }
}
