/*
 * Runs a client-side elevator dialog in one of two modes, chosen by the constructor: a setup mode
 * that edits an elevator's start block, facing and stop list and sends them to the server, and a
 * picker mode that lists stops and hands the chosen height to a callback. Every change rebuilds
 * all widgets through init(), so edit-box text, the page and the status live in fields, and each
 * box's responder writes its edits back to them. A save marks the screen as waiting until
 * saveResult() gets a reply for the same block position, which then closes the screen or shows the
 * server's message.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Elevator screen: either the setup dialog (start position, facing and stop list) or a stop picker.
 */
final class ElevatorScreen extends Screen {
    private static final int WIDTH = 286;
    /**
     * Stops per page, laid out as three columns by two rows.
     */
    private static final int PAGE = 6;

    private final ElevatorNetwork.Setup setup;
    private final IntConsumer select;
    private final List<ElevatorStops.Stop> stops;
    /**
     * Height of the current stop in picker mode, which is marked with a bullet; it is null in
     * setup mode, so it is null-checked before unboxing.
     */
    private final Integer highlighted;

    private int page;
    private int left;
    private int top;
    private int panelHeight;
    private Direction facing = Direction.NORTH;
    private String startX;
    private String startY;
    private String startZ;
    private String draftY;
    private String draftName = "";
    private Component status = Component.empty();
    /**
     * True between sending a save and receiving its result; it disables the save button and gates
     * saveResult().
     */
    private boolean saving;

    ElevatorScreen(ElevatorNetwork.Setup setup) {
        super(label("setup_title"));
        this.setup = setup;
        this.select = null;
        this.highlighted = null;
        // Works on a mutable copy; nothing reaches the server until save().
        this.stops = new ArrayList<>(setup.stops());
        BlockPos start = setup.start();
        this.facing = setup.facing();
        this.startX = start == null ? "" : Integer.toString(start.getX());
        this.startY = start == null ? "" : Integer.toString(start.getY());
        this.startZ = start == null ? "" : Integer.toString(start.getZ());
        this.draftY = "";
    }

    ElevatorScreen(String title, List<ElevatorStops.Stop> stops, int highlighted, IntConsumer select) {
        super(label(title));
        this.setup = null;
        this.stops = new ArrayList<>(stops);
        this.highlighted = highlighted;
        this.select = select;
        // Opens on the page that holds the highlighted height. If several stops match, the last
        // one wins, and with no match the first page stays. Example: a match at index 7 gives page
        // 1.
        for (int i = 0; i < stops.size(); i++)
            if (stops.get(i).y() == highlighted)
                page = i / PAGE;
    }

    static Component label(String key, Object... args) {
        return Component.translatable("elevator.em_electronics_mod." + key, args);
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        panelHeight = setup == null ? 118 : 226;
        // Clamped to zero so the panel's top stays on screen when the window is shorter than the
        // panel.
        top = Math.max(0, (height - panelHeight) / 2);
        // In picker mode the stop rows start right under the title; setup mode moves them below
        // its form.
        int actions = top + 25;
        if (setup != null) {
            int y = top + 40;
            // Once the elevator is installed, the start coordinates are locked. The 11-character
            // limit fits any int, including the minus sign of the lowest one.
            field(Component.literal("X"), left + 10, y, 52, 11, startX, value -> startX = value).setEditable(!setup.installed());
            field(Component.literal("Y"), left + 67, y, 52, 11, startY, value -> startY = value).setEditable(!setup.installed());
            field(Component.literal("Z"), left + 124, y, 52, 11, startZ, value -> startZ = value).setEditable(!setup.installed());
            // Each click turns the facing a quarter clockwise, and the rebuild refreshes the
            // button's label.
            Button orientation = button(left + 183, y, 93, facingLabel(), () -> {
                facing = facing.getClockWise();
                rebuildWidgets();
            });
            orientation.active = !setup.installed();
            button(left + 10, y + 24, 129, label("use_mark"), this::useMark)
                    .active = !setup.installed() && setup.point() != null;
            button(left + 147, y + 24, 129, label("import_marks", setup.markedHeights().size()), this::importMarks)
                    .active = !setup.markedHeights().isEmpty();

            field(label("stop_y"), left + 10, y + 62, 50, 11, draftY, value -> draftY = value);
            // The box accepts 40 characters, but cleanName() later cuts the name down to
            // NAME_LENGTH code points.
            field(label("stop_name"), left + 65, y + 62, 102, 40, draftName, value -> draftName = value);
            button(left + 172, y + 62, 61, label("upsert"), this::upsert);
            button(left + 238, y + 62, 38, label("delete"), this::delete);
            actions = top + 131;
        }

        // Slots fill left to right. For example, slot 4 is column 1, row 1, placed at left + 101
        // and actions + 24.
        for (int slot = 0; slot < PAGE; slot++) {
            int index = page * PAGE + slot;
            if (index >= stops.size())
                break;
            ElevatorStops.Stop stop = stops.get(index);
            int buttonWidth = 85;
            // Names are trimmed to 67 pixels so the bullet and the padding fit inside the 85-pixel
            // button.
            Component text = Component.literal((highlighted != null && highlighted == stop.y() ? "• " : "")
                    + font.plainSubstrByWidth(stop.name(), buttonWidth - 18));
            // In picker mode a click reports the height and closes the screen. In setup mode it
            // copies the stop into the draft fields so it can be edited or deleted.
            Button row = button(left + 10 + slot % 3 * 91, actions + (slot / 3) * 24, buttonWidth, text, () -> {
                if (select != null) {
                    select.accept(stop.y());
                    onClose();
                } else {
                    draftY = Integer.toString(stop.y());
                    draftName = stop.name();
                    rebuildWidgets();
                }
            });
            row.setTooltip(Tooltip.create(label("stop_tooltip", stop.name(), stop.y())));
        }
        // Navigation sits below both rows: the second row starts 24 pixels down and is 20 pixels
        // high, which leaves a small gap.
        int navigation = actions + 51;
        button(left + 10, navigation, 29, Component.literal("‹"), () -> go(-1)).active = page > 0;
        // Next is enabled only when stops remain past this page; with 12 stops on page 1, 12 < 12
        // is false.
        button(left + 44, navigation, 29, Component.literal("›"), () -> go(1)).active = (page + 1) * PAGE < stops.size();
        // The save button stays disabled while a reply is pending, so a second packet can't be
        // sent.
        if (setup != null)
            button(left + 172, navigation, 104, label(setup.installed() ? "save" : "install"), this::save)
                    .active = !saving;
        else
            button(left + 199, navigation, 77, Component.translatable("gui.cancel"), this::onClose);
    }

    private EditBox field(Component name, int x, int y, int w, int limit, String value, Consumer<String> update) {
        EditBox box = new EditBox(font, x, y, w, 20, name);
        box.setMaxLength(limit);
        box.setValue(value);
        // The responder writes every edit back to the screen field, which is what lets the text
        // survive rebuildWidgets().
        box.setResponder(update);
        return addRenderableWidget(box);
    }

    private Button button(int x, int y, int w, Component label, Runnable action) {
        return addRenderableWidget(Button.builder(label, ignored -> action.run())
                .bounds(x, y, w, 20).build());
    }

    private Component facingLabel() {
        return label("facing", label("dir_" + facing.getName()));
    }

    /**
     * There is no range check here; the arrow buttons are inactive at either end.
     */
    private void go(int amount) {
        page += amount;
        rebuildWidgets();
    }

    /**
     * Fills the start coordinates from the marked point, repeating the button's guard.
     */
    private void useMark() {
        BlockPos point = setup.point();
        if (point == null || setup.installed())
            return;
        startX = Integer.toString(point.getX());
        startY = Integer.toString(point.getY());
        startZ = Integer.toString(point.getZ());
        status = Component.empty();
        rebuildWidgets();
    }

    private void importMarks() {
        // Heights that already have a stop are skipped, duplicates are dropped and the rest are
        // sorted. Example: stops at 64 and 80 with marks 70, 64, 70 give [70].
        List<Integer> missing = setup.markedHeights().stream()
                .filter(height -> ElevatorStops.at(stops, height) == null).distinct().sorted().toList();
        // The limit is checked on the whole batch first, so an import that would overflow adds
        // nothing at all.
        if (stops.size() + missing.size() > ElevatorStops.LIMIT) {
            status = label("too_many_marks", ElevatorStops.LIMIT);
            return;
        }
        if (missing.isEmpty()) {
            status = label("marks_already_added");
            return;
        }
        for (int y : missing)
            stops.add(new ElevatorStops.Stop(y, label("default_stop", y).getString()));
        stops.sort(Comparator.comparingInt(ElevatorStops.Stop::y));
        // Jumps to the page of the lowest imported height; in the example above, 70 lands at index
        // 1, page 0.
        page = stops.indexOf(ElevatorStops.at(stops, missing.getFirst())) / PAGE;
        status = label("marks_imported", missing.size());
        rebuildWidgets();
    }

    /**
     * Adds a stop, or renames the one already at that height, and keeps the list sorted.
     */
    private void upsert() {
        try {
            int y = Integer.parseInt(draftY.strip());
            String name = ElevatorStops.cleanName(draftName);
            ElevatorStops.Stop existing = ElevatorStops.at(stops, y);
            // Renaming an existing stop is allowed even at the limit; only a new height needs a
            // free slot.
            if (name.isEmpty() || existing == null && stops.size() >= ElevatorStops.LIMIT) {
                status = label("invalid_stop", ElevatorStops.LIMIT);
                return;
            }
            // The old record is removed so that one height never appears twice.
            if (existing != null)
                stops.remove(existing);
            ElevatorStops.Stop newStop = new ElevatorStops.Stop(y, name);
            stops.add(newStop);
            stops.sort(Comparator.comparingInt(ElevatorStops.Stop::y));
            // Record equality finds the new stop after sorting, so the page follows it.
            page = stops.indexOf(newStop) / PAGE;
            status = Component.empty();
            rebuildWidgets();
        } catch (NumberFormatException ex) {
            status = label("invalid_y");
        }
    }

    private void delete() {
        try {
            // The draft text is parsed inside the predicate, once per stop; a value that doesn't
            // parse ends in invalid_y.
            stops.removeIf(stop -> stop.y() == Integer.parseInt(draftY.strip()));
            // Pulls the page back if it now lies past the end. Example: 7 stops on page 1, minus
            // one, leave 6, and (6 - 1) / 6 gives page 0. An empty list stays on page 0.
            page = Math.min(page, Math.max(0, (stops.size() - 1) / PAGE));
            status = Component.empty();
            rebuildWidgets();
        } catch (NumberFormatException ex) {
            status = label("invalid_y");
        }
    }

    private void save() {
        try {
            BlockPos start = new BlockPos(Integer.parseInt(startX.strip()), Integer.parseInt(startY.strip()),
                    Integer.parseInt(startZ.strip()));
            // Widening to long keeps Math.abs of the lowest int from staying negative. X and Z
            // must be below 30,000,000 in magnitude, and Y must lie from -2048 to 2047.
            if (Math.abs((long) start.getX()) >= 30_000_000L || Math.abs((long) start.getZ()) >= 30_000_000L
                    || start.getY() < -2048 || start.getY() > 2047) {
                status = label("invalid_coords");
                return;
            }
            // The start height must itself be one of the stops.
            if (ElevatorStops.at(stops, start.getY()) == null) {
                status = label("need_start_floor");
                return;
            }
            // Set before sending so the rebuild below disables the save button until saveResult()
            // answers.
            saving = true;
            status = Component.empty();
            PacketDistributor.sendToServer(new ElevatorNetwork.Save(
                    setup.pos(), start, facing, List.copyOf(stops)));
            rebuildWidgets();
        } catch (NumberFormatException ex) {
            status = label("invalid_coords");
        }
    }

    void saveResult(ElevatorNetwork.SaveResult result) {
        // Replies are ignored unless this is a setup screen waiting on a save for the same block
        // position.
        if (setup == null || !saving || !setup.pos().equals(result.pos()))
            return;
        saving = false;
        if (result.saved())
            onClose();
        else {
            // On failure saving is already cleared, so the rebuild re-enables the save button
            // beside the server's message.
            status = result.message();
            rebuildWidgets();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, top + 9, 0xFFE6F2FC);
        if (setup != null) {
            graphics.drawString(font, label("start_hint"), left + 10, top + 28, 0xFFD1E1EF);
            graphics.drawString(font, label("stop_y"), left + 10, top + 90, 0xFFD1E1EF);
            graphics.drawString(font, label("stop_name"), left + 65, top + 90, 0xFFD1E1EF);
            // Status text wraps to the panel's inner width of 266 pixels.
            graphics.drawWordWrap(font, status, left + 10, top + 206, WIDTH - 20, 0xFFFFC695);
        }
        // The page counter sits between the arrow buttons and the action button, a few pixels into
        // the navigation row.
        int pageY = top + (setup == null ? 82 : 188);
        // The page count rounds up and never shows less than 1; for example, 13 stops give (13 +
        // 5) / 6 = 3.
        graphics.drawString(font, (page + 1) + " / " + Math.max(1, (stops.size() + PAGE - 1) / PAGE),
                left + 81, pageY, 0xFFB4CADB);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window, then draws the panel and a two-pixel strip along its top edge.
        graphics.fill(0, 0, width, height, 0x88091320);
        graphics.fill(left, top, left + WIDTH, top + panelHeight, 0xFF171F28);
        graphics.fill(left, top, left + WIDTH, top + 2, 0xFF83B5DD);
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so the game keeps running while the screen is open.
        return false;
    }
}
