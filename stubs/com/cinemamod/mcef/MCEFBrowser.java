// Stand-in for com.cinemamod.mcef.MCEFBrowser (MCEF mod).
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;

public final class MCEFBrowser {
    private static int nextTextureId = 1;

    public final boolean transparent;
    public final List<String> history = new ArrayList<>();
    public final List<String> input = new ArrayList<>();
    public final StringBuilder typed = new StringBuilder();
    public final List<String> scripts = new ArrayList<>();
    public int index = -1;
    public int width;
    public int height;
    public int reloads;
    public boolean focused;
    public boolean loading;
    public boolean closed;
    private final Renderer renderer = new Renderer(nextTextureId++);

    MCEFBrowser(String url, boolean transparent, int width, int height) {
        this.transparent = transparent;
        this.width = width;
        this.height = height;
        loadURL(url);
    }

    public Renderer getRenderer() { return renderer; }
    public boolean isLoading() { return loading; }
    public boolean canGoBack() { return index > 0; }
    public boolean canGoForward() { return index < history.size() - 1; }
    public String getURL() { return index < 0 ? "" : history.get(index); }

    public void loadURL(String url) {
        history.subList(index + 1, history.size()).clear();
        history.add(url);
        index = history.size() - 1;
    }

    public void goBack() { if (canGoBack()) index--; }
    public void goForward() { if (canGoForward()) index++; }
    public void reload() { reloads++; }
    public void resize(int width, int height) { this.width = width; this.height = height; }
    public void setFocus(boolean focused) { this.focused = focused; }
    public void sendMouseMove(int x, int y) { input.add("move " + x + " " + y); }
    public void sendMousePress(int x, int y, int button) { input.add("press " + x + " " + y + " " + button); }
    public void sendMouseRelease(int x, int y, int button) { input.add("release " + x + " " + y + " " + button); }
    public void sendMouseWheel(int x, int y, double amount, int modifiers) { input.add("wheel " + x + " " + y + " " + amount + " " + modifiers); }
    public void sendKeyPress(int keyCode, long scanCode, int modifiers) { input.add("key " + keyCode + " " + scanCode + " " + modifiers); }
    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) { input.add("keyup " + keyCode + " " + scanCode + " " + modifiers); }
    public void sendKeyTyped(char character, int modifiers) { typed.append(character); }
    public void executeJavaScript(String code, String url, int line) { scripts.add(code); }
    public void close() { closed = true; }

    public static final class Renderer {
        private final int textureId;

        Renderer(int textureId) { this.textureId = textureId; }

        public int getTextureID() { return textureId; }
    }
}
