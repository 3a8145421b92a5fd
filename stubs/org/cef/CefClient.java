// Stand-in for org.cef.CefClient (MCEF mod).
package org.cef;

import java.util.ArrayList;
import java.util.List;

import org.cef.handler.CefLifeSpanHandler;

public final class CefClient {
    public final List<CefLifeSpanHandler> lifeSpanHandlers = new ArrayList<>();

    public void addLifeSpanHandler(CefLifeSpanHandler handler) { lifeSpanHandlers.add(handler); }
}
