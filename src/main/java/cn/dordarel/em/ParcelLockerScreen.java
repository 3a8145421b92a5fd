/*
 * Client screen for a parcel locker with two tabs: a pickup list of stored entries with a claim
 * button per row, and a send view where the player searches people, picks a recipient and an
 * inventory stack, then sends. Every server call goes through request, which sets awaiting so init
 * builds the controls inactive. The reply arrives through update, which clears awaiting and
 * rebuilds. The state is a snapshot replaced on each reply, while page, recipient, chosen slot and
 * search text live on the screen and survive rebuilds. While the state token equals NONE, only the
 * tab and close buttons are built.
 */
package cn.dordarel.em;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class ParcelLockerScreen extends Screen {
    private static final int PANEL_WIDTH = 306;
    private static final int PANEL_HEIGHT = 221;
    /**
     * Rows per page for both lists; init, renderPackages and lastPage all page by it, and rows sit
     * 22 pixels apart.
     */
    private static final int PAGE_SIZE = 5;
    private static final int PANEL = 0xFF202831, CARD = 0xFF303D48, MUTED = 0xFFB5C5D2, ACCENT = 0xFF6DE4DA;

    private ParcelLockerNetwork.State state;
    private EditBox search;
    private UUID recipient = ParcelLockerClient.NONE;
    /**
     * slot is the chosen inventory id, with -1 meaning none; page is zero-based.
     */
    private int slot = -1, page;
    /**
     * pickup selects the tab; awaiting stays true from a request until its reply reaches update.
     */
    private boolean pickup, awaiting;
    private int x, y;

    ParcelLockerScreen(ParcelLockerNetwork.State state) {
        super(ParcelLockerClient.label("title"));
        this.state = state;
        // Opens on the pickup tab only when there is something to claim.
        this.pickup = !state.entries().isEmpty();
    }

    void update(ParcelLockerNetwork.State update) {
        // Replies that arrive while no request is pending are dropped.
        if (!awaiting) return;
        // A different token means a different locker session, so the chosen slot no longer
        // applies; the recipient is kept.
        if (!state.token().equals(update.token())) slot = -1;
        state = update;
        awaiting = false;
        // Clamped because the new list may be shorter: on page 1 with 6 people, a reply with 4
        // people gives lastPage 0.
        page = Math.min(page, lastPage());
        rebuildWidgets();
    }
    /**
     * Index of the last page of the current tab's list, never below zero: 11 entries give (11-1)/5
     * = 2, so pages 0 to 2, and an empty list gives 0.
     */
    private int lastPage() { return Math.max(0, ((pickup ? state.entries().size() : state.people().size()) - 1) / PAGE_SIZE); }
    private boolean connected() { return !state.token().equals(ParcelLockerClient.NONE); }

    @Override protected void init() {
        // Reads the typed text before search is cleared so a rebuild keeps it; on first open the
        // field does not exist yet, so the state's query is used.
        String query = search == null ? state.query() : search.getValue();
        x = (width - PANEL_WIDTH) / 2; y = (height - PANEL_HEIGHT) / 2;
        search = null;
        // The button names the tab it switches to, and switching returns to the first page.
        button(ParcelLockerClient.label(pickup ? "tab_send" : "tab_pickup"), x + 182, y + 8, 82, () -> {
            pickup = !pickup; page = 0; rebuildWidgets();
        }).active = !awaiting && connected();
        button(Component.literal("×"), x + 270, y + 8, 24, this::onClose);
        if (!connected()) return;
        if (!pickup) {
            search = new EditBox(font, x + 12, y + 37, 100, 17, ParcelLockerClient.label("player_name"));
            search.setMaxLength(32); search.setValue(query); search.setHint(ParcelLockerClient.label("player_name"));
            search.setEditable(!awaiting); addRenderableWidget(search);
            button(ParcelLockerClient.label("search"), x + 116, y + 36, 48, () -> {
                page = 0; request(ParcelLockerNetwork.SEARCH, ParcelLockerClient.NONE, -1);
            }).active = !awaiting;
        }
        for (int row = 0; row < PAGE_SIZE; row++) {
            int index = page * PAGE_SIZE + row, top = y + 60 + row * 22;
            if (pickup && index < state.entries().size()) {
                ParcelLockerNetwork.Entry entry = state.entries().get(index);
                button(ParcelLockerClient.label("claim"), x + 240, top, 54, () -> request(ParcelLockerNetwork.CLAIM, entry.id(), -1)).active = !awaiting;
            } else if (!pickup && index < state.people().size()) {
                ParcelLockerNetwork.Person person = state.people().get(index);
                Button button = button(Component.literal((person.id().equals(recipient) ? "✓  " : "") + person.name()), x + 12, top, 152, () -> { recipient = person.id(); rebuildWidgets(); });
                button.active = !awaiting;
            }
        }
        button(Component.literal("‹"), x + 12, y + 177, 30, () -> { page--; rebuildWidgets(); }).active = !awaiting && page > 0;
        button(Component.literal("›"), x + 134, y + 177, 30, () -> { page++; rebuildWidgets(); }).active = !awaiting && page < lastPage();
        // Besides no pending request, Send needs a chosen non-empty stack, a recipient other than
        // NONE, and a used count below the locker capacity.
        if (!pickup) button(ParcelLockerClient.label("send"), x + 181, y + 177, 113, () -> request(ParcelLockerNetwork.SEND, recipient, slot)).active = !awaiting && slot >= 0 && !ParcelLockerClient.slot(slot).isEmpty() && !recipient.equals(ParcelLockerClient.NONE) && state.used() < ParcelLockerData.LOCKER_CAPACITY;
    }

    private Button button(Component label, int left, int top, int width, Runnable action) {
        return addRenderableWidget(Button.builder(label, button -> action.run()).bounds(left, top, width, 18).build());
    }

    private void request(int action, UUID target, int slotOrMinus) {
        // The pickup tab has no field, so the last query from the state is resent unchanged.
        String filter = search == null ? state.query() : search.getValue().strip();
        // Set before rebuilding so every control is built inactive until update sees the reply.
        awaiting = true;
        ParcelLockerClient.request(action, state.token(), target, slotOrMinus, filter);
        rebuildWidgets();
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.renderBackground(g, mouseX, mouseY, delta);
        g.fill(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, PANEL);
        g.fill(x, y, x + PANEL_WIDTH, y + 2, ACCENT);
        g.drawString(font, ParcelLockerClient.label(pickup ? "pickup" : "deposit"), x + 12, y + 13, 0xFFFFFFFF, false);
        if (connected()) {
            g.drawString(font, ParcelLockerClient.label("occupancy", state.used(), ParcelLockerData.LOCKER_CAPACITY), x + 181, y + 41, ACCENT, false);
            g.drawCenteredString(font, (page + 1) + " / " + (lastPage() + 1), x + 88, y + 182, MUTED);
            if (pickup) renderPackages(g); else renderInventory(g);
        }
        // The status is a translation key, cut to fit 282 pixels inside the panel.
        if (!state.status().isEmpty()) g.drawString(font, font.plainSubstrByWidth(Component.translatable(state.status()).getString(), 282), x + 12, y + 204, ACCENT, false);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.render(g, mouseX, mouseY, delta);
        int hover = inventorySlot(mouseX, mouseY);
        if (hover >= 0 && !ParcelLockerClient.slot(hover).isEmpty()) g.renderTooltip(font, ParcelLockerClient.slot(hover), mouseX, mouseY);
    }

    private void renderPackages(GuiGraphics g) {
        if (state.entries().isEmpty()) g.drawString(font, ParcelLockerClient.label("no_pickup"), x + 12, y + 62, MUTED, false);
        // Stops at the end of the list, so the last page may show fewer than five cards.
        for (int row = 0; row < PAGE_SIZE && page * PAGE_SIZE + row < state.entries().size(); row++) {
            ParcelLockerNetwork.Entry entry = state.entries().get(page * PAGE_SIZE + row);
            int top = y + 59 + row * 22;
            g.fill(x + 12, top, x + 234, top + 20, CARD);
            g.drawString(font, font.plainSubstrByWidth(entry.item() + " ×" + entry.count(), 212), x + 17, top + 2, 0xFFFFFFFF, false);
            String sender = ParcelLockerClient.label("from", entry.sender()).getString();
            g.drawString(font, font.plainSubstrByWidth(sender, 212), x + 17, top + 11, MUTED, false);
        }
    }

    private void renderInventory(GuiGraphics g) {
        if (state.people().isEmpty()) g.drawString(font, ParcelLockerClient.label("no_people"), x + 12, y + 62, MUTED, false);
        g.drawString(font, ParcelLockerClient.label("choose_stack"), x + 181, y + 58, MUTED, false);
        UUID selected = recipient;
        state.people().stream().filter(person -> person.id().equals(selected)).findFirst().ifPresent(person -> g.drawString(font, font.plainSubstrByWidth(ParcelLockerClient.label("to", person.name()).getString(), 113), x + 181, y + 157, ACCENT, false));
        for (int index = 0; index < 36; index++) {
            // The 6-by-6 grid shows ids 9 to 35 first and ids 0 to 8 in the last nine cells: index
            // 0 maps to id 9 and index 27 to id 0. Cells sit 19 pixels apart across and 14 down.
            int id = (index + 9) % 36, left = x + 181 + (index % 6) * 19, top = y + 71 + (index / 6) * 14;
            g.fill(left, top, left + 18, top + 13, id == slot ? 0xFF348B84 : CARD);
            ItemStack stack = ParcelLockerClient.slot(id);
            if (!stack.isEmpty()) {
                g.pose().pushPose(); g.pose().translate(left + 2, top, 0); g.pose().scale(.8F, .8F, 1);
                g.renderItem(stack, 0, 0); g.renderItemDecorations(font, stack, 0, 0); g.pose().popPose();
            }
        }
    }

    private int inventorySlot(double mouseX, double mouseY) {
        // The hit box is 114 by 84 pixels, exactly six 19-wide columns by six 14-high rows, so no
        // cell outside the grid can be returned.
        if (pickup || !connected() || mouseX < x + 181 || mouseX >= x + 295 || mouseY < y + 71 || mouseY >= y + 155) return -1;
        // Example: the mouse at x+200, y+85 gives column 1 and row 1, so cell 7, which maps to id
        // 16; the same +9 wrap as renderInventory keeps hit testing in step with drawing.
        int cell = ((int) (mouseX - (x + 181)) / 19) + ((int) (mouseY - (y + 71)) / 14) * 6;
        return (cell + 9) % 36;
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int id = inventorySlot(mouseX, mouseY);
        if (button == 0 && id >= 0 && !awaiting) {
            // Left-clicking an empty cell clears the selection instead of choosing it.
            slot = ParcelLockerClient.slot(id).isEmpty() ? -1 : id;
            rebuildWidgets(); return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        // Key 257 is the GLFW Enter key; pressing it in the focused search field runs the same
        // search as the button.
        if (key == 257 && search != null && search.isFocused() && !awaiting) { page = 0; request(ParcelLockerNetwork.SEARCH, ParcelLockerClient.NONE, -1); return true; }
        return super.keyPressed(key, scan, mods);
    }
}
