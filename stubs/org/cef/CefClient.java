// Stand-in for org.cef.CefClient (MCEF mod).
package org.cef;

import org.cef.handler.CefLifeSpanHandler;

public final class CefClient {
    public void addLifeSpanHandler(CefLifeSpanHandler handler) { }
}
