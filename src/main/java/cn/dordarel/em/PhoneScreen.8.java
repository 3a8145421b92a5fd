package cn.dordarel.em;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class PhoneScreen extends Screen {
    /**
     * Empty means no picker is open; otherwise it holds the game the invite is for.
     */
    private String invitePickerGame = "";
    private static final List<WorkshopApp> WORKSHOP_APPS =
            new ArrayList<>();
    static String gameOpponent = "";
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static String incomingInviteGame = "";
    private static String incomingInvitePlayer = "";
    /**
     * Set from Util.getMillis when an invite arrives; the modal's entrance animation is measured
     * from it.
     */
    private static long incomingInviteAnimationStartedAt;
    boolean dizhuLandscape;
    boolean chessLandscape;
    boolean goLandscape;

    private static final class WorkshopApp {
        private final String name;
        private final String description;
        private final String author;

        private WorkshopApp(String name, String description, String author) {
            this.name = name;
            this.description = description;
            this.author = author;
        }
    }

    enum Page {
        LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR,
        MUSIC, CHAT, WEATHER, SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY,
        STANDBY, BATTERY, PASSWORD, STORE, WORKSHOP, CUSTOM_APP,
        CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU,
        PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }
    Page page = Page.LOCK;

    /**
     * -1 means no workshop app is selected.
     */
    private int selectedWorkshopApp = -1;
    private int rippleTicks;
    private int rippleX;
    private int rippleY;

    // Index into the online opponent list for the locally chosen invite target; -1 when none is chosen.
    private int opponentIndex = -1;

    private void renderCustomApp(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, selectedWorkshopApp >= 0 && selectedWorkshopApp < WORKSHOP_APPS.size()
                ? WORKSHOP_APPS.get(selectedWorkshopApp).name : "创意软件");
        // A selection of -1, or one past the list, shows only the generic header.
        if (selectedWorkshopApp < 0 || selectedWorkshopApp >= WORKSHOP_APPS.size()) return;
        WorkshopApp app = WORKSHOP_APPS.get(selectedWorkshopApp);
        roundedRect(g, x + 88, y + 89, x + 182, y + 183, 22, 0xFF5E5CE6);
        drawCenteredScaled(g, "★", x + 135, y + 117, 1.65f, 0xFFFFFFFF);
        drawCenteredScaled(g, app.name, x + 135, y + 210, 1.15f, PhoneTheme.text1());
        drawCenteredScaled(g, "作者 · " + app.author, x + 135, y + 235, .7f, PhoneTheme.text2());
        softPanel(g, x + 22, y + 268, x + 270 - 22, y + 337, PhoneTheme.card());
        drawScaled(g, "软件简介", x + 34, y + 281, .72f, PhoneTheme.text2());
        drawScaled(g, trimWorkshopText(app.description, 31), x + 34, y + 306, .78f, PhoneTheme.text1());
        // Workshop apps are looked up under ids offset by 1000 from their list index.
        drawCenteredScaled(g, isAppInstalled(1000 + selectedWorkshopApp)
                ? "已安装到主屏幕" : "可从应用商店安装", x + 135, y + 367, .72f, PhoneTheme.text2());
    }

    private void storeRow(GuiGraphics g, int x, int y, int app, boolean installed, String desc) {
        softPanel(g, x + 16, y, x + 270 - 16, y + 51, PhoneTheme.card());
        appTile(g, app, x + 23, y + 8, 35);
        drawScaled(g, fitText(appName(app), .98f, 112), x + 65, y + 7, .98f, PhoneTheme.text1());
        drawScaled(g, fitText(desc, .67f, 112), x + 65, y + 27, .67f, PhoneTheme.text2());
        roundedRect(g, x + 270 - 70, y + 13, x + 270 - 23, y + 38, 11,
                installed ? PhoneTheme.storeOpenBtn() : PhoneTheme.storeDownloadBtn());
        drawCenteredScaled(g, installed ? "打开" : "下载", x + 270 - 47, y + 20, .82f,
                installed ? 0xFFA7F1CE : 0xFFFFFFFF);
    }


    /** Shows the remote opponent, or the locally selected invite target, with the pick and invite buttons. */
    void renderOpponentBar(GuiGraphics g, int x, int y, String game) {
        boolean remote = isRemoteGame(game);
        List<String> onlineOpponents = onlineOpponents();
        String selectedOpponent = onlineOpponents.isEmpty() ? ""
                : onlineOpponents.get(Math.floorMod(opponentIndex < 0 ? 0 : opponentIndex, onlineOpponents.size()));
        // During a remote game the bar shows the connected opponent and ignores the local
        // selection.
        String controlledOpponent = remote ? gameOpponent : selectedOpponent;
        if (!controlledOpponent.isEmpty()) {
            PhoneWechatApp.drawChatAvatar(this, g, x + 18, y + 72, 16, controlledOpponent,
                    PhoneWechatApp.avatarFallbackColor(controlledOpponent),
                    PhoneWechatApp.avatarFallbackLetter(controlledOpponent));
            String opponentLabel = (remote ? "联机对手：" : "待邀请：") + PhoneWechatApp.wechatDisplayName(controlledOpponent);
            drawFitted(g, opponentLabel, x + 40, y + 75, .84f, 0xFFE5F0FF, 210);
        } else {
            drawFitted(g, "待邀请：无其他在线玩家", x + 18, y + 75, .84f, 0xFFFFC7CB, 234);
        }
        roundedRect(g, x + 18, y + 91, x + 112, y + 112, 7, 0xE044536B);
        drawCenteredFitted(g, remote ? "对局中" : "选玩家", x + 65, y + 97, .82f, 0xFFF5F8FF, 82);
        roundedRect(g, x + 120, y + 91, x + 270 - 18, y + 112, 7, remote ? 0xE13B6958 : 0xF03B6898);
        drawCenteredFitted(g, remote ? "已连接 ✓" : "发送邀请", x + 186, y + 97, .82f,
                remote ? 0xFFA6F0CC : 0xFFFFFFFF, 120);
    }

    void renderGameControls(GuiGraphics g, int x, int y, String game) {
        // Tracked games get a third records button, so the restart and exit buttons narrow to fit.
        if (PhoneGameStats.tracked(game)) {
            softPanel(g, x + 18, y + 393, x + 102, y + 419, 0xC23B0A79);
            drawCenteredScaled(g, "重新开局", x + 60, y + 401, .76f, 0xFFFFFFFF);
            softPanel(g, x + 106, y + 393, x + 162, y + 419, 0xD02E7D4F);
            drawCenteredScaled(g, "战绩", x + 134, y + 401, .8f, 0xFFCFF3DD);
            softPanel(g, x + 166, y + 393, x + 270 - 18, y + 419, 0xB456415C);
            drawCenteredScaled(g, isRemoteGame(game) ? "退出联机" : "返回主屏", x + 209, y + 401, .76f, 0xFFFFD8DE);
            return;
        }
        softPanel(g, x + 18, y + 393, x + 118, y + 419, 0xC23B0A79);
        drawCenteredScaled(g, "重新开局", x + 68, y + 401, .82f, 0xFFFFFFFF);
        softPanel(g, x + 126, y + 393, x + 270 - 18, y + 419, 0xB456415C);
        drawCenteredScaled(g, isRemoteGame(game) ? "退出联机" : "返回主屏", x + 189, y + 401, .82f, 0xFFFFD8DE);
    }

    private void renderInviteModal(GuiGraphics g, int phoneX, int phoneY) {
        g.fill(phoneX + 7, phoneY + 7, phoneX + 263, phoneY + 433, 0x9A060A10);

        // Progress is linear over 260 ms before easing; at 130 ms clamp01 gives 0.5. Scale then
        // grows from 0.72 to 1.0 as entrance reaches 1.
        long elapsed = Util.getMillis() - incomingInviteAnimationStartedAt;
        float entrance = fastOutSlowIn(clamp01(elapsed / 260f));
        float modalScale = 0.72F + 0.28F * entrance;
        float modalAlpha = entrance;
        float modalCenterX = phoneX + 135F;
        float modalCenterY = phoneY + 215.5F;
        g.pose().pushPose();
        // Translate, scale, translate back, so the modal grows around its own centre instead of
        // the screen origin. The pushPose here must stay paired with the popPose at the end.
        g.pose().translate(modalCenterX, modalCenterY, 0F);
        g.pose().scale(modalScale, modalScale, 1F);
        g.pose().translate(-modalCenterX, -modalCenterY, 0F);

        // Alpha fades only the panels; the text and avatar are drawn at full opacity from the
        // first frame.
        softPanelAlpha(g, phoneX + 28, phoneY + 139, phoneX + 270 - 28, phoneY + 292, 0xFA273449, modalAlpha);
        drawCenteredScaled(g, "联机邀请", phoneX + 135, phoneY + 150, 1.10f, 0xFFFFFFFF);
        PhoneWechatApp.drawChatAvatar(this, g, phoneX + 135 - 16, phoneY + 168, 32, incomingInvitePlayer,
                PhoneWechatApp.avatarFallbackColor(incomingInvitePlayer),
                PhoneWechatApp.avatarFallbackLetter(incomingInvitePlayer));
        drawCenteredScaled(g, trim(PhoneWechatApp.wechatDisplayName(incomingInvitePlayer), 16), phoneX + 135,
                phoneY + 206, .94f, 0xFFFFE0A8);
        drawCenteredScaled(g, "邀请你游玩" + gameDisplayName(incomingInviteGame), phoneX + 135, phoneY + 224,
                .78f, 0xFFC9DAF0);

        softPanelAlpha(g, phoneX + 42, phoneY + 239, phoneX + 126, phoneY + 269, 0xE13C7A67, modalAlpha);
        drawCenteredScaled(g, "接受", phoneX + 84, phoneY + 249, .92f, 0xFFFFFFFF);
        softPanelAlpha(g, phoneX + 144, phoneY + 239, phoneX + 228, phoneY + 269, 0xD06A4450, modalAlpha);
        drawCenteredScaled(g, "拒绝", phoneX + 186, phoneY + 249, .92f, 0xFFFFFFFF);
        g.pose().popPose();
    }

    private boolean isGamePage() {
        return page == Page.CHESS || page == Page.GOMOKU || page == Page.GO
                || page == Page.LUDO || page == Page.DOU_DIZHU;
    }
    static Page gamePageFor(String game) {
        return switch (game) {
            case "chess" -> Page.CHESS;
            case "gomoku" -> Page.GOMOKU;
            case "go" -> Page.GO;
            case "ludo" -> Page.LUDO;
            // Any unrecognised game string, including "dou_dizhu", maps to the dou dizhu page.
            default -> Page.DOU_DIZHU;
        };
    }
    void openInvitePicker(String game) {
        // A remote game already has its opponent, so no picker opens.
        if (isRemoteGame(game)) { gameNotice = "已在联机对局中"; return; }
        // In a landscape mode the page is left as it is, and the landscape picker draws over it
        // instead.
        if (!chessLandscape && !goLandscape && !dizhuLandscape) page = gamePageFor(game);
        invitePickerGame = game;
        rebuildInputs();
    }
    private void inviteSpecificPlayer(String game, String player) {
        List<String> players = onlineOpponents();
        // indexOf gives -1 if the player is no longer in the online list. The bar then falls back
        // to showing the first online player, while the invite still goes to the named one.
        opponentIndex = players.indexOf(player);
        sendAction("invite", game, player, 0, 0, 0, 0);
        gameNotice = "已向 " + PhoneWechatApp.wechatDisplayName(player) + " 发送邀请";
        // Sending an invite always closes the picker.
        invitePickerGame = "";
    }
    /**
     * The portrait picker needs a game page as well as a chosen game; on any other page the stored
     * game is ignored.
     */
    private boolean invitePickerOpen() { return !invitePickerGame.isEmpty() && isGamePage(); }
    private void closeInvitePicker() { invitePickerGame = ""; }
    private void renderInvitePicker(GuiGraphics g, int ox, int oy) {
        List<String> players = onlineOpponents();
        g.fill(ox + 7, oy + 7, ox + 263, oy + 433, PhoneTheme.page());
        renderLightHeader(g, ox, oy, "邀请玩家");
        roundedRect(g, ox + 270 - 52, oy + 40, ox + 270 - 18, oy + 65, 12, PhoneTheme.searchPill());
        drawCenteredScaled(g, "取消", ox + 270 - 35, oy + 47, .78f, PhoneTheme.text1());
        drawScaled(g, "邀请好友来一局《" + gameDisplayName(invitePickerGame) + "》",
                ox + 20, oy + 80, .72f, PhoneTheme.text2());
        drawScaled(g, "点玩家即单独发送邀请", ox + 270 - 100, oy + 81, .56f, PhoneTheme.text2());
        if (players.isEmpty()) {
            roundedRect(g, ox + 12, oy + 104, ox + 270 - 12, oy + 236, 12, PhoneTheme.card());
            roundedRect(g, ox + 135 - 21, oy + 130, ox + 135 + 21, oy + 172, 21, PhoneTheme.searchPill());
            drawCenteredScaled(g, "无", ox + 135, oy + 143, 1f, PhoneTheme.text2());
            drawCenteredScaled(g, "当前没有其他在线玩家", ox + 135, oy + 184, .80f, PhoneTheme.text1());
            drawCenteredScaled(g, "双方需进入同一服务器才会出现在这里", ox + 135, oy + 202, .58f, PhoneTheme.text2());
            drawCenteredScaled(g, "可以先继续本地对弈，好友上线后再点「选玩家」。",
                    ox + 135, oy + 256, .58f, PhoneTheme.text2());
        } else {
            // Only the first 7 players are listed and clickable; the rest are counted in the note
            // below.
            int shown = Math.min(7, players.size());
            int listHeight = shown * 40;
            roundedRect(g, ox + 12, oy + 104 - 4, ox + 270 - 12, oy + 104 + listHeight, 12, PhoneTheme.card());
            for (int i = 0; i < shown; i++) {
                String player = players.get(i);
                int ry = oy + 104 + i * 40;
                PhoneWechatApp.drawChatAvatar(this, g, ox + 20, ry + 6, 28, player,
                        PhoneWechatApp.avatarFallbackColor(player), PhoneWechatApp.avatarFallbackLetter(player));
                String display = PhoneWechatApp.wechatDisplayName(player);
                // When the display name differs from the player name, it moves up and the raw name
                // is drawn underneath.
                drawScaled(g, fitText(display, .86f, 108), ox + 56, ry + (display.equals(player) ? 12 : 7),
                        .86f, PhoneTheme.text1());
                if (!display.equals(player)) drawScaled(g, fitText(player, .52f, 100), ox + 56, ry + 22, .52f, PhoneTheme.text2());
                roundedRect(g, ox + 270 - 76, ry + 10, ox + 270 - 26, ry + 29, 9, 0xFF07C160);
                drawCenteredScaled(g, "邀请", ox + 270 - 51, ry + 14, .70f, 0xFFFFFFFF);
                if (i + 1 < shown) g.fill(ox + 56, ry + 39, ox + 270 - 24, ry + 40, PhoneTheme.divider());
            }
            if (players.size() > shown) {
                drawCenteredScaled(g, "…还有 " + (players.size() - shown) + " 名在线玩家未显示",
                        ox + 135, oy + 104 + listHeight + 12, .56f, PhoneTheme.text2());
            }
        }
        roundedRect(g, ox + 24, oy + 400, ox + 270 - 24, oy + 424, 10, PhoneTheme.card());
        drawCenteredScaled(g, "取消", ox + 135, oy + 407, .80f, PhoneTheme.accent());
        if (rippleTicks > 0) drawRipple(g, rippleX, rippleY);
    }
    /**
     * Coordinates are relative to the phone's top-left corner. The hit boxes mirror the ox/oy
     * offsets in renderInvitePicker; for example, 218 is 270 - 52, the header cancel pill.
     */
    private boolean invitePickerClick(double mx, double my) {
        if (mx <= 65 && my >= 34 && my <= 72) { closeInvitePicker(); return true; }
        if (mx >= 218 && my >= 37 && my <= 68) { closeInvitePicker(); return true; }
        if (my >= 400 && my <= 424 && mx >= 24 && mx <= 246) { closeInvitePicker(); return true; }
        List<String> players = onlineOpponents();
        // Rows must match the drawing: at most 7 rows on a 40-unit pitch from 104. Only the top 38
        // units of each row respond, so the 2-unit gap between rows selects nothing.
        for (int i = 0; i < Math.min(7, players.size()); i++) {
            double ry = 104 + i * 40;
            if (my >= ry && my <= ry + 38 && mx >= 16 && mx <= 254) {
                inviteSpecificPlayer(invitePickerGame, players.get(i)); return true;
            }
        }
        // Every click is consumed while the picker is open, even one that misses all targets, so
        // taps never fall through to the game page beneath.
        return true;
    }

    private boolean landscapeInvitePickerOpen() {
        if (invitePickerGame.isEmpty()) return false;
        // Only chess, go and dou_dizhu have a landscape picker, and it shows only for the game
        // matching the active landscape mode. Chess wins if several flags are set.
        if (chessLandscape) return "chess".equals(invitePickerGame);
        if (goLandscape) return "go".equals(invitePickerGame);
        if (dizhuLandscape) return "dou_dizhu".equals(invitePickerGame);
        return false;
    }

    private void renderInvitePickerLandscape(GuiGraphics g) {
        if (!landscapeInvitePickerOpen()) return;
        // Everything below is laid out on a fixed 960×540 canvas, scaled and offset with the chess
        // landscape geometry.
        float s = PhoneChessGame.chessLandscapeScale(this);
        g.pose().pushPose();
        g.pose().translate(PhoneChessGame.chessLandscapeLeft(this), PhoneChessGame.chessLandscapeTop(this), 0f);
        g.pose().scale(s, s, 1f);
        g.fill(0, 0, 960, 540, 0xFF241A11);
        // Twelve faint stripes at scattered positions. For example, i = 7 gives 1043 % 900 = 143,
        // so x = 173.
        for (int i = 0; i < 12; i++) g.fill(30 + i * 149 % 900, 0, 32 + i * 149 % 900, 540, 0x0FF7EDDB);
        roundedRect(g, 18, 20, 942, 74, 14, 0xFF322318);
        roundedRect(g, 24, 28, 64, 66, 10, 0x2AF7EDDB);
        drawScaled(g, "‹", 36, 39, 1.7f, 0xFFF7EDDB);
        drawScaled(g, "邀请玩家", 80, 40, 1.12f, 0xFFFFF3DC);
        roundedRect(g, 848, 30, 934, 64, 16, 0x40000000);
        roundedOutline(g, 848, 30, 934, 64, 16, 0x59F0DEC0);
        drawCenteredScaled(g, "取消", 891, 41, .80f, 0xFFF0DEC0);
        drawScaled(g, "邀请好友来一局《" + gameDisplayName(invitePickerGame) + "》", 30, 94, .84f, 0xFFD8B98E);
        drawCenteredScaled(g, "点玩家即单独发送邀请", 800, 96, .62f, 0xFFA98F6E);
        List<String> players = onlineOpponents();
        roundedRect(g, 240, 118, 720, 470, 16, 0xFFF7EDDB);
        if (players.isEmpty()) {
            roundedRect(g, 452, 168, 508, 224, 28, 0xFFEADCC4);
            drawCenteredScaled(g, "无", 480, 189, 1.2f, 0xFFA89274);
            drawCenteredScaled(g, "当前没有其他在线玩家", 480, 248, .98f, 0xFF3A2C1E);
            drawCenteredScaled(g, "双方需进入同一服务器才会出现在这里", 480, 276, .70f, 0xFF8C7A63);
            drawCenteredScaled(g, "可以先继续本地对弈，好友上线后再点「邀请好友」。", 480, 336, .70f, 0xFF8C7A63);
        } else {
            int shown = Math.min(7, players.size());
            for (int i = 0; i < shown; i++) {
                String player = players.get(i);
                int y = 132 + i * 46;
                PhoneWechatApp.drawChatAvatar(this, g, 258, y + 8, 30, player,
                        PhoneWechatApp.avatarFallbackColor(player), PhoneWechatApp.avatarFallbackLetter(player));
                String display = PhoneWechatApp.wechatDisplayName(player);
                drawScaled(g, fitText(display, .92f, 240), 300, display.equals(player) ? y + 17 : y + 10, .92f, 0xFF2B2016);
                if (!display.equals(player)) drawScaled(g, fitText(player, .58f, 220), 300, y + 28, .58f, 0xFF8C7A63);
                roundedRect(g, 620, y + 9, 704, y + 37, 12, 0xFF07C160);
                drawCenteredScaled(g, "邀请", 662, y + 17, .76f, 0xFFFFFFFF);
                if (i + 1 < shown) g.fill(300, y + 45, 700, y + 46, 0x142B2016);
            }
            if (players.size() > shown) {
                drawCenteredScaled(g, "…还有 " + (players.size() - shown) + " 名在线玩家未显示", 480, 452, .58f, 0xFF8C7A63);
            }
        }
        roundedRect(g, 380, 488, 580, 524, 16, 0xFF322318);
        roundedOutline(g, 380, 488, 580, 524, 16, 0x59F0DEC0);
        drawCenteredScaled(g, "取消", 480, 499, .86f, 0xFFF7EDDB);
        g.pose().popPose();
    }

    /**
     * Expects coordinates already mapped into the 960×540 landscape canvas. Hit boxes sit a few
     * units outside the drawn buttons, e.g. 376–584 around the 380–580 cancel bar.
     */
    private void landscapeInvitePickerClick(double mx, double my) {
        if (mx >= 20 && mx <= 68 && my >= 26 && my <= 68) { closeInvitePicker(); return; }
        if (mx >= 844 && my >= 28 && my <= 66) { closeInvitePicker(); return; }
        if (mx >= 376 && mx <= 584 && my >= 484 && my <= 528) { closeInvitePicker(); return; }
        List<String> players = onlineOpponents();
        int shown = Math.min(7, players.size());
        // Clicks left or right of the list panel are ignored. They are also ignored when there are
        // no players, since no row loop runs.
        if (mx < 240 || mx > 720) return;
        for (int i = 0; i < shown; i++) {
            double rowY = 132 + i * 46;
            // Each row accepts 44 of its 46-unit pitch, matching the 132 + i * 46 layout in
            // renderInvitePickerLandscape.
            if (my >= rowY && my <= rowY + 44) {
                inviteSpecificPlayer(invitePickerGame, players.get(i));
                return;
            }
        }
    }
}
