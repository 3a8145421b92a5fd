// Stand-in for org.cef.handler.CefLifeSpanHandler (MCEF mod).
package org.cef.handler;

public interface CefLifeSpanHandler {
    boolean onBeforePopup(Object browser, Object frame, String url, String frameName);
}
