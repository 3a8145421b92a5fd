/*
 * Shows a web page as plain text rows inside the phone. load() runs fetch() on the IO pool, which
 * downloads the page, turns HTML into text and link rows with parse(), and leaves the Page in an
 * AtomicReference. tick() on the client thread applies it only if its serial matches the latest
 * load, and rebuildRows() wraps it to the panel width set in init(). The back button, link rows
 * and the address box all go through navigate(), which records history and starts the next load.
 */
package cn.dordarel.em;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// In-game lite browser used without MCEF: a page fetched over HTTP shown as its title, text and links.
public class PhoneEdgeBrowserScreen extends Screen {
  private static final int ROW_HEIGHT = 12;
  /**
   * Caps the lines of a plain-text body and the text rows parse adds; links have their own cap of
   * 300.
   */
  private static final int LIMIT = 2000;
  private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  /**
   * Comments and the script, style, head and title elements with their content; the backreference
   * makes each element end at its own closing tag.
   */
  private static final Pattern HIDDEN = Pattern.compile("<!--.*?-->|<(script|style|head|title)\\b.*?</\\1\\s*>", FLAGS);
  private static final Pattern TITLE = Pattern.compile("<title\\b[^>]*>(.*?)</title\\s*>", FLAGS);
  private static final Pattern LINK = Pattern.compile(
          "<a\\b[^>]*?\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))[^>]*>(.*?)</a\\s*>", FLAGS);
  /**
   * Tags that start a new line of text; parse turns each into a line break before the other tags
   * are removed.
   */
  private static final Pattern BLOCK = Pattern.compile(
          "<(?:br|hr|/?(?:p|div|h[1-6]|li|tr|ul|ol|table|pre|section|header|footer))\\b[^>]*>", FLAGS);
  private static final Pattern TAG = Pattern.compile("<[^>]*>");
  /**
   * Hex references have at most six digits and decimal ones seven, so both parse into an int
   * without overflow.
   */
  private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-f]{1,6}|#[0-9]{1,7}|[a-z]+);", FLAGS);
  private static final Map<String, String> NAMED_ENTITIES =
          Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ");
  private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\\s\"]+)");
  /**
   * Shared by every fetch; NORMAL redirects are followed except from https to http.
   */
  private static final HttpClient HTTP = HttpClient.newBuilder()
          .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();

  // A page line; url is set for links.
  private record Row(String text, int color, String url) {
  }

  private record Page(int serial, List<Row> items) {
  }

  protected final PhoneScreen phoneScreen;
  private final List<String> history = new ArrayList<>();
  private final AtomicReference<Page> fetched = new AtomicReference<>();
  private final List<Row> rows = new ArrayList<>();
  private String address;
  private Page page;
  /**
   * Raised on each load; tick applies a fetched page only when its serial equals this value.
   */
  private int loadSerial;
  private boolean loading;
  private int scroll;
  private EditBox addressBox;
  private int panelLeft;
  private int panelTop;
  private int panelWidth;
  private int panelHeight;
  private long lastEscapeAt;
  private long escapeHintUntil;

  public PhoneEdgeBrowserScreen(PhoneScreen phoneScreen, String url) {
    super(Component.literal("浏览器").withStyle(PhoneBrowserUi.style()));
    this.phoneScreen = phoneScreen;
    address = PhoneChromiumBrowserScreen.normalizeAddress(url);
    history.add(address);
    load(address);
  }

  public String currentAddress() {
    return address;
  }

  // Typed text becomes a URL or a search; going back does not add to the history.
  public void navigate(String input, boolean back) {
    address = PhoneChromiumBrowserScreen.normalizeAddress(input);
    if (!back) {
      history.add(address);
    }
    if (addressBox != null) {
      addressBox.setValue(address);
    }
    load(address);
    onNavigated(address);
  }

  protected void onNavigated(String url) {
  }

  // The fetch runs on the IO pool; the newest result is kept and tick() applies it.
  private void load(String url) {
    // A fetch that finishes after a newer load has started carries a smaller serial and is
    // dropped.
    int serial = ++loadSerial;
    loading = true;
    Util.ioPool().execute(() -> {
      Page result = fetch(serial, url);
      // If a result is still waiting, the one with the larger serial wins, so a slow older fetch
      // cannot replace a newer page that tick has not yet taken.
      fetched.accumulateAndGet(result, (old, next) -> old != null && old.serial() > next.serial() ? old : next);
    });
  }

  @Override
  protected void init() {
    // The panel keeps 16:9 and is at least 320 by 180. Example on an 854 by 480 screen: width
    // min(838, 464*16/9 = 824) = 824, height min(464, 824*9/16 = 463) = 463.
    panelWidth = Math.min(Math.max(320, width - 16), Math.max(180, height - 16) * 16 / 9);
    panelHeight = Math.min(Math.max(180, height - 16), panelWidth * 9 / 16);
    panelLeft = (width - panelWidth) / 2;
    panelTop = (height - panelHeight) / 2;
    addressBox = new PhoneEditBox(font, PhoneBrowserUi.style().getFont(), panelLeft + 44, panelTop + 12,
            Math.max(40, panelWidth - 132), 24, "输入网址或搜索", true, false);
    addressBox.setMaxLength(2048);
    addressBox.setValue(address);
    addRenderableWidget(addressBox);
    // init runs again when the screen is resized, so rows are rewrapped to the new width here.
    rebuildRows();
  }

  private void rebuildRows() {
    rows.clear();
    int textWidth = panelWidth - 36;
    for (Row item : page == null ? List.<Row>of() : page.items()) {
      // Link items are first passed through PhoneBrowserUi.fit at the row width; other items are
      // wrapped over as many rows as they need.
      String rest = item.url() != null ? PhoneBrowserUi.fit(font, item.text(), textWidth) : item.text();
      do {
        // At least one character is taken per row so a glyph wider than the row cannot stall the
        // loop; an empty item still yields one empty row, which is how blank lines are kept.
        int end = Math.max(PhoneBrowserUi.textEnd(font, rest, textWidth), Math.min(1, rest.length()));
        // When the text does not fit, the break moves back to the last space at or before end.
        // Example: 'hello world foo' with end 8 breaks at the space at 5, giving 'hello' and
        // leaving 'world foo'.
        int space = end < rest.length() ? rest.lastIndexOf(' ', end) : -1;
        end = space > 0 ? space : end;
        rows.add(new Row(rest.substring(0, end), item.color(), item.url()));
        rest = rest.substring(end).stripLeading();
      } while (!rest.isEmpty());
    }
    scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
  }

  private int visibleRows() {
    // The rows area is the panel height less 101 pixels, and at least one row. Example: a 463 high
    // panel shows 362 / 12 = 30 rows.
    return Math.max(1, (panelHeight - 101) / ROW_HEIGHT);
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    int right = panelLeft + panelWidth;
    graphics.fill(0, 0, width, height, 0xFF02050A);
    graphics.fill(panelLeft - 2, panelTop - 2, right + 2, panelTop + panelHeight + 2, 0xFF4A5668);
    graphics.fill(panelLeft, panelTop, right, panelTop + panelHeight, 0xFFEEF3F8);
    graphics.fillGradient(panelLeft, panelTop, right, panelTop + 50, 0xFF1A2331, 0xFF222E3E);
    graphics.fill(panelLeft, panelTop + 50, right, panelTop + 58, 0xFFCBD5E0);
    PhoneBrowserUi.button(graphics, font, panelLeft + 10, panelTop + 13, 27, "‹", history.size() > 1);
    PhoneBrowserUi.button(graphics, font, right - 82, panelTop + 13, 72, "转到", true);
    graphics.fill(panelLeft + 8, panelTop + 61, right - 8, panelTop + panelHeight - 24, 0xFFFFFFFF);
    // Rows are empty only until the first page is applied, since every fetched page has a title or
    // error row.
    if (rows.isEmpty()) {
      PhoneBrowserUi.centered(graphics, font, "正在加载网页…", panelLeft + panelWidth / 2,
                              panelTop + panelHeight / 2, 0xFF4B6077);
    }
    for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
      graphics.drawString(font, Component.literal(rows.get(i).text()).withStyle(PhoneBrowserUi.style()),
                          panelLeft + 18, panelTop + 69 + (i - scroll) * ROW_HEIGHT, rows.get(i).color(), false);
    }
    String status = Util.getMillis() < escapeHintUntil ? "再按一次 Esc 退出浏览器并返回手机"
            : loading ? "正在游戏内加载网页…" : "轻量兼容模式：只显示网页文字和链接，不运行脚本和表单";
    PhoneBrowserUi.footer(graphics, font, panelLeft, panelTop + panelHeight - 21, panelWidth, status, "轻量模式");
    for (Renderable renderable : this.renderables) {
      renderable.render(graphics, mouseX, mouseY, partialTick);
    }
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (super.mouseClicked(mouseX, mouseY, button) || button != 0) {
      return true;
    }
    // Row under the pointer; the list branch below checks the pointer is inside the rows area
    // before using it.
    int row = scroll + (int) Math.floor((mouseY - panelTop - 69) / ROW_HEIGHT);
    // Back drops the current entry and loads the one below it with back set, so it is not pushed
    // again.
    if (inside(mouseX, mouseY, panelLeft + 10, panelTop + 13, 27, 25) && history.size() > 1) {
      history.remove(history.size() - 1);
      navigate(history.get(history.size() - 1), true);
    } else if (inside(mouseX, mouseY, panelLeft + panelWidth - 82, panelTop + 13, 72, 25)) {
      submitAddress();
    } else if (inside(mouseX, mouseY, panelLeft + 8, panelTop + 69, panelWidth - 16, visibleRows() * ROW_HEIGHT)
               && row < rows.size() && rows.get(row).url() != null) {
      clearAddressFocus();
      navigate(rows.get(row).url(), false);
    }
    return true;
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Each wheel notch moves three rows; the outer max keeps scroll at 0 when all rows fit.
    scroll = Math.max(0, Math.min(rows.size() - visibleRows(), scroll - (int) Math.signum(scrollY) * 3));
    return true;
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Escape must be pressed twice within a second to leave the browser.
    if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
      long now = Util.getMillis();
      if (now - lastEscapeAt <= 1_000L) {
        leaveBrowser();
      } else {
        lastEscapeAt = now;
        // The hint stays up for 1.25 s, a little past the one-second window for the second press.
        escapeHintUntil = now + 1_250L;
      }
      return true;
    }
    if (addressBox != null && addressBox.isFocused()
        && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)) {
      submitAddress();
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  private void submitAddress() {
    String typed = addressBox.getValue();
    clearAddressFocus();
    navigate(typed, false);
  }

  private void clearAddressFocus() {
    setFocused(null);
    addressBox.setFocused(false);
  }

  @Override
  public void tick() {
    super.tick();
    Page result = fetched.getAndSet(null);
    // getAndSet already emptied the slot, so a stale result is thrown away; a current one replaces
    // the page and returns to its top.
    if (result != null && result.serial() == loadSerial) {
      page = result;
      loading = false;
      scroll = 0;
      rebuildRows();
    }
    if (addressBox != null && !addressBox.isFocused() && !address.equals(addressBox.getValue())) {
      addressBox.setValue(address);
    }
  }

  private void leaveBrowser() {
    if (phoneScreen != null) {
      phoneScreen.restoreAfterBrowser();
      minecraft.setScreen(phoneScreen);
    } else {
      minecraft.setScreen(null);
    }
  }

  private static Page fetch(int serial, String url) {
    List<Row> items = new ArrayList<>();
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
              .header("User-Agent", "Mozilla/5.0").GET().build();
      HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
      byte[] body;
      try (InputStream in = response.body()) {
        // Bodies over 2 MiB are cut at that size.
        body = in.readNBytes(2 << 20);
      }
      String type = response.headers().firstValue("Content-Type").orElse("text/html").toLowerCase(Locale.ROOT);
      Matcher charset = CHARSET.matcher(type);
      // An absent or unsupported charset falls back to UTF-8.
      String source = new String(body, charset.find() && Charset.isSupported(charset.group(1))
              ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
      boolean html = type.contains("html");
      Matcher title = TITLE.matcher(source);
      String heading = html && title.find() ? plain(title.group(1)) : "";
      int status = response.statusCode();
      // The first row is the page title or, without one, the URL, with the HTTP status added when
      // it is 400 or above; a blank row follows.
      items.add(new Row((heading.isEmpty() ? url : heading) + (status >= 400 ? " · HTTP " + status : ""),
                        0xFF1B2A3D, null));
      items.add(new Row("", 0, null));
      // Non-text types get a notice row, HTML is parsed, and other text or JSON is shown line by
      // line up to LIMIT lines.
      if (!html && !type.startsWith("text/") && !type.contains("json")) {
        items.add(new Row("轻量兼容模式只能显示文本网页（" + type + "）", 0xFF9A4A4A, null));
      } else if (html) {
        parse(source, response.uri(), items);
      } else {
        source.lines().limit(LIMIT).forEach(line -> items.add(new Row(line, 0xFF2B3440, null)));
      }
    } catch (Exception exception) {
      if (exception instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      items.clear();
      items.add(new Row("无法打开此页面", 0xFF1B2A3D, null));
      String message = exception.getMessage();
      items.add(new Row(message == null ? exception.getClass().getSimpleName() : message, 0xFF9A4A4A, null));
    }
    return new Page(serial, items);
  }

  // Adds the visible text lines, then one row per distinct http(s) link resolved against the page address.
  private static void parse(String html, URI base, List<Row> items) {
    // Source whitespace, line breaks included, collapses to single spaces, so only BLOCK tags
    // create lines.
    String visible = HIDDEN.matcher(html).replaceAll(" ").replaceAll("\\s+", " ");
    // Entities are decoded last so that a decoded angle bracket is not taken for a tag.
    String text = decodeEntities(TAG.matcher(BLOCK.matcher(visible).replaceAll("\n")).replaceAll(""));
    for (String line : text.split("\n")) {
      String cleaned = line.replaceAll("[\\s\\u00A0]+", " ").strip();
      if (!cleaned.isEmpty() && items.size() < LIMIT) {
        items.add(new Row(cleaned, 0xFF2B3440, null));
      }
    }
    // A base with an empty path is first resolved to its root so relative links resolve beneath
    // it.
    base = base.getRawPath() == null || base.getRawPath().isEmpty() ? base.resolve("/") : base;
    Set<String> seen = new HashSet<>();
    Matcher link = LINK.matcher(visible);
    // Links are read from the text with hidden parts removed, so links in scripts or comments are
    // skipped; at most 300 distinct targets are listed.
    while (link.find() && seen.size() < 300) {
      // Takes whichever of the double-quoted, single-quoted or bare value groups matched.
      String href = decodeEntities(link.group(link.group(1) != null ? 1 : link.group(2) != null ? 2 : 3)).strip();
      // Hrefs that are not valid URIs make resolve throw, and that link is skipped.
      try {
        // Empty and fragment-only hrefs become an empty target, which fails the scheme test below,
        // as do non-http schemes.
        String target = href.isEmpty() || href.startsWith("#") ? "" : base.resolve(href).toString();
        String lower = target.toLowerCase(Locale.ROOT);
        if ((lower.startsWith("http://") || lower.startsWith("https://")) && seen.add(target)) {
          if (seen.size() == 1) {
            items.add(new Row("", 0, null));
            items.add(new Row("页面链接", 0xFF1B2A3D, null));
          }
          String label = plain(link.group(4));
          items.add(new Row("› " + (label.isEmpty() ? target : label), 0xFF1A5FB4, target));
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
  }

  private static String plain(String html) {
    return decodeEntities(TAG.matcher(html).replaceAll(" ")).replaceAll("[\\s\\u00A0]+", " ").strip();
  }

  private static String decodeEntities(String text) {
    Matcher matcher = ENTITY.matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      String name = matcher.group(1).toLowerCase(Locale.ROOT);
      // Numeric references become code points; named ones get -1 and are looked up in
      // NAMED_ENTITIES.
      int code = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16)
              : name.startsWith("#") ? Integer.parseInt(name.substring(1)) : -1;
      // Code 0, code points past the Unicode range and unknown names stay as written.
      String value = code > 0 && Character.isValidCodePoint(code) ? Character.toString(code)
              : NAMED_ENTITIES.getOrDefault(name, matcher.group());
      // quoteReplacement stops a decoded dollar sign or backslash being read as a group reference.
      matcher.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  @Override
  public boolean shouldCloseOnEsc() {
    return false;
  }

  @Override
  public boolean isPauseScreen() {
    // The game keeps running behind the browser.
    return false;
  }
}
