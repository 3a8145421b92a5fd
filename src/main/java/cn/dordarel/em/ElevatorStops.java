/*
 * Keeps elevator stops as height and name pairs, at most LIMIT of them, and converts them to and
 * from an NBT list; read() applies the same cleaning, uniqueness and order that the screen keeps.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Bounded stop list, sorted by height and stored in NBT. */
final class ElevatorStops {
    static final int LIMIT = 24;
    static final int SPAN = 96;
    static final int NAME_LENGTH = 20;

    record Stop(int y, String name) {
    }

    /**
     * Stops after LIMIT accepted rows. Rows with a blank cleaned name or an already seen height
     * are dropped, with the first one winning, and the result is sorted and unmodifiable.
     */
    static List<Stop> read(CompoundTag tag) {
        List<Stop> result = new ArrayList<>();
        for (Tag entry : tag.getList("Stops", Tag.TAG_COMPOUND)) {
            if (result.size() == LIMIT)
                break;
            CompoundTag row = (CompoundTag) entry;
            String name = cleanName(row.getString("Name"));
            if (!name.isBlank() && at(result, row.getInt("Y")) == null)
                result.add(new Stop(row.getInt("Y"), name));
        }
        result.sort(Comparator.comparingInt(Stop::y));
        return List.copyOf(result);
    }

    /**
     * Writes rows in the given order without checks; read() restores the rules.
     */
    static void write(CompoundTag tag, List<Stop> stops) {
        ListTag rows = new ListTag();
        for (Stop stop : stops) {
            CompoundTag row = new CompoundTag();
            row.putInt("Y", stop.y());
            row.putString("Name", stop.name());
            rows.add(row);
        }
        tag.put("Stops", rows);
    }

    static Stop at(List<Stop> stops, int y) {
        for (Stop stop : stops)
            if (stop.y() == y)
                return stop;
        return null;
    }

    static String cleanName(String value) {
        String name = value.replaceAll("[\\p{Cntrl}§]", "").strip();
        // Counts code points, so a surrogate pair is never split; a 25-character name keeps its
        // first 20.
        return name.substring(0, name.offsetByCodePoints(0, Math.min(NAME_LENGTH,
                name.codePointCount(0, name.length()))));
    }

    private ElevatorStops() {
    }
}
