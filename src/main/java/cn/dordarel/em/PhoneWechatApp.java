package cn.dordarel.em;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** 手机微信：主页、通讯录、朋友圈、"我"页与会话页。 */
final class PhoneWechatApp {
    private PhoneWechatApp() {}

/**
 * Index into WECHAT_CONVERSATIONS of the open conversation, or -1 for the tab pages. It is an
 * index, not a reference, so every removal from the list resets it to -1, and each render and send
 * checks it against the list size first.
 */
static int wechatConversation = -1;
static String wechatDraft = "";
static String wechatNotice = "添加在线玩家，开始真实聊天";
/**
 * Makes ensureWechatData run its setup once; nothing in this file clears it again.
 */
static boolean wechatDataInitialized;
static final String WECHAT_DEFAULT_CHANNEL = "公共频道";
static boolean wechatCreatingChannel;
static String wechatChannelName = "";
static String lastScreenshot = "";
/**
 * Kept in insertion order; the list page's order comes from PhoneScreen.sortedWechatConversations.
 * A conversation is found by name plus the group flag, so a peer and a channel with the same name
 * are two separate entries.
 */
static final List<WechatConversation> WECHAT_CONVERSATIONS = new ArrayList<>();
static final List<String> WECHAT_FRIENDS = new ArrayList<>();
static final List<String> WECHAT_CHANNELS = new ArrayList<>();
/**
 * Payloads wait here until a PhoneScreen is open; the drain methods peek first and poll only once
 * they can apply the payload, so nothing is dropped while the phone is closed.
 */
static final Queue<PhoneChatStatePayload> PENDING_WECHAT_MESSAGES = new ConcurrentLinkedQueue<>();
static final Queue<PhoneChannelStatePayload> PENDING_CHANNEL_MESSAGES = new ConcurrentLinkedQueue<>();
static final Queue<PhoneChannelCreatedStatePayload> PENDING_CHANNEL_CREATED = new ConcurrentLinkedQueue<>();
/**
 * Besides a pixel offset it holds two markers that renderWechatConversation resolves on the next
 * frame: -1 snaps to the bottom, -2 restores from wechatRestoreBottom.
 */
static int wechatMessageScroll = -1;
/**
 * Start time of the pop-in animation; only the last bubble of the open conversation uses it, and
 * every receive call restarts it.
 */
static long wechatMessageAnimationStartedAt;
/**
 * One chat thread, either with a single player or with a channel. Messages are stored as plain
 * strings of the form "sender：body", with "我：" marking the local player's own lines, and the
 * renderers split them again with wechatMessageBody and wechatMessageSender.
 */
static final class WechatConversation {
    private final String name;
    private final String avatar;
    private final int color;
    private final boolean group;
    private final List<String> messages = new ArrayList<>();
    private String lastMessage;
    private String time;
    private int unread;
    /**
     * System.nanoTime stamps used only to compare conversations with each other for recency;
     * loadWechatHistory writes made-up values that keep the saved order.
     */
    long updatedAt;

    /**
     * A non-empty lastMessage also becomes the first stored message, so a conversation made with a
     * preview text, such as the file helper, has one bubble straight away.
     */
    private WechatConversation(String name, String avatar, int color, String lastMessage, String time, boolean group) {
        this.name = name;
        this.avatar = avatar;
        this.color = color;
        this.group = group;
        this.lastMessage = lastMessage;
        this.time = time;
        this.unread = 0;
        this.updatedAt = System.nanoTime();
        if (!lastMessage.isEmpty()) messages.add(lastMessage);
    }

    private WechatConversation(String name, String avatar, int color, String lastMessage, String time) {
        this(name, avatar, color, lastMessage, time, false);
    }

    private WechatConversation(String name, String avatar, int color) {
        this(name, avatar, color, "", "刚刚", false);
    }

    private WechatConversation(String name, String avatar, int color, boolean group) {
        this(name, avatar, color, "", "刚刚", group);
    }

    /** 收到一条消息（本机回显或远端到达）。 */
    private void receive(String message) {
        messages.add(message);
        lastMessage = message;
        // Lines starting with "我：" are the local player's own echoes and never count as unread.
        if (!message.startsWith("我：")) unread++;
        // The pop animation clock is global, so any receive restarts the animation of whatever
        // conversation is on screen.
        wechatMessageAnimationStartedAt = Util.getMillis();
        // The list shows this clock text, while updatedAt is what ordering and the saved-history
        // cap use.
        time = PhoneScreen.currentClockText();
        updatedAt = System.nanoTime();
    }
}
/**
 * Selected bottom tab: 0 conversation list, 1 contacts, 2 moments, 3 profile, as dispatched in
 * renderWechatHome and wechatClick.
 */
static int wechatTab;
/**
 * Tab that was active before the last switch; comparing it with wechatTab gives the slide
 * direction of the tab animation.
 */
static int wechatTabPrevious;
static long wechatTabAnimationStartedAt;
/**
 * Start time of the staggered row animation on the list page; resetting it replays the cascade.
 */
static long wechatListAnimationStartedAt;
/** 远端玩家自定义头像贴图（玩家名 -> 已注册贴图）。 */
static final Map<String, DynamicTexture> REMOTE_AVATAR_TEXTURES = new HashMap<>();
/** 上面对应的资源位置（没有 = 该玩家没传头像，聊天里走皮肤头像）。 */
static final Map<String, ResourceLocation> REMOTE_AVATAR_LOCATIONS = new HashMap<>();
/** 远端玩家的微信昵称（玩家名 -> 昵称）；没有 = 显示游戏名。 */
static final Map<String, String> REMOTE_NICKNAMES = new HashMap<>();
/** 自定微信昵称；空 = 显示游戏名。随我的资料推到服务器。 */
static String wechatNick = "";

/** 自定义头像原 PNG；空 = 用默认皮肤头像。随我的资料推送。 */
static byte[] ownAvatarPng;
/** 我头像的动态贴图（与 ownAvatarPng 同步），资源位置 = ownAvatarLocation。 */
static ResourceLocation ownAvatarLocation;
/**
 * Kept so the old texture can be closed whenever the avatar is replaced or cleared.
 */
static DynamicTexture ownAvatarTexture;
/** ownAvatarPng 已从磁盘读取（第一次用到时惰性加载）。 */
static boolean ownProfileLoaded;
/** 非动态贴图的外扩拷贝（原资源位置 -> 拷贝的资源位置）。 */
private static final Map<ResourceLocation, ResourceLocation> BLED_COPIES = new HashMap<>();
/** 已经推送过资料的连接；换了连接就重推一次。 */
static net.minecraft.client.multiplayer.ClientPacketListener profileSyncedListener;
/** 新连接上首次推送资料前的等待倒计时（tick）。 */
static int profilePushCountdown;
/**
 * While true the profile page shows the nickname editor instead of its button grid, and clicks
 * only reach the save button.
 */
static boolean wechatProfileEditing;
static String wechatNickDraft = "";
/** 上次打开的会话名——微信页回来自动接着看。空 = 列表页。 */
static String wechatLastOpenConv = "";
/** 每个会话上次的消息底部偏移（最大滚动 − 当时 scroll），进来时按它还原。存档。 */
static final Map<String, Integer> WECHAT_BOTTOM_OFFSET = new java.util.HashMap<>();
/** 本次该还原的底部偏移（进会话后首帧按它算 scroll）。 */
static int wechatRestoreBottom;
/** 会话"···"菜单弹层：0 = 关，1 = 开。 */
static int wechatConvMenu;
/** 删除项是否已点一下待确认：-1 = 无，否则为该动作行索引。 */
static int convMenuArmed = -1;
/** 群头像：频道名 -> 文件名（存在 phone_avatars/groups/）。 */
static final Map<String, String> GROUP_AVATAR_FILES = new HashMap<>();
/**
 * Textures are held so they can be closed when a group avatar is replaced, cleared or the whole
 * map is reloaded.
 */
static final Map<String, DynamicTexture> GROUP_AVATAR_TEXTURES = new HashMap<>();
static final Map<String, ResourceLocation> GROUP_AVATAR_LOCATIONS = new HashMap<>();
/** 正在给哪个群选头像（"···"菜单打开相册时记下）。 */
static String groupAvatarTarget = "";
/** 本机聊天记录是否已导入过（只导入一次）。 */
static boolean wechatLocalImported;
/**
 * Geometry of the conversation menu in phone-local coordinates, shared by renderConvMenu and
 * handleConvMenuClick so drawing and hit testing agree. Example: a group menu has 3 rows, so its
 * clickable area runs from y 84 to 84 + 26 + 3 × 32 = 206.
 */
private static final int CONV_MENU_L = 38, CONV_MENU_R = 232, CONV_MENU_TOP = 84,
        CONV_MENU_TITLE_H = 26, CONV_MENU_ROW_H = 32;
/**
 * Left edges of the sticker and send buttons; renderWechatConversation draws boxes at the same x
 * values, 35 and 51 pixels wide.
 */
static final int COMPOSER_ACTION_X = 160;
private static final int COMPOSER_SEND_X = 201;

/**
 * Hit test in phone-local coordinates for the two buttons on the composer row (y 326 to 358).
 * Example: a click at (210, 340) falls in the send box, since 201 ≤ 210 < 252.
 */
static boolean composerActionHit(double x, double y) {
    return y >= 326 && y < 359 && ((x >= COMPOSER_ACTION_X && x < COMPOSER_ACTION_X + 35)
            || (x >= COMPOSER_SEND_X && x < COMPOSER_SEND_X + 51));
}

/** 通知点进来：target 为 "group:频道名" 或 "peer:玩家名"。 */
static void openNotificationTarget(PhoneScreen s, String target) {
    // Any target that does not start with "group:" is treated as "peer:" and its first five
    // characters are dropped; the name is matched case-insensitively, and if no conversation
    // matches the click does nothing.
    boolean group = target.startsWith("group:");
    String name = target.substring(group ? 6 : 5);
    for (WechatConversation c : WECHAT_CONVERSATIONS) {
        if (c.group == group && c.name.equalsIgnoreCase(name)) {
            openConversation(c);
            s.rebuildInputs();
            return;
        }
    }
}

/**
 * Entry render for the chat app. With a valid open conversation it draws that conversation and the
 * sticker panel; otherwise it draws the current tab page, animated after a tab switch. The tab bar
 * is drawn last, so it stays on top in both cases.
 */
static void renderWechatLogin(PhoneScreen s, GuiGraphics g, int x, int y) {
    ensureWechatData(s);
    g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.wxPage());
    if (wechatConversation >= 0 && wechatConversation < WECHAT_CONVERSATIONS.size()) {
        renderWechatConversation(s, g, x, y, WECHAT_CONVERSATIONS.get(wechatConversation));
        PhoneStickers.renderPanel(s, g, x, y);
    } else {
        float tabProgress = 1F;
        int tabDir = 0;
        // A zero start time means no tab animation is running; once progress reaches 1 the start
        // is cleared, so later frames skip this work.
        if (wechatTabAnimationStartedAt != 0L) {
            tabProgress = PhoneScreen.clamp01((Util.getMillis() - wechatTabAnimationStartedAt) / (float) PhoneScreen.WECHAT_TAB_SWAP_MILLIS);
            if (tabProgress >= 1F) wechatTabAnimationStartedAt = 0L;
            else tabDir = wechatTab > wechatTabPrevious ? 1 : -1;
        }
        float tabEase = PhoneScreen.fastOutSlowIn(tabProgress);
        // The page slides in from 30 % of the phone width on the side of travel. Example: right at
        // a switch to a higher tab the ease is 0 and tabDir is 1, giving round(270 × 0.3) = 81
        // pixels to the right.
        int slideX = Math.round((1F - tabEase) * 270F * 0.3F * tabDir);
        float tabScale = 0.94F + 0.06F * tabEase;
        // At rest (no slide and scale of about 1) the pose stack is left alone.
        boolean transformed = slideX != 0 || tabScale < 0.999F;
        if (transformed) {
            g.pose().pushPose();
            // Scales about the centre of the 256 × 426 content area so the page shrinks in place
            // instead of toward a corner.
            float cx = x + 7 + 128F, cy = y + 7 + 213F;
            g.pose().translate(cx, cy, 0F);
            g.pose().scale(tabScale, tabScale, 1F);
            g.pose().translate(-cx + slideX, -cy, 0F);
        }
        renderWechatHome(s, g, x, y);
        if (transformed) g.pose().popPose();
    }
    renderWechatTabs(s, g, x, y);
}

/** 某会话有没有菜单（文件传输助手例外）。 */
private static boolean convMenuSupported(WechatConversation c) {
    // The "···" button is drawn and clickable only for conversations this accepts, so the
    // file-helper conversation never opens the menu.
    return c != null && !"文件传输助手".equals(c.name);
}

private static int convMenuRowCount(WechatConversation c) {
    // Group menus carry an extra first row for setting the group avatar.
    return c.group ? 3 : 2;
}

private static void startGroupAvatarPick(PhoneScreen s, WechatConversation c) {
    // Records which group the picked image is for and closes the menu before the photo picker
    // opens.
    groupAvatarTarget = c.name;
    wechatConvMenu = 0; convMenuArmed = -1;
    PhonePhotoStudio.openPhotoPicker(s, "groupavatar");
}

private static java.nio.file.Path groupAvatarsFolder() {
    return avatarsFolder().resolve("groups");
}

private static String groupAvatarFileName(String channel) {
    // The file name is "ga_<hash hex>_<code point count>.png". Example: a 4-code-point name whose
    // hash is 255 gives "ga_ff_4.png". Negative hashes are written as unsigned hex.
    String tag = Integer.toUnsignedString(channel.hashCode(), 16);
    return "ga_" + tag + "_" + channel.codePointCount(0, channel.length()) + ".png";
}

/** 群头像资源位置；没设过 = null（画字头）。 */
static ResourceLocation groupAvatarFor(String channel) {
    // Lazily loads a group avatar: an already registered texture wins; otherwise the indexed file
    // is read from disk once it exists and weighs between 8 bytes and 96 KiB. Any read or decode
    // failure returns null, which makes callers draw the letter avatar, and because failures are
    // not cached the file is checked again on the next call.
    ResourceLocation loaded = GROUP_AVATAR_LOCATIONS.get(channel);
    if (loaded != null) return loaded;
    String file = GROUP_AVATAR_FILES.get(channel);
    if (file == null) return null;
    Path path = groupAvatarsFolder().resolve(file);
    if (!java.nio.file.Files.isRegularFile(path)) return null;
    try {
        byte[] png = java.nio.file.Files.readAllBytes(path);
        if (png.length < 8 || png.length > 96 * 1024) return null;
        registerGroupAvatarTexture(channel, file, png);
        return GROUP_AVATAR_LOCATIONS.get(channel);
    } catch (java.io.IOException | RuntimeException ignored) { return null; }
}

/**
 * Closes and removes any earlier texture for the channel before decoding, so after a decode
 * failure the channel has no texture and groupAvatarFor falls back to the file index on the next
 * call.
 */
private static void registerGroupAvatarTexture(String channel, String file, byte[] png) {
    try {
        DynamicTexture old = GROUP_AVATAR_TEXTURES.remove(channel);
        if (old != null) old.close();
        NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(png));
        DynamicTexture texture = new DynamicTexture(image);
        // The texture is registered under a name built from the file name, so a given channel
        // always maps to the same resource id.
        ResourceLocation id = Minecraft.getInstance().getTextureManager()
                .register("phone_group_avatar_" + file, texture);
        GROUP_AVATAR_TEXTURES.put(channel, texture);
        GROUP_AVATAR_LOCATIONS.put(channel, id);
    } catch (java.io.IOException | RuntimeException ignored) { }
}

/** 给群换头像：先把 PNG 落盘，成功了才写索引。 */
static void setGroupAvatar(String channel, byte[] png) {
    // Saves a new group avatar only while a group conversation with exactly this name exists. The
    // PNG is written to disk before the index entry is added, so a failed write leaves the index
    // unchanged; saveLocalState then persists the index.
    if (channel == null || channel.isEmpty() || png == null) return;
    boolean exists = false;
    for (WechatConversation c : WECHAT_CONVERSATIONS) {
        if (c.group && c.name.equals(channel)) { exists = true; break; }
    }
    if (!exists) { wechatNotice = "群聊已不存在，头像未保存"; return; }
    String file = groupAvatarFileName(channel);
    try {
        java.nio.file.Files.createDirectories(groupAvatarsFolder());
        java.nio.file.Files.write(groupAvatarsFolder().resolve(file), png);
    } catch (java.io.IOException ignored) {
        wechatNotice = "群头像写不进本机文件夹";
        return;
    }
    GROUP_AVATAR_FILES.put(channel, file);
    registerGroupAvatarTexture(channel, file, png);
    PhoneScreen.saveLocalState();
    wechatNotice = "群头像已更新";
}

/** 删群时连头像一起收掉（索引 + 贴图 + 文件）。 */
private static void clearGroupAvatar(String channel) {
    // Undoes setGroupAvatar in reverse: index entry, resource location, texture (closed), then the
    // file on disk; a failed delete is ignored.
    String file = GROUP_AVATAR_FILES.remove(channel);
    GROUP_AVATAR_LOCATIONS.remove(channel);
    DynamicTexture old = GROUP_AVATAR_TEXTURES.remove(channel);
    if (old != null) old.close();
    if (file != null) {
        try { java.nio.file.Files.deleteIfExists(groupAvatarsFolder().resolve(file)); }
        catch (java.io.IOException ignored) { }
    }
}

private static void drawGroupAvatarImage(PhoneScreen s, GuiGraphics g, int ax, int ay, int size,
                                         ResourceLocation avatar) {
    // Source images are taken as 128 × 128 and scaled to size × size; smoothTexture prepares
    // filtering once per texture.
    ResourceLocation texture = smoothTexture(s, avatar);
    PhoneHdShapes.enableBlend();
    g.blit(texture, ax, ay, size, size, 0, 0, 128, 128, 128, 128);
}

/**
 * Serialises the group avatar index as "base64(channel)~file" entries joined with '|'. The channel
 * name is URL-safe Base64 so names containing '|' or '~' cannot break the format; file names from
 * groupAvatarFileName contain neither character.
 */
static String encodeGroupAvatars() {
    StringBuilder raw = new StringBuilder();
    for (Map.Entry<String, String> e : GROUP_AVATAR_FILES.entrySet()) {
        if (raw.length() > 0) raw.append('|');
        raw.append(java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(e.getKey().getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .append('~').append(e.getValue());
    }
    return raw.toString();
}

/**
 * Replaces the whole group avatar index from its saved form. Existing textures are closed and
 * dropped; the images come back lazily through groupAvatarFor. Null or blank input leaves the
 * index empty.
 */
static void loadGroupAvatars(String encoded) {
    GROUP_AVATAR_FILES.clear();
    GROUP_AVATAR_LOCATIONS.clear();
    for (DynamicTexture t : GROUP_AVATAR_TEXTURES.values()) t.close();
    GROUP_AVATAR_TEXTURES.clear();
    if (encoded == null || encoded.isBlank()) return;
    for (String entry : encoded.split("\\|")) {
        // The limit of 2 keeps everything after the first '~' as the file name; entries with no
        // file part are skipped, and a bad Base64 key drops only that entry.
        String[] parts = entry.split("~", 2);
        if (parts.length != 2 || parts[1].isBlank()) continue;
        try {
            String channel = new String(java.util.Base64.getUrlDecoder().decode(parts[0]),
                    java.nio.charset.StandardCharsets.UTF_8);
            if (!channel.isEmpty()) GROUP_AVATAR_FILES.put(channel, parts[1]);
        } catch (RuntimeException ignored) { }
    }
}

/**
 * One-time setup that makes sure the default channel is listed; later calls return at once because
 * the flag is set before the work.
 */
static void ensureWechatData(PhoneScreen s) {
    if (wechatDataInitialized) return;
    wechatDataInitialized = true;
    if (!WECHAT_CHANNELS.contains(WECHAT_DEFAULT_CHANNEL)) {
        WECHAT_CHANNELS.add(WECHAT_DEFAULT_CHANNEL);
        WECHAT_CHANNELS.sort(String.CASE_INSENSITIVE_ORDER);
    }
}

/** 打开一个会话：设当前 + 清未读 + 菜单复位。滚动位置在渲染时按"距底偏移"还原。 */
static void openConversation(WechatConversation c) {
    // indexOf compares with equals, which WechatConversation does not override, so only the same
    // object is found; a conversation not in the list leaves the index at -1 and nothing else
    // changes.
    wechatConversation = WECHAT_CONVERSATIONS.indexOf(c);
    if (wechatConversation < 0) return;
    c.unread = 0;
    wechatConvMenu = 0; convMenuArmed = -1;
    wechatLastOpenConv = c.name;
    Integer off = WECHAT_BOTTOM_OFFSET.get(c.name);
    // A saved offset above zero defers the scroll to the next render (marker -2), because the
    // content height that converts "distance from bottom" into a scroll value is only known there.
    if (off != null && off > 0) { wechatRestoreBottom = off; wechatMessageScroll = -2; /* 渲染时解 */ }
    else wechatMessageScroll = -1;
}

/** 会话暂时关掉但名字留着——打开微信时自动接着看。 */
static void restoreLastConversation() {
    // Resets the conversation view, then reopens the remembered conversation by name; the first
    // conversation with that name wins, whether it is a group or a peer.
    wechatConvMenu = 0; convMenuArmed = -1; wechatDraft = ""; wechatMessageScroll = -1;
    wechatConversation = -1;
    if (wechatLastOpenConv.isEmpty()) return;
    for (WechatConversation c : WECHAT_CONVERSATIONS) {
        if (c.name.equals(wechatLastOpenConv)) { openConversation(c); return; }
    }
    wechatLastOpenConv = ""; // 会话没了（被删了）就别记了
}

/** 真正退出会话（返回按钮 / 切 tab）：忘掉"上次打开"。 */
static void leaveConversation() {
    // Unlike restoreLastConversation this forgets the remembered conversation and saves at once,
    // so the app next opens on the list page.
    wechatConversation = -1;
    wechatConvMenu = 0; convMenuArmed = -1;
    wechatLastOpenConv = "";
    wechatMessageScroll = -1;
    PhoneScreen.saveLocalState();
}

/** 立即保存滚动位置。 */
static void persistWechatScroll() { PhoneScreen.saveLocalState(); }

/**
 * Due time of a pending scroll save in Util.getMillis terms; 0 means nothing is pending.
 */
static long wechatScrollFlushAt;
/** 延迟保存：滚动停手 450ms 后再落盘。 */
static void scheduleWechatScrollPersist() { wechatScrollFlushAt = Util.getMillis() + 450; }
/**
 * Meant to be polled; it saves once the due time has passed. Example: a scroll at t = 1000 sets
 * the due time to 1450, and every further scroll pushes it back, so only a pause of 450 ms
 * triggers a save.
 */
static void flushWechatScrollPersist() {
    long at = wechatScrollFlushAt;
    if (at == 0 || Util.getMillis() < at) return;
    wechatScrollFlushAt = 0;
    PhoneScreen.saveLocalState();
}

/** 每会话最多 60 条、最多 40 个会话（按最近更新排序）。 */
private static final int HISTORY_PER_CONV = 60, HISTORY_MAX_CONV = 40;
/**
 * Serialises history as Base64 of conversations joined with \1; each holds seven \2-separated
 * fields (name, group flag, avatar text, colour, time text, unread, last message) and then its
 * messages joined with \3. An empty result stands for "no history".
 */
static String encodeWechatHistory() {
    List<WechatConversation> ordered = new ArrayList<>(WECHAT_CONVERSATIONS);
    // Newest first, so the 40-conversation cap drops the least recently updated ones.
    ordered.sort(Comparator.comparingLong(c -> -c.updatedAt));
    StringBuilder raw = new StringBuilder();
    int convs = 0;
    for (WechatConversation c : ordered) {
        if (convs >= HISTORY_MAX_CONV) break;
        // Skipped conversations do not count toward the cap, because the counter only increases
        // after a write.
        if (c.messages.isEmpty() && c.name.equals("文件传输助手")) continue; // 空的文件传输助手不存
        if (convs > 0) raw.append('\1');
        raw.append(c.name).append('\2').append(c.group ? '1' : '0').append('\2')
                .append(c.avatar).append('\2').append(c.color).append('\2')
                .append(c.time).append('\2').append(c.unread).append('\2')
                .append(c.lastMessage).append('\2');
        // Only the last 60 messages are kept. Example: 75 messages give from = 15, so indices 15
        // to 74 are written.
        int from = Math.max(0, c.messages.size() - HISTORY_PER_CONV);
        for (int i = from; i < c.messages.size(); i++) {
            if (i > from) raw.append('\3');
            raw.append(c.messages.get(i));
        }
        convs++;
    }
    if (raw.length() == 0) return "";
    return java.util.Base64.getUrlEncoder()
            .encodeToString(raw.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
}

/**
 * Restores history written by encodeWechatHistory, and only on the first call; later calls return
 * at once so a reload cannot overwrite newer in-memory conversations.
 */
static void loadWechatHistory(String encoded) {
    /* 只导入一次；之后的重载不覆盖内存里的会话。 */
    if (wechatLocalImported) return;
    wechatLocalImported = true;
    if (encoded == null || encoded.isBlank()) return;
    try {
        String raw = new String(java.util.Base64.getUrlDecoder().decode(encoded),
                java.nio.charset.StandardCharsets.UTF_8);
        // The list is cleared only after Base64 and UTF-8 decoding succeed, so an undecodable
        // string keeps the current conversations.
        WECHAT_CONVERSATIONS.clear();
        long clock = System.nanoTime();
        int rank = 0;
        for (String convText : raw.split("\1")) {
            // The limit of 8 keeps the message block whole as the last field; entries with fewer
            // fields or a blank name are skipped.
            String[] f = convText.split("\2", 8);
            if (f.length < 8 || f[0].isBlank()) continue;
            boolean group = "1".equals(f[1]);
            int color;
            try { color = Integer.parseInt(f[3]); } catch (NumberFormatException ignored) { color = group ? 0xFF4C8BD6 : 0xFF22B983; }
            // Built with an empty last message so no message is seeded; time, unread, last message
            // and messages are then set from the saved fields.
            WechatConversation c = new WechatConversation(f[0], f[2], color, group);
            c.time = f[4].isEmpty() ? "刚刚" : f[4];
            try { c.unread = Math.max(0, Integer.parseInt(f[5])); } catch (NumberFormatException ignored) { c.unread = 0; }
            c.lastMessage = f[6];
            if (!f[7].isEmpty()) for (String m : f[7].split("\3")) if (!m.isEmpty()) c.messages.add(m);
            // Saved order is newest first, so each later entry is given a stamp one millisecond
            // older. Example: the first entry gets clock − 1 ms and the third clock − 3 ms, and
            // sorting by recency keeps the saved order.
            c.updatedAt = clock - (++rank) * 1_000_000L; // 保留原有最近顺序（越靠前越新）
            WECHAT_CONVERSATIONS.add(c);
        }
    } catch (RuntimeException ignored) { }
}


/** 会话底部偏移表，Base64 编码。 */
static String encodeWechatScrolls() {
    // Same \1 / \2 layout as the history codec, with one name/offset pair per entry.
    StringBuilder raw = new StringBuilder();
    for (Map.Entry<String, Integer> e : WECHAT_BOTTOM_OFFSET.entrySet()) {
        if (raw.length() > 0) raw.append('\1');
        raw.append(e.getKey()).append('\2').append(e.getValue());
    }
    if (raw.length() == 0) return "";
    return java.util.Base64.getUrlEncoder()
            .encodeToString(raw.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
}

/**
 * Unlike history this replaces the offsets on every call, but only after decoding succeeds;
 * negative offsets become 0 and non-numeric ones are dropped.
 */
static void loadWechatScrolls(String encoded) {
    if (encoded == null || encoded.isBlank()) return;
    try {
        String raw = new String(java.util.Base64.getUrlDecoder().decode(encoded),
                java.nio.charset.StandardCharsets.UTF_8);
        WECHAT_BOTTOM_OFFSET.clear();
        for (String pair : raw.split("\1")) {
            String[] f = pair.split("\2", 2);
            if (f.length != 2 || f[0].isEmpty()) continue;
            try { WECHAT_BOTTOM_OFFSET.put(f[0], Math.max(0, Integer.parseInt(f[1]))); }
            catch (NumberFormatException ignored) { }
        }
    } catch (RuntimeException ignored) { }
}

/** 上次打开的会话名（空串 = 列表页）。 */
static String encodeWechatLastOpen() {
    // The name is Base64-encoded so it cannot clash with separators in the surrounding save data;
    // an empty name stays empty.
    return wechatLastOpenConv.isEmpty() ? ""
            : java.util.Base64.getUrlEncoder()
            .encodeToString(wechatLastOpenConv.getBytes(java.nio.charset.StandardCharsets.UTF_8));
}

/**
 * Returns "" for null, blank or undecodable input, which callers treat as "open the list page".
 */
static String decodeWechatLastOpen(String encoded) {
    if (encoded == null || encoded.isBlank()) return "";
    try {
        return new String(java.util.Base64.getUrlDecoder().decode(encoded),
                java.nio.charset.StandardCharsets.UTF_8);
    } catch (RuntimeException ignored) { return ""; }
}

/**
 * Returns the file-helper conversation, creating it with a preview line on first use and appending
 * it to the end of the list.
 */
static WechatConversation wechatFileHelper() {
    for (WechatConversation c : WECHAT_CONVERSATIONS) {
        if (c.name.equals("文件传输助手")) return c;
    }
    WechatConversation c = new WechatConversation("文件传输助手", "传", 0xFF5B8DEF, "给自己转发截图、存一句备忘", "刚刚");
    WECHAT_CONVERSATIONS.add(c);
    return c;
}

/** 服务端送达的私聊：入队 + 立即 drain（手机界面没开时留在队列里）。 */
static void receiveWechatChat(PhoneChatStatePayload payload) {
    // Null or blank senders or texts are dropped before queueing, so the drain loop can use both
    // fields without checks.
    if (payload == null || payload.sender() == null || payload.message() == null
            || payload.sender().isBlank() || payload.message().isBlank()) return;
    PENDING_WECHAT_MESSAGES.offer(payload);
    drainPendingWechatMessages();
}

static void drainPendingWechatMessages() {
    // Applies queued direct messages in arrival order for as long as a PhoneScreen is open.
    for (PhoneChatStatePayload payload; (payload = PENDING_WECHAT_MESSAGES.peek()) != null;) {
        // Runs before the screen check, so it is called on every attempt, including one that stops
        // because no phone is open.
        PhoneScreen.loadLocalState();
        // With no phone screen open, the payload stays at the head of the queue and draining
        // stops. The next drain call retries.
        if (!(Minecraft.getInstance().screen instanceof PhoneScreen screen)) return;
        PENDING_WECHAT_MESSAGES.poll();
        // The pattern binding gives the open PhoneScreen that the rest of the loop works on.
        ensureWechatData(screen);
        /* 收到谁的消息就落进谁的 1 对 1 会话。 */
        WechatConversation dmConv = findOrCreateWechatConversation(screen, payload.sender());
        // Stored as "sender：message" so wechatMessageSender can later recover the author for
        // avatars.
        dmConv.receive(payload.sender() + "：" + payload.message());
        PhoneScreen.saveLocalState();
        wechatMessageScroll = -1;
        wechatNotice = payload.sender() + " 发来一条消息";
        /* 没在看这个会话 → 通知 + 提示音。 */
        int dmIndex = WECHAT_CONVERSATIONS.indexOf(dmConv);
        // Viewing means the chat app page is showing and this very conversation is open; only then
        // are the notification and sound left out.
        boolean viewing = screen.page == PhoneScreen.Page.WECHAT_LOGIN && wechatConversation == dmIndex;
        if (!viewing) {
            PhoneNotificationCenter.add(wechatDisplayName(payload.sender()), displayWechatBody(payload.message()), 9, "peer:" + dmConv.name);
            PhoneScreen.messageDing();
        }
        // With the chat app page showing, the incoming conversation is opened and the list tab
        // selected, even if another conversation or tab was on screen; its unread count is cleared
        // because it is now being read.
        if (screen.page == PhoneScreen.Page.WECHAT_LOGIN) {
            wechatConversation = WECHAT_CONVERSATIONS.indexOf(dmConv);
            wechatConvMenu = 0; convMenuArmed = -1;
            dmConv.unread = 0;
            wechatTab = 0;
            screen.rebuildInputs();
        }
    }
}

/** 频道广播：群名 = 频道名，成员无需互加也能互聊。 */
static void receiveWechatChannel(PhoneChannelStatePayload payload) {
    // Same input checks as receiveWechatChat, plus a non-blank channel name.
    if (payload == null || payload.channel() == null || payload.sender() == null || payload.message() == null
            || payload.channel().isBlank() || payload.sender().isBlank() || payload.message().isBlank()) return;
    PENDING_CHANNEL_MESSAGES.offer(payload);
    drainPendingChannelMessages();
}

static void drainPendingChannelMessages() {
    for (PhoneChannelStatePayload payload; (payload = PENDING_CHANNEL_MESSAGES.peek()) != null;) {
        PhoneScreen.loadLocalState();
        if (!(Minecraft.getInstance().screen instanceof PhoneScreen screen)) return;
        PENDING_CHANNEL_MESSAGES.poll();
        ensureWechatData(screen);
        /* 自己发的广播已在本机回显过，跳过。 */
        String selfName = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getGameProfile().getName();
        // The server also sends the local player's own channel posts back; those were already
        // echoed by deliverWechatMessage or sendWechatSticker, so they are skipped to avoid a
        // duplicate line.
        if (payload.sender().equals(selfName)) continue;
        // A post from an unknown channel adds that channel to the local list, so the group also
        // appears on the contacts page.
        if (!WECHAT_CHANNELS.contains(payload.channel())) {
            WECHAT_CHANNELS.add(payload.channel());
            WECHAT_CHANNELS.sort(String.CASE_INSENSITIVE_ORDER);
            PhoneScreen.saveLocalState();
        }
        WechatConversation group = findOrCreateWechatGroupConversation(screen, payload.channel());
        group.receive(payload.sender() + "：" + payload.message());
        PhoneScreen.saveLocalState();
        wechatMessageScroll = -1;
        wechatNotice = payload.sender() + " 在「" + payload.channel() + "」发来消息";
        int groupIndex = WECHAT_CONVERSATIONS.indexOf(group);
        boolean viewing = screen.page == PhoneScreen.Page.WECHAT_LOGIN && wechatConversation == groupIndex;
        if (!viewing) {
            PhoneNotificationCenter.add(payload.channel(), payload.sender() + "：" + displayWechatBody(payload.message()), 9, "group:" + group.name);
            PhoneScreen.messageDing(); // 正看着这个群的话不响
        }
        // Unlike direct messages, a channel post only takes over the view when the list tab is the
        // selected one.
        if (screen.page == PhoneScreen.Page.WECHAT_LOGIN && wechatTab == 0) {
            wechatConversation = WECHAT_CONVERSATIONS.indexOf(group);
            wechatConvMenu = 0; convMenuArmed = -1;
            group.unread = 0;
            screen.rebuildInputs();
        }
    }
}

/** 有人刚建了频道：加进本机频道列表。 */
static void receiveWechatChannelCreated(PhoneChannelCreatedStatePayload payload) {
    // Only the channel name must be present; the creator may be missing and then no notice is
    // shown.
    if (payload == null || payload.channel() == null || payload.channel().isBlank()) return;
    PENDING_CHANNEL_CREATED.offer(payload);
    drainPendingChannelCreated();
}

static void drainPendingChannelCreated() {
    // Same peek-then-poll drain as the message queues: a payload stays queued until a PhoneScreen
    // is open.
    for (PhoneChannelCreatedStatePayload payload; (payload = PENDING_CHANNEL_CREATED.peek()) != null;) {
        PhoneScreen.loadLocalState();
        if (!(Minecraft.getInstance().screen instanceof PhoneScreen screen)) return;
        PENDING_CHANNEL_CREATED.poll();
        ensureWechatData(screen);
        String ch = payload.channel();
        if (!WECHAT_CHANNELS.contains(ch)) {
            WECHAT_CHANNELS.add(ch);
            WECHAT_CHANNELS.sort(String.CASE_INSENSITIVE_ORDER);
            PhoneScreen.saveLocalState();
        }
        /* 通讯录开着时提示一下，不抢正在看的会话。 */
        if (wechatTab == 1 && payload.creator() != null && !payload.creator().isBlank()) wechatNotice = payload.creator() + " 创建了群聊「" + ch + "」";
    }
}

/** 主页角标：所有会话的未读总和。 */
static int wechatTotalUnread() {
    // Sum over every conversation, used for the badge on the first tab.
    int total = 0;
    for (WechatConversation c : WECHAT_CONVERSATIONS) total += c.unread;
    return total;
}

/** 红色数字角标，右对齐 (rightX, topY)。0 不画。 */
static void drawUnreadBadge(PhoneScreen s, GuiGraphics g, int rightX, int topY, int unread) { drawUnreadBadge(s, g, rightX, topY, unread, 1f); }
/**
 * Draws a pill whose right edge is rightX and height 15; counts above 99 read "99+". Example:
 * unread 150 gives "99+" and a width of max(16, text width + 10).
 */
private static void drawUnreadBadge(PhoneScreen s, GuiGraphics g, int rightX, int topY, int unread, float alpha) {
    if (unread <= 0) return;
    String text = unread > 99 ? "99+" : String.valueOf(unread);
    float scale = 0.7F;
    int w = Math.max(16, s.phoneTextWidth(text, scale) + 10), h = 15;
    s.roundedRect(g, rightX - w, topY, rightX, topY + h, h / 2, PhoneScreen.withAlpha(0xFFBC2837, alpha));
    s.drawCenteredFitted(g, text, rightX - w / 2, topY + 2, scale, PhoneScreen.withAlpha(0xFFFFFFFF, alpha), w - 8);
}

/** 玩家的自定义头像贴图（没有则 null → fallback 皮肤头像）。 */
static ResourceLocation customAvatarFor(String name) {
    // The local player's name maps to the locally loaded avatar; any other name uses the texture
    // applied from the server's profile broadcast, or null if there is none.
    if (name == null || name.isEmpty()) return null;
    /* 自己的头像来自本地，别人的来自服务器分发。 */
    if (name.equals(wechatSelfName())) return ownAvatarLocation;
    return REMOTE_AVATAR_LOCATIONS.get(name);
}

/** 该玩家的皮肤（取不到返回 null → fallback 首字头像）。 */
static PlayerSkin playerSkinFor(String name) {
    // Looks the profile up in the connection's player list; the local player is matched through
    // its own profile, since it is not necessarily found there by name. No connection, no name or
    // any exception from the skin manager gives null, which leads to the letter avatar.
    Minecraft mc = Minecraft.getInstance();
    ClientPacketListener conn = mc.getConnection();
    if (conn == null || name == null || name.isEmpty()) return null;
    GameProfile profile = null;
    PlayerInfo info = conn.getPlayerInfo(name);
    if (info != null) profile = info.getProfile();
    else if (name.equals(wechatSelfName()) && mc.player != null) profile = mc.player.getGameProfile();
    if (profile == null) return null;
    try {
        return mc.getSkinManager().getInsecureSkin(profile);
    } catch (RuntimeException ex) {
        return null;
    }
}

/** fallback 头像底色（按名字哈希定，跨客户端一致）。 */
static int avatarFallbackColor(String name) {
    // Picks a colour from the name's String.hashCode, which Java defines the same way on every
    // machine; floorMod keeps negative hashes in range. Example: hash −7 gives floorMod(−7, 6) =
    // 5, the last palette entry.
    int[] palette = {0xFF22B983, 0xFF4C8BD6, 0xFFFF9F43, 0xFFAF52DE, 0xFFFF6B81, 0xFF5B8DEF};
    return palette[Math.floorMod(name == null ? 0 : name.hashCode(), palette.length)];
}

static String avatarFallbackLetter(String name) {
    // Takes one UTF-16 unit, upper-cased with the root locale so the result does not depend on the
    // system language.
    return (name == null || name.isEmpty()) ? "?" : name.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
}

/** 让贴图缩放后平滑：动态贴图就地把 RGB 外扩进透明区；其他贴图从资源重读一份外扩后的拷贝。
 *  每张贴图只处理一次（记在 smoothedTextures）。 */
static ResourceLocation smoothTexture(PhoneScreen s, ResourceLocation tex) {
    // Returns a texture fit for smooth scaling, processing each texture once per PhoneScreen
    // through its smoothedTextures set. Dynamic textures have their transparent pixels filled in
    // place and re-uploaded; other textures are re-read from resources into a processed copy
    // registered under "phone_sm/…", and BLED_COPIES maps the original to that copy. On an
    // exception the texture is removed from the set so it is tried again, and the original is
    // returned.
    if (tex == null) return null;
    ResourceLocation copy = BLED_COPIES.get(tex);
    if (copy != null) {
        // The copy is shared across screens, but GL filtering is set again the first time each new
        // screen sees the original.
        if (s.smoothedTextures.add(tex)) applyGlSmooth(copy);
        return copy;
    }
    if (!s.smoothedTextures.add(tex)) return tex;
    try {
        var textureManager = s.game().getTextureManager();
        AbstractTexture texture = textureManager.getTexture(tex);
        ResourceLocation result = tex;
        if (texture instanceof DynamicTexture dt) {
            NativeImage pixels = dt.getPixels();
            if (pixels != null && PhoneImageResample.bleedTransparent(pixels)) dt.upload();
        } else {
            NativeImage expanded = readExpanded(tex);
            // When the resource cannot be read, the original gets linear filtering and is returned
            // without a copy.
            if (expanded == null) {
                applyGlSmoothRaw(texture);
                return result;
            }
            DynamicTexture fixed = new DynamicTexture(expanded);
            result = textureManager.register(
                    "phone_sm/" + tex.getNamespace() + "/" + tex.getPath(), fixed);
            BLED_COPIES.put(tex, result);
        }
        applyGlSmooth(result);
        return result;
    } catch (RuntimeException ignored) {
        s.smoothedTextures.remove(tex);
        return tex;
    }
}

/**
 * Looks the texture up by location and applies filtering; a lookup or GL failure is ignored.
 */
private static void applyGlSmooth(ResourceLocation location) {
    try {
        applyGlSmoothRaw(Minecraft.getInstance().getTextureManager().getTexture(location));
    } catch (RuntimeException ignored) {
    }
}

/**
 * Binds the texture first, because the parameter calls below act on the currently bound 2D
 * texture.
 */
private static void applyGlSmoothRaw(AbstractTexture texture) {
    texture.bind();
    /* 能生成 mipmap 就用线性 + mipmap；失败则把最大层级设回 0，只做线性过滤。 */
    boolean mipmapped = false;
    try {
        // Raises the maximum mip level before generating mipmaps so the generated levels are used;
        // on failure the level is set back to 0, because sampling with missing levels would break
        // the texture.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 1000);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        mipmapped = true;
    } catch (RuntimeException | LinkageError ignored) {
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    }
    texture.setFilter(true, mipmapped);
}

/** 从资源包重新读一张贴图并外扩透明区；读不到返回 null。 */
private static NativeImage readExpanded(ResourceLocation tex) {
    try {
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(tex)
                .orElseThrow(java.io.IOException::new);
        try (java.io.InputStream stream = resource.open()) {
            NativeImage image = NativeImage.read(stream);
            PhoneImageResample.bleedTransparent(image);
            return image;
        }
    } catch (RuntimeException | java.io.IOException ignored) {
        return null;
    }
}
/** 画微信风格头像：自定义图优先，否则皮肤头像（脸），再否则首字头像。 */
static void drawChatAvatar(PhoneScreen s, GuiGraphics g, int ax, int ay, int size, String name, int fallbackColor, String fallbackLetter) { drawChatAvatarAlpha(s, g, ax, ay, size, name, fallbackColor, fallbackLetter, 1f); }
/**
 * Draws in a fixed order: a custom avatar if one is known, otherwise the skin face, otherwise a
 * rounded square with the fallback letter. Only the fallback square uses alpha; custom and skin
 * images are drawn opaque.
 */
static void drawChatAvatarAlpha(PhoneScreen s, GuiGraphics g, int ax, int ay, int size, String name, int fallbackColor, String fallbackLetter, float alpha) {
    ResourceLocation custom = customAvatarFor(name);
    if (custom != null) {
        custom = smoothTexture(s, custom);
        PhoneHdShapes.enableBlend();
        /* 原图按 128x128 整张缩放画。 */
        g.blit(custom, ax, ay, size, size, 0, 0, 128, 128, 128, 128);
        return;
    }
    PlayerSkin skin = playerSkinFor(name);
    if (skin != null) {
        PlayerFaceRenderer.draw(g, skin, ax, ay, size);
        return;
    }
    // Corner radius is a fifth of the size, at least 3. Example: size 39 gives radius 7.
    s.roundedRect(g, ax, ay, ax + size, ay + size, Math.max(3, size / 5), PhoneScreen.withAlpha(fallbackColor, alpha));
    // The letter sits about a quarter of the way down and is drawn larger for avatars of 32 pixels
    // or more.
    s.drawCenteredScaled(g, fallbackLetter, ax + size / 2, ay + Math.round(size * 0.26F),
            size >= 32 ? 0.92F : 0.68F, 0xFFFFFFFF);
}

/** 本机头像目录。 */
static Path avatarsFolder() {
    // Under the game directory; own avatars are stored as "<player name>.png" here and group
    // avatars in its "groups" subfolder.
    return Minecraft.getInstance().gameDirectory.toPath().resolve("phone_avatars");
}

/** 首次需要时，把盘上自己的头像读回来。 */
static void ensureOwnProfileLoaded() {
    // The flag is set before any check, so the disk is read at most once, even when no player name
    // is available yet or the file is missing or out of size.
    if (ownProfileLoaded) return;
    ownProfileLoaded = true;
    String self = wechatSelfName();
    if (self.isEmpty()) return;
    Path file = avatarsFolder().resolve(self + ".png");
    if (!java.nio.file.Files.isRegularFile(file)) return;
    try {
        byte[] png = java.nio.file.Files.readAllBytes(file);
        // Files outside 8 bytes to 96 KiB are ignored and the player stays on the skin avatar.
        if (png.length >= 8 && png.length <= 96 * 1024) {
            ownAvatarPng = png;
            registerOwnAvatarTexture(png);
        }
    } catch (java.io.IOException | RuntimeException ignored) { }
}

/** 把 PNG 字节注册成本人头像动态贴图。 */
static void registerOwnAvatarTexture(byte[] png) {
    // Decodes before touching the current texture, so a bad PNG fails before anything is closed;
    // any failure leaves no own avatar location, so the skin face is used.
    try {
        NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(png));
        if (ownAvatarTexture != null) ownAvatarTexture.close();
        ownAvatarTexture = new DynamicTexture(image);
        // Math.max maps any hash of 0 or below to 1 before it is written as hex, so the id holds
        // no minus sign.
        String idName = "phone_own_avatar_" + Integer.toUnsignedString(Math.max(1, wechatSelfName().hashCode()), 16);
        ownAvatarLocation = Minecraft.getInstance().getTextureManager()
                .register(idName, ownAvatarTexture);
    } catch (java.io.IOException | RuntimeException ignored) {
        ownAvatarTexture = null;
        ownAvatarLocation = null;
    }
}

/** 设置/替换自己的头像（PNG 字节）：本地生效、落盘并推送。 */
static void setOwnAvatar(byte[] png) {
    // Applies a new avatar in memory and as a texture first, then writes it to disk when a player
    // name exists (a failed write is ignored), and pushes the profile in every case.
    ownAvatarPng = png;
    ownProfileLoaded = true;
    registerOwnAvatarTexture(png);
    String self = wechatSelfName();
    if (!self.isEmpty()) try {
        java.nio.file.Path dir = avatarsFolder();
        java.nio.file.Files.createDirectories(dir);
        java.nio.file.Files.write(dir.resolve(self + ".png"), png);
    } catch (java.io.IOException ignored) { }
    pushOwnProfile();
}

/** 清除自定义头像（回默认皮肤）。 */
static void clearOwnAvatar() {
    // Forgets the avatar in memory, closes the texture, deletes the file when a player name
    // exists, and pushes a profile with no avatar so other clients drop theirs too.
    ownAvatarPng = null;
    ownProfileLoaded = true;
    if (ownAvatarTexture != null) { ownAvatarTexture.close(); ownAvatarTexture = null; }
    ownAvatarLocation = null;
    String self = wechatSelfName();
    if (!self.isEmpty()) try { java.nio.file.Files.deleteIfExists(avatarsFolder().resolve(self + ".png")); }
    catch (java.io.IOException ignored) { }
    pushOwnProfile();
}

/** 把昵称 + 头像一起推给服务端。 */
static void pushOwnProfile() {
    // Loads the disk avatar first, so a push made before the profile page was ever opened still
    // carries it; with no connection nothing is sent.
    ensureOwnProfileLoaded();
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() == null) return;
    PacketDistributor.sendToServer(new PhoneProfileActionPayload(wechatNick, ownAvatarPng));
}

/** 每个新连接等 80 tick 后自动推送一次资料。 */
static void tickProfileSync() {
    // Called every tick. A new connection arms a countdown of 80, each later tick counts it down,
    // and when it reaches 0 the profile is pushed once and the connection is remembered so it is
    // not pushed again. Losing the connection clears the memory, so the next connection is handled
    // the same way.
    net.minecraft.client.multiplayer.ClientPacketListener now =
            Minecraft.getInstance().getConnection();
    if (now == null) { profileSyncedListener = null; return; }
    if (now == profileSyncedListener) return;
    if (profilePushCountdown <= 0) { profilePushCountdown = 80; return; }
    profilePushCountdown--;
    if (profilePushCountdown > 0) return;
    profileSyncedListener = now;
    pushOwnProfile();
}

/** 应用服务端转来的远端玩家资料（昵称 + 头像 PNG，头像可为空）。 */
static void applyRemoteProfile(PhoneProfileStatePayload payload) {
    // Applies a profile broadcast for another player: names must be 1 to 32 characters, a blank
    // nickname removes the stored one, and an empty avatar removes and closes that player's
    // texture.
    if (payload == null) return;
    String who = payload.name();
    if (who == null || who.isBlank() || who.length() > 32) return;
    if (payload.nickname() != null && !payload.nickname().isBlank()) REMOTE_NICKNAMES.put(who, payload.nickname());
    else REMOTE_NICKNAMES.remove(who);
    byte[] png = payload.avatarPng();
    if (png == null || png.length == 0) {
        /* 没有自定义头像 → 清掉缓存，回 fallback 皮肤头像。 */
        DynamicTexture old = REMOTE_AVATAR_TEXTURES.remove(who);
        REMOTE_AVATAR_LOCATIONS.remove(who);
        if (old != null) old.close();
        return;
    }
    try {
        // Decoding comes before the old texture is removed, so a bad image keeps the previous
        // avatar.
        NativeImage image = NativeImage.read(new java.io.ByteArrayInputStream(png));
        DynamicTexture old = REMOTE_AVATAR_TEXTURES.remove(who);
        if (old != null) old.close();
        DynamicTexture texture = new DynamicTexture(image);
        // Uses the same non-negative hex hash naming as the own avatar, with a different prefix.
        String id = "phone_avatar_" + Integer.toUnsignedString(Math.max(1, who.hashCode()), 16);
        ResourceLocation loc = Minecraft.getInstance().getTextureManager().register(id, texture);
        REMOTE_AVATAR_TEXTURES.put(who, texture);
        REMOTE_AVATAR_LOCATIONS.put(who, loc);
    } catch (java.io.IOException | RuntimeException ignored) {
        /* 坏图数据：丢弃，保留旧头像（若有）。 */
    }
}

/** "我"页：名片 + 资料按钮 + 钱包/扫一扫。 */
static void renderWechatProfile(PhoneScreen s, GuiGraphics g, int x, int y) {
    // Draws the profile card and, below it, either the nickname editor or the button grid; the
    // coordinates must match the hit boxes in wechatProfileClick.
    ensureOwnProfileLoaded();
    /* 个人名片：头像 + 昵称 + 微信号。 */
    s.drawScaled(g, "我", x + 22, y + 108, 1.02F, PhoneTheme.wxText1());
    s.softPanel(g, x + 18, y + 126, x + 270 - 18, y + 210, PhoneTheme.wxCardSoft());
    drawChatAvatar(s, g, x + 28, y + 134, 64, wechatSelfName(), 0xFF22B983, "我");
    s.drawScaled(g, s.trim(wechatDisplayName(wechatSelfName()), 12), x + 102, y + 140, 0.94F, PhoneTheme.wxText1());
    s.drawScaled(g, "微信号: " + s.trim(wechatSelfName(), 12), x + 102, y + 162, 0.58F, PhoneTheme.wxText2());
    // Connection status is read live each frame, so the caption follows a connection or
    // disconnection without any stored flag.
    s.drawScaled(g, s.game().getConnection() == null ? "未联网 · 资料仅存本机" : "资料已同步给同服玩家",
            x + 102, y + 180, 0.58F, s.game().getConnection() == null ? PhoneTheme.wxText3() : 0xFF168B58);

    if (wechatProfileEditing) {
        /* 昵称编辑：输入框由 rebuildInputs 放置，这里只画按钮。 */
        s.roundedRect(g, x + 204, y + 218, x + 252, y + 244, 8, 0xFF22B983);
        s.drawCenteredScaled(g, "保存", x + 228, y + 226, 0.80F, 0xFFFFFFFF);
        s.drawScaled(g, "2–16 个字；留空则显示游戏名", x + 22, y + 252, 0.58F, PhoneTheme.wxText3());
    } else {
        s.roundedRect(g, x + 18, y + 222, x + 128, y + 250, 8, 0xD9FFFFFF);
        s.drawCenteredScaled(g, "修改昵称", x + 73, y + 230, 0.76F, PhoneTheme.wxText1());
        s.roundedRect(g, x + 142, y + 222, x + 252, y + 250, 8, 0xFF22B983);
        s.drawCenteredScaled(g, "上传头像", x + 197, y + 230, 0.76F, 0xFFFFFFFF);

        s.roundedRect(g, x + 18, y + 260, x + 128, y + 288, 8, 0xD9FFFFFF);
        s.drawCenteredScaled(g, "恢复默认", x + 73, y + 268, 0.76F, PhoneTheme.wxText1());
        s.roundedRect(g, x + 142, y + 260, x + 252, y + 288, 8, 0xD9FFFFFF);
        s.drawCenteredScaled(g, "同步资料", x + 197, y + 268, 0.76F, PhoneTheme.wxText1());
        s.roundedRect(g, x + 18, y + 298, x + 128, y + 350, 10, PhoneTheme.wxCardSoft());
        s.drawCenteredScaled(g, "钱包", x + 73, y + 309, 0.89F, PhoneTheme.wxText1());
        s.drawCenteredScaled(g, "充值与账单", x + 73, y + 328, 0.65F, PhoneTheme.wxText2());
        s.roundedRect(g, x + 142, y + 298, x + 252, y + 350, 10, 0xFF117251);
        s.drawCenteredScaled(g, "扫一扫", x + 197, y + 309, 0.89F, 0xFFFFFFFF);
        s.drawCenteredScaled(g, "打开售货机", x + 197, y + 328, 0.65F, 0xFFDDF5E8);
    }
}

/**
 * Hit tests the profile page in phone-local coordinates. In edit mode only the save button at y
 * 218 to 244, x from 204, responds. Otherwise the wallet/scan cards (y 298 to 349), the first
 * button row (y 222 to 250) and the second row (y 260 to 288) are checked in that order, left
 * column x ≤ 128 and right column x ≥ 142.
 */
static void wechatProfileClick(PhoneScreen s, double mx, double my) {
    if (wechatProfileEditing) {
        if (my >= 218 && my <= 244 && mx >= 204) saveWechatNickname(s);
        return;
    }
    if (my >= 298 && my < 350) {
        // The left card opens the vending page with false and the right card with true.
        if (mx >= 18 && mx < 128) s.vendingPage.open(s, false);
        else if (mx >= 142 && mx < 252) s.vendingPage.open(s, true);
        return;
    }
    if (my >= 222 && my <= 250) {
        if (mx <= 128) {
            wechatProfileEditing = true;
            // The draft starts from the current nickname so the editor shows it when rebuildInputs
            // places the input box.
            wechatNickDraft = wechatNick;
            s.rebuildInputs();
        } else if (mx >= 142) {
            PhonePhotoStudio.openPhotoPicker(s, "avatar");
        }
        return;
    }
    if (my >= 260 && my <= 288) {
        if (mx <= 128) {
            clearOwnAvatar();
            wechatNotice = "已恢复默认头像（皮肤脸）";
        } else if (mx >= 142) {
            if (s.game().getConnection() == null) wechatNotice = "未连接服务器，资料只能保存在本机";
            else {
                pushOwnProfile();
                wechatNotice = "资料已推送，同服玩家会立刻看到";
            }
        }
    }
}

/** 保存昵称：去首尾空白，最多 16 个码点，存档并推送。 */
static void saveWechatNickname(PhoneScreen s) {
    // Reads the live input box when present, otherwise the draft, strips it and cuts it to 16 code
    // points. Example: a 20-character name keeps its first 16 characters; an empty result makes
    // the display name fall back to the game name.
    String typed = s.wechatNickBox == null ? wechatNickDraft : s.wechatNickBox.getValue();
    typed = typed == null ? "" : typed.strip();
    if (typed.codePointCount(0, typed.length()) > 16) typed = typed.substring(0,
            typed.offsetByCodePoints(0, 16));
    wechatNick = typed; // 空 = 回显示游戏名
    wechatNickDraft = typed;
    wechatProfileEditing = false;
    PhoneScreen.saveLocalState();
    pushOwnProfile();
    wechatNotice = typed.isEmpty() ? "已改回显示游戏名" : "微信昵称已改为「" + typed + "」";
    s.rebuildInputs();
}


/**
 * Draws the tab page. The list tab shows at most four rows at 48-pixel spacing from y + 111,
 * because a fifth row would start at y + 303, past the y + 293 limit; tab 3 moves the notice
 * lower, and tabs 1 and 2 draw no notice.
 */
static void renderWechatHome(PhoneScreen s, GuiGraphics g, int x, int y) {
    if (wechatTab != 2) s.drawScaled(g, "微信", x + 18, y + 44, 1.35F, PhoneTheme.wxText1());
    if (wechatTab == 0) {
        s.roundedRect(g, x + 18, y + 73, x + 270 - 18, y + 101, 9, PhoneTheme.wxSearchPill());
        s.drawScaled(g, "◎  搜索", x + 28, y + 81, 0.78F, PhoneTheme.wxText3());
    }
    if (wechatTab == 0) {
        List<WechatConversation> rows = s.sortedWechatConversations();
        if (rows.isEmpty()) {
            /* 没会话时提示下一步去哪。 */
            s.softPanel(g, x + 18, y + 118, x + 270 - 18, y + 208, PhoneTheme.wxCardSoft());
            s.drawCenteredScaled(g, "还没有会话", x + 135, y + 146, 0.96F, PhoneTheme.wxText1());
            s.drawCenteredScaled(g, "去「通讯录」加好友，或点一个群聊频道", x + 135, y + 176, 0.66F, PhoneTheme.wxText2());
        } else {
        long listNow = Util.getMillis();
        int shown = 0;
        for (WechatConversation conversation : rows) {
            int rowTop = y + 111 + shown * 48;
            if (rowTop > y + 293) break;
            // Each row starts WECHAT_LIST_ROW_STAGGER_MILLIS after the one above it; progress is
            // clamped, so rows whose delay has not passed yet stay at 0 alpha and 0.86 scale.
            float rowInput = PhoneScreen.clamp01((listNow - wechatListAnimationStartedAt - shown * PhoneScreen.WECHAT_LIST_ROW_STAGGER_MILLIS) / (float) PhoneScreen.WECHAT_LIST_ANIM_MILLIS);
            float rowEase = PhoneScreen.fastOutSlowIn(rowInput);
            float rowAlpha = rowEase;
            float rowScale = 0.86F + 0.14F * rowEase;
            // Fully shown rows take the plain path without pose changes; rows still animating are
            // scaled about their own centre.
            if (rowAlpha >= 0.999F) {
                renderWechatHomeRow(s, g, x, rowTop, conversation);
            } else {
                float cx = x + 135F, cy = rowTop + 19.5F;
                g.pose().pushPose();
                g.pose().translate(cx, cy, 0F);
                g.pose().scale(rowScale, rowScale, 1F);
                g.pose().translate(-cx, -cy, 0F);
                renderWechatHomeRowAlpha(s, g, x, rowTop, conversation, rowAlpha);
                g.pose().popPose();
            }
            shown++;
        }
        }
    } else if (wechatTab == 1) {
        renderWechatContacts(s, g, x, y);
    } else if (wechatTab == 2) {
        renderMoments(s, g, x, y);
    } else {
        renderWechatProfile(s, g, x, y);
    }
    if (wechatTab != 1 && wechatTab != 2) {
        int noticeY = (wechatTab == 3) ? 363 : 330;
        s.drawCenteredFitted(g, wechatNotice, x + 135, y + noticeY, 0.64F, PhoneTheme.wxText2(), 234);
    }
}

/**
 * Group rows use the group avatar image or a coloured square with the avatar letter, plus a small
 * "群" tag; peer rows go through drawChatAvatar.
 */
static void renderWechatHomeRow(PhoneScreen s, GuiGraphics g, int x, int rowTop, WechatConversation conversation) {
    if (conversation.group) {
        /* 群头像：有传就画图，没传画字头。 */
        ResourceLocation avatar = groupAvatarFor(conversation.name);
        if (avatar != null) drawGroupAvatarImage(s, g, x + 18, rowTop, 39, avatar);
        else {
            s.roundedRect(g, x + 18, rowTop, x + 57, rowTop + 39, 12, conversation.color);
            s.drawCenteredScaled(g, conversation.avatar, x + 37, rowTop + 10, 0.92F, 0xFFFFFFFF);
        }
        s.roundedRect(g, x + 46, rowTop + 27, x + 60, rowTop + 41, 6, 0xFF168B58);
        s.drawCenteredScaled(g, "群", x + 53, rowTop + 30, 0.56F, 0xFFFFFFFF);
    } else {
        drawChatAvatar(s, g, x + 18, rowTop, 39, conversation.name, conversation.color, conversation.avatar);
    }
    drawWechatRowText(s, g, x, rowTop, conversation, 1f);
    g.fill(x + 68, rowTop + 45, x + 270 - 18, rowTop + 46, PhoneTheme.wxRowLine());
}

/**
 * Animated variant used during the list cascade; groups here always get the coloured letter
 * square, and alpha is applied to the shapes and text colours.
 */
static void renderWechatHomeRowAlpha(PhoneScreen s, GuiGraphics g, int x, int rowTop, WechatConversation conversation, float alpha) {
    if (conversation.group) {
        s.roundedRect(g, x + 18, rowTop, x + 57, rowTop + 39, 12, PhoneScreen.withAlpha(conversation.color, alpha));
        s.drawCenteredScaled(g, conversation.avatar, x + 37, rowTop + 10, 0.92F, 0xFFFFFFFF);
        s.roundedRect(g, x + 46, rowTop + 27, x + 60, rowTop + 41, 6, PhoneScreen.withAlpha(0xFF168B58, alpha));
        s.drawCenteredScaled(g, "群", x + 53, rowTop + 30, 0.56F, 0xFFFFFFFF);
    } else {
        drawChatAvatarAlpha(s, g, x + 18, rowTop, 39, conversation.name, conversation.color, conversation.avatar, alpha);
    }
    drawWechatRowText(s, g, x, rowTop, conversation, alpha);
    g.fill(x + 68, rowTop + 45, x + 270 - 18, rowTop + 46, PhoneScreen.withAlpha(PhoneTheme.wxRowLine(), alpha));
}

/**
 * The title width leaves room for the time text, capped at 56 pixels, plus an 8-pixel gap.
 * Example: a 30-pixel time leaves right − left − 38 for the title.
 */
private static void drawWechatRowText(PhoneScreen s, GuiGraphics g, int x, int rowTop, WechatConversation conversation, float alpha) {
    int left = x + 68, right = x + 270 - 18;
    int timeW = Math.min(56, s.phoneTextWidth(conversation.time, 0.66F));
    int titleW = right - left - (timeW == 0 ? 0 : timeW + 8);
    s.drawFitted(g, wechatDisplayName(conversation.name), left, rowTop + 4, 0.88F, PhoneScreen.withAlpha(PhoneTheme.wxText1(), alpha), titleW);
    s.drawRightFitted(g, conversation.time, right, rowTop + 6, 0.66F, PhoneScreen.withAlpha(PhoneTheme.wxText3(), alpha), timeW);
    // Previews strip the sender prefix and show stickers as "[表情]"; an empty conversation shows a
    // prompt that differs for groups and peers.
    String preview = conversation.lastMessage.isBlank()
            ? (conversation.group ? "说点什么，开始群聊" : "开始聊天吧") : displayWechatBody(wechatMessageBody(conversation.lastMessage));
    // When there is any unread count, the reserve is sized for the widest badge, "99+", so the
    // preview does not reflow as the count changes.
    int previewReserve = conversation.unread > 0 ? Math.max(16, s.phoneTextWidth("99+", 0.70F) + 10) + 8 : 0;
    s.drawFitted(g, preview, left, rowTop + 23, 0.68F, PhoneScreen.withAlpha(PhoneTheme.wxText2(), alpha), right - left - previewReserve);
    drawUnreadBadge(s, g, right, rowTop + 24, conversation.unread, alpha);
}

/**
 * Draws up to three online players in 36-pixel rows from y + 134 and, below, either the channel
 * creation form or up to three channels in 34-pixel rows from y + 268; wechatClick uses the same
 * row sizes to map clicks.
 */
static void renderWechatContacts(PhoneScreen s, GuiGraphics g, int x, int y) {
    ensureWechatData(s);
    s.drawScaled(g, "在线玩家", x + 22, y + 104, 0.94F, PhoneTheme.wxText1());
    s.drawScaled(g, "点击加好友，开始真实私聊", x + 22, y + 120, 0.66F, PhoneTheme.wxText2());
    List<String> online = onlineWechatPlayers(s);
    if (online.isEmpty()) {
        s.softPanel(g, x + 18, y + 134, x + 270 - 18, y + 170, 0xAFFFFFFF);
        s.drawScaled(g, "当前没有其他在线玩家", x + 31, y + 146, 0.72F, PhoneTheme.wxText2());
    } else {
        for (int i = 0; i < Math.min(3, online.size()); i++) {
            String player = online.get(i);
            int rowTop = y + 134 + i * 36;
            boolean friend = WECHAT_FRIENDS.contains(player);
            // The fallback letter comes from the raw player name even when a nickname is
            // displayed.
            drawChatAvatar(s, g, x + 20, rowTop, 31, player, 0xFF22B983, player.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
            s.drawScaled(g, s.trim(wechatDisplayName(player), 11), x + 61, rowTop + 6, 0.84F, PhoneTheme.wxText1());
            s.drawScaled(g, friend ? "已添加 · 点按聊天" : "在线 · 加好友", x + 61, rowTop + 23, 0.62F, friend ? 0xFF168B58 : PhoneTheme.wxText2());
            g.fill(x + 61, rowTop + 33, x + 270 - 18, rowTop + 34, PhoneTheme.wxRowLine());
        }
    }
    /* 群聊频道与在线玩家同页。 */
    if (!wechatCreatingChannel) s.drawScaled(g, "群聊频道", x + 22, y + 250, 0.94F, PhoneTheme.wxText1());
    if (wechatCreatingChannel) {
        s.roundedRect(g, x + 270 - 58, y + 252, x + 270 - 20, y + 276, 7, 0xE6FFFFFF);
        s.drawCenteredScaled(g, "取消", x + 270 - 39, y + 256, 0.74F, PhoneTheme.wxText2());
        s.drawScaled(g, "输入频道名，所有在线玩家都可加入", x + 22, y + 244, 0.62F, PhoneTheme.wxText2());
        s.roundedRect(g, x + 120, y + 298, x + 210, y + 330, 8, 0xFF22B983);
        s.drawCenteredScaled(g, "创建", x + 165, y + 308, 0.84F, 0xFFFFFFFF);
        s.drawScaled(g, "可含中英文、数字、下划线", x + 22, y + 338, 0.58F, PhoneTheme.wxText3());
    } else {
        s.roundedRect(g, x + 270 - 46, y + 252, x + 270 - 20, y + 276, 7, 0xFF22B983);
        s.drawCenteredScaled(g, "＋", x + 270 - 33, y + 255, 0.90F, 0xFFFFFFFF);
        List<String> channelNames = knownWechatChannels();
        if (channelNames.isEmpty()) {
            s.softPanel(g, x + 18, y + 268, x + 270 - 18, y + 302, 0xAFFFFFFF);
            s.drawScaled(g, "点右上角 ＋ 新建一个群聊频道", x + 31, y + 280, 0.68F, PhoneTheme.wxText2());
        } else {
            for (int i = 0; i < Math.min(3, channelNames.size()); i++) {
                String channelName = channelNames.get(i);
                int rowTop = y + 268 + i * 34;
                ResourceLocation groupAvatar = groupAvatarFor(channelName);
                if (groupAvatar != null) drawGroupAvatarImage(s, g, x + 20, rowTop, 29, groupAvatar);
                else {
                    s.roundedRect(g, x + 20, rowTop, x + 51, rowTop + 29, 10, 0xFF4C8BD6);
                    s.drawCenteredScaled(g, channelInitial(channelName), x + 35, rowTop + 5, 0.78F, 0xFFFFFFFF);
                }
                s.drawScaled(g, s.trim(channelName, 11), x + 61, rowTop + 6, 0.84F, PhoneTheme.wxText1());
                s.drawScaled(g, "点按进入 · 人人可发言", x + 61, rowTop + 24, 0.62F, PhoneTheme.wxText2());
                g.fill(x + 61, rowTop + 31, x + 270 - 18, rowTop + 32, PhoneTheme.wxRowLine());
            }
        }
    }
    s.drawScaled(g, "我的好友  " + WECHAT_FRIENDS.size(), x + 22, y + 352, 0.66F, PhoneTheme.wxText3());
    s.drawScaled(g, "好友私聊走「会话列表」，群聊在此进入", x + 22, y + 368, 0.58F, PhoneTheme.wxText3());
}

/**
 * Strips the sender: "我：" loses two characters, and otherwise a '：' at index 1 to 16 splits off
 * the name. Example: "Alex：hi" has the divider at 4 and gives "hi"; text with no divider in that
 * range is returned unchanged.
 */
static String wechatMessageBody(String message) {
    if (message.startsWith("我：")) return message.substring(2);
    int divider = message.indexOf('：');
    return divider > 0 && divider <= 16 ? message.substring(divider + 1) : message;
}

/**
 * Mirror of wechatMessageBody: "我：" maps to the local player's name, a valid prefix maps to that
 * name, and anything else is credited to the conversation itself (the peer, or the channel for
 * groups).
 */
static String wechatMessageSender(PhoneScreen s, String message, WechatConversation conversation) {
    if (message.startsWith("我：")) return wechatSelfName();
    int divider = message.indexOf('：');
    if (divider > 0 && divider <= 16) {
        String name = message.substring(0, divider);
        if (!name.isBlank()) return name;
    }
    return conversation.name;
}

/**
 * Empty when no player entity exists, which makes customAvatarFor and the self checks match
 * nothing.
 */
static String wechatSelfName() {
    Minecraft mc = Minecraft.getInstance();
    return mc.player == null ? "" : mc.player.getGameProfile().getName();
}

/** 显示用名字：自己用自定昵称，别人用同步来的昵称；都没有用游戏名。 */
static String wechatDisplayName(String who) {
    // An empty or null name is shown as "我"; the local player's own nickname applies only when it
    // is non-blank.
    if (who == null || who.isEmpty()) return "我";
    if (who.equals(wechatSelfName()) && !wechatNick.isBlank()) return wechatNick;
    String remote = REMOTE_NICKNAMES.get(who);
    return (remote == null || remote.isBlank()) ? who : remote;
}

/**
 * Greedy wrap by code point at 186 pixels with the readable text scale: a character that would
 * pass the limit starts a new line. The check needs a non-empty line, so one overwide character
 * still gets its own line, and empty input yields a single empty line.
 */
static List<String> wrapWechatText(PhoneScreen s, String message) {
    List<String> lines = new ArrayList<>();
    int maxWidth = 186;
    float scale = s.readableScale(PhoneScreen.WECHAT_TEXT_SCALE);
    StringBuilder current = new StringBuilder();
    float width = 0;
    for (int i = 0; i < message.length(); ) {
        int codePoint = message.codePointAt(i);
        int charCount = Character.charCount(codePoint);
        String character = message.substring(i, i + charCount);
        float characterWidth = s.face().width(PhoneScreen.phoneText(character)) * scale;
        if (current.length() > 0 && width + characterWidth > maxWidth) {
            lines.add(current.toString());
            current.setLength(0);
            width = 0;
        }
        current.append(character);
        width += characterWidth;
        i += charCount;
    }
    if (current.length() > 0) lines.add(current.toString());
    if (lines.isEmpty()) lines.add("");
    return lines;
}

/** 按（会话对象，签名）缓存换行结果：消息数与字体设置不变就复用。 */
static List<List<String>> wechatMessageLines(PhoneScreen s, WechatConversation conversation) {
    // Cache key from message count and text settings. Example: 10 messages, font 2, large text on,
    // Chinese UI gives 10 × 41 + 2 × 3 + 1 + 0 = 417. The layout is rebuilt whenever the
    // conversation object or this number changes.
    int signature = conversation.messages.size() * 41 + Math.floorMod(PhoneScreen.selectedFont, 8) * 3
            + (PhoneScreen.largeText ? 1 : 0) + (PhoneScreen.englishLanguage ? 2 : 0);
    if (s.wechatLayoutSource != conversation || s.wechatLayoutSignature != signature) {
        List<List<String>> rebuilt = new ArrayList<>();
        for (String message : conversation.messages) rebuilt.add(wrapWechatText(s, wechatMessageBody(message)));
        s.wechatLayoutSource = conversation;
        s.wechatLayoutSignature = signature;
        s.wechatLayoutLines = rebuilt;
    }
    return s.wechatLayoutLines;
}

/**
 * Height of a text row: lines × line height, top and bottom padding, the gap to the next row, and
 * the name label in groups.
 */
static int wechatRowHeight(int lineCount, boolean showName) {
    int pad = PhoneScreen.WECHAT_BUBBLE_PADDING_Y;
    return lineCount * PhoneScreen.WECHAT_LINE_HEIGHT + pad * 2 + PhoneScreen.WECHAT_ROW_GAP + (showName ? PhoneScreen.WECHAT_LABEL_HEIGHT : 0);
}

/** 行高按气泡内容定：表情固定 56 高。 */
static int wechatRowHeightFor(String body, int lineCount, boolean showName) {
    if (PhoneStickers.isStickerBody(body)) return PhoneStickers.CHAT_STICKER_SIZE + PhoneScreen.WECHAT_ROW_GAP + (showName ? PhoneScreen.WECHAT_LABEL_HEIGHT : 0);
    return wechatRowHeight(lineCount, showName);
}

/**
 * Total content height for scrolling. It must follow the same per-row rules as
 * renderWechatConversation, or the scroll range and the drawn rows would disagree.
 */
static int wechatContentHeight(PhoneScreen s, WechatConversation conversation, List<List<String>> lines) {
    int height = 0;
    for (int i = 0; i < conversation.messages.size(); i++) {
        boolean showName = conversation.group && !conversation.messages.get(i).startsWith("我：");
        String body = wechatMessageBody(conversation.messages.get(i));
        int lineCount = i < lines.size() ? lines.get(i).size() : 1;
        // A sticker whose texture cannot be resolved is drawn as "[表情]" text, so it is measured the same way.
        if (PhoneStickers.isStickerBody(body) && PhoneStickers.textureFor(PhoneStickers.idOf(body)) == null) {
            body = "[表情]";
            lineCount = wrapWechatText(s, body).size();
        }
        height += wechatRowHeightFor(body, lineCount, showName);
    }
    return height;
}

/**
 * Draws each wrapped line inside the bubble padding, one line height apart.
 */
static void drawWechatBubbleText(PhoneScreen s, GuiGraphics g, int left, int top, List<String> lines, int color) {
    final int textPadding = PhoneScreen.WECHAT_BUBBLE_PADDING_Y;
    int lineY = top + textPadding;
    for (String line : lines) {
        s.drawScaled(g, line, left + PhoneScreen.WECHAT_BUBBLE_PADDING_X, lineY, PhoneScreen.WECHAT_TEXT_SCALE, color);
        lineY += PhoneScreen.WECHAT_LINE_HEIGHT;
    }
}
/**
 * Draws the open conversation: header with back arrow, title and "···", the clipped list of
 * bubbles with avatars and names, a scrollbar, the notice, and the composer buttons. The scroll
 * markers are resolved here because only here is the current content height known, and the
 * resulting distance from the bottom is saved each frame for restoreLastConversation.
 */
static void renderWechatConversation(PhoneScreen s, GuiGraphics g, int x, int y, WechatConversation conversation) {
    s.roundedRect(g, x + 12, y + 37, x + 270 - 12, y + 68, 11, PhoneTheme.wxCard());
    PhoneGlass.icon(g, PhoneGlass.Icon.BACK, x + 26, y + 52, 15, PhoneTheme.wxText1());
    /* 标题可用宽度：群聊左边让出群头像、右边让出"群聊"标签。 */
    int titleLeftBound = 46, titleRightBound = 218;
    if (conversation.group) {
        ResourceLocation groupAvatar = groupAvatarFor(conversation.name);
        if (groupAvatar != null) drawGroupAvatarImage(s, g, x + 44, y + 42, 22, groupAvatar);
        else s.roundedRect(g, x + 44, y + 42, x + 66, y + 64, 6, conversation.color);
        titleLeftBound = 73; titleRightBound = 187;
        s.drawScaled(g, "群聊", x + 270 - 76, y + 49, 0.76F, PhoneTheme.wxText2());
    }
    s.drawFitted(g, wechatDisplayName(conversation.name), x + titleLeftBound, y + 47, 1.0F, PhoneTheme.wxText1(),
            titleRightBound - titleLeftBound);
    if (convMenuSupported(conversation)) s.drawScaled(g, "···", x + 270 - 39, y + 47, 0.92F, PhoneTheme.wxText2());

    int top = y + PhoneScreen.WECHAT_VIEWPORT_TOP, bottom = y + PhoneScreen.WECHAT_VIEWPORT_BOTTOM;
    List<List<String>> lines = wechatMessageLines(s, conversation);
    int contentHeight = wechatContentHeight(s, conversation, lines);
    // Example: content 800 pixels tall in a 200-pixel viewport gives maxScroll 600; with a saved
    // offset of 120 the -2 marker becomes scroll 480.
    int maxScroll = Math.max(0, contentHeight - (bottom - top));
    if (wechatMessageScroll == -2) { // 会话恢复：底部偏移按此刻的内容高换算
        wechatMessageScroll = Math.max(0, maxScroll - wechatRestoreBottom);
    } else if (wechatMessageScroll == -1) {
        wechatMessageScroll = maxScroll;
    }
    wechatMessageScroll = Math.max(0, Math.min(maxScroll, wechatMessageScroll));
    // Written on every frame, so the offset always matches the last frame drawn and survives a
    // later save.
    WECHAT_BOTTOM_OFFSET.put(conversation.name, maxScroll - wechatMessageScroll);
    /* 气泡裁在聊天视口里；过场动画期间不裁，只画完整可见的行。 */
    boolean clipChat = !s.appTransitionActive;
    if (clipChat) s.clipPhoneRegion(g, x + 12, top, x + 270 - 12, bottom);
    // Rows are laid out from the viewport top shifted up by the scroll amount.
    int last = conversation.messages.size() - 1, rowTop = top - wechatMessageScroll, avatarSize = 28;
    for (int i = 0; i <= last; i++) {
        String message = conversation.messages.get(i);
        String body = wechatMessageBody(message);
        boolean sticker = PhoneStickers.isStickerBody(body);
        /* 表情图解不出来就当文字"[表情]"画，行高也按文字算。 */
        ResourceLocation resolvedSticker = sticker ? PhoneStickers.textureFor(PhoneStickers.idOf(body)) : null;
        if (sticker && resolvedSticker == null) { sticker = false; body = "[表情]"; }
        // Three cases: a resolved sticker needs one placeholder line, an unresolved sticker is
        // re-wrapped as "[表情]" (the cached lines hold the raw sticker body), and normal text uses
        // the cached wrap.
        List<String> bodyLines = sticker ? List.of("")
                : PhoneStickers.isStickerBody(wechatMessageBody(message)) ? wrapWechatText(s, body)
                : (i < lines.size() ? lines.get(i) : List.of(body));
        boolean mine = message.startsWith("我：");
        String sender = wechatMessageSender(s, message, conversation);
        boolean showName = conversation.group && !mine;
        // Text bubbles are lines × line height plus 14 pixels of padding; stickers have a fixed
        // square size.
        int nameHeight = showName ? PhoneScreen.WECHAT_LABEL_HEIGHT : 0, height = sticker ? PhoneStickers.CHAT_STICKER_SIZE : bodyLines.size() * PhoneScreen.WECHAT_LINE_HEIGHT + 14, maxBubbleWidth = 0;
        if (!sticker) for (String line : bodyLines) maxBubbleWidth = Math.max(maxBubbleWidth,
                Math.round(s.face().width(PhoneScreen.phoneText(line)) * s.readableScale(PhoneScreen.WECHAT_TEXT_SCALE)));
        // Bubble width is the widest line plus 20, at least 48 and at most
        // WECHAT_BUBBLE_MAX_WIDTH.
        int width = sticker ? PhoneStickers.CHAT_STICKER_SIZE : Math.min(PhoneScreen.WECHAT_BUBBLE_MAX_WIDTH, Math.max(48, maxBubbleWidth + 20));
        // Own bubbles are right-aligned next to an avatar at the right edge; others start just
        // right of the left avatar.
        int bubbleX = mine ? x + 270 - 18 - avatarSize - width : x + 18 + avatarSize;
        int avatarX = mine ? x + 270 - 18 - PhoneScreen.WECHAT_AVATAR_SIZE : x + 18;
        float animation = 1F;
        // Only the newest bubble animates, and not at all when reduced motion is on.
        if (i == last && !PhoneScreen.reduceMotion) {
            animation = PhoneScreen.clamp01((Util.getMillis() - wechatMessageAnimationStartedAt) / (float) PhoneScreen.WECHAT_BUBBLE_POP_MILLIS);
        }
        // easeOutBack passes 1 briefly, so the bubble overshoots slightly; alpha is clamped to 1
        // during the overshoot.
        float overshoot = PhoneScreen.easeOutBack(animation), popScale = 0.5F + 0.5F * overshoot, popAlpha = PhoneScreen.clamp01(overshoot);
        int rowY = rowTop;
        int bubbleY = rowY + nameHeight;
        // Advanced before the skip test so rows that are not drawn still use their space and later
        // rows keep their positions.
        rowTop += wechatRowHeightFor(body, bodyLines.size(), showName);
        if (!clipChat && !(rowY >= top && rowY + nameHeight + height <= bottom)) continue;
        drawChatAvatar(s, g, avatarX, bubbleY, PhoneScreen.WECHAT_AVATAR_SIZE, sender, avatarFallbackColor(sender), avatarFallbackLetter(sender));
        if (showName) s.drawScaled(g, s.trim(wechatDisplayName(sender), 14), bubbleX + 2, rowY - 1, 0.60F, PhoneTheme.wxText2());
        Runnable paintBubble = sticker ? () -> {
            ResourceLocation stickerTexture = smoothTexture(s, resolvedSticker);
            PhoneHdShapes.enableBlend();
            g.blit(stickerTexture, bubbleX, bubbleY, PhoneStickers.CHAT_STICKER_SIZE, PhoneStickers.CHAT_STICKER_SIZE, 0, 0, 128, 128, 128, 128);
        } : () -> {
            if (popScale >= 0.999F && popAlpha >= 0.999F) {
                s.softPanel(g, bubbleX, bubbleY, bubbleX + width, bubbleY + height, mine ? PhoneTheme.wxBubbleMine() : PhoneTheme.wxCard());
                drawWechatBubbleText(s, g, bubbleX, bubbleY, bodyLines, mine ? 0xFF142019 : PhoneTheme.wxText1());
            } else {
                s.softPanelAlpha(g, bubbleX, bubbleY, bubbleX + width, bubbleY + height, mine ? PhoneTheme.wxBubbleMine() : PhoneTheme.wxCard(), popAlpha);
                drawWechatBubbleText(s, g, bubbleX, bubbleY, bodyLines, mine ? 0xFF142019 : PhoneTheme.wxText1());
            }
        };
        // Only a bubble still growing gets a pose scaled about its own centre; settled bubbles
        // draw without pose changes.
        if (popScale >= 0.999F) {
            paintBubble.run();
        } else {
            float cx = bubbleX + width * 0.5F;
            float cy = bubbleY + height * 0.5F;
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0F);
            g.pose().scale(popScale, popScale, 1F);
            g.pose().translate(-cx, -cy, 0F);
            paintBubble.run();
            g.pose().popPose();
        }
    }
    if (clipChat) s.restorePhoneScreenClip(g);
    if (maxScroll > 0) {
        // Thumb length is proportional to the visible share, at least 24. Example: viewport 200
        // and content 800 give 200 × 200 / 800 = 50 pixels, placed at top + 150 × scroll /
        // maxScroll.
        int barHeight = Math.max(24, (bottom - top) * (bottom - top) / contentHeight);
        int barY = top + (bottom - top - barHeight) * wechatMessageScroll / maxScroll;
        s.roundedRect(g, x + 270 - 13, barY, x + 270 - 9, barY + barHeight, 2, 0x8890B8A8);
    }
    s.drawFitted(g, wechatNotice, x + 18, y + 313, 0.72F, PhoneTheme.wxText2(), 234);
    s.roundedRect(g, x + 18, y + 326, x + 160 - 6, y + 359, 8, PhoneTheme.wxCard());
    /* 表情按钮：面板开着时高亮。 */
    s.roundedRect(g, x + 160, y + 326, x + 160 + 35, y + 359, 8, PhoneStickers.panelOpen ? 0xFF176C49 : PhoneTheme.wxCard());
    s.roundedRect(g, x + 201, y + 326, x + 201 + 51, y + 359, 8, 0xFF176C49);
    s.drawCenteredFitted(g, "发 送", x + 226, y + 338, 0.86F, 0xFFFFFFFF, 45);
    s.drawCenteredFitted(g, "表情", x + 177, y + 338, 0.76F, PhoneStickers.panelOpen ? 0xFFFFFFFF : PhoneTheme.wxText1(), 32);

    // Drawn last so the darkening layer and menu lie over the conversation.
    if (wechatConvMenu != 0) renderConvMenu(s, g, x, y, conversation);
}

/**
 * Shows a dark layer and a menu whose rows follow the shared menu constants. The delete row is
 * index 1 for groups and 0 for peers, and once primed it turns red with a confirm prompt.
 */
private static void renderConvMenu(PhoneScreen s, GuiGraphics g, int x, int y, WechatConversation conversation) {
    /* 遮罩：整屏压暗。 */
    g.fill(x + 7, y + 7, x + 263, y + 433, 0x66000000);
    int rows = convMenuRowCount(conversation);
    int menuY = CONV_MENU_TOP, menuBottom = menuY + CONV_MENU_TITLE_H + rows * CONV_MENU_ROW_H + 8;
    s.roundedRect(g, x + CONV_MENU_L, y + menuY, x + CONV_MENU_R, y + menuBottom, 12, 0xF2242B36);
    String menuTitle = conversation.group ? "群聊设置" : "好友设置";
    s.drawCenteredScaled(g, menuTitle, x + (CONV_MENU_L + CONV_MENU_R) / 2, y + menuY + 7, 0.62F, 0xFF9FB2C8);
    // Peers that are in the friend list are offered "删除好友", others "删除会话"; both go to
    // deleteWechatFriend.
    String deleteLabel = conversation.group ? "删除群聊"
            : (WECHAT_FRIENDS.contains(conversation.name) ? "删除好友" : "删除会话");
    String[] labels;
    int[] colors;
    if (conversation.group) {
        labels = new String[]{"设置群头像", deleteLabel, "取消"};
        colors = new int[]{0xFF7FC8FF, 0xFFFF6B61, 0xFFE8EEF6};
    } else {
        labels = new String[]{deleteLabel, "取消"};
        colors = new int[]{0xFFFF6B61, 0xFFE8EEF6};
    }
    int danger = conversation.group ? 1 : 0;
    for (int i = 0; i < labels.length; i++) {
        int rowY = menuY + CONV_MENU_TITLE_H + i * CONV_MENU_ROW_H;
        boolean armed = i == danger && convMenuArmed == danger;
        s.roundedRect(g, x + CONV_MENU_L + 4, y + rowY + 2, x + CONV_MENU_R - 4, y + rowY + CONV_MENU_ROW_H - 2, 8, armed ? 0x33FF6B61 : (i == 0 && conversation.group ? 0x2A7FC8FF : 0x22FFFFFF));
        String text = labels[i];
        int color = colors[i];
        if (armed) { text = "确认" + text + "？再点一次"; color = 0xFFFF8A80; }
        s.drawCenteredScaled(g, text, x + (CONV_MENU_L + CONV_MENU_R) / 2, y + rowY + 9, 0.68F, color);
    }
}

/**
 * Needs a valid open conversation index; wechatClick only calls it with the menu open and an index
 * of 0 or more. Clicks outside the menu close it; inside, the row decides the action.
 */
private static void handleConvMenuClick(PhoneScreen s, double mx, double my) {
    WechatConversation conversation = WECHAT_CONVERSATIONS.get(wechatConversation);
    int rows = convMenuRowCount(conversation);
    /* 菜单区域外 = 点遮罩关闭。 */
    if (mx < CONV_MENU_L || mx > CONV_MENU_R || my < CONV_MENU_TOP
            || my > CONV_MENU_TOP + CONV_MENU_TITLE_H + rows * CONV_MENU_ROW_H) {
        wechatConvMenu = 0;
        convMenuArmed = -1;
        return;
    }
    // Example: a click at y 150 gives floor((150 − 84 − 26) / 32) = 1, the delete row of a group
    // menu.
    int row = (int) Math.floor((my - CONV_MENU_TOP - CONV_MENU_TITLE_H) / CONV_MENU_ROW_H);
    if (row < 0 || row >= rows) return;
    int danger = conversation.group ? 1 : 0;
    /* 群聊第 0 行是"设置群头像"。 */
    if (conversation.group && row == 0) { startGroupAvatarPick(s, conversation); return; }
    // The remaining non-delete row is "取消", which only closes the menu.
    if (row != danger) { wechatConvMenu = 0; convMenuArmed = -1; return; }
    if (convMenuArmed != danger) { // 两段式确认：第一下只上膛
        convMenuArmed = danger;
        PhoneScreen.playClick();
        return;
    }
    if (conversation.group) deleteWechatGroup(s);
    else deleteWechatFriend(s);
}

/**
 * Drops the peer from the friend list if present and removes its conversation; the wording tells
 * whether a friend or just a conversation went.
 */
private static void deleteWechatFriend(PhoneScreen s) {
    WechatConversation conversation = WECHAT_CONVERSATIONS.get(wechatConversation);
    String friend = conversation.name;
    boolean wasFriend = WECHAT_FRIENDS.remove(friend);
    removeConversationEverywhere(conversation);
    wechatNotice = (wasFriend ? "已删除好友 " : "已删除会话 ") + friend;
    s.rebuildInputs();
}

/** 删除群聊：只从本机收掉（频道 + 群头像 + 会话），服务器上的频道不动。 */
private static void deleteWechatGroup(PhoneScreen s) {
    // Removes the channel from the local list, its avatar (index, texture, file) and the
    // conversation; the server side is not contacted.
    WechatConversation conversation = WECHAT_CONVERSATIONS.get(wechatConversation);
    String channel = conversation.name;
    WECHAT_CHANNELS.remove(channel);
    clearGroupAvatar(channel);
    removeConversationEverywhere(conversation);
    wechatNotice = "已删除群聊「" + channel + "」，服务器频道仍在，通讯录里可重新加入";
    s.rebuildInputs();
}

/** 两种删除的公共收尾：会话表 + 底部偏移表 + 关会话 + 回列表。 */
private static void removeConversationEverywhere(WechatConversation conversation) {
    // Clears every piece of per-conversation state, including the remembered open name, so
    // restoreLastConversation cannot reopen it, then saves at once.
    WECHAT_CONVERSATIONS.remove(conversation);
    WECHAT_BOTTOM_OFFSET.remove(conversation.name);
    if (wechatLastOpenConv.equals(conversation.name)) wechatLastOpenConv = "";
    wechatConversation = -1;
    wechatConvMenu = 0;
    convMenuArmed = -1;
    wechatDraft = "";
    wechatMessageScroll = -1;
    if (wechatTab == 0) wechatListAnimationStartedAt = Util.getMillis(); // 重排行做级联动画
    PhoneScreen.saveLocalState();
}

/**
 * Tab labels are centred at x + 41 + i × 63, the same 63-pixel spacing wechatClick uses to turn a
 * click into a tab index.
 */
static void renderWechatTabs(PhoneScreen s, GuiGraphics g, int x, int y) {
    int barTop = 376, barBottom = 426;
    s.roundedRect(g, x + 8, y + barTop, x + 270 - 8, y + barBottom, 8, 0xE8FFFFFF);
    String[] labels = {"微信", "通讯录", "发现", "我"};
    for (int i = 0; i < labels.length; i++) {
        int cx = x + 41 + i * 63;
        int c = (wechatTab == i) ? 0xFF168B58 : PhoneTheme.wxText3();
        s.drawCenteredScaled(g, i == 0 ? "●" : i == 1 ? "人" : i == 2 ? "◎" : "我", cx, y + barTop + 9, 0.82F, c);
        s.drawCenteredScaled(g, labels[i], cx, y + barTop + 28, 0.66F, c);
    }
    /* 微信角标：未读总数。 */
    drawUnreadBadge(s, g, x + 62, y + barTop + 2, wechatTotalUnread());
}

/**
 * Same height calculation as the render path, without the phone origin, so external scroll input
 * is clamped to the same range.
 */
static int wechatMaxScroll(PhoneScreen s) {
    if (wechatConversation < 0 || wechatConversation >= WECHAT_CONVERSATIONS.size()) return 0;
    WechatConversation c = WECHAT_CONVERSATIONS.get(wechatConversation);
    int top = PhoneScreen.WECHAT_VIEWPORT_TOP, bottom = PhoneScreen.WECHAT_VIEWPORT_BOTTOM;
    int contentHeight = wechatContentHeight(s, c, wechatMessageLines(s, c));
    return Math.max(0, contentHeight - (bottom - top));
}

static void setWechatMessageScroll(PhoneScreen s, int value) {
    int maxScroll = wechatMaxScroll(s);
    wechatMessageScroll = Math.max(0, Math.min(maxScroll, value));
}

/**
 * Routes a phone-local click, in priority order: open menu, tab bar, open conversation, then the
 * page of the selected tab.
 */
static void wechatClick(PhoneScreen s, double mx, double my) {
    ensureWechatData(s);
    if (wechatConvMenu != 0 && wechatConversation >= 0) { // 菜单弹层是模态的：点击先交给它
        handleConvMenuClick(s, mx, my);
        return;
    }
    if (my >= 376 && my <= 432) {
        PhoneStickers.closePanel();
        int previousTab = wechatTab;
        // Example: a click at x 150 gives (150 − 10) / 63 = 2, the moments tab; results are
        // clamped to 0 to 3.
        int newTab = Math.max(0, Math.min(3, (int) ((mx - 10) / 63)));
        if (newTab != previousTab) {
            wechatTabPrevious = previousTab;
            wechatTabAnimationStartedAt = Util.getMillis();
        }
        if (newTab == 0) wechatListAnimationStartedAt = Util.getMillis();
        wechatTab = newTab;
        // Switching tabs always closes an open conversation and forgets it, and the edit and
        // create modes of the other pages are cancelled.
        if (wechatConversation >= 0) leaveConversation();
        wechatCreatingChannel = false;
        wechatProfileEditing = false;
        wechatChannelName = "";
        // The moments composer stays open only when the moments tab itself is chosen.
        if (newTab != 2) momentsComposing = false;
        if (wechatTab == 2) requestMomentsFeed();
        s.rebuildInputs();
    } else if (wechatConversation >= 0) {
        // Back arrow at the header's left (x 12 to 42).
        if (my >= 37 && my < 68 && mx >= 12 && mx < 43) {
            PhoneStickers.closePanel();
            leaveConversation();
            if (wechatTab == 0) wechatListAnimationStartedAt = Util.getMillis(); // 列表回弹做级联动画
            s.rebuildInputs();
            return;
        }
        /* 右上角 ···：弹出会话菜单。 */
        if (my >= 37 && my <= 72 && mx >= 212 && wechatConversation < WECHAT_CONVERSATIONS.size()
                && convMenuSupported(WECHAT_CONVERSATIONS.get(wechatConversation))) {
            // Opened with no row primed, so a stray click cannot delete at once; the
            // conversation's support for the menu was checked above.
            wechatConvMenu = 1;
            convMenuArmed = -1;
            return;
        }
        // Inside the composer row, x at or past the send box sends, and anything else in the hit
        // area toggles the sticker panel.
        if (composerActionHit(mx, my)) {
            if (mx >= COMPOSER_SEND_X) sendWechatMessage(s);
            else PhoneStickers.togglePanel(s);
        }
    } else if (wechatTab == 0 && my >= 105 && my <= 302) {
        // Example: y 200 gives (200 − 111) / 48 = 1, the second row. Because the cast truncates
        // toward zero, y 105 to 110 also map to row 0.
        int index = (int) ((my - 111) / 48);
        List<WechatConversation> rows = s.sortedWechatConversations();
        if (index >= 0 && index < rows.size()) {
            openConversation(rows.get(index));
            wechatProfileEditing = false;
            wechatNotice = "正在查看 " + rows.get(index).name;
            PhoneScreen.saveLocalState();
            s.rebuildInputs();
        }
    } else if (wechatTab == 3 && my >= 105 && my < 350) {
        // The profile page handles its own buttons below the header.
        wechatProfileClick(s, mx, my);
    } else if (wechatTab == 2) {
        momentsClick(s, mx, my);
    } else if (wechatTab == 1 && my >= 134 && my < 388) {
        // In create mode only the cancel button and the create button respond; every other click
        // on this area is ignored.
        if (wechatCreatingChannel) {
            if (my >= 250 && my <= 278 && mx >= 212 && mx <= 250) {
                wechatCreatingChannel = false;
                wechatChannelName = "";
                s.rebuildInputs();
            } else if (my >= 298 && my <= 330 && mx >= 120 && mx <= 210) {
                createWechatChannel(s, wechatChannelName);
            }
            return;
        }
        // The "＋" button next to the channel heading switches the page into create mode.
        if (my >= 252 && my <= 278 && mx >= 224 && mx <= 250) {
            wechatCreatingChannel = true;
            wechatChannelName = "";
            s.rebuildInputs();
            return;
        }
        if (my >= 134 && my < 242) {
            // Example: y 180 gives (180 − 134) / 36 = 1, the second player row; only the three
            // drawn rows accept clicks.
            int index = (int) ((my - 134) / 36);
            List<String> players = onlineWechatPlayers(s);
            if (index >= 0 && index < Math.min(3, players.size())) addWechatFriend(s, players.get(index));
        } else if (my >= 268 && my < 372) {
            // Same mapping for the channel rows, 34 pixels tall from y 268.
            int index = (int) ((my - 268) / 34);
            List<String> channels = knownWechatChannels();
            if (index >= 0 && index < Math.min(3, channels.size())) openWechatChannel(s, channels.get(index));
        }
    }
}

/** 当前在线的其他玩家（不含自己）。 */
static List<String> onlineWechatPlayers(PhoneScreen s) {
    // Names come from the connection's player list, minus the local player, sorted
    // case-insensitively; with no connection or player the list is empty.
    if (s.game().getConnection() == null || s.game().player == null) return List.of();
    String self = s.game().player.getGameProfile().getName();
    List<String> players = new ArrayList<>();
    for (PlayerInfo info : s.game().getConnection().getOnlinePlayers()) {
        String name = info.getProfile().getName();
        if (!name.equals(self)) players.add(name);
    }
    players.sort(String.CASE_INSENSITIVE_ORDER);
    return players;
}

/**
 * Adds the player as a friend if needed, then opens or creates the peer conversation and switches
 * to the list tab, so the chat opens straight away.
 */
static void addWechatFriend(PhoneScreen s, String name) {
    ensureWechatData(s);
    if (!WECHAT_FRIENDS.contains(name)) {
        WECHAT_FRIENDS.add(name);
        WECHAT_FRIENDS.sort(String.CASE_INSENSITIVE_ORDER);
        PhoneScreen.saveLocalState();
        wechatNotice = "已添加 " + name + " 为好友";
    } else wechatNotice = "正在打开好友 " + name;
    WechatConversation conversation = findOrCreateWechatConversation(s, name);
    wechatTab = 0;
    openConversation(conversation);
    PhoneScreen.saveLocalState();
    s.rebuildInputs();
}

/**
 * Finds the peer conversation by exact name, creating it at the end of the list with the name's
 * first character as its avatar letter.
 */
static WechatConversation findOrCreateWechatConversation(PhoneScreen s, String peer) {
    for (WechatConversation c : WECHAT_CONVERSATIONS) if (!c.group && c.name.equals(peer)) return c;
    WechatConversation c = new WechatConversation(peer, peer.isEmpty() ? "?" : peer.substring(0, 1).toUpperCase(java.util.Locale.ROOT), 0xFF22B983);
    WECHAT_CONVERSATIONS.add(c);
    return c;
}

/** 频道头像里的字：频道名第一个字符。 */
static String channelInitial(String channel) {
    // Empty or null names give "群"; otherwise the first UTF-16 unit, upper-cased with the root
    // locale.
    return (channel == null || channel.isEmpty()) ? "群" : channel.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
}

/** 已知频道（去掉空名，按名排序）。 */
static List<String> knownWechatChannels() {
    // A sorted copy without blank names, so callers can index it without changing WECHAT_CHANNELS.
    List<String> list = new ArrayList<>(WECHAT_CHANNELS);
    list.removeIf(c -> c == null || c.isBlank());
    list.sort(String.CASE_INSENSITIVE_ORDER);
    return list;
}

/** 群聊会话：名字就是频道名。 */
static WechatConversation findOrCreateWechatGroupConversation(PhoneScreen s, String channel) {
    // Finds the group conversation by exact channel name, creating it at the end of the list with
    // the channel's initial as avatar.
    for (WechatConversation c : WECHAT_CONVERSATIONS) if (c.group && c.name.equals(channel)) return c;
    WechatConversation c = new WechatConversation(channel, channelInitial(channel), 0xFF4C8BD6, true);
    WECHAT_CONVERSATIONS.add(c);
    return c;
}

/**
 * Adds the channel locally if needed, opens its group conversation and switches to the list tab;
 * blank names are ignored.
 */
static void openWechatChannel(PhoneScreen s, String channel) {
    ensureWechatData(s);
    if (channel == null || channel.isBlank()) return;
    if (!WECHAT_CHANNELS.contains(channel)) { WECHAT_CHANNELS.add(channel); WECHAT_CHANNELS.sort(String.CASE_INSENSITIVE_ORDER); PhoneScreen.saveLocalState(); }
    WechatConversation conversation = findOrCreateWechatGroupConversation(s, channel);
    wechatTab = 0;
    openConversation(conversation);
    PhoneScreen.saveLocalState();
    wechatNotice = "正在查看群聊「" + channel + "」";
    s.rebuildInputs();
}

/** 建频道：先存本机，连着服务器时再通知服务器。 */
static void createWechatChannel(PhoneScreen s, String raw) {
    // Checks the stripped name, then keeps it locally and tells the server when connected.
    // Example: "A" fails the 2 code point minimum, and a 17-character name fails the 16 maximum.
    String name = raw == null ? "" : raw.strip();
    if (name.isEmpty()) { wechatNotice = "请输入频道名称"; return; }
    if (name.codePointCount(0, name.length()) < 2) { wechatNotice = "频道名至少 2 个字"; return; }
    if (name.codePointCount(0, name.length()) > 16) { wechatNotice = "频道名别超过 16 个字"; return; }
    // The default channel is not sent to the server again; it is simply opened.
    if (name.equals(WECHAT_DEFAULT_CHANNEL)) { // 默认频道已存在，直接进入
        wechatNotice = WECHAT_DEFAULT_CHANNEL + "已存在，直接加入即可";
        wechatCreatingChannel = false;
        wechatChannelName = "";
        openWechatChannel(s, name);
        return;
    }
    if (!WECHAT_CHANNELS.contains(name)) {
        WECHAT_CHANNELS.add(name);
        WECHAT_CHANNELS.sort(String.CASE_INSENSITIVE_ORDER);
        PhoneScreen.saveLocalState();
    }
    // Without a connection the channel exists only in the local list.
    if (s.game().getConnection() != null) {
        PacketDistributor.sendToServer(new PhoneChannelCreateActionPayload(name));
    }
    wechatCreatingChannel = false;
    wechatChannelName = "";
    wechatNotice = "已创建群聊「" + name + "」";
    openWechatChannel(s, name);
}

/** 没网时拦下发送；文件传输助手只存本机，不拦。 */
private static boolean blockForNetwork(String recipient) {
    // The file helper stays usable with no network because its messages never leave the device.
    return !PhoneScreen.phoneHasNetwork() && !"文件传输助手".equals(recipient);
}

/**
 * Sends the composer text to the open conversation; empty input does nothing, and a blocked send
 * keeps the typed text.
 */
static void sendWechatMessage(PhoneScreen s) {
    if (wechatConversation < 0 || s.wechatBox == null) return;
    String message = s.wechatBox.getValue().strip();
    if (message.isEmpty()) return;
    if (blockForNetwork(WECHAT_CONVERSATIONS.get(wechatConversation).name)) { wechatNotice = "无网络：请打开 Wi-Fi 或蜂窝数据"; return; }
    deliverWechatMessage(s, message);
    PhoneScreen.playClick();
    // The composer is cleared even when deliverWechatMessage reports the message was not
    // delivered; the line stays in the conversation.
    wechatDraft = "";
    s.wechatBox.setValue("");
}

/** 把消息记进当前会话并发出去：群→广播、好友→定向。返回是否送出。 */
static boolean deliverWechatMessage(PhoneScreen s, String message) {
    // Needs a valid open conversation index. The message is echoed and saved locally before any
    // network step, so it appears even when it cannot be sent; the return value says only whether
    // it went out.
    WechatConversation conversation = WECHAT_CONVERSATIONS.get(wechatConversation);
    if (conversation.group) { // 群聊：广播给同频道在线成员
        String channel = conversation.name;
        conversation.receive("我：" + message);
        PhoneScreen.saveLocalState();
        wechatMessageScroll = -1;
        if (s.game().getConnection() != null) {
            PacketDistributor.sendToServer(new PhoneChannelActionPayload(channel, message));
            wechatNotice = "已发送到「" + channel + "」";
            return true;
        } else {
            wechatNotice = "未连接服务器，消息未发送";
            return false;
        }
    }
    String peer = conversation.name;
    boolean localHelper = peer.equals("文件传输助手");
    conversation.receive("我：" + message);
    PhoneScreen.saveLocalState();
    wechatMessageScroll = -1;
    if (localHelper) {
        wechatNotice = "已存入文件传输助手";
        return true;
    } else if (s.game().getConnection() != null && isPlayerOnline(peer)) {
        PacketDistributor.sendToServer(new PhoneChatActionPayload(peer, message));
        wechatNotice = "已发送给 " + peer;
        return true;
    } else { // 对方不在线：消息只留在本机
        wechatNotice = peer + " 不在线，消息未送达";
        return false;
    }
}

/** 目标玩家是否在线。 */
static boolean isPlayerOnline(String playerName) {
    if (playerName == null || playerName.isBlank()) return false;
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() == null || mc.player == null) return false;
    for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
        if (info.getProfile().getName().equals(playerName)) return true;
    }
    return false;
}

/** 发一个表情：本机记下表情标记，图片 PNG 随包发给对方。 */
static void sendWechatSticker(PhoneScreen s, String stickerId) {
    // Sticker counterpart of deliverWechatMessage: the PNG must be readable, the conversation gets
    // a sticker token line, and the image bytes travel with the packet so the receiver does not
    // need the file.
    if (wechatConversation < 0 || stickerId == null) return;
    if (blockForNetwork(WECHAT_CONVERSATIONS.get(wechatConversation).name)) { wechatNotice = "无网络：请打开 Wi-Fi 或蜂窝数据"; return; }
    byte[] png = PhoneStickers.readSticker(stickerId);
    if (png == null) { wechatNotice = "这个表情文件读不出来，试试重新上传"; return; }
    WechatConversation conversation = WECHAT_CONVERSATIONS.get(wechatConversation);
    // The token is what wechatContentHeight and the renderer detect with isStickerBody and resolve
    // back to a texture.
    String token = PhoneStickers.bodyOf(stickerId);
    if (conversation.group) {
        conversation.receive("我：" + token);
        PhoneScreen.saveLocalState();
        wechatMessageScroll = -1;
        if (s.game().getConnection() != null) {
            PacketDistributor.sendToServer(new PhoneStickerActionPayload(true, conversation.name, stickerId, png));
            wechatNotice = "表情已发到「" + conversation.name + "」";
        } else {
            wechatNotice = "未连接服务器，表情未发送";
        }
        return;
    }
    String peer = conversation.name;
    conversation.receive("我：" + token);
    PhoneScreen.saveLocalState();
    wechatMessageScroll = -1;
    if (peer.equals("文件传输助手")) {
        wechatNotice = "表情已存入文件传输助手";
    } else if (s.game().getConnection() != null && isPlayerOnline(peer)) {
        PacketDistributor.sendToServer(new PhoneStickerActionPayload(false, peer, stickerId, png));
        wechatNotice = "表情已发送给 " + peer;
    } else {
        wechatNotice = peer + " 不在线，表情未送达";
    }
}

/** 列表预览/通知里的正文：表情显示为"[表情]"。 */
static String displayWechatBody(String body) {
    // Used for list previews and notifications, where sticker tokens are shown as "[表情]".
    return PhoneStickers.isStickerBody(body) ? "[表情]" : body;
}

/**
 * Adds a screenshot line to the file helper and opens it on the chat app page. The index is set
 * directly, not through openConversation, so wechatLastOpenConv and the saved scroll offset are
 * left as they were.
 */
static void forwardScreenshotToWechat(PhoneScreen s) {
    ensureWechatData(s);
    WechatConversation helper = wechatFileHelper();
    helper.receive("我：[图片] " + lastScreenshot);
    /* 截图转发进文件传输助手，并直接打开这个会话。 */
    wechatConversation = WECHAT_CONVERSATIONS.indexOf(helper);
    wechatMessageScroll = -1;
    wechatNotice = "截图已转发到文件传输助手";
    s.page = PhoneScreen.Page.WECHAT_LOGIN;
    wechatTab = 0;
    s.rebuildInputs();
}

/** 好友列表存档：逗号分隔的玩家名。 */
static void loadWechatFriends(String encoded) {
    // Rebuilds the friend list from a comma-separated string; input must be non-null. Names are
    // stripped, kept only at 1 to 32 characters, stored once each and sorted case-insensitively.
    WECHAT_FRIENDS.clear();
    if (encoded.isBlank()) return;
    for (String name : encoded.split(",")) {
        String normalized = name.strip();
        if (!normalized.isEmpty() && normalized.length() <= 32 && !WECHAT_FRIENDS.contains(normalized)) WECHAT_FRIENDS.add(normalized);
    }
    WECHAT_FRIENDS.sort(String.CASE_INSENSITIVE_ORDER);
}

/** 频道列表存档：逗号分隔；默认频道总在。 */
static void loadWechatChannels(String encoded) {
    // Same rules as loadWechatFriends, and the default channel is added back whatever the input
    // holds.
    WECHAT_CHANNELS.clear();
    if (!encoded.isBlank()) {
        for (String name : encoded.split(",")) {
            String normalized = name.strip();
            if (!normalized.isEmpty() && normalized.length() <= 32 && !WECHAT_CHANNELS.contains(normalized)) WECHAT_CHANNELS.add(normalized);
        }
    }
    if (!WECHAT_CHANNELS.contains(WECHAT_DEFAULT_CHANNEL)) WECHAT_CHANNELS.add(WECHAT_DEFAULT_CHANNEL);
    WECHAT_CHANNELS.sort(String.CASE_INSENSITIVE_ORDER);
}

/* ===== 朋友圈 ===== */

/** 一条朋友圈动态（可带一张配图）。 */
static final class Moment {
    final int id;
    final String author;
    final String text;
    final long time;
    /**
     * Replaced as a whole list on each update instead of edited, so receiveMoments can compare the
     * old and new lists to find a new like.
     */
    List<String> likes = new ArrayList<>();
    DynamicTexture texture;
    ResourceLocation location;

    Moment(int id, String author, String text, long time) {
        this.id = id;
        this.author = author;
        this.text = text;
        this.time = time;
    }

    /**
     * Inputs under 8 bytes are ignored. The texture name mixes author, time and post id, so
     * distinct posts get distinct textures; a decode failure leaves the moment without an image.
     */
    void setPng(byte[] png) {
        if (png == null || png.length < 8) return;
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
            if (texture != null) texture.close();
            texture = new DynamicTexture(image);
            String seed = author + ":" + time;
            String textureId = "phone_moment_" + Integer.toUnsignedString(Math.max(1, seed.hashCode()), 16) + "_" + id;
            location = Minecraft.getInstance().getTextureManager().register(textureId, texture);
        } catch (IOException | RuntimeException ignored) {
            texture = null;
            location = null;
        }
    }

    /**
     * Closes the image texture; called for moments dropped by the cap or cleared from the feed.
     */
    void dispose() {
        if (texture != null) { texture.close(); texture = null; }
        location = null;
    }
}

/**
 * Newest first, capped at MOMENTS_CAP; trimming removes from the end and disposes the dropped
 * moments.
 */
static final List<Moment> MOMENTS = new ArrayList<>();
static final int MOMENTS_CAP = 24;
private static final int MOMENT_TEX_SIZE = 128;
static boolean momentsComposing;
static String momentsDraft = "";
static byte[] momentsPendingPng;
private static DynamicTexture momentsPreviewTexture;
static ResourceLocation momentsPreviewLocation;
/**
 * Ensures the feed is requested once per connection; clearMomentsFeed resets it so the next
 * connection asks again.
 */
static boolean momentsFeedRequested;
/**
 * System.currentTimeMillis at the time of the feed request; posts stamped earlier count as backlog
 * replies and raise no notification.
 */
static long momentsFeedRequestedAt;
/**
 * Index of the first shown moment; renderMoments and momentsClick clamp it to the current list
 * size.
 */
static int momentsFeedOffset;

/** 服务端推来的朋友圈：kind 0 = 新动态（或已有动态的点赞刷新），其他 = 点赞变化。 */
static void receiveMoments(PhoneMomentsStatePayload payload) {
    // kind 0 either refreshes the likes of a known post or inserts a new post at the front
    // (trimming to the cap and jumping back to the first page). Any other kind updates likes on a
    // known post and reports only the first name that was not there before.
    if (payload == null) return;
    String self = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getGameProfile().getName();
    if (payload.kind() == 0) {
        Moment existing = findMoment(payload.postId());
        if (existing != null) { existing.likes = parseMomentLikes(payload.likers()); return; }
        Moment moment = new Moment(payload.postId(), payload.author(), payload.text(), payload.time());
        moment.setPng(payload.png());
        moment.likes = parseMomentLikes(payload.likers());
        MOMENTS.add(0, moment);
        while (MOMENTS.size() > MOMENTS_CAP) MOMENTS.remove(MOMENTS.size() - 1).dispose();
        momentsFeedOffset = 0;
        // Example: a feed requested at time 5000 and a post stamped 4000 counts as a replay, so no
        // ding or notice fires; the local player's own posts never notify either.
        boolean replay = payload.time() < momentsFeedRequestedAt;
        if (!replay && !payload.author().equals(self)) {
            PhoneNotificationCenter.add("朋友圈", wechatDisplayName(payload.author()) + "：" + payload.text(), 9);
            PhoneScreen.messageDing();
            wechatNotice = payload.author() + " 发了新动态";
        }
        return;
    }
    Moment moment = findMoment(payload.postId());
    if (moment == null) return;
    List<String> before = moment.likes;
    List<String> after = parseMomentLikes(payload.likers());
    moment.likes = after;
    String added = null;
    for (String name : after) {
        if (!before.contains(name)) { added = name; break; }
    }
    if (added == null) return;
    // A like added by the local player plays the like effect; a like by someone else on the local
    // player's own post raises a notification.
    if (added.equals(self)) PhoneScreen.likePop();
    if (moment.author.equals(self) && !added.equals(self)) {
        PhoneNotificationCenter.add("朋友圈点赞", wechatDisplayName(added) + " 赞了你的动态", 9);
        wechatNotice = added + " 赞了你的朋友圈";
    }
}

static Moment findMoment(int postId) {
    for (Moment moment : MOMENTS) if (moment.id == postId) return moment;
    return null;
}

/** 点赞名单："|" 分隔，去重，最多 20 个。 */
static List<String> parseMomentLikes(String likers) {
    List<String> names = new ArrayList<>();
    if (likers == null || likers.isBlank()) return names;
    // Names are stripped, limited to 32 characters and kept once each; reading stops after 20
    // names.
    for (String raw : likers.split("\\|")) {
        String name = raw.strip();
        if (!name.isEmpty() && name.length() <= 32 && !names.contains(name)) {
            names.add(name);
            if (names.size() >= 20) return names;
        }
    }
    return names;
}

/**
 * Cuts to max code points and appends "…". Example: "abcdef" with max 4 gives "abcd…"; null gives
 * "".
 */
static String trimCodePoints(String value, int max) {
    if (value == null) return "";
    int count = value.codePointCount(0, value.length());
    if (count <= max) return value;
    return value.substring(0, value.offsetByCodePoints(0, max)) + "…";
}

/** 每个连接只请求一次朋友圈列表。 */
static void requestMomentsFeed() {
    // Kind 1 asks the server for the feed. No request goes out without a connection or if one was
    // already sent on this connection.
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() == null || momentsFeedRequested) return;
    momentsFeedRequested = true;
    momentsFeedRequestedAt = System.currentTimeMillis();
    PacketDistributor.sendToServer(new PhoneMomentsActionPayload(1, 0, "", null));
}

/**
 * Disposes every moment's texture before clearing, and allows a new feed request.
 */
static void clearMomentsFeed() {
    for (Moment moment : MOMENTS) moment.dispose();
    MOMENTS.clear();
    momentsFeedOffset = 0;
    momentsFeedRequested = false;
}

/** 发表动态：正文最多 140 个码点，正文和配图至少有一样。 */
static void postMoment(PhoneScreen s) {
    // Text comes from the live box when present, stripped and cut to 140 code points. The checks
    // run before anything is cleared, so a failed post keeps the draft and the chosen picture.
    String text = s.momentsBox == null ? momentsDraft : s.momentsBox.getValue();
    text = text == null ? "" : text.strip();
    if (text.codePointCount(0, text.length()) > 140) text = text.substring(0, text.offsetByCodePoints(0, 140));
    if (!PhoneScreen.phoneHasNetwork()) { wechatNotice = "无网络：请打开 Wi-Fi 或蜂窝数据"; return; }
    if (Minecraft.getInstance().getConnection() == null) { wechatNotice = "未连接服务器，朋友圈暂时发不了"; return; }
    if (text.isEmpty() && momentsPendingPng == null) { wechatNotice = "写点什么或配一张图再发表"; return; }
    // Kind 0 posts; the post only shows up locally once the server sends it back through
    // receiveMoments.
    PacketDistributor.sendToServer(new PhoneMomentsActionPayload(0, 0, text, momentsPendingPng));
    momentsDraft = "";
    momentsPendingPng = null;
    momentsComposing = false;
    wechatNotice = "动态已发表，同服玩家都能刷到";
    PhoneScreen.playClick();
    s.rebuildInputs();
}

static void toggleMomentLike(int postId) {
    if (Minecraft.getInstance().getConnection() == null) { wechatNotice = "未连接服务器，点赞不会同步"; return; }
    // Kind 2 toggles the like on the server; the visible state changes only when the server's like
    // update arrives.
    PacketDistributor.sendToServer(new PhoneMomentsActionPayload(2, postId, "", null));
    PhoneScreen.playClick();
}

/** 发表框的配图：记下 PNG 并注册预览贴图。 */
static void setMomentsPhoto(byte[] png) {
    // The PNG is kept for posting even when the preview fails to decode; the preview texture is
    // registered under a single fixed name and the earlier one is closed.
    momentsPendingPng = png;
    try {
        NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
        if (momentsPreviewTexture != null) momentsPreviewTexture.close();
        momentsPreviewTexture = new DynamicTexture(image);
        momentsPreviewLocation = Minecraft.getInstance().getTextureManager()
                .register("phone_moments_preview", momentsPreviewTexture);
    } catch (IOException | RuntimeException ignored) {
        momentsPreviewTexture = null;
        momentsPreviewLocation = null;
    }
}

/**
 * Draws the header button, the composer (which pushes the feed down from y 72 to y 158), then one
 * page of 92-pixel rows and a pager when the feed does not fit.
 */
static void renderMoments(PhoneScreen s, GuiGraphics g, int x, int y) {
    s.drawScaled(g, "朋友圈", x + 22, y + 44, 1.35F, PhoneTheme.wxText1());
    s.roundedRect(g, x + 188, y + 44, x + 252, y + 64, 9, momentsComposing ? 0xFF3A4658 : 0xFF22B983);
    s.drawCenteredScaled(g, momentsComposing ? "收起" : "发表", x + 220, y + 49, 0.72F, 0xFFFFFFFF);
    if (!wechatNotice.isBlank()) s.drawScaled(g, s.trim(wechatNotice, 30), x + 22, y + 61, 0.56F, PhoneTheme.wxText3());
    int rowsTop = momentsComposing ? 158 : 72;
    if (momentsComposing) {
        /* 发表框：正文输入框由 rebuildInputs 放置，这里画配图格和发表按钮。 */
        s.softPanel(g, x + 18, y + 70, x + 270 - 18, y + 152, PhoneTheme.wxCardSoft());
        s.roundedOutline(g, x + 22, y + 104, x + 66, y + 148, 6, PhoneTheme.wxText3());
        if (momentsPreviewLocation != null) {
            PhoneHdShapes.enableBlend();
            g.blit(momentsPreviewLocation, x + 23, y + 105, 42, 42, 0, 0, MOMENT_TEX_SIZE, MOMENT_TEX_SIZE, MOMENT_TEX_SIZE, MOMENT_TEX_SIZE);
        } else {
            s.drawCenteredScaled(g, "选图", x + 44, y + 120, 0.62F, PhoneTheme.wxText3());
        }
        s.drawScaled(g, "点这里从相册配图", x + 74, y + 122, 0.52F, PhoneTheme.wxText3());
        s.roundedRect(g, x + 160, y + 112, x + 252, y + 140, 9, 0xFF22B983);
        s.drawCenteredScaled(g, "发表", x + 206, y + 118, 0.80F, 0xFFFFFFFF);
    }
    if (MOMENTS.isEmpty()) {
        s.softPanel(g, x + 18, y + rowsTop, x + 270 - 18, y + rowsTop + 64, 0xAFFFFFFF);
        s.drawCenteredScaled(g, "还没有人发动态", x + 135, y + rowsTop + 14, 0.9F, PhoneTheme.wxText1());
        s.drawCenteredScaled(g, "点右上「发表」，写想法或配一张相册照片", x + 135, y + rowsTop + 38, 0.6F, PhoneTheme.wxText2());
        return;
    }
    // Example: without the composer (372 − 72) / 92 = 3 rows fit, with it (372 − 158) / 92 = 2; at
    // least one is always shown.
    int visible = Math.max(1, (372 - rowsTop) / 92);
    // Clamped so the last page is full. Example: 5 moments and 3 visible give a maximum offset of
    // 2.
    int offset = Math.min(momentsFeedOffset, Math.max(0, MOMENTS.size() - visible));
    for (int i = 0; i < visible && offset + i < MOMENTS.size(); i++) {
        renderMomentRow(s, g, x, y + rowsTop + i * 92, MOMENTS.get(offset + i));
    }
    if (MOMENTS.size() > visible) {
        // The pager sits 6 pixels below the last row; a button is dimmed when there is nothing in
        // its direction.
        int pagerTop = rowsTop + visible * 92 + 6;
        s.roundedRect(g, x + 64, y + pagerTop, x + 120, y + pagerTop + 20, 8, offset > 0 ? 0xD9FFFFFF : 0x55FFFFFF);
        s.drawCenteredScaled(g, "‹ 前一页", x + 92, y + pagerTop + 5, 0.54F, PhoneTheme.wxText1());
        s.roundedRect(g, x + 150, y + pagerTop, x + 206, y + pagerTop + 20, 8,
                offset + visible < MOMENTS.size() ? 0xD9FFFFFF : 0x55FFFFFF);
        s.drawCenteredScaled(g, "后一页 ›", x + 178, y + pagerTop + 5, 0.54F, PhoneTheme.wxText1());
    }
}

/**
 * Draws one moment: avatar, name (highlighted for the local player's own posts), up to two wrapped
 * lines, optional 44-pixel picture, age, like list and like button.
 */
private static void renderMomentRow(PhoneScreen s, GuiGraphics g, int x, int rowTop, Moment moment) {
    String self = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getGameProfile().getName();
    drawChatAvatar(s, g, x + 22, rowTop + 4, 34, moment.author, avatarFallbackColor(moment.author), avatarFallbackLetter(moment.author));
    s.drawScaled(g, s.trim(wechatDisplayName(moment.author), 10), x + 64, rowTop + 5, 0.84F,
            moment.author.equals(self) ? 0xFF576BB0 : PhoneTheme.wxText1());
    /* 有配图时正文让出右侧缩略图的位置；最多两行。 */
    List<String> lines = wrapMomentsText(s, moment.text, moment.location != null ? 118F : 186F);
    int shown = Math.min(2, lines.size());
    for (int i = 0; i < shown; i++) {
        String line = lines.get(i);
        // When the text wraps past two lines, the second line gets "…" added.
        if (i == shown - 1 && lines.size() > 2) line = line + "…";
        s.drawScaled(g, line, x + 64, rowTop + 21 + i * 13, 0.66F, PhoneTheme.wxText2());
    }
    if (moment.location != null) {
        PhoneHdShapes.enableBlend();
        g.blit(moment.location, x + 196, rowTop + 4, 44, 44, 0, 0, MOMENT_TEX_SIZE, MOMENT_TEX_SIZE, MOMENT_TEX_SIZE, MOMENT_TEX_SIZE);
        s.roundedOutline(g, x + 196, rowTop + 4, x + 240, rowTop + 48, 4, 0x33000000);
    }
    s.drawScaled(g, PhoneNotificationCenter.ago(moment.time), x + 64, rowTop + 52, 0.52F, PhoneTheme.wxText3());
    if (!moment.likes.isEmpty()) {
        StringBuilder names = new StringBuilder();
        for (String name : moment.likes) {
            if (names.length() > 0) names.append("、");
            names.append(wechatDisplayName(name));
        }
        s.drawScaled(g, s.trim(names.toString(), 13), x + 64, rowTop + 68, 0.54F, 0xFF576BB0);
    }
    // When the local player has liked the post the button reads "已赞"; otherwise liked is also
    // false, so it reads "赞" when nobody has liked yet and "点赞" when others have.
    boolean liked = !moment.author.equals(self) && moment.likes.contains(self);
    boolean selfLiked = moment.likes.contains(self);
    s.roundedRect(g, x + 204, rowTop + 58, x + 252, rowTop + 76, 8, selfLiked ? 0xFFFFE8EC : 0xD9FFFFFF);
    s.drawCenteredScaled(g, selfLiked ? "已赞" : (!liked && moment.likes.isEmpty() ? "赞" : "点赞"), x + 228,
            rowTop + 63, 0.62F, selfLiked ? 0xFFE05A6A : PhoneTheme.wxText1());
    g.fill(x + 64, rowTop + 91, x + 270 - 18, rowTop + 92, PhoneTheme.wxRowLine());
}

/**
 * Same greedy code-point wrap as wrapWechatText, but at the 0.66 readable scale used for moment
 * text and with the width given by the caller.
 */
static List<String> wrapMomentsText(PhoneScreen s, String message, float maxWidth) {
    List<String> lines = new ArrayList<>();
    float scale = s.readableScale(0.66F);
    StringBuilder current = new StringBuilder();
    float width = 0;
    for (int i = 0; i < message.length(); ) {
        int codePoint = message.codePointAt(i);
        int charCount = Character.charCount(codePoint);
        String character = message.substring(i, i + charCount);
        float characterWidth = s.face().width(PhoneScreen.phoneText(character)) * scale;
        if (current.length() > 0 && width + characterWidth > maxWidth) {
            lines.add(current.toString());
            current.setLength(0);
            width = 0;
        }
        current.append(character);
        width += characterWidth;
        i += charCount;
    }
    if (current.length() > 0) lines.add(current.toString());
    if (lines.isEmpty()) lines.add("");
    return lines;
}

/**
 * Mirrors renderMoments' layout: the header button toggles the composer (opening it needs a
 * connection and also requests the feed), composer clicks pick a picture or post, then the pager
 * and the like buttons are hit-tested.
 */
static void momentsClick(PhoneScreen s, double mx, double my) {
    if (my >= 44 && my <= 64 && mx >= 188) {
        if (momentsComposing) {
            momentsComposing = false;
            momentsDraft = "";
            s.rebuildInputs();
            return;
        }
        if (Minecraft.getInstance().getConnection() == null) { wechatNotice = "未连接服务器，朋友圈暂时发不了"; return; }
        momentsComposing = true;
        requestMomentsFeed();
        s.rebuildInputs();
        return;
    }
    // Clicks above the content area, apart from the header button, are ignored.
    if (my < 70) return;
    int rowsTop = momentsComposing ? 158 : 72;
    if (momentsComposing) {
        if (my >= 104 && my <= 148 && mx >= 22 && mx <= 66) { PhonePhotoStudio.openPhotoPicker(s, "moments"); return; }
        if (my >= 112 && my <= 140 && mx >= 160) { postMoment(s); return; }
    }
    int visible = Math.max(1, (372 - rowsTop) / 92);
    int offset = Math.min(momentsFeedOffset, Math.max(0, MOMENTS.size() - visible));
    if (MOMENTS.size() > visible) {
        int pagerTop = rowsTop + visible * 92 + 6;
        if (my >= pagerTop && my <= pagerTop + 20) {
            // Paging moves by one page of rows. Example: 3 visible, 7 moments and offset 3 give
            // offset 6 for "next" and 0 for "previous".
            if (mx >= 64 && mx <= 120 && offset > 0) momentsFeedOffset = Math.max(0, offset - visible);
            else if (mx >= 150 && mx <= 206 && offset + visible < MOMENTS.size()) momentsFeedOffset = offset + visible;
            return;
        }
    }
    // Example: without the composer a click at y 200 gives (200 − 72) / 92 = 1, the second visible
    // moment.
    int row = (int) ((my - rowsTop) / 92);
    if (row >= 0 && row < visible && offset + row < MOMENTS.size()) {
        Moment moment = MOMENTS.get(offset + row);
        double rowTop = rowsTop + row * 92;
        // Only the like button area (x from 204, 58 to 76 pixels into the row) reacts; the rest of
        // the row does nothing.
        if (mx >= 204 && my >= rowTop + 58 && my <= rowTop + 76) toggleMomentLike(moment.id);
    }
}
}
