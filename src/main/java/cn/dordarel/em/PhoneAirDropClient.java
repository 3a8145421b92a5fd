/*
 * Handles AirDrop replies on the client. An offer is written as a new file in the phone photos
 * folder and announced by toast, notification, sound and chat line, while any other reply only
 * shows its reason as a toast. File names combine the sender, the current time and a random
 * suffix, so repeated drops do not overwrite each other.
 */
package cn.dordarel.em;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Client-side receipt handler for phone-to-phone AirDrop. */
public final class PhoneAirDropClient {
    private PhoneAirDropClient() {}

    static void deliver(PhoneAirDropStatePayload payload) {
        if (payload.offer()) {
            receivePhoto(payload);
        } else {
            // An empty or missing reason falls back to a fixed no-response message.
            PhoneScreen.showToast(payload.reason() == null || payload.reason().isEmpty() ? "AirDrop 无响应" : payload.reason());
        }
    }

    private static void receivePhoto(PhoneAirDropStatePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        try {
            Path dir = PhonePhotoStudio.photosFolder();
            Files.createDirectories(dir);
            Path out = dir.resolve(uniqueName(payload));
            Files.write(out, payload.png());
            // Cleared only once the write has succeeded.
            PhonePhotoStudio.photosLoaded = false;
            PhoneScreen.showToast("AirDrop：收到 " + payload.sender() + " 的照片");
            PhoneNotificationCenter.add("AirDrop", "收到 " + payload.sender() + " 的照片", PhoneScreen.GALLERY_APP, out.getFileName().toString());
            PhoneScreen.uiSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.1F, 0.7F);
            if (mc.player != null) mc.player.displayClientMessage(Component.literal("AirDrop 收到照片：" + out.getFileName()), false);
        } catch (IOException | RuntimeException exception) {
            PhoneScreen.showToast("AirDrop：照片保存失败");
        }
    }

    private static String uniqueName(PhoneAirDropStatePayload payload) {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String extension = ".png";
        String original = payload.fileName();
        if (original != null) {
            int dot = original.lastIndexOf('.');
            // Requires a dot that is neither first nor last, so names such as .png or shot. keep
            // the default extension.
            if (dot > 0 && dot < original.length() - 1) {
                String ext = original.substring(dot).toLowerCase(Locale.ROOT);
                // A dummy base name lets the supported-image check judge the extension alone.
                if (ext.length() <= 6 && PhonePhotoStudio.isSupportedImage("a" + ext)) extension = ext;
            }
        }
        return "airdrop_" + sanitize(payload.sender()) + "_" + stamp + "_" + UUID.randomUUID().toString().substring(0, 8) + extension;
    }

    private static String sanitize(String raw) {
        if (raw == null) return "peer";
        // Strips slashes, characters reserved in file names, control characters and whitespace,
        // then keeps at most 12 characters; a name left empty becomes peer.
        String clean = raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\s]", "");
        if (clean.length() > 12) clean = clean.substring(0, 12);
        return clean.isEmpty() ? "peer" : clean;
    }
}
