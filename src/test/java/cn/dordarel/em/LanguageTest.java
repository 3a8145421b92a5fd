/*
 * Fails if any translation key the mod's code uses has no translation. Every Java file under
 * src/main/java, a path taken from the working directory, is scanned with three patterns: calls to
 * helpers that put a fixed prefix before a literal id, full key literals, and a prefix joined to a
 * two-way choice. Registered item description ids and creative tab titles are added as well. A key
 * counts as missing when Component.translatable gives the key back unchanged.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.Test;

/** D1: the language file holds every key the code uses. */
class LanguageTest {
    /**
     * Prefix shared by the elevator helpers listed below.
     */
    private static final String ELEVATOR = "elevator.em_electronics_mod.";
    // Helpers that build a key as prefix + id, by "Class.method".
    private static final Map<String, String> HELPERS = Map.of(
            "ShutterInstaller.message", "message.em_electronics_mod.shutter.", "ElevatorCabin.message", ELEVATOR,
            "ElevatorScreen.label", ELEVATOR, "ElevatorConsole.sendSaveResult", ELEVATOR,
            "ElevatorCabin.ShaftProblem", ELEVATOR, "ParcelLockerClient.label", "parcel_locker.");
    /**
     * Group 1 is an optional class qualifier, group 2 the helper name and group 3 the first string
     * literal, which must be followed by "," or ")"; [^\";]*? skips earlier arguments that are not
     * strings but never crosses the end of a statement.
     */
    private static final Pattern HELPER =
            Pattern.compile("(?:(\\w+)\\.)?\\b(message|label|sendSaveResult|ShaftProblem)\\([^\";]*?\"(\\w+)\"\\s*[,)]");
    /**
     * Group 1 is a quoted key under vending., parcel_locker. or <word>.em_electronics_mod.; group
     * 2 is any literal passed straight to translatable.
     */
    private static final Pattern LITERAL = Pattern.compile(
            "\"((?:vending|parcel_locker|[a-z]+\\.em_electronics_mod)\\.[\\w.]*\\w)\"|translatable\\(\"([\\w.]+)\"\\s*[,)]");
    /**
     * Matches "a.b." + (cond ? "on" : "off") and yields both a.b.on and a.b.off.
     */
    private static final Pattern CHOICE =
            Pattern.compile("\"([\\w.]+\\.)\"\\s*\\+\\s*\\([^?;]*\\?\\s*\"(\\w+)\"\\s*:\\s*\"(\\w+)\"\\)");

    @Test
    void d1_everyKeyTheCodeUsesIsTranslated() throws Exception {
        ModLoader.load(GeneratedMod.class);
        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
            sources = walk.filter(file -> file.toString().endsWith(".java")).toList();
        }
        for (Path file : sources) {
            String code = Files.readString(file), owner = file.getFileName().toString().replace(".java", "");
            for (Matcher m = HELPER.matcher(code); m.find(); ) {
                // An unqualified call counts as the file's own class; ShaftProblem is always
                // credited to ElevatorCabin, whatever class the match sits in.
                String helper = (m.group(2).equals("ShaftProblem") ? "ElevatorCabin" : m.group(1) == null ? owner : m.group(1)) + "." + m.group(2);
                // Matches whose class and method are not in HELPERS, such as a label method on
                // some other class, add nothing.
                if (HELPERS.containsKey(helper)) keys.add(HELPERS.get(helper) + m.group(3));
            }
            for (Matcher m = LITERAL.matcher(code); m.find(); ) keys.add(m.group(1) != null ? m.group(1) : m.group(2));
            for (Matcher m = CHOICE.matcher(code); m.find(); ) keys.addAll(List.of(m.group(1) + m.group(2), m.group(1) + m.group(3)));
        }
        keys.remove("gui.cancel"); // Minecraft's own
        BuiltInRegistries.ITEM.forEach(item -> keys.add(item.getDescriptionId()));
        keys.removeIf(key -> key.contains(".minecraft."));
        // A creative tab title that still shows its key counts as missing.
        Stream.of(GeneratedMod.ELECTRONICS_TAB, GeneratedMod.MISC_TAB, GeneratedMod.BUILDING_TAB)
                .map(tab -> tab.get().getDisplayName().getString()).filter(name -> name.startsWith("itemGroup.")).forEach(keys::add);
        // A lower bound so that a pattern which silently stops matching cannot pass as "nothing
        // missing".
        assertTrue(keys.size() > 150, "keys found: " + keys.size());
        // Comparing with an empty list makes the failure message list the missing keys.
        assertEquals(List.of(), keys.stream().filter(key -> Component.translatable(key).getString().equals(key)).toList());
    }
}
