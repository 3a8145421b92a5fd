/*
 * Holds one player's phone preferences and persists them to
 * config/generated_mod_phone_players/<uuid>.properties under the game directory. load returns null
 * when the file is absent or unreadable, letting the caller treat the player as having no saved
 * setup. save writes a temporary file in the same folder and moves it over the target, and it
 * reports success as a boolean instead of throwing.
 */
package cn.dordarel.em;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Per-player phone preferences, stored as a properties file keyed by the player's UUID.
 */
record PhonePersonalSettings(
        boolean dark,
        boolean reducedMotion,
        int wallpaper,
        String passcode,
        boolean lockWeather
) {
    private static Path path(UUID player) {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config")
                .resolve("generated_mod_phone_players")
                .resolve(player + ".properties");
    }

    static PhonePersonalSettings load(UUID player) {
        Path path = path(player);
        // A missing file returns null rather than defaults.
        if (!Files.isRegularFile(path)) return null;
        Properties values = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            values.load(reader);
            String pin = values.getProperty("passcode", "");
            // A negative wallpaper is clamped to 0, and a non-numeric one throws
            // NumberFormatException, an IllegalArgumentException, so the whole load returns null.
            int wallpaper = Math.max(0, Integer.parseInt(values.getProperty("wallpaper", "0")));
            return new PhonePersonalSettings(
                    Boolean.parseBoolean(values.getProperty("dark")),
                    Boolean.parseBoolean(values.getProperty("reducedMotion")),
                    wallpaper,
                    pin.matches("[0-9]{4}") ? pin : "",
                    Boolean.parseBoolean(values.getProperty("lockWeather", "true")));
        } catch (IOException | IllegalArgumentException | UncheckedIOException ignored) {
            return null;
        }
    }

    /** Returns whether this player record was committed to local disk. */
    boolean save(UUID player) {
        Path path = path(player);
        Path temporary = null;
        try {
            Files.createDirectories(path.getParent());
            // The temporary file sits in the target's own directory so the move can replace it
            // atomically.
            temporary = Files.createTempFile(path.getParent(), "phone-", ".tmp");
            Properties values = new Properties();
            values.setProperty("dark", Boolean.toString(dark));
            values.setProperty("reducedMotion", Boolean.toString(reducedMotion));
            values.setProperty("wallpaper", Integer.toString(wallpaper));
            values.setProperty("passcode", passcode);
            values.setProperty("lockWeather", Boolean.toString(lockWeather));
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                values.store(writer, "Phone OS player setup");
            }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared after a successful move so the finally block does not delete the committed
            // file.
            temporary = null;
            return true;
        } catch (IOException | UncheckedIOException ignored) {
            return false;
        } finally {
            // On any failure the partly written temporary file is deleted, best effort.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }
}
