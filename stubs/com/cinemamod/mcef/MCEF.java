// Stand-in for com.cinemamod.mcef.MCEF (MCEF mod).
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;

public final class MCEF {
    public static final List<MCEFBrowser> browsers = new ArrayList<>();
    private static final MCEFClient client = new MCEFClient();
    private static boolean initialized;

    public static boolean isInitialized() { return initialized; }

    public static boolean initialize() {
        initialized = true;
        return true;
    }

    /**
     * Stub browsers load no page; each one is also kept in browsers.
     */
    public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        MCEFBrowser browser = new MCEFBrowser(url, transparent, width, height);
        browsers.add(browser);
        return browser;
    }

    public static MCEFClient getClient() { return client; }
}
