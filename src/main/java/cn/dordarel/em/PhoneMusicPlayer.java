/*
 * Plays local audio files from the game directory's phone_music folder inside the phone screen's
 * music app, using one shared javax.sound Clip held in static state. scanTracks fills the screen's
 * track list, and renderMusic draws up to six rows of it filtered by the search query. musicClick
 * maps clicks back onto the same row and button geometry to play, toggle favourites, rescan or
 * stop. playTrack always stops the previous clip first, loops the new one and applies a gain
 * derived from volume and mute. The control-centre helpers toggle and skip through the full,
 * unfiltered list.
 */
package cn.dordarel.em;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import net.minecraft.client.gui.GuiGraphics;

final class PhoneMusicPlayer {
    private PhoneMusicPlayer() {
    }

    /**
     * Kept within 0..1 by setMediaVolume; mute overrides it without changing it.
     */
    static float mediaVolume = 1f;
    static boolean mediaMuted = false;
    /**
     * Full file name with extension, compared against list entries to highlight the playing row
     * and to find the skip position.
     */
    static String currentTrackName = null;
    /**
     * Non-null exactly while something is playing; isPlaying tests only this.
     */
    static Clip activeClip;

    static float effectiveVolume() {
        return mediaMuted ? 0f : mediaVolume;
    }

    static void renderMusic(PhoneScreen s, GuiGraphics graphics, int x, int y) {
        s.renderHeader(graphics, x, y, "音乐");
        if (!s.tracksScanned) scanTracks(s);
        List<Path> visible = filteredTracks(s);
        // Rows start 120 below the top, are 28 tall and 35 apart, the same spacing musicClick uses
        // to turn a click into a row index.
        int yy = y + 120;
        int shown = 0;
        for (Path track : visible) {
            String name = track.getFileName().toString();
            s.softPanel(graphics, x + 16, yy, x + 270 - 16, yy + 28, name.equals(currentTrackName) ? 0xFF2C5373 : 0xD829354A);
            s.drawFitted(graphics, (name.equals(currentTrackName) ? "▶  " : "♫  ") + name, x + 25, yy + 9, .90f, 0xFFFFFFFF, 173);
            s.drawCenteredFitted(graphics, PhoneScreen.favorites.contains(name) ? "★" : "☆", x + 230, yy + 8, 1f, 0xFFFFD166, 26);
            yy += 35;
            if (++shown >= 6) break;
        }
        if (visible.isEmpty()) {
            s.softPanel(graphics, x + 16, y + 120, x + 270 - 16, y + 191, 0xD829354A);
            s.drawCenteredScaled(graphics, s.tracks.isEmpty() ? "曲库为空" : "没有匹配的曲目", x + 135, y + 139, 1f, 0xFFFFFFFF);
            s.drawCenteredFitted(graphics, s.tracks.isEmpty() ? "将 WAV / AIFF / AU 放入 phone_music/" : "换个关键词试试", x + 135, y + 162, .78f, 0xFFCCDDF1, 218);
        }
        // These buttons span 357..385 vertically (440-83 and 440-55), the band musicClick tests
        // for rescan and stop.
        s.softPanel(graphics, x + 17, y + 440 - 83, x + 128, y + 440 - 55, 0xD63D5279);
        s.drawCenteredScaled(graphics, "重新扫描", x + 72, y + 440 - 74, .82f, 0xFFFFFFFF);
        s.softPanel(graphics, x + 139, y + 440 - 83, x + 270 - 17, y + 440 - 55, 0xD05F3D53);
        s.drawCenteredScaled(graphics, "停止播放", x + 196, y + 440 - 74, .82f, 0xFFFFE0E5);
        s.drawScaled(graphics, s.trim(s.musicNotice, 37), x + 18, y + 440 - 38, .67f, 0xFFB8CAE1);
    }

    static List<Path> filteredTracks(PhoneScreen s) {
        // An empty query keeps every track; otherwise it does a case-insensitive substring match
        // on the file name.
        String query = s.musicQuery.toLowerCase(Locale.ROOT);
        return s.tracks.stream().filter(track -> query.isEmpty() || track.getFileName().toString().toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    static void scanTracks(PhoneScreen s) {
        Path dir = s.game().gameDirectory.toPath().resolve("phone_music");
        // The flag is set before any IO, so a failed scan is not retried on every render frame;
        // only the rescan button runs it again.
        s.tracksScanned = true;
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                // Sorting by lower-cased name gives the order that skip and the default first
                // track follow.
                s.tracks = stream.filter(Files::isRegularFile).filter(p -> isAudio(s, p.getFileName().toString())).sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT))).toList();
            }
            s.musicNotice = s.tracks.isEmpty() ? "已就绪：把 WAV / AIFF / AU 放进 phone_music 即可播放" : s.tracks.size() + " 首本地音乐";
        } catch (IOException e) {
            s.musicNotice = "无法读取 phone_music 文件夹";
        }
    }

    static boolean isAudio(PhoneScreen s, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".wav") || lower.endsWith(".aif") || lower.endsWith(".aiff") || lower.endsWith(".au");
    }

    static void playTrack(PhoneScreen s, Path file) {
        // Stopping first means at most one clip is ever open.
        stopTrack();
        try (AudioInputStream input = AudioSystem.getAudioInputStream(file.toFile())) {
            activeClip = AudioSystem.getClip();
            activeClip.open(input);
            currentTrackName = file.getFileName().toString();
            // Gain is applied only once the clip is open, so the current volume and mute take
            // effect from the first sample.
            applyClipGain();
            activeClip.loop(Clip.LOOP_CONTINUOUSLY);
            s.musicNotice = "正在循环播放：" + file.getFileName();
        } catch (Exception e) {
            // Any failure, including a clip that opened but failed later, is cleaned up here so no
            // stale name or clip remains.
            stopTrack();
            s.musicNotice = "无法解码：" + file.getFileName() + "（请使用 PCM WAV / AIFF / AU）";
        }
    }

    static void stopTrack() {
        if (activeClip != null) {
            activeClip.stop();
            activeClip.close();
            activeClip = null;
        }
        currentTrackName = null;
    }

    static void applyClipGain() {
        if (activeClip == null)
            return;
        try {
            if (activeClip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) activeClip.getControl(FloatControl.Type.MASTER_GAIN);
                // Zero cannot go into log10, so volumes at or below 0.004 become 0.0005, about -66
                // dB. Volume 0.5 gives -6.02 dB and 1.0 gives 0 dB, and the result is then clamped
                // to the control's range.
                double v = effectiveVolume() <= 0.004 ? 0.0005 : effectiveVolume();
                float db = (float) (20.0 * Math.log10(v));
                db = Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db));
                gain.setValue(db);
            }
        } catch (Exception ignored) {
        }
    }

    static void setMediaVolume(float v) {
        // Out-of-range input is clamped; a playing clip picks up the new level at once.
        mediaVolume = Math.max(0f, Math.min(1f, v));
        applyClipGain();
    }

    static boolean isPlaying() {
        return activeClip != null;
    }

    static String nowPlayingName() {
        if (activeClip == null || currentTrackName == null)
            return null;
        // strip extension for display
        String n = currentTrackName;
        // dot > 0 keeps a name that starts with its only dot whole; "song.wav" shows as "song".
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    static void ccTogglePlay(PhoneScreen s) {
        if (isPlaying()) {
            stopTrack();
            s.musicNotice = "播放已停止";
            return;
        }
        if (!s.tracksScanned) scanTracks(s);
        if (s.tracks.isEmpty()) {
            s.musicNotice = "没有可播放的音乐，请将 WAV 放入 phone_music";
            return;
        }
        // When nothing is playing, the first track of the full list starts, whatever the search
        // filter is.
        playTrack(s, s.tracks.get(0));
    }

    static void ccSkip(PhoneScreen s, int delta) {
        if (!s.tracksScanned) scanTracks(s);
        if (s.tracks.isEmpty()) {
            s.musicNotice = "没有可播放的音乐，请将 WAV 放入 phone_music";
            return;
        }
        List<Path> list = s.tracks;
        // Start stays 0 when nothing is playing or the current name is no longer listed.
        int start = 0;
        if (activeClip != null && currentTrackName != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFileName().toString().equals(currentTrackName)) {
                    start = i;
                    break;
                }
            }
        }
        // floorMod wraps both ways: with 5 tracks, index 4 plus 1 gives 0 and index 0 minus 1
        // gives 4.
        int idx = Math.floorMod(start + delta, list.size());
        playTrack(s, list.get(idx));
    }

    static void musicClick(PhoneScreen s, double mx, double my) {
        if (mx < 16 || mx >= 254)
            return;
        double rel = my - 120;
        // rel < 210 covers six rows, and rel % 35 < 28 drops the 7-pixel gaps; my = 190 gives rel
        // 70 and row 2.
        if (rel >= 0 && rel < 210 && rel % 35 < 28) {
            List<Path> visible = filteredTracks(s);
            int i = (int) (rel / 35);
            if (i >= visible.size())
                return;
            Path track = visible.get(i);
            // The star column begins at 208, around the star drawn at 230. remove returns false
            // when the name is absent, so the name is added instead and the favourite toggles.
            if (mx >= 208) {
                String name = track.getFileName().toString();
                if (!PhoneScreen.favorites.remove(name))
                    PhoneScreen.favorites.add(name);
                PhoneScreen.saveLocalState();
            } else
                playTrack(s, track);
        } else if (my >= 357 && my < 385) {
            if (mx >= 17 && mx < 128)
                scanTracks(s);
            else if (mx >= 139 && mx < 253) {
                stopTrack();
                s.musicNotice = "播放已停止";
            }
        }
    }

}
