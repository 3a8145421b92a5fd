// Stand-in for com.cinemamod.mcef.MCEFBrowser (MCEF mod).
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;

public final class MCEFBrowser {
    private static int nextTextureId = 1;

    public final List<String> history = new ArrayList<>();
    public int index = -1;
    public boolean loading;
    public boolean closed;
    private final Renderer renderer = new Renderer(nextTextureId++);

    MCEFBrowser(String url, boolean transparent, int width, int height) {
        loadURL(url);
    }

    public Renderer getRenderer() { return renderer; }
    public boolean isLoading() { return loading; }
    public boolean canGoBack() { return index > 0; }
    public boolean canGoForward() { return index < history.size() - 1; }
    public String getURL() { return index < 0 ? "" : history.get(index); }

    /**
     * No page is loaded here and loading stays false; the stub only keeps a history list.
     */
    public void loadURL(String url) {
        history.subList(index + 1, history.size()).clear();
        history.add(url);
        index = history.size() - 1;
    }

    public void goBack() { if (canGoBack()) index--; }
    public void goForward() { if (canGoForward()) index++; }
    /**
     * Reload, resize, focus, input and JavaScript do nothing in this stub.
     */
    public void reload() { }
    public void resize(int width, int height) { }
    public void setFocus(boolean focused) { }
    public void sendMouseMove(int x, int y) { }
    public void sendMousePress(int x, int y, int button) { }
    public void sendMouseRelease(int x, int y, int button) { }
    public void sendMouseWheel(int x, int y, double amount, int modifiers) { }
    public void sendKeyPress(int keyCode, long scanCode, int modifiers) { }
    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) { }
    public void sendKeyTyped(char character, int modifiers) { }
    public void executeJavaScript(String code, String url, int line) { }
    public void close() { closed = true; }

    public static final class Renderer {
        private final int textureId;

        Renderer(int textureId) { this.textureId = textureId; }

        public int getTextureID() { return textureId; }
    }
}
