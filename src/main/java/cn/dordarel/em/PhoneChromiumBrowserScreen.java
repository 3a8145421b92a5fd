/*
 * Shows a web page inside a Minecraft screen by driving a PhoneChromiumBridge.Browser. init lays
 * out a 16:9 panel, builds the address box and tries to create the browser. tick keeps retrying
 * creation, keeps the address box in step with the page URL and periodically injects a Ruffle
 * loader script. render draws a toolbar, then either the browser texture or a placeholder whose
 * button opens PhoneEdgeBrowserScreen, then a footer. Mouse, scroll and key events are converted
 * from GUI coordinates to browser pixels and forwarded unless a toolbar button or the address box
 * takes them. The closed flag is shared by creation, render failure, lite mode and teardown, and
 * once it is set no new browser is made.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public final class PhoneChromiumBrowserScreen extends Screen {
  /**
   * Used when no URL or a blank URL is given, and returned by normalizeAddress for empty input.
   */
  private static final String DEFAULT_URL = "https://www.bing.com/";

  private final PhoneScreen phoneScreen;
  private final String initialUrl;
  private final String browserName;
  /**
   * Stays null until the bridge creates a page. It goes back to null after a render failure or
   * closeBrowser, and most handlers check it before forwarding input.
   */
  private PhoneChromiumBridge.Browser browser;
  private EditBox addressBox;
  /**
   * Status text for the placeholder and, while browser is null, for the footer. It is usually
   * replaced by PhoneChromiumBridge.diagnostic() when a step fails.
   */
  private String engineNotice = "正在连接 MCEF 浏览内核…";
  /**
   * Panel and browser rectangles are in scaled GUI units. The texture size sent to the browser is
   * these units multiplied by the GUI scale.
   */
  private int panelLeft;
  private int panelTop;
  private int panelWidth;
  private int panelHeight;
  private int browserLeft;
  private int browserTop;
  private int browserWidth;
  private int browserHeight;
  /**
   * One flag per mouse button index 0 to 2. A press is forwarded to the page only for these
   * indexes, and the flag lets release and drag events be matched to the press that started them.
   */
  private final boolean[] pressedBrowserButtons = new boolean[3];
  private long lastEscapeAt;
  /**
   * The double-Esc hint stays in the footer until this time, which is 250 ms longer than the
   * window in which a second Esc exits.
   */
  private long escapeHintUntil;
  private long nextFrameResyncAt;
  private boolean browserFocused;
  /**
   * Once true, createBrowserIfReady never builds a browser again and closeBrowser does nothing.
   */
  private boolean closed;

  private long lastRuffleInjectAt;
  /**
   * Reset on every navigation and while a page is loading, so the loader is injected again on the
   * next idle tick.
   */
  private boolean ruffleInjected;

  /**
   * Set when the bridge is absent. It is consumed on the next tick instead of calling
   * switchToLiteMode during init.
   */
  private boolean pendingLiteFallback;
  private boolean switchedToLite;

  public PhoneChromiumBrowserScreen(PhoneScreen phoneScreen) {
    this(phoneScreen, DEFAULT_URL, "浏览器");
  }

  public PhoneChromiumBrowserScreen(PhoneScreen phoneScreen, String initialUrl, String browserName) {
    super(Component.literal(browserName).withStyle(PhoneBrowserUi.style()));
    this.phoneScreen = phoneScreen;
    this.initialUrl = normalizeAddress(initialUrl == null || initialUrl.isBlank() ? DEFAULT_URL : initialUrl);
    this.browserName = browserName;
  }

  @Override
  protected void init() {
    calculateLayout();
    // The address box starts right after the back, forward and reload buttons, which end at
    // panelLeft + 108, and it stops 6 units before the go button. With panelLeft 15 and panelWidth
    // 824, goButtonX is 661 and the width is 661 - 131 - 6 = 524.
    int addressX = panelLeft + 116;
    int addressWidth = Math.max(40, goButtonX() - addressX - 6);
    addressBox = new PhoneEditBox(
            font, PhoneBrowserUi.style().getFont(), addressX, panelTop + 12, addressWidth, 24,
            "输入网址或搜索", true, false);
    addressBox.setMaxLength(2048);
    // On a re-init after a resize the browser already exists, so the box shows the current page
    // and not the start URL.
    addressBox.setValue(browser == null ? initialUrl : browser.url());
    addRenderableWidget(addressBox);
    // Creation comes before resizeBrowser. On the first init the browser is created at the new
    // size; on later inits the existing browser is resized to the recomputed layout.
    createBrowserIfReady();
    resizeBrowser();
  }

  private void calculateLayout() {
    // Screens narrower than 320x180 plus a 16-unit margin still get a panel of that minimum size,
    // centred, so it can overhang the window.
    int availableWidth = Math.max(320, width - 16);
    int availableHeight = Math.max(180, height - 16);
    // Fits the largest 16:9 box. Example: a 854x480 screen gives available 838x464; targetWidth =
    // min(838, 464*16/9 = 824) = 824, targetHeight = 824*9/16 = 463, which fits, so panelLeft = 15
    // and panelTop = 8.
    int targetWidth = Math.min(availableWidth, availableHeight * 16 / 9);
    int targetHeight = targetWidth * 9 / 16;
    // Integer rounding can push the derived height past the limit. This branch then clamps the
    // height and recomputes the width from it.
    if (targetHeight > availableHeight) {
      targetHeight = availableHeight;
      targetWidth = targetHeight * 16 / 9;
    }
    panelWidth = targetWidth;
    panelHeight = targetHeight;
    panelLeft = (width - panelWidth) / 2;
    panelTop = (height - panelHeight) / 2;
    browserLeft = panelLeft + 8;
    // The page area sits below the 50-unit toolbar and 8-unit divider and leaves 24 units at the
    // bottom for the footer (61 + 24 = 85). For a 463-high panel that gives 378 units.
    browserTop = panelTop + 61;
    browserWidth = Math.max(1, panelWidth - 16);
    browserHeight = Math.max(1, panelHeight - 85);
  }

  private boolean compactToolbar() {
    // Below 520 units the external-open button is hidden and the go button moves to the right edge
    // (82 units in instead of 178).
    return panelWidth < 520;
  }

  private int goButtonX() {
    return panelLeft + panelWidth - (compactToolbar() ? 82 : 178);
  }

  private void createBrowserIfReady() {
    // Returns early when a browser exists, and permanently once closed is set, because tick calls
    // this again every tick while browser is null.
    if (browser != null || closed) {
      return;
    }
    // Without the bridge there is nothing to retry, so the screen asks tick to switch to lite
    // mode.
    if (!PhoneChromiumBridge.isPresent()) {
      engineNotice = PhoneChromiumBridge.diagnostic();
      pendingLiteFallback = true;
      return;
    }
    if (!PhoneChromiumBridge.isInitialized()) {
      // A failed initialize only records the diagnostic. The next tick calls this method again and
      // retries.
      if (!PhoneChromiumBridge.initialize()) {
        engineNotice = PhoneChromiumBridge.diagnostic();
        return;
      }
    }
    try {
      // The page is created at device-pixel size, so text stays sharp at any GUI scale.
      browser = PhoneChromiumBridge.create(initialUrl, browserPixelWidth(), browserPixelHeight());
      browser.focus(true);
      browserFocused = true;
      // Popups are turned into navigations of the same page through followPopupUrl. If hooking
      // that fails, the browser still works but the notice shows the diagnostic.
      if (!PhoneChromiumBridge.installPopupRedirect(browser, this::followPopupUrl)) {
        engineNotice = PhoneChromiumBridge.diagnostic();
      } else {
        engineNotice = "MCEF 已就绪 · JavaScript 与网页交互均在游戏内运行";
      }
    } catch (RuntimeException exception) {
      engineNotice = PhoneChromiumBridge.diagnostic();
    }
  }

  private void followPopupUrl(String url) {
    if (url == null || url.isBlank()) {
      return;
    }
    String target = url.strip();
    String lower = target.toLowerCase(Locale.ROOT);
    // about:blank, javascript: and data: popup targets are ignored, so only real addresses replace
    // the current page.
    if (lower.equals("about:blank") || lower.startsWith("javascript:") || lower.startsWith("data:")) {
      return;
    }
    // The navigation is queued onto the client thread. Because the screen may have closed by the
    // time it runs, browser and closed are checked again inside the task.
    minecraft.execute(() -> {
      if (browser == null || closed) {
        return;
      }
      ruffleInjected = false;
      // The address text is not overwritten while the user is typing in it.
      if (addressBox != null && !addressBox.isFocused()) {
        addressBox.setValue(target);
      }
      clearNavigationFocus();
      browserFocused = true;
      browser.load(target);
      browser.focus(true);
    });
  }

  private int browserPixelWidth() {
    // Rounded and kept at least 1 so the browser never gets a zero-sized texture. At GUI scale 2,
    // a 808-unit area becomes 1616 pixels.
    return Math.max(1, (int) Math.round(browserWidth * minecraft.getWindow().getGuiScale()));
  }

  private int browserPixelHeight() {
    return Math.max(1, (int) Math.round(browserHeight * minecraft.getWindow().getGuiScale()));
  }

  private void resizeBrowser() {
    if (browser == null) {
      return;
    }
    browser.resize(browserPixelWidth(), browserPixelHeight());
    nextFrameResyncAt = 0L;
  }

  @Override
  public void resize(Minecraft minecraft, int width, int height) {
    // Screen.resize rebuilds the layout through init, so the pixel size sent afterwards matches
    // the new rectangles.
    super.resize(minecraft, width, height);
    resizeBrowser();
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // Layers from back to front: a dark backdrop, a 2-unit frame, the panel, the toolbar gradient,
    // a divider strip, the page, the loading bar, the footer, and the widgets.
    graphics.fill(0, 0, width, height, 0xFF02050A);
    graphics.fill(panelLeft - 2, panelTop - 2, panelLeft + panelWidth + 2, panelTop + panelHeight + 2, 0xFF4A5668);
    graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xFFEEF3F8);
    graphics.fillGradient(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 50, 0xFF1A2331, 0xFF222E3E);
    graphics.fill(panelLeft, panelTop + 50, panelLeft + panelWidth, panelTop + 58, 0xFFCBD5E0);
    // Back and forward are shown disabled when there is no history or no browser, matching the
    // checks in mouseClicked.
    drawToolbarButton(graphics, panelLeft + 10, panelTop + 13, 27, "‹", browser != null && browser.canGoBack());
    drawToolbarButton(graphics, panelLeft + 42, panelTop + 13, 27, "›", browser != null && browser.canGoForward());
    drawToolbarButton(graphics, panelLeft + 74, panelTop + 13, 34, "刷新", browser != null);
    drawToolbarButton(graphics, goButtonX(), panelTop + 13, 72, "转到", browser != null);
    if (!compactToolbar()) {
      drawToolbarButton(graphics, panelLeft + panelWidth - 99, panelTop + 13, 89, "外部打开", browser != null);
    }

    graphics.fill(browserLeft, browserTop, browserLeft + browserWidth, browserTop + browserHeight, 0xFFFFFFFF);
    // The texture is drawn only once the browser reports it ready. Until then the placeholder is
    // shown.
    if (browser != null && browser.isTextureReady()) {
      try {
        drawBrowser(graphics);
      } catch (RuntimeException exception) {
        browser.close();
        browser = null;
        closed = true;
        engineNotice = "MCEF 渲染失败，可改用游戏内轻量兼容模式";
        renderEnginePlaceholder(graphics);
      }
    } else {
      renderEnginePlaceholder(graphics);
    }
    if (browser != null && browser.isLoading()) {
      renderLoadingBar(graphics);
    }
    PhoneBrowserUi.footer(
            graphics, font, panelLeft, panelTop + panelHeight - 21, panelWidth, footerText(), "Chromium");
    // Widgets are rendered by hand because this method does not call super.render.
    for (Renderable renderable : this.renderables) {
      renderable.render(graphics, mouseX, mouseY, partialTick);
    }
  }

  private void renderEnginePlaceholder(GuiGraphics graphics) {
    int centerX = panelLeft + panelWidth / 2;
    int centerY = browserTop + browserHeight / 2;
    graphics.fillGradient(browserLeft, browserTop, browserLeft + browserWidth, browserTop + browserHeight,
                          0xFFF7F9FC, 0xFFE5ECF4);
    PhoneBrowserUi.centered(graphics, font, browserName, centerX, centerY - 30, 0xFF1B2A3D);
    PhoneBrowserUi.centered(graphics, font, engineNotice, centerX, centerY - 10, 0xFF4B6077);
    // The detail line and its colour depend on whether the bridge is present.
    String detail = PhoneChromiumBridge.isPresent()
            ? "首次使用要联网下载浏览内核，下载失败时也可直接进入轻量兼容模式"
            : "安装 MCEF 联动后可在游戏内使用完整网页、脚本和表单";
    PhoneBrowserUi.centered(graphics, font, detail, centerX, centerY + 10,
                            PhoneChromiumBridge.isPresent() ? 0xFF53677D : 0xFF9A4A4A);
    // The button rectangle here must match the hit box in mouseClicked (centerX - 70, centerY +
    // 29, 140 by 23).
    graphics.fill(centerX - 70, centerY + 29, centerX + 70, centerY + 52, 0xFF2D6B9E);
    PhoneBrowserUi.centered(graphics, font, "打开轻量兼容模式", centerX, centerY + 36, 0xFFFFFFFF);
  }

  private void drawBrowser(GuiGraphics graphics) {
    int texture = browser == null ? 0 : browser.textureId();
    // A texture id of 0 or below means nothing usable is bound yet, so drawing is skipped and the
    // white fill shows instead.
    if (texture <= 0) {
      return;
    }
    Matrix4f matrix = graphics.pose().last().pose();
    // Depth testing is turned off so the quad is not hidden by earlier GUI depth, and it is turned
    // back on at the end.
    RenderSystem.disableDepthTest();
    RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
    RenderSystem.setShaderTexture(0, texture);
    BufferBuilder buffer = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    // Vertices go counter-clockwise from the bottom-left. V is 1 at the bottom, so the texture's
    // top row appears at browserTop.
    buffer.addVertex(matrix, browserLeft, browserTop + browserHeight, 0).setUv(0, 1).setColor(255, 255, 255, 255);
    buffer.addVertex(matrix, browserLeft + browserWidth, browserTop + browserHeight, 0)
            .setUv(1, 1)
            .setColor(255, 255, 255, 255);
    buffer.addVertex(matrix, browserLeft + browserWidth, browserTop, 0).setUv(1, 0).setColor(255, 255, 255, 255);
    buffer.addVertex(matrix, browserLeft, browserTop, 0).setUv(0, 0).setColor(255, 255, 255, 255);
    BufferUploader.drawWithShader(buffer.build());
    // Unbinds the texture so later GUI drawing does not sample the browser frame.
    RenderSystem.setShaderTexture(0, 0);
    RenderSystem.enableDepthTest();
  }

  private void renderLoadingBar(GuiGraphics graphics) {
    int trackWidth = Math.max(1, browserWidth - 4);
    int segmentWidth = Math.max(24, trackWidth / 5);
    // The segment moves 1 unit every 5 ms, from -segmentWidth up to trackWidth. With trackWidth
    // 804 and segment 160, one sweep takes (804+160)*5 = 4820 ms.
    int offset = (int) ((Util.getMillis() / 5L) % (trackWidth + segmentWidth)) - segmentWidth;
    // Start and end are clipped to the track, so the segment slides in at the left and out at the
    // right.
    int start = Math.max(browserLeft + 2, browserLeft + 2 + offset);
    int end = Math.min(browserLeft + 2 + trackWidth, browserLeft + 2 + offset + segmentWidth);
    graphics.fill(browserLeft + 2, browserTop, browserLeft + browserWidth - 2, browserTop + 2, 0x442A86D1);
    if (end > start) {
      graphics.fill(start, browserTop, end, browserTop + 2, 0xFF2A91E3);
    }
  }

  private String footerText() {
    // The Esc hint takes priority over all other footer text while its window is open.
    if (Util.getMillis() < escapeHintUntil) {
      return "再按一次 Esc 退出浏览器并返回手机";
    }
    if (browser == null) {
      return engineNotice;
    }
    if (browser.isLoading()) {
      return "正在游戏内加载网页…";
    }
    return "网页脚本、表单与兼容的视频均在 Minecraft 内运行";
  }

  private void drawToolbarButton(GuiGraphics graphics, int x, int y, int buttonWidth, String text, boolean enabled) {
    PhoneBrowserUi.button(graphics, font, x, y, buttonWidth, text, enabled);
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // A widget click, meaning the address box, takes keyboard focus away from the page so keys go
    // to the text field.
    if (super.mouseClicked(mouseX, mouseY, button)) {
      browserFocused = false;
      if (browser != null) {
        browser.focus(false);
      }
      return true;
    }
    // Toolbar hit boxes are 25 units high from panelTop + 13 and match the buttons drawn in
    // render.
    if (button == 0 && inside(mouseX, mouseY, panelLeft + 10, panelTop + 13, 27, 25)
        && browser != null && browser.canGoBack()) {
      browser.back();
      // Going back or forward resets the Ruffle flag so the next idle page gets the loader again.
      ruffleInjected = false;
      return true;
    }
    if (button == 0 && inside(mouseX, mouseY, panelLeft + 42, panelTop + 13, 27, 25)
        && browser != null && browser.canGoForward()) {
      browser.forward();
      ruffleInjected = false;
      return true;
    }
    if (button == 0 && inside(mouseX, mouseY, panelLeft + 74, panelTop + 13, 34, 25) && browser != null) {
      browser.reload();
      return true;
    }
    if (button == 0 && inside(mouseX, mouseY, goButtonX(), panelTop + 13, 72, 25) && browser != null) {
      submitAddress();
      return true;
    }
    if (button == 0 && !compactToolbar()
        && inside(mouseX, mouseY, panelLeft + panelWidth - 99, panelTop + 13, 89, 25)) {
      // This button also works without a browser; it then opens the initial URL in the system
      // browser.
      Util.getPlatform().openUri(browser == null ? initialUrl : browser.url());
      return true;
    }
    // The lite-mode button exists only on the placeholder, so it is tested only while browser is
    // null.
    if (button == 0 && browser == null) {
      int centerX = panelLeft + panelWidth / 2;
      int centerY = browserTop + browserHeight / 2;
      if (inside(mouseX, mouseY, centerX - 70, centerY + 29, 140, 23)) {
        if (phoneScreen != null) {
          switchToLiteMode();
        } else {
          engineNotice = "当前使用轻量兼容模式；安装 MCEF 可启用完整网页浏览";
        }
        return true;
      }
    }
    // Mouse buttons outside 0 to 2 are not forwarded to the page. The pointer is moved first so
    // the press lands where the mouse is.
    if (browser != null && inBrowser(mouseX, mouseY) && button >= 0 && button < pressedBrowserButtons.length) {
      clearNavigationFocus();
      browserFocused = true;
      int x = browserMouseX(mouseX);
      int y = browserMouseY(mouseY);
      browser.mouseMove(x, y);
      browser.mousePress(x, y, button);
      browser.focus(true);
      pressedBrowserButtons[button] = true;
      return true;
    }
    // Clicks anywhere else are consumed, so they never reach the game behind the screen.
    return true;
  }

  @Override
  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    if (browser != null) {
      // The release goes to the page even when the pointer has left the page area, so a drag that
      // leaves the page still ends cleanly.
      int releaseButton = pressedButtonForRelease(button);
      if (releaseButton >= 0) {
        int x = browserMouseX(mouseX);
        int y = browserMouseY(mouseY);
        browser.mouseMove(x, y);
        browser.mouseRelease(x, y, releaseButton);
        browser.focus(true);
        pressedBrowserButtons[releaseButton] = false;
        return true;
      }
    }
    return super.mouseReleased(mouseX, mouseY, button);
  }

  // Falls back to the single held button when the reported one is unknown; ambiguous cases yield -1.
  private int pressedButtonForRelease(int reportedButton) {
    // Example: only button 1 is held and the release reports 5, so 1 is returned. If buttons 0 and
    // 1 are held and the release reports 2, -1 is returned and the event goes to super.
    if (reportedButton >= 0 && reportedButton < pressedBrowserButtons.length
        && pressedBrowserButtons[reportedButton]) {
      return reportedButton;
    }
    int found = -1;
    for (int i = 0; i < pressedBrowserButtons.length; i++) {
      if (pressedBrowserButtons[i]) {
        if (found >= 0) {
          return -1;
        }
        found = i;
      }
    }
    return found;
  }

  @Override
  public void mouseMoved(double mouseX, double mouseY) {
    if (browser != null && inBrowser(mouseX, mouseY)) {
      int x = browserMouseX(mouseX);
      int y = browserMouseY(mouseY);
      browser.mouseMove(x, y);
    }
    super.mouseMoved(mouseX, mouseY);
  }

  @Override
  public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
    // Drags are forwarded only for buttons whose press went to the page. Coordinates are clamped,
    // so dragging outside pins the pointer to the page edge.
    if (browser != null && button >= 0 && button < pressedBrowserButtons.length && pressedBrowserButtons[button]) {
      int x = browserMouseX(mouseX);
      int y = browserMouseY(mouseY);
      browser.mouseMove(x, y);
      return true;
    }
    return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (browser != null && inBrowser(mouseX, mouseY)) {
      int x = browserMouseX(mouseX);
      int y = browserMouseY(mouseY);
      // Only vertical scroll is passed on; the horizontal amount sent is always 0.
      browser.mouseWheel(x, y, scrollY, 0);
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Escape must be pressed twice within a second to leave the browser.
    if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
      long now = Util.getMillis();
      // lastEscapeAt starts at 0, so the first Esc only starts the window and shows the hint.
      if (now - lastEscapeAt <= 1_000L) {
        leaveBrowser();
      } else {
        lastEscapeAt = now;
        escapeHintUntil = now + 1_250L;
      }
      return true;
    }
    // Keys are routed in order: Esc, then the focused address box (where Enter navigates), then
    // the focused page, then the default handling.
    if (addressBox != null && addressBox.isFocused()) {
      if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
          || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
        submitAddress();
        return true;
      }
      return super.keyPressed(keyCode, scanCode, modifiers);
    }
    if (browser != null && browserFocused) {
      browser.keyPress(keyCode, scanCode, modifiers);
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
    if (addressBox != null && addressBox.isFocused()) {
      return super.keyReleased(keyCode, scanCode, modifiers);
    }
    if (browser != null && browserFocused) {
      browser.keyRelease(keyCode, scanCode, modifiers);
      return true;
    }
    return super.keyReleased(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean charTyped(char codePoint, int modifiers) {
    if (addressBox != null && addressBox.isFocused()) {
      return super.charTyped(codePoint, modifiers);
    }
    // A zero character is not forwarded as typed text.
    if (browser != null && browserFocused && codePoint != 0) {
      browser.keyTyped(codePoint, modifiers);
      return true;
    }
    return super.charTyped(codePoint, modifiers);
  }

  @Override
  public void tick() {
    super.tick();
    // The lite switch happens at most once. The return skips the rest of the tick because this
    // screen is being replaced.
    if (pendingLiteFallback && !switchedToLite) {
      pendingLiteFallback = false;
      switchToLiteMode();
      return;
    }
    if (browser == null) {
      createBrowserIfReady();
    }
    if (browser != null) {
      long now = Util.getMillis();
      if (now >= nextFrameResyncAt) {
        nextFrameResyncAt = now + 750L;
      }
    }
    // The address box follows redirects and link clicks, but only while it is not focused and only
    // when the page reports a non-blank URL.
    if (browser != null && addressBox != null && !addressBox.isFocused()) {
      String current = browser.url();
      if (!current.isBlank() && !current.equals(addressBox.getValue())) {
        addressBox.setValue(current);
      }
    }
    injectRuffleIfNeeded();
  }

  private void injectRuffleIfNeeded() {
    if (browser == null) return;
    // While a page loads the flag is cleared, so injection runs on the first tick after loading
    // ends.
    if (browser.isLoading()) {
      ruffleInjected = false;
      return;
    }
    long now = Util.getMillis();
    // After that, injection repeats every 3 seconds. The window.__ruffleInjected guard in the
    // script makes repeats on the same page do nothing.
    if (ruffleInjected && now - lastRuffleInjectAt < 3000L) return;
    ruffleInjected = true;
    lastRuffleInjectAt = now;
    String ruffleConfig = "{\"polyfills\":false,\"autoplay\":\"auto\","
        + "\"unmuteOverlay\":\"hidden\",\"letterbox\":\"on\","
        + "\"warnOnUnsupportedContent\":false}";
    // The script sets the RufflePlayer config before appending the script tag, so the player reads
    // this config when it loads.
    String injectCode = "(function(){"
        + "if(window.__ruffleInjected)return;"
        + "window.__ruffleInjected=true;"
        + "window.RufflePlayer=window.RufflePlayer||{};"
        + "window.RufflePlayer.config=" + ruffleConfig + ";"
        + "var s=document.createElement('script');"
        + "s.src='https://unpkg.com/@aspect-build/ruffle-nightly@latest/ruffle.js';"
        + "document.head.appendChild(s);"
        + "})()";
    browser.executeJavaScript(injectCode);
  }

  private void switchToLiteMode() {
    if (switchedToLite) return;
    switchedToLite = true;
    // Setting closed stops any browser from being created for this screen after the switch.
    closed = true;
    // The lite screen opens with whatever is typed in the address box, or the initial URL if the
    // box is blank.
    String url = addressBox != null && !addressBox.getValue().isBlank() ? addressBox.getValue() : initialUrl;
    minecraft.setScreen(new PhoneEdgeBrowserScreen(phoneScreen, url));
  }

  private void submitAddress() {
    if (browser == null || addressBox == null) {
      return;
    }
    // The box is rewritten with the normalized form, so the user sees the exact URL that was
    // loaded.
    String normalized = normalizeAddress(addressBox.getValue());
    addressBox.setValue(normalized);
    clearNavigationFocus();
    browserFocused = true;
    ruffleInjected = false;
    browser.load(normalized);
    browser.focus(true);
  }

  private void clearNavigationFocus() {
    // Both the screen focus and the box focus are cleared so the text field stops taking keys.
    setFocused(null);
    if (addressBox != null) {
      addressBox.setFocused(false);
    }
  }

  static String normalizeAddress(String input) {
    String value = input == null ? "" : input.strip();
    if (value.isEmpty()) {
      return DEFAULT_URL;
    }
    String lower = value.toLowerCase(Locale.ROOT);
    if (lower.startsWith("http://") || lower.startsWith("https://")) {
      try {
        URI uri = URI.create(value);
        if (uri.getHost() != null) {
          return value;
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
    if (!value.contains(" ") && (value.contains(".") || value.startsWith("localhost"))) {
      return "https://" + value;
    }
    // Anything else becomes a search. URLEncoder turns spaces into '+', so "hello world" gives
    // q=hello+world.
    return "https://www.bing.com/search?q=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private boolean inBrowser(double mouseX, double mouseY) {
    return inside(mouseX, mouseY, browserLeft, browserTop, browserWidth, browserHeight);
  }

  private int browserMouseX(double mouseX) {
    double scale = minecraft.getWindow().getGuiScale();
    // Converts to page pixels and clamps to the texture. At scale 2, a pointer 10.7 units from
    // browserLeft gives (int) 21.4 = 21.
    return Math.max(0, Math.min(browserPixelWidth() - 1, (int) ((mouseX - browserLeft) * scale)));
  }

  private int browserMouseY(double mouseY) {
    double scale = minecraft.getWindow().getGuiScale();
    return Math.max(0, Math.min(browserPixelHeight() - 1, (int) ((mouseY - browserTop) * scale)));
  }

  private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
    // Left and top edges are inclusive and right and bottom edges exclusive, so neighbouring
    // rectangles never both match one point.
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  private void leaveBrowser() {
    if (phoneScreen != null) {
      // The browser is closed before the screen changes, so removed() finds closed already set and
      // does nothing.
      closeBrowser();
      phoneScreen.restoreAfterBrowser();
      minecraft.setScreen(phoneScreen);
    } else {
      closeBrowser();
      minecraft.setScreen(null);
    }
  }

  private void closeBrowser() {
    // Makes closing idempotent, because it is reached from leaveBrowser and again from removed().
    if (closed) {
      return;
    }
    closed = true;
    if (browser != null) {
      browser.close();
      browser = null;
    }
  }

  @Override
  public void removed() {
    // Any screen change that removes this screen releases the browser if it was not already
    // closed.
    closeBrowser();
    super.removed();
  }

  @Override
  public boolean shouldCloseOnEsc() {
    // Turns off the single-press Esc close, so keyPressed's double-press check decides when to
    // leave.
    return false;
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
