// Stand-in for com.cinemamod.mcef.MCEFClient (MCEF mod).
package com.cinemamod.mcef;

import org.cef.CefClient;

public final class MCEFClient {
    private final CefClient handle = new CefClient();

    public CefClient getHandle() { return handle; }
}
