// Stand-in for net.minecraft.Util (Minecraft 1.21.1).
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "IO-Worker"); t.setDaemon(true); return t; });

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService ioPool() { return IO_POOL; }
    public static OS getPlatform() { return OS.HOST; }

    // Opening records the request only; tests read OPENED.
    public enum OS {
        /**
         * A single constant; the real enum names each host OS family.
         */
        HOST;
        public static final List<String> OPENED = new CopyOnWriteArrayList<>();
        public void openFile(File file) { OPENED.add(file.getPath()); }
        public void openUri(String uri) { OPENED.add(uri); }
    }
}
