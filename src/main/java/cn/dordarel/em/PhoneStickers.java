/*
 * Keeps a local album of chat stickers and draws the emoji panel that sends them. An image is
 * decoded and scaled to 128x128 if needed, then hashed to a hex id and written as <id>.png under
 * phone_stickers in the game directory; chat messages carry only a text body that wraps that id. A
 * list of entries, newest file first, is rebuilt lazily from the folder and feeds a paged 4x2
 * grid. Textures are registered once per id, on demand while rendering. All state is static and
 * shared by the open, click, scroll and render handlers, and each calls ensureLoaded before using
 * the list.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 微信表情专辑:用户从相册选图,压到 128x128 当贴纸存 phone_stickers/<id>.png。
 * 消息体是纯文本 [表情:<id>],id = SHA-256 前 16 位十六进制。
 */
final class PhoneStickers {
    /** 表情面板布局(相对手机屏左上角):面板上下沿、快捷 emoji 行、专辑标题行、贴纸网格。 */
    static final int PANEL_TOP = 150;
    /**
     * The panel spans y 150 to 325 from the screen top, and this bottom edge is also the anchor of
     * the pop-up scale animation in renderPanel.
     */
    static final int PANEL_BOTTOM = 325;
    static final int QUICK_TOP = 150, QUICK_BOTTOM = 172;
    static final int HEADER_TOP = 178, HEADER_BOTTOM = 196;
    /**
     * Tiles are 48 px with a 54 px pitch, which leaves 6 px gaps; two visible rows make the
     * clickable grid band y 200 to 308.
     */
    static final int GRID_TOP = 200, TILE = 48, TILE_PITCH = 54, COLS = 4, ROWS_VISIBLE = 2;
    /**
     * This works out to 30, so the columns start at x 30, 84, 138 and 192, and the last tile ends
     * at 240.
     */
    static final int GRID_LEFT = 30; // (270 - (4*54-6))/2

    /** 聊天里贴纸气泡的显示边长。 */
    static final int CHAT_STICKER_SIZE = 56;

    /** 贴纸 PNG 体积上限(96KB)。 */
    static final int MAX_STICKER_BYTES = 96 * 1024;

    /** 消息体约定:纯文本 [表情:<id>]。 */
    static final String BODY_PREFIX = "[表情:";

    private PhoneStickers() {}

    /** 面板顶部的快捷 emoji,点击直接当文本发送。 */
    static final String[] QUICK_EMOJIS = {"^_^", "XD", "666", "※", "B)", "T_T", "♥"};

    /**
     * Pairs a sticker id, which is the file name without ".png", with its file path; both are
     * final.
     */
    static final class StickerEntry {
        final String id;
        final Path file;

        StickerEntry(String id, Path file) {
            this.id = id;
            this.file = file;
        }
    }

    /** 按修改时间最近优先的贴纸列表。 */
    static final List<StickerEntry> STICKERS = new ArrayList<>();
    /** id -> 动态纹理(每个贴纸只建一次)。 */
    static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    /**
     * Cleared by addSticker after it writes a new file, so the next ensureLoaded rescans the
     * folder.
     */
    static boolean loaded;
    /** 表情面板当前页(0 起)。 */
    static int gridPage;
    /** 面板是否展开。 */
    static boolean panelOpen;
    /** 面板弹出动画起点({@code Util.getMillis()}),为 0 表示不做动画。 */
    static long panelShownAt;
    /** 管理模式:贴纸右上角显示 × 删除钮。 */
    static boolean managing;

    /** 贴纸目录:游戏目录下的 phone_stickers/。 */
    static Path stickersFolder() {
        // Recomputed from the Minecraft instance on every call rather than cached.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("phone_stickers");
    }

    /** 贴纸消息体。 */
    static String bodyOf(String id) {
        // For example, id "0a1b2c3d4e5f6789" gives "[表情:0a1b2c3d4e5f6789]".
        return BODY_PREFIX + id + "]";
    }

    /** 判定某条消息是不是贴纸消息。 */
    static boolean isStickerBody(String body) {
        // The prefix is 4 characters, so the body must be longer than 5 and the bare "[表情:]" is
        // rejected; the id characters themselves are not checked here.
        return body != null && body.startsWith(BODY_PREFIX) && body.endsWith("]")
                && body.length() > BODY_PREFIX.length() + 1;
    }

    /** 从消息体取 id(调用前先 isStickerBody)。 */
    static String idOf(String body) {
        // Only cuts off the prefix and the closing bracket; the code that touches files runs the
        // result through validId.
        return body.substring(BODY_PREFIX.length(), body.length() - 1);
    }

    /** id 到文件路径的唯一通路:只接受 4~24 位小写 16 进制。 */
    static boolean validId(String id) {
        // Allowing only lowercase hex digits keeps separators and dots out of id, so resolve(id +
        // ".png") always names a file directly inside the stickers folder.
        if (id == null || id.length() < 4 || id.length() > 24) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rescans the folder only while loaded is false; otherwise the cached list is kept.
     */
    static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The flag is set before the scan, so a missing folder or a failed listing still counts as
        // loaded and is not retried on every frame.
        loaded = true;
        STICKERS.clear();
        gridPage = 0;
        Path folder = stickersFolder();
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            // The name pattern uses the same charset and 4 to 24 length as validId, so every
            // listed id passes it; the reversed comparator puts the most recently modified file
            // first.
            List<Path> files = stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().matches("[0-9a-f]{4,24}\\.png"))
                    .sorted(Comparator.comparingLong(PhoneScreen::safeModifiedTime).reversed())
                    .toList();
            for (Path file : files) {
                String name = file.getFileName().toString();
                // Drops the 4-character ".png" suffix, so "abcd1234.png" gives id "abcd1234".
                STICKERS.add(new StickerEntry(name.substring(0, name.length() - 4), file));
            }
        } catch (IOException | RuntimeException ignored) {
            // 扫不到就空面板,不崩
        }
        // The early return for a missing folder skips this step, which is fine because gridPage
        // was already reset to 0.
        clampPage();
    }

    /** 每页 2 行 x 4 列。 */
    static int totalPages() {
        int perPage = ROWS_VISIBLE * COLS;
        // This is ceiling division with a floor of one page: 0 stickers give 1 page, 8 give 1, and
        // 9 give 2.
        return Math.max(1, (STICKERS.size() + perPage - 1) / perPage);
    }

    static void clampPage() {
        // Pulls gridPage into the range 0 to totalPages-1; for example, page 3 with 10 stickers (2
        // pages) becomes page 1.
        gridPage = Math.max(0, Math.min(totalPages() - 1, gridPage));
    }

    /** 确定性 id:同一张图在哪台机器都是同一个 id,重发不进新文件。 */
    static String idFor(byte[] png) {
        try {
            // Takes the first 16 hex characters, which are the first 8 digest bytes; equal bytes
            // always give the same id, so an image added again maps to the existing file.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(Arrays.hashCode(png)); // JRE 必带 SHA-256,到不了这
        }
    }

    /** 入库:任意图片压成 128x128 PNG 写盘,返回贴纸 id;失败返回 null。 */
    static String addSticker(byte[] srcPng) {
        // Inputs under 8 bytes are too short to hold a PNG signature; the size cap is applied
        // before decoding and again to the output.
        if (srcPng == null || srcPng.length < 8 || srcPng.length > MAX_STICKER_BYTES) {
            return null;
        }
        byte[] png;
        try (NativeImage src = NativeImage.read(new ByteArrayInputStream(srcPng))) {
            // A source that is already 128x128 is stored byte for byte, so its id is the hash of
            // the input; any other size is resampled over its whole area and re-encoded, and the
            // id is the hash of those new bytes.
            if (src.getWidth() == 128 && src.getHeight() == 128) {
                png = srcPng;
            } else {
                try (NativeImage scaled = new NativeImage(NativeImage.Format.RGBA, 128, 128, false)) {
                    PhoneImageResample.resize(src, 0, 0, src.getWidth(), src.getHeight(), scaled);
                    png = scaled.asByteArray();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        // Re-encoding can produce more bytes than the input, so the limit is checked a second
        // time.
        if (png.length > MAX_STICKER_BYTES) {
            return null;
        }
        String id = idFor(png);
        Path file = stickersFolder().resolve(id + ".png");
        try {
            // When a file with this id already exists, nothing is written and loaded is left as it
            // is.
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.getParent());
                Files.write(file, png);
                loaded = false; // 下次开面板重扫
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        // This runs even when the file already existed; registerTexture ignores ids that are
        // already in the map.
        registerTexture(id, png);
        return id;
    }

    /** 读本地 PNG(发送用):id 过校验、文件在、体积合规才放行。 */
    static byte[] readSticker(String id) {
        // Returns null for an invalid id, a missing file, or a size outside 8 to
        // MAX_STICKER_BYTES, so callers only ever get a bounded byte array.
        if (!validId(id)) {
            return null;
        }
        Path file = stickersFolder().resolve(id + ".png");
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            byte[] png = Files.readAllBytes(file);
            return png.length >= 8 && png.length <= MAX_STICKER_BYTES ? png : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** 删贴纸文件并从列表移除。 */
    static void deleteSticker(String id) {
        if (!validId(id)) {
            return;
        }
        try {
            // A failed delete is ignored, and the entry is still removed from the list below.
            Files.deleteIfExists(stickersFolder().resolve(id + ".png"));
        } catch (IOException | RuntimeException ignored) {
        }
        // Only the list entry is removed; TEXTURES keeps its mapping for this id.
        STICKERS.removeIf(entry -> entry.id.equals(id));
        // Moves back a page if deleting the last sticker emptied the current page.
        clampPage();
    }

    static void registerTexture(String id, byte[] png) {
        // A decode failure leaves the id out of the map, so a later textureFor call reads the file
        // and tries again.
        if (!validId(id) || TEXTURES.containsKey(id)) {
            return;
        }
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
            DynamicTexture texture = new DynamicTexture(image);
            // The texture is registered under the name "phone_sticker_<id>", and the location the
            // manager returns is cached.
            TEXTURES.put(id, Minecraft.getInstance().getTextureManager()
                    .register("phone_sticker_" + id, texture));
        } catch (IOException | RuntimeException ignored) {
            // 坏 PNG 只影响这一个 id,占位显示即可
        }
    }

    /** 渲染取纹理:已注册直接返回,否则本地有文件就注册后返回。 */
    static ResourceLocation textureFor(String id) {
        // Called for each visible tile on every frame, so the map lookup comes first and the disk
        // is only read on a cache miss.
        if (!validId(id)) {
            return null;
        }
        ResourceLocation tex = TEXTURES.get(id);
        if (tex != null) {
            return tex;
        }
        Path file = stickersFolder().resolve(id + ".png");
        if (!Files.isRegularFile(file)) {
            // The grid draws a "?" placeholder when this returns null.
            return null; // 本地没有这张贴纸
        }
        try {
            byte[] png = Files.readAllBytes(file);
            if (png.length < 8 || png.length > MAX_STICKER_BYTES) {
                return null;
            }
            registerTexture(id, png);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        // Still null if registerTexture could not decode the bytes.
        return TEXTURES.get(id);
    }

    /** 收到下发:落盘进专辑,再作为贴纸消息投递到对应会话。 */
    static void deliverReceived(PhoneStickerStatePayload payload) {
        if (payload == null) {
            return;
        }
        String sender = payload.sender();
        // Requires a non-blank sender of at most 32 characters before anything is written to disk.
        if (sender == null || sender.isBlank() || sender.length() > 32) {
            return;
        }
        byte[] png = payload.png();
        if (png == null || png.length < 8 || png.length > MAX_STICKER_BYTES) {
            return;
        }
        // The id comes from the bytes stored locally, so it matches the sender's id only when the
        // image was already 128x128 and kept unchanged.
        String id = addSticker(png);
        if (id == null) {
            return;
        }
        String body = bodyOf(id);
        // Group payloads go to the channel named in the payload; others go to the direct chat
        // keyed by the sender.
        if (payload.group()) {
            PhoneWechatApp.receiveWechatChannel(new PhoneChannelStatePayload(payload.channel(), sender, body));
        } else {
            PhoneWechatApp.receiveWechatChat(new PhoneChatStatePayload(sender, body));
        }
    }

    // ---- 面板 UI ----

    /** 表情按钮点击:展开或收起表情面板。 */
    static void togglePanel(PhoneScreen phone) {
        if (panelOpen) {
            closePanel();
        } else {
            openPanel();
        }
    }

    /** 打开表情面板:必要时重扫专辑 + 弹出动画起点。 */
    static void openPanel() {
        // Loading here picks up stickers added since the last scan; managing is reset so the panel
        // always opens in send mode, and the timestamp starts the pop-up animation.
        ensureLoaded();
        clampPage();
        panelOpen = true;
        managing = false;
        panelShownAt = Util.getMillis();
    }

    /** 收起表情面板(不做收起动画)。 */
    static void closePanel() {
        // panelShownAt is left as it is here; the next openPanel overwrites it.
        panelOpen = false;
        managing = false;
    }

    /** 滚轮翻页(向上=上一页)。 */
    static void panelScroll(double verticalAmount) {
        ensureLoaded();
        // A positive amount (wheel up) goes to the previous page and a negative one to the next;
        // zero does nothing, and both ends are clamped.
        if (verticalAmount > 0) {
            gridPage = Math.max(0, gridPage - 1);
        } else if (verticalAmount < 0) {
            gridPage = Math.min(totalPages() - 1, gridPage + 1);
        }
    }

    /** 面板内点击:快捷 emoji / 上传 / 管理完成 / 贴纸(直接发或管理模式下删除)。 */
    static void panelClick(PhoneScreen phone, double mx, double my) {
        ensureLoaded();
        // 快捷 emoji 行:直接当文本发送
        if (my >= QUICK_TOP && my < QUICK_BOTTOM && mx >= 18 && mx <= 258) {
            // Each emoji gets a 34 px slot starting at x 20; for example, mx 90 gives 70/34 = 2,
            // which is "666". Clicks in the row outside any slot are consumed without sending.
            int index = (int) ((mx - 20) / 34);
            if (index >= 0 && index < QUICK_EMOJIS.length) {
                PhoneWechatApp.deliverWechatMessage(phone, QUICK_EMOJIS[index]);
            }
            return;
        }
        // 标题行:右侧上传 / 管理
        if (my >= HEADER_TOP && my < HEADER_BOTTOM) {
            // These x ranges match the rectangles drawn for the upload and manage buttons; a click
            // on the header left of 150 is consumed and does nothing.
            if (mx >= 150 && mx <= 200) {
                PhonePhotoStudio.openPhotoPicker(phone, "sticker");
            } else if (mx >= 206) {
                managing = !managing;
            }
            return;
        }
        // 贴纸网格
        if (my >= GRID_TOP && my < GRID_TOP + ROWS_VISIBLE * TILE_PITCH) {
            // Example: mx 100, my 260 gives col 1 and row 1, with offsets cellX 16 and cellY 6,
            // which is a hit on index page*8+5.
            int col = (int) ((mx - GRID_LEFT) / TILE_PITCH);
            int row = (int) ((my - GRID_TOP) / TILE_PITCH);
            double cellX = mx - GRID_LEFT - col * TILE_PITCH;
            double cellY = my - GRID_TOP - row * TILE_PITCH;
            // An offset past TILE means the click landed in the 6 px gap between tiles.
            if (col < 0 || col >= COLS || row < 0 || row >= ROWS_VISIBLE || cellX > TILE || cellY > TILE) {
                return; // 落在格子间距里
            }
            // Eight tiles per page, in row-major order.
            int index = gridPage * ROWS_VISIBLE * COLS + row * COLS + col;
            if (index >= STICKERS.size()) {
                return;
            }
            StickerEntry entry = STICKERS.get(index);
            if (managing) {
                // × 钮命中框:瓦片右上角一个角落
                if (cellX >= TILE - 14 && cellY <= 14) {
                    deleteSticker(entry.id);
                    PhoneWechatApp.wechatNotice = "已从表情专辑删除";
                }
            } else {
                PhoneWechatApp.sendWechatSticker(phone, entry.id);
            }
        }
    }

    /** 绘制表情面板(仅在打开会话时)。 */
    static void renderPanel(PhoneScreen phone, GuiGraphics g, int x, int y) {
        // Draws nothing unless the panel is open and a conversation is selected.
        if (!panelOpen || PhoneWechatApp.wechatConversation < 0) {
            return;
        }
        ensureLoaded();
        clampPage();
        // 弹出缩放(240ms easeOutBack,锚点在面板底沿中点),动画结束即还原
        float popupScale = 1f;
        if (!PhoneScreen.reduceMotion && !PhoneScreen.lowPowerMode && panelShownAt != 0L) {
            // Progress runs from 0 to 1 over 240 ms; once it reaches 1, panelShownAt is set to 0
            // so later frames skip the animation. With reduced motion or low power mode, the scale
            // stays at 1.
            float pt = PhoneScreen.clamp01((Util.getMillis() - panelShownAt) / 240f);
            popupScale = 0.86f + 0.14f * PhoneScreen.easeOutBack(pt);
            if (pt >= 1f) {
                panelShownAt = 0L;
            }
        }
        // The push happens under the same condition as the pop at the end, so the pose stack stays
        // balanced. Translate, scale and translate back scale around the bottom middle of the
        // panel (x+135 on the 270 px screen).
        if (popupScale < 0.999f) {
            float panelCx = x + 135f;
            float panelAnchorY = y + PANEL_BOTTOM;
            g.pose().pushPose();
            g.pose().translate(panelCx, panelAnchorY, 0f);
            g.pose().scale(popupScale, popupScale, 1f);
            g.pose().translate(-panelCx, -panelAnchorY, 0f);
        }
        phone.softPanel(g, x + 10, y + PANEL_TOP, x + 270 - 10, y + PANEL_BOTTOM, 0xF4FFFFFF);

        // 快捷 emoji 行
        for (int i = 0; i < QUICK_EMOJIS.length; i++) {
            // Emoji i is centered at x+36+i*34, the middle of the slot that panelClick maps to
            // index i.
            phone.drawCenteredScaled(g, QUICK_EMOJIS[i], x + 20 + i * 34 + 16,
                    y + QUICK_TOP + 16, 0.94f, 0xFF142019);
        }
        // 行间分隔线
        g.fill(x + 18, y + QUICK_BOTTOM + 4, x + 270 - 18, y + QUICK_BOTTOM + 5, 0x1A7B8C83);

        // 专辑标题 + 页码
        phone.drawScaled(g, "表情专辑", x + 20, y + HEADER_TOP + 13, 0.7f, 0xFF142019);
        int total = totalPages();
        // The page counter appears only when there is more than one page.
        if (total > 1) {
            phone.drawScaled(g, (gridPage + 1) + "/" + total, x + 66, y + HEADER_TOP + 14, 0.54f, 0xFF8A9790);
        }
        // 上传按钮
        phone.roundedRect(g, x + 150, y + HEADER_TOP, x + 200, y + HEADER_BOTTOM, 8, 0xFF22B983);
        phone.drawCenteredScaled(g, "上传", x + 175, y + HEADER_TOP + 6, 0.62f, 0xFFFFFFFF);
        // 管理开关
        phone.roundedRect(g, x + 206, y + HEADER_TOP, x + 252, y + HEADER_BOTTOM, 8, managing ? 0xFFFA5151 : 0xD9E8F0EC);
        phone.drawCenteredScaled(g, managing ? "完成" : "管理", x + 229, y + HEADER_TOP + 6, 0.62f, managing ? 0xFFFFFFFF : 0xFF142019);

        // 贴纸网格(缺纹理的 id 画问号占位)
        if (!STICKERS.isEmpty()) {
            // Index of the first sticker on the current page.
            int first = gridPage * ROWS_VISIBLE * COLS;
            for (int i = 0; i < ROWS_VISIBLE * COLS; i++) {
                int index = first + i;
                if (index >= STICKERS.size()) {
                    break;
                }
                StickerEntry entry = STICKERS.get(index);
                int col = i % COLS;
                int row = i / COLS;
                int tx = x + GRID_LEFT + col * TILE_PITCH;
                int ty = y + GRID_TOP + row * TILE_PITCH;
                // The white backing is 1 px larger than the tile on every side.
                phone.roundedRect(g, tx - 1, ty - 1, tx + TILE + 1, ty + TILE + 1, 8, 0xFFFFFFFF);
                ResourceLocation tex = textureFor(entry.id);
                if (tex != null) {
                    tex = PhoneWechatApp.smoothTexture(phone, tex); // 128x128 原图缩放铺进 48 格
                    PhoneHdShapes.enableBlend();
                    // Draws the whole 128x128 source region scaled into the 48 px tile.
                    g.blit(tex, tx, ty, TILE, TILE, 0.0F, 0.0F, 128, 128, 128, 128);
                } else {
                    phone.drawCenteredScaled(g, "?", tx + TILE / 2, ty + TILE / 2 + 4, 0.84f, 0xFF8A9790);
                }
                if (managing) {
                    // A red badge that slightly overhangs the tile's top-right corner; its click
                    // zone is checked in panelClick.
                    phone.roundedRect(g, tx + TILE - 13, ty - 2, tx + TILE + 2, ty + 13, 7, 0xFFFA5151);
                    phone.drawCenteredScaled(g, "×", tx + TILE - 5, ty + 1, 0.7f, 0xFFFFFFFF);
                }
            }
        } else {
            // 空专辑:引导文字
            phone.roundedRect(g, x + 24, y + GRID_TOP + 8, x + 270 - 24, y + GRID_TOP + 96, 10, 0x14142019);
            phone.drawCenteredScaled(g, "表情专辑还空着", x + 135, y + GRID_TOP + 30, 0.82f, 0xFF142019);
            phone.drawCenteredScaled(g, "点右上「上传」，从相册挑一张图做成表情", x + 135, y + GRID_TOP + 54, 0.56f,
                    0xFF68776F);
            phone.drawCenteredScaled(g, "png / jpg 都行，会自动裁成正方形", x + 135, y + GRID_TOP + 72, 0.52f, 0xFF8A9790);
        }

        // 底部提示
        phone.drawCenteredScaled(g, managing ? "管理模式：点表情右上角 × 删除" : "点表情直接发送 · 滚轮翻页",
                x + 135, y + PANEL_BOTTOM - 6, 0.52f, 0xFF8A9790);
        if (popupScale < 0.999f) {
            // Balances the pushPose made when popupScale < 0.999.
            g.pose().popPose();
        }
    }
}
