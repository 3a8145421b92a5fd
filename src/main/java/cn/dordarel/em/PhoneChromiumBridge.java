/*
 * Reaches the optional MCEF Chromium library only through reflection, so the mod can load without
 * it. Static methods detect the library, drive its initialization and create browsers. Most
 * failures write a message to the shared diagnostic field and return false, while create and
 * Browser operations throw IllegalStateException instead. create requires MCEF to be initialized
 * first. installPopupRedirect registers one CEF lifespan handler proxy and afterwards only
 * repoints it at the browser installed most recently, so popup URLs from that browser are routed
 * to its handler.
 */
package cn.dordarel.em;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.neoforged.fml.ModList;

final class PhoneChromiumBridge {
    /**
     * The mod list is checked for this id before any MCEF class is looked up.
     */
    static final String MCEF_MOD_ID = "mcef";

    private static final String MCEF_CLASS = "com.cinemamod.mcef.MCEF";
    private static final String MCEF_BROWSER_CLASS = "com.cinemamod.mcef.MCEFBrowser";
    private static final String MCEF_CLIENT_CLASS = "com.cinemamod.mcef.MCEFClient";
    private static final String LIFESPAN_HANDLER_CLASS = "org.cef.handler.CefLifeSpanHandler";
    /**
     * Holds the latest status or error message. It is volatile because it is written both inside
     * and outside synchronized methods.
     */
    private static volatile String diagnostic = "尚未检测浏览器后端";
    /**
     * These two fields are read from the CEF callback without locking, hence volatile. They are
     * cleared together when that browser closes.
     */
    private static volatile Object activePopupBrowser;
    private static volatile PopupRedirectHandler activePopupHandler;
    /**
     * Guarded by the class lock; once it is true, the proxy is never added again.
     */
    private static boolean popupProxyInstalled;

    private PhoneChromiumBridge() {
    }

    /**
     * Checks the mod list, then checks that both core MCEF classes can be found without running
     * their static initializers. A failure records the reason, but a success leaves the previous
     * diagnostic unchanged.
     */
    static boolean isPresent() {
        if (!ModList.get().isLoaded(MCEF_MOD_ID)) {
            diagnostic = "未安装 MCEF 浏览器联动；可在 Modrinth 下载 MCEF（NeoForge 1.21.1）放进 mods 文件夹";
            return false;
        }
        try {
            Class.forName(MCEF_CLASS, false, PhoneChromiumBridge.class.getClassLoader());
            Class.forName(MCEF_BROWSER_CLASS, false, PhoneChromiumBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            diagnostic = "MCEF 类库不可用：" + rootMessage(exception);
            return false;
        }
    }

    /**
     * Only refreshes the diagnostic; the actual startup is deferred to initialize().
     */
    static void configureSecureBrowsing() {
        if (isPresent()) {
            diagnostic = "MCEF 浏览器联动已加载，打开浏览器时将自动初始化";
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both start MCEF. Returns true at once if MCEF
     * already reports that it is initialized. Otherwise anything but Boolean.TRUE from initialize
     * counts as still in progress, and the caller can retry later.
     */
    static synchronized boolean initialize() {
        if (!isPresent()) {
            return false;
        }
        try {
            Class<?> mcef = Class.forName(MCEF_CLASS);
            if (Boolean.TRUE.equals(mcef.getMethod("isInitialized").invoke(null))) {
                return true;
            }
            Object result = mcef.getMethod("initialize").invoke(null);
            if (Boolean.TRUE.equals(result)) {
                diagnostic = "MCEF Chromium 内核已就绪";
                return true;
            }
            diagnostic = "MCEF 正在初始化；首次启动会下载浏览内核，请耐心等待";
            return false;
        } catch (ReflectiveOperationException | LinkageError exception) {
            diagnostic = "MCEF 初始化失败：" + rootMessage(exception);
            return false;
        }
    }

    static boolean isInitialized() {
        if (!isPresent()) {
            return false;
        }
        try {
            Class<?> mcef = Class.forName(MCEF_CLASS);
            return Boolean.TRUE.equals(mcef.getMethod("isInitialized").invoke(null));
        } catch (ReflectiveOperationException | LinkageError exception) {
            diagnostic = "无法读取 MCEF 初始化状态：" + rootMessage(exception);
            return false;
        }
    }

    /**
     * True only while MCEF is installed but not yet initialized.
     */
    static boolean isInitializationAllowed() {
        return isPresent() && !isInitialized();
    }

    static String diagnostic() {
        return diagnostic;
    }

    /**
     * Class.forName either returns a class or throws, so the result is true whenever the id is
     * loaded or the class resolves.
     */
    static boolean isVulkanModPresent() {
        try {
            return ModList.get().isLoaded("vulkanmod")
                    || Class.forName("vulkanmod.client.VulkanMod", false,
                    PhoneChromiumBridge.class.getClassLoader()) != null;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Throws with the current diagnostic unless MCEF is initialized. Width and height are raised
     * to at least 1, so a 0×0 request becomes 1×1.
     */
    static synchronized Browser create(String url, int width, int height) {
        if (!isInitialized()) {
            throw new IllegalStateException(diagnostic);
        }
        try {
            Class<?> mcef = Class.forName(MCEF_CLASS);
            Object handle = mcef.getMethod("createBrowser", String.class, boolean.class, int.class, int.class)
                    .invoke(null, url, false, Math.max(1, width), Math.max(1, height));
            diagnostic = "MCEF Chromium 浏览器已就绪";
            return new Browser(handle);
        } catch (ReflectiveOperationException | LinkageError exception) {
            diagnostic = "创建 MCEF 浏览器失败：" + rootMessage(exception);
            throw new IllegalStateException(diagnostic, exception);
        }
    }

    interface PopupRedirectHandler {
        void onPopupUrl(String url);
    }

    /**
     * The active browser and handler are replaced on every call, even when proxy registration then
     * fails, so the last caller wins. The client lookup and addLifeSpanHandler run only until one
     * registration succeeds.
     */
    static synchronized boolean installPopupRedirect(Browser browser, PopupRedirectHandler handler) {
        activePopupBrowser = browser.rawHandle();
        activePopupHandler = handler;
        try {
            if (!popupProxyInstalled) {
                Object mcefClient = Class.forName(MCEF_CLASS).getMethod("getClient").invoke(null);
                Object cefClient = Class.forName(MCEF_CLIENT_CLASS).getMethod("getHandle").invoke(mcefClient);
                Class<?> handlerClass = Class.forName(LIFESPAN_HANDLER_CLASS);
                Object proxy = Proxy.newProxyInstance(
                        PhoneChromiumBridge.class.getClassLoader(),
                        new Class<?>[]{handlerClass},
                        PhoneChromiumBridge::onLifeSpanEvent
                );
                cefClient.getClass().getMethod("addLifeSpanHandler", handlerClass).invoke(cefClient, proxy);
                popupProxyInstalled = true;
            }
            diagnostic = "MCEF 新窗口链接已改为在当前页面打开";
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            diagnostic = "注册网页弹窗拦截失败：" + rootMessage(exception);
            return false;
        }
    }

    /**
     * Handles every method called on the proxy. For onBeforePopup with four arguments, it compares
     * the browser argument to the active handle by identity. On a match it forwards the third
     * argument as the URL, skipping blank ones, and returns TRUE, which in CEF's lifespan contract
     * cancels the popup window. Popups from other browsers get FALSE.
     */
    private static Object onLifeSpanEvent(Object proxy, Method method, Object[] arguments) {
        if ("onBeforePopup".equals(method.getName()) && arguments != null && arguments.length == 4) {
            if (arguments[0] != null && arguments[0] == activePopupBrowser) {
                String url = arguments[2] == null ? "" : arguments[2].toString();
                // Copied to a local so that a concurrent close cannot null the handler between the
                // check and the call.
                PopupRedirectHandler handler = activePopupHandler;
                if (handler != null && !url.isBlank()) {
                    handler.onPopupUrl(url);
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        // Other lifespan callbacks get a neutral default for their return type
        Class<?> returnType = method.getReturnType();
        // A proxy returning null for a primitive return type would throw, so each primitive type
        // gets a zero or false.
        if (returnType == boolean.class) {
            return Boolean.FALSE;
        }
        if (returnType == int.class) {
            return Integer.valueOf(0);
        }
        if (returnType == long.class) {
            return Long.valueOf(0L);
        }
        if (returnType == float.class) {
            return Float.valueOf(0F);
        }
        if (returnType == double.class) {
            return Double.valueOf(0D);
        }
        return null;
    }

    /**
     * Unwraps one InvocationTargetException level and falls back to the class name for a null or
     * blank message. For example, a wrapped NullPointerException without a message yields
     * "NullPointerException".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        if (current instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            current = invocation.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Wraps one MCEF browser object and resolves each MCEFBrowser method by name on every call.
     * After close the handle is null, so operations return null or their defaults (0, false, "")
     * instead of calling MCEF.
     */
    static final class Browser {
        private final Class<?> browserClass;
        private Object handle;
        private boolean closed;

        /**
         * A failure to load the class propagates to create, which reports it as a creation
         * failure.
         */
        private Browser(Object handle) throws ReflectiveOperationException {
            this.handle = handle;
            this.browserClass = Class.forName(MCEF_BROWSER_CLASS);
        }

        Object rawHandle() {
            return handle;
        }

        boolean isTextureReady() {
            return textureId() > 0;
        }

        /**
         * A positive id means a texture exists; a missing renderer or a non-Number id gives 0. A
         * getRenderer failure throws through invoke, while a getTextureID failure only updates the
         * diagnostic.
         */
        int textureId() {
            Object value = invoke("getRenderer");
            if (value == null) {
                return 0;
            }
            try {
                Object texture = value.getClass().getMethod("getTextureID").invoke(value);
                return texture instanceof Number number ? number.intValue() : 0;
            } catch (ReflectiveOperationException | LinkageError exception) {
                diagnostic = "读取 MCEF 浏览器纹理失败：" + rootMessage(exception);
                return 0;
            }
        }

        boolean isLoading() {
            return Boolean.TRUE.equals(invoke("isLoading"));
        }

        boolean canGoBack() {
            return Boolean.TRUE.equals(invoke("canGoBack"));
        }

        boolean canGoForward() {
            return Boolean.TRUE.equals(invoke("canGoForward"));
        }

        String url() {
            Object value = invoke("getURL");
            return value == null ? "" : value.toString();
        }

        void load(String url) {
            invoke("loadURL", new Class<?>[]{String.class}, url);
        }

        void back() {
            invoke("goBack");
        }

        void forward() {
            invoke("goForward");
        }

        void reload() {
            invoke("reload");
        }

        /**
         * Uses the same clamping as create, so sizes below 1 become 1.
         */
        void resize(int width, int height) {
            invoke("resize", new Class<?>[]{int.class, int.class}, Integer.valueOf(Math.max(1, width)),
                    Integer.valueOf(Math.max(1, height)));
        }

        void focus(boolean focused) {
            invoke("setFocus", new Class<?>[]{boolean.class}, Boolean.valueOf(focused));
        }

        void mouseMove(int x, int y) {
            invoke("sendMouseMove", new Class<?>[]{int.class, int.class}, Integer.valueOf(x), Integer.valueOf(y));
        }

        void mousePress(int x, int y, int button) {
            invoke("sendMousePress", new Class<?>[]{int.class, int.class, int.class}, Integer.valueOf(x),
                    Integer.valueOf(y), Integer.valueOf(button));
        }

        void mouseRelease(int x, int y, int button) {
            invoke("sendMouseRelease", new Class<?>[]{int.class, int.class, int.class}, Integer.valueOf(x),
                    Integer.valueOf(y), Integer.valueOf(button));
        }

        void mouseWheel(int x, int y, double amount, int modifiers) {
            invoke("sendMouseWheel", new Class<?>[]{int.class, int.class, double.class, int.class},
                    Integer.valueOf(x), Integer.valueOf(y), Double.valueOf(amount), Integer.valueOf(modifiers));
        }

        void keyPress(int keyCode, long scanCode, int modifiers) {
            invoke("sendKeyPress", new Class<?>[]{int.class, long.class, int.class}, Integer.valueOf(keyCode),
                    Long.valueOf(scanCode), Integer.valueOf(modifiers));
        }

        void keyRelease(int keyCode, long scanCode, int modifiers) {
            invoke("sendKeyRelease", new Class<?>[]{int.class, long.class, int.class}, Integer.valueOf(keyCode),
                    Long.valueOf(scanCode), Integer.valueOf(modifiers));
        }

        void keyTyped(char character, int modifiers) {
            invoke("sendKeyTyped", new Class<?>[]{char.class, int.class}, Character.valueOf(character),
                    Integer.valueOf(modifiers));
        }

        void executeJavaScript(String code) {
            invoke("executeJavaScript", new Class<?>[]{String.class, String.class, int.class}, code, "",
                    Integer.valueOf(0));
        }

        /**
         * The first call clears the handle before closing, so later calls and operations do
         * nothing. If this browser was the popup target, the redirect is detached. A close failure
         * only sets the diagnostic.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            Object value = handle;
            handle = null;
            if (value != null && value == activePopupBrowser) {
                activePopupBrowser = null;
                activePopupHandler = null;
            }
            if (value == null) {
                return;
            }
            try {
                browserClass.getMethod("close").invoke(value);
            } catch (ReflectiveOperationException | LinkageError exception) {
                diagnostic = "关闭 MCEF 浏览器失败：" + rootMessage(exception);
            }
        }

        private Object invoke(String methodName) {
            return invoke(methodName, new Class<?>[0]);
        }

        /**
         * Works on a single snapshot of the handle and returns null once it is closed. A
         * reflection failure updates the diagnostic and is rethrown unchecked.
         */
        private Object invoke(String methodName, Class<?>[] parameterTypes, Object... arguments) {
            Object value = handle;
            if (value == null) {
                return null;
            }
            try {
                Method method = browserClass.getMethod(methodName, parameterTypes);
                return method.invoke(value, arguments);
            } catch (ReflectiveOperationException | LinkageError exception) {
                diagnostic = "MCEF 浏览器操作失败：" + rootMessage(exception);
                throw new IllegalStateException(diagnostic, exception);
            }
        }
    }
}
