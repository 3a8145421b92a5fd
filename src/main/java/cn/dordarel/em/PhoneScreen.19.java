package cn.dordarel.em;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhoneScreen extends Screen {
    /**
     * These toggles are static, so they outlive each screen instance and are shared by all of
     * them.
     */
    private static boolean bluetoothEnabled = true;
    static boolean largeText;
    static boolean lowPowerMode;
    static boolean rotationLocked;
    static boolean silentMode;
    static boolean flashlightOn;
    static int airDropMode;
    private static String toastText = "";
    private static long toastUntil;
    private float ccValue;
    /**
     * -1 means no slider is being dragged.
     */
    private int ccSliderWhich = -1;
    private int ccFeedbackSlider = -1;
    private long ccSliderReleasedAt;
    private static float screenBrightness = 1.0F;

    private record CcRect(int left, int top, int right, int bottom) {
        /**
         * Right and bottom are exclusive, so tiles that touch never both report a hit.
         */
        boolean hit(double mx, double my) {
            return mx >= this.left && mx < this.right && my >= this.top && my < this.bottom;
        }

        int centerX() {
            // Integer division rounds down, so (20 + 163) / 2 gives 91.
            return (this.left + this.right) / 2;
        }
    }

    /**
     * The rectangles are offsets from the panel origin. The screen x is added horizontally and the
     * panel top vertically.
     */
    private static final CcRect[] CC_SLIDERS = {new CcRect(20, 31, 163, 73), new CcRect(20, 79, 163, 121)};
    private static final CcRect CC_MUTE = new CcRect(171, 31, 250, 121);
    private static final CcRect CC_MUSIC = new CcRect(20, 130, 128, 225);
    private static final CcRect CC_AIR = new CcRect(136, 130, 250, 225);
    private static final int[] CC_PLAY_CX = {42, 74, 106};
    /**
     * CC_CONN_ICON, both label arrays and ccConnOn are indexed together, so their order must stay
     * aligned.
     */
    private static final PhoneGlass.Icon[] CC_CONN_ICON = {PhoneGlass.Icon.PLANE, PhoneGlass.Icon.CELLULAR,
            PhoneGlass.Icon.WIFI, PhoneGlass.Icon.BLUETOOTH};
    private static final String[] CC_CONN_LABEL = {"\u98de\u884c\u6a21\u5f0f", "\u8702\u7a9d\u6570\u636e", "Wi-Fi",
            "\u84dd\u7259"};
    private static final String[] CC_CONN_LABEL_EN = {"Airplane", "Cellular", "Wi-Fi", "Bluetooth"};
    private static final PhoneGlass.Icon[] CC_EXTRA_ICONS = {PhoneGlass.Icon.ROTATE, PhoneGlass.Icon.BRIGHTNESS,
            PhoneGlass.Icon.MOON, PhoneGlass.Icon.BATTERY, PhoneGlass.Icon.TEXT};
    private static final String[] CC_EXTRA_LABELS = {"\u65cb\u8f6c\u9501\u5b9a", "\u624b\u7535\u7b52",
            "\u6df1\u8272\u6a21\u5f0f", "\u4f4e\u7535\u91cf", "\u5927\u53f7\u6587\u5b57"};
    private static final String[] CC_EXTRA_LABELS_EN = {"Rotation", "Flashlight", "Dark mode", "Low power",
            "Large text"};
    /**
     * The length of this array drives the extras loop, so it must not exceed the icon, label and
     * state arrays.
     */
    private static final int[] CC_EXTRA_ACTIONS = {0, 2, 3, 4, 5};
    // -1 is the notification bell tile, the rest are app ids.
    private static final int[] CC_SHORTCUT_APPS = {-1, 0, 1, 4, 9, 11};

    static int currentAirDropMode() {
        return airDropMode;
    }

    private void setAirDropMode(int mode) {
        airDropMode = mode;
        // Without a connection only the local mode changes. It is still saved, and the click still
        // plays.
        if (this.minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new PhoneAirDropActionPayload(mode, "", "", null));
        }
        this.uiClick();
        saveLocalState();
    }

    List<String> ccNearbyPlayers() {
        if (this.minecraft.level != null && this.minecraft.player != null) {
            String self = this.minecraft.player.getGameProfile().getName();
            List<String> names = new ArrayList<>();
            for (AbstractClientPlayer other : this.minecraft.level.players()) {
                // Players are matched by profile name, so the local player never lists itself.
                // Anyone farther than 48 blocks is skipped.
                if (other.getGameProfile().getName().equals(self)
                        || !(this.minecraft.player.distanceTo(other) <= 48.0F)) {
                    continue;
                }
                names.add(other.getGameProfile().getName());
            }
            // A case-insensitive sort keeps the order stable from frame to frame, so the four
            // names drawn below don't jump around.
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return names;
        }
        // With no level or player this returns an immutable empty list.
        return List.of();
    }

    private void ccAirDropSend(String target) {
        // newestPhoto may return null, and sendGalleryPhoto turns that into the empty-album toast.
        this.sendGalleryPhoto(target, PhonePhotoStudio.newestPhoto());
    }

    void sendGalleryPhoto(String target, Path photo) {
        // The checks run in a fixed order: Bluetooth, then network, then an empty album, and each
        // shows its own toast. A missing player returns silently.
        if (!bluetoothEnabled) {
            showToast(text("\u6295\u9001\u5931\u8d25\uff1a\u8bf7\u5148\u6253\u5f00\u84dd\u7259",
                    "Turn Bluetooth on first"));
            return;
        }
        if (!phoneHasNetwork()) {
            showToast(text("\u6295\u9001\u5931\u8d25\uff1a\u8bf7\u6253\u5f00 Wi-Fi \u6216\u8702\u7a9d\u6570\u636e",
                    "No network"));
            return;
        }
        if (photo == null) {
            showToast(text("\u76f8\u518c\u4e3a\u7a7a\uff1a\u628a\u56fe\u7247\u653e\u8fdb .minecraft/phone_photos",
                    "Album empty"));
            return;
        }
        LocalPlayer player = this.minecraft.player;
        if (player == null) {
            return;
        }
        String name = photo.getFileName().toString();
        // Strip the extension and cap the base name at 20 characters for the wire.
        String base = name.replaceFirst("\\.[^.]+$", "");
        // Only the last extension is stripped, and the base name is cut to 20 characters. For
        // example, "sunset_over_the_mountains.jpg" becomes "sunset_over_the_moun.png". A name
        // without a dot is kept whole before the cut.
        String wireName = base.substring(0, Math.min(20, base.length())) + ".png";
        showToast(text("\u6b63\u5728\u51c6\u5907\u7167\u7247\u2026", "Preparing photo\u2026"));
        // Encode the photo off the render thread, then send it back on the client thread.
        Util.ioPool().execute(() -> {
            byte[] image = PhonePhotoStudio.prepareAirDropPhoto(photo);
            this.minecraft.execute(() -> {
                // The player can change while the photo is encoded, for example after leaving a
                // world. The result is then dropped without a toast or a send.
                if (this.minecraft.player != player) {
                    return;
                }
                if (image == null) {
                    showToast(text("\u65e0\u6cd5\u8bfb\u53d6\u8fd9\u5f20\u7167\u7247", "Could not read photo"));
                    return;
                }
                try {
                    PacketDistributor.sendToServer(new PhoneAirDropActionPayload(-1, target, wireName, image));
                    showToast(text("\u6b63\u5728\u6295\u9001\u7ed9 ", "Sending to ") + target + " \u2026");
                    this.uiClick();
                } catch (RuntimeException ignored) {
                    showToast(text("\u6295\u9001\u5931\u8d25\uff1a\u8fde\u63a5\u5df2\u65ad\u5f00",
                            "Could not send photo"));
                }
            });
        });
    }

    private void uiClick() {
        // Silent mode mutes every UI sound, not only this click.
        if (!silentMode && this.minecraft != null) {
            this.minecraft.getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.85F));
        }
    }

    static void uiSound(SoundEvent event, float pitch, float volume) {
        if (silentMode) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Sound is skipped when there is no client instance or sound manager yet.
        if (minecraft != null && minecraft.getSoundManager() != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
        }
    }

    static void playClick() {
        uiSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.95F, 0.8F);
    }

    static void messageDing() {
        uiSound(SoundEvents.NOTE_BLOCK_BELL.value(), 1.3F, 0.65F);
    }

    static void likePop() {
        uiSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.45F, 0.55F);
    }

    static void showToast(String message) {
        // A null message becomes empty, and renderToast draws nothing for an empty text.
        toastText = message == null ? "" : message;
        toastUntil = Util.getMillis() + 2400L;
    }

    private void renderToast(GuiGraphics g, int x, int y) {
        if (!toastText.isEmpty() && Util.getMillis() <= toastUntil) {
            // Fades out over the last 400 ms.
            float alpha = Math.min(1.0F, (toastUntil - Util.getMillis()) / 400.0F);
            String fitted = this.fitText(toastText, 1.0F, 226);
            int tw = Math.round(this.font.width(phoneText(fitted)) * this.readableScale(1.0F));
            // The toast is centred in the 270 px phone width, and fitText caps the text at 226 px.
            int left = x + (270 - tw) / 2;
            this.roundedRect(g, left - 9, y + 96, left + tw + 9, y + 111, 8, withAlpha(-401139684, alpha));
            this.drawScaled(g, fitted, left, y + 100, 1.0F, withAlpha(-1, alpha));
        }
    }

    private void renderControlCenter(GuiGraphics g, int x, int y) {
        int panelTop = this.ccPanelTop();
        g.fill(x + 7, y + 7, x + 263, y + 433, withAlpha(PhoneTheme.scrim(), this.ccValue));
        // The shadow alpha goes in the top byte and scales with the open amount. It is 51 out of
        // 255 when fully open.
        int cardShadow = (int)(51.0F * this.ccValue) << 24;
        roundedRect(g, x + 12, y + panelTop + 4, x + 258, y + panelTop + 366 + 6,
                22, cardShadow);
        roundedRect(
                g,
                x + 12,
                y + panelTop,
                x + 258,
                y + panelTop + 366,
                22,
                withAlpha(PhoneTheme.ccPanel(), 0.96F * this.ccValue));
        roundedRect(g, x + 12 + 24, y + panelTop + 2, x + 258 - 24, y + panelTop + 4, 2,
                withAlpha(PhoneTheme.dockShine(), this.ccValue));
        // Below this threshold only the scrim and the empty panel are drawn, and the contents are
        // skipped.
        if (this.ccValue < 0.02F) {
            return;
        }
        float a = this.ccValue;
        drawScaled(g, text("\u63a7\u5236\u4e2d\u5fc3", "Control Center"), x + 24, y + panelTop + 8, 0.6F, withAlpha(
                PhoneTheme.text2(), a));
        ccPowerButton(g, x + 236, y + panelTop + 15, a);
        int panelY = y + panelTop;
        for (int i = 0; i < CC_SLIDERS.length; i++) {
            this.ccSliderTile(g, x, panelY, i, a);
        }
        int muteX = x + CC_MUTE.centerX();
        roundedRect(
                g,
                x + CC_MUTE.left(),
                panelY + CC_MUTE.top(),
                x + CC_MUTE.right(),
                panelY + CC_MUTE.bottom(),
                16,
                withAlpha(
                        silentMode ? -8826774 : PhoneTheme.ccGroup(),
                        a));
        int muteIcon = silentMode ? -1 : PhoneTheme.text1();
        PhoneGlass.icon(g, PhoneGlass.Icon.BELL_OFF, muteX, panelY + 59, 24, withAlpha(muteIcon, a));
        drawCenteredScaled(g, text("\u9759\u97f3", "Silent"), muteX, panelY + 79, 0.87F, withAlpha(muteIcon, a));
        drawCenteredScaled(g, ccState(silentMode), muteX, panelY + 96, 0.64F, withAlpha(muteIcon, a));
        this.ccTile(
                g,
                x + CC_MUSIC.left(),
                panelY + CC_MUSIC.top(),
                x + CC_MUSIC.right(),
                panelY + CC_MUSIC.bottom(),
                a);
        PhoneGlass.icon(g, PhoneGlass.Icon.MUSIC, x + 38, panelY + 148, 17, withAlpha(PhoneTheme.accent(), a));
        drawScaled(g, text("\u97f3\u4e50", "Music"), x + 53, panelY + 142, 0.83F, withAlpha(PhoneTheme.text1(), a));
        String nowPlaying = PhoneMusicPlayer.nowPlayingName();
        drawCenteredFitted(g, nowPlaying == null ? text("\u672a\u5728\u64ad\u653e", "Not playing") : nowPlaying, x + CC_MUSIC.centerX(), panelY + 166, 0.61F, withAlpha(
                        PhoneTheme.text2(), a),
                88);
        for (int i = 0; i < CC_PLAY_CX.length; i++) {
            int bx = x + CC_PLAY_CX[i];
            int by = panelY + 203;
            roundedRect(
                    g,
                    bx - 13,
                    by - 13,
                    bx + 13,
                    by + 13,
                    13,
                    withAlpha(PhoneTheme.ccOffTile(), a));
            ccPlayGlyph(g, bx, by, i, PhoneMusicPlayer.isPlaying(), withAlpha(
                    PhoneTheme.text1(),
                    a));
        }

        this.renderCcAirDrop(g, x, panelY, a);
        for (int i = 0; i < CC_CONN_ICON.length; i++) {
            this.renderCcSwitch(
                    g,
                    x,
                    panelY,
                    ccGridTile(i, CC_CONN_ICON.length, 234),
                    CC_CONN_ICON[i],
                    text(CC_CONN_LABEL[i], CC_CONN_LABEL_EN[i]),
                    this.ccConnOn(i),
                    a);
        }
        // The order here must match CC_EXTRA_ICONS and CC_EXTRA_LABELS, because all three are read
        // by the same index.
        boolean[] extraOn = new boolean[] { rotationLocked, flashlightOn, PhoneTheme.dark, lowPowerMode, largeText };
        for (int i = 0; i < CC_EXTRA_ACTIONS.length; i++) {
            this.renderCcSwitch(
                    g,
                    x,
                    panelY,
                    ccGridTile(i, CC_EXTRA_ACTIONS.length, 280),
                    CC_EXTRA_ICONS[i],
                    text(CC_EXTRA_LABELS[i], CC_EXTRA_LABELS_EN[i]),
                    extraOn[i],
                    a);
        }
        for (int i = 0; i < CC_SHORTCUT_APPS.length; i++) {
            int cx = x + ccGridTile(i, CC_SHORTCUT_APPS.length, 0).centerX();
            // A negative id draws the bell tile instead of an app.
            if (CC_SHORTCUT_APPS[i] < 0) {
                this.ccBellTile(g, cx, panelY + 342, a);
            } else {
                this.ccAppTile(g, cx, panelY + 342, a, CC_SHORTCUT_APPS[i]);
            }
        }
    }

    private static String ccState(boolean on) {
        return on ? text("\u5df2\u5f00\u542f", "On") : text("\u5df2\u5173\u95ed", "Off");
    }

    private void renderCcSwitch(GuiGraphics g, int x, int y, CcRect rect, PhoneGlass.Icon icon, String label, boolean on, float a) {
        int cx = x + rect.centerX();
        int top = y + rect.top();
        roundedRect(
                g,
                x + rect.left(),
                top,
                x + rect.right(),
                y + rect.bottom(),
                10,
                withAlpha(on ? PhoneTheme.accent() : PhoneTheme.ccGroup(), a));
        int ink = withAlpha(on ? -1 : PhoneTheme.text1(), a);
        PhoneGlass.icon(g, icon, cx, top + 11, 13, ink);
        drawCenteredFitted(g, label, cx, top + 20, 0.53F, ink, rect.right() - rect.left() - 4);
        drawCenteredScaled(g, ccState(on), cx, top + 30, 0.53F, ink);
    }

    private void renderCcAirDrop(GuiGraphics g, int x, int y, float a) {
        ccTile(g, x + CC_AIR.left(), y + CC_AIR.top(), x + CC_AIR.right(),
                y + CC_AIR.bottom(), a);
        boolean on = airDropMode == 1;
        ccAirDropIcon(g, x + 153, y + 148, on, a);
        drawScaled(g, text("\u9644\u8fd1\u6295\u9001", "Nearby Share"), x + 167, y + 138, 0.74F,
                withAlpha(PhoneTheme.text1(), a));
        drawScaled(g, ccState(on), x + 167, y + 152, 0.59F, withAlpha(
                on ? PhoneTheme.accent() : PhoneTheme.text2(), a));
        // Nearby players are only looked up while the mode is 1.
        List<String> nearby = on ? this.ccNearbyPlayers() : List.of();
        if (nearby.isEmpty()) {
            drawCenteredFitted(g, on ? text("\u9644\u8fd1\u6ca1\u6709\u73a9\u5bb6", "No players nearby") : text("\u70b9\u51fb\u5f00\u542f\u6295\u9001", "Tap to enable"),
                    x + CC_AIR.centerX(), y + 189, 0.64F, withAlpha(PhoneTheme.text2(), a), 98);
            return;
        }

        drawCenteredFitted(g, text("\u70b9\u540d\u5b57\u53d1\u9001\u6700\u65b0\u7167\u7247", "Share your latest photo"), x + CC_AIR.centerX(), y + 167,
                0.54F, withAlpha(PhoneTheme.text2(), a), 100);
        // At most four names are drawn, taken from the start of the sorted list.
        for (int i = 0; i < Math.min(4, nearby.size()); i++) {
            CcRect rect = ccAirPlayer(i);
            roundedRect(
                    g,
                    x + rect.left(),
                    y + rect.top(),
                    x + rect.right(),
                    y + rect.bottom(),
                    7,
                    withAlpha(PhoneTheme.ccOffTile(), a));
            drawCenteredFitted(g, nearby.get(i), x + rect.centerX(), y + rect.top() + 6, 0.58F, withAlpha(
                            PhoneTheme.text1(), a),
                    43);
        }
    }

    private void ccTile(GuiGraphics g, int left, int top, int right, int bottom, float a) {
        // The shadow is drawn first, 3 px lower and 2 px past the bottom, so the tile body covers
        // all but its lower edge.
        roundedRect(g, left + 1, top + 3, right - 1, bottom + 2, 16, withAlpha(PhoneTheme.ccGroupShadow(), a));
        roundedRect(g, left, top, right, bottom, 16, withAlpha(PhoneTheme.ccGroup(), a));
    }

    private void ccPowerButton(GuiGraphics g, int cx, int cy, float a) {
        int bg = withAlpha(PhoneTheme.ccOffTile(), a);
        int ink = withAlpha(PhoneTheme.ccOffIcon(), a);
        roundedRect(g, cx - 10, cy - 10, cx + 10, cy + 10, 10, bg);
        roundedOutline(g, cx - 5, cy - 5, cx + 5, cy + 5, 5, ink);
        // Background colour is painted over the top of the ring to open a gap, then the stem is
        // drawn through it.
        g.fill(cx - 2, cy - 7, cx + 2, cy - 4, bg);
        g.fill(cx - 1, cy - 7, cx + 1, cy + 1, ink);
    }

    private void ccPlayGlyph(GuiGraphics g, int cx, int cy, int which, boolean playing, int ink) {
        if (which == 1) {
            if (playing) {
                g.fill(cx - 5, cy - 6, cx - 1, cy + 6, ink);
                g.fill(cx + 1, cy - 6, cx + 5, cy + 6, ink);
            } else {
                for (int dy = -6; dy <= 6; dy++) {
                    // Row widths run from 1 at dy = ±6 to 7 at dy = 0, giving a 13-row triangle.
                    int w = 7 - Math.abs(dy);
                    if (w > 0) {
                        g.fill(cx - 3, cy + dy, cx - 3 + w, cy + dy + 1, ink);
                    }
                }
            }
        } else {
            // Indices 0 and 2 draw mirror images of the same triangle-and-bar glyph. Index 1 draws
            // two bars while playing and a triangle otherwise.
            int dir = which == 0 ? -1 : 1;
            for (int dy = -5; dy <= 5; dy++) {
                int wbar = 6 - Math.abs(dy);
                if (wbar > 0) {
                    if (dir < 0) {
                        g.fill(cx - 8, cy + dy, cx - 8 + wbar, cy + dy + 1, ink);
                    } else {
                        g.fill(cx + 8 - wbar, cy + dy, cx + 8, cy + dy + 1, ink);
                    }
                }
            }

            if (dir < 0) {
                g.fill(cx - 10, cy - 5, cx - 9, cy + 5, ink);
            } else {
                g.fill(cx + 9, cy - 5, cx + 10, cy + 5, ink);
            }
        }
    }

    private void ccSliderTile(GuiGraphics g, int x, int panelY, int which, float a) {
        CcRect rect = CC_SLIDERS[which];
        int top = panelY + rect.top();
        ccTile(g, x + rect.left(), top, x + rect.right(), panelY + rect.bottom(), a);
        boolean bright = which == 0;
        int ink = withAlpha(PhoneTheme.text1(), a);
        if (bright) {
            PhoneGlass.icon(g, PhoneGlass.Icon.BRIGHTNESS, x + 36, top + 13, 13, ink);
        } else {
            ccSpeakerIcon(g, x + 36, top + 13, ink, silentMode);
        }

        drawScaled(g, bright ? text("\u4eae\u5ea6", "Brightness") : text("\u97f3\u91cf", "Volume"), x + 49, top + 8, 0.73F, ink);
        // Brightness spans 0.35..1.0 on the track.
        float v = clamp01(bright ? (screenBrightness - 0.35F) / 0.65F : PhoneMusicPlayer.mediaVolume);
        int trackLeft = x + 34;
        int trackRight = x + 149;
        // With v = 0.5 and a 115 px track, the fill ends 58 px from the left edge, since
        // Math.round(57.5) is 58.
        int fill = trackLeft + Math.round(v * (trackRight - trackLeft));
        int trackY = top + 28;
        int accent = bright ? -2253531 : PhoneTheme.accent();
        roundedRect(g, trackLeft, trackY - 3, trackRight, trackY + 4, 3, withAlpha(PhoneTheme.ccOffTile(), a));
        roundedRect(g, trackLeft, trackY - 3, fill, trackY + 4, 3, withAlpha(accent, a));
        roundedRect(g, fill - 5, trackY - 5, fill + 6, trackY + 6, 5, withAlpha(accent, a));
        if (this.ccFeedbackSlider == which) {
            // The percentage stays while dragging and fades out after release.
            long lingering = Util.getMillis() - this.ccSliderReleasedAt;
            // While the slider is held the percentage is fully shown. After release it stays full
            // for 240 ms, then fades over 320 ms and reaches 0 at 560 ms. The 0.04 cutoff stops
            // drawing at about 547 ms.
            float show = this.ccSliderWhich == which ? 1.0F : clamp01((560L - lingering) / 320.0F);
            if (show > 0.04F) {
                // This shows the raw value, not the track position, so brightness reads 35% at the
                // left end of the track.
                int percent = Math.round(100.0F * (bright ? screenBrightness : PhoneMusicPlayer.mediaVolume));
                drawCenteredScaled(
                        g,
                        percent + "%",
                        x + 136,
                        top + 8,
                        0.74F,
                        withAlpha(PhoneTheme.text1(), a * show));
            }
        }
    }

    private void ccSpeakerIcon(GuiGraphics g, int cx, int cy, int ink, boolean muted) {
        g.fill(cx - 8, cy - 2, cx - 5, cy + 2, ink);

        for (int dy = -5; dy <= 5; dy++) {
            int w = 6 - Math.abs(dy);
            if (w > 0) {
                g.fill(cx - 5, cy + dy, cx - 5 + w, cy + dy + 1, ink);
            }
        }

        if (muted) {
            for (int i = 0; i <= 14; i++) {
                int px = cx - 7 + i;
                // Integer steps draw the slash from (cx-7, cy+6) up to (cx+7, cy-6), since 14 * 12
                // / 14 is 12.
                int py = cy + 6 - i * 12 / 14;
                g.fill(px, py, px + 2, py + 1, -47814);
            }
        } else {
            g.fill(cx + 3, cy - 3, cx + 4, cy + 3, ink);
            g.fill(cx + 6, cy - 5, cx + 7, cy + 5, ink);
        }
    }

    private void ccAirDropIcon(GuiGraphics g, int cx, int cy, boolean on, float a) {
        int ink = withAlpha(on ? PhoneTheme.accent() : PhoneTheme.ccOffIcon(), a);
        roundedOutline(g, cx - 8, cy - 8, cx + 8, cy + 8, 8, ink);
        roundedOutline(g, cx - 4, cy - 4, cx + 4, cy + 4, 4, ink);
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, ink);
    }

    private void ccAppTile(GuiGraphics g, int cx, int cy, float a, int app) {
        roundedRect(g, cx - 14, cy - 14, cx + 14, cy + 14, 14, withAlpha(appColor(app), a));
        drawAppIcon(g, app, cx, cy, 0.62F);
        String label = switch (app) {
            case 0 -> text("\u76f8\u673a", "Camera");
            case 1 -> text("\u8ba1\u7b97\u5668", "Calc");
            case 2 -> text("\u97f3\u4e50", "Music");
            case 4 -> text("\u5929\u6c14", "Weather");
            case 5 -> text("\u8bbe\u7f6e", "Settings");
            case 9 -> text("\u5fae\u4fe1", "WeChat");
            case 11 -> text("\u6d4f\u89c8\u5668", "Edge");
            // Ids without a case get an empty label.
            default -> "";
        };
        drawCenteredScaled(g, label, cx, cy + 18, 0.32F, withAlpha(PhoneTheme.text2(), a));
    }
}
