/*
 * Keeps the client's copy of the parcel inbox and current page, and draws and handles clicks for
 * the parcel app inside the phone screen. Server states arrive through receive: cabinet states
 * open or update the locker screen, while all others replace the inbox and may post a phone
 * notification. renderPhone and clickPhone share the same layout numbers, with click coordinates
 * relative to the phone's origin, and both derive the last page index from the inbox size.
 */
package cn.dordarel.em;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

final class ParcelLockerClient {
    static final UUID NONE = new UUID(0, 0);
    private static final int PHONE_ROWS = 6;
    /**
     * Replaced whole by each non-cabinet state; clear empties it and resets the page.
     */
    private static List<ParcelLockerNetwork.Entry> inbox = List.of();
    /**
     * Zero-based; renderPhone clamps it because a refresh can shrink the inbox.
     */
    private static int page;

    private ParcelLockerClient() {}

    static void receive(ParcelLockerNetwork.State state) {
        if (state.cabinet()) {
            Minecraft mc = Minecraft.getInstance();
            // An open state creates a fresh screen; otherwise the state only updates a locker
            // screen already showing and is dropped if none is.
            if (state.open()) mc.setScreen(new ParcelLockerScreen(state));
            else if (mc.screen instanceof ParcelLockerScreen screen) screen.update(state);
            return;
        }
        inbox = state.entries();
        // A positive count posts a phone alert; zero only refreshes the list.
        if (state.notification() > 0) PhoneNotificationCenter.add(PhoneScreen.appName(PhoneScreen.PARCEL_APP), PhoneScreen.text("有 " + state.notification() + " 件快递待取", state.notification() + " parcel(s) ready for pickup"), PhoneScreen.PARCEL_APP);
    }

    static void clear() {
        inbox = List.of();
        page = 0;
    }

    static void openPhone() {
        page = 0;
        // No refresh is requested without a server connection.
        if (Minecraft.getInstance().getConnection() != null) ParcelLockerNetwork.refreshInbox();
    }

    static void request(int mode, UUID token, UUID target, int slot, String query) {
        PacketDistributor.sendToServer(new ParcelLockerNetwork.Action(mode, token, target, slot, query));
    }

    static Component label(String key, Object... args) { return Component.translatable("parcel_locker." + key, args); }

    static ItemStack slot(int slot) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Slots 0 to 35 cover the hotbar and main inventory; anything else, or no player, gives an
        // empty stack.
        return player == null || slot < 0 || slot >= 36 ? ItemStack.EMPTY : player.getInventory().getItem(slot);
    }

    static String location(ParcelLockerNetwork.Entry entry) {
        BlockPos pos = entry.pos();
        String world = switch (entry.dimension()) {
            case "minecraft:overworld" -> PhoneScreen.text("主世界", "Overworld");
            case "minecraft:the_nether" -> PhoneScreen.text("下界", "Nether");
            case "minecraft:the_end" -> PhoneScreen.text("末地", "The End");
            // Dimensions outside the three vanilla ones show their raw id.
            default -> entry.dimension();
        };
        return world + "  " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    static void renderPhone(PhoneScreen phone, GuiGraphics g, int x, int y) {
        int w = 270;
        // This is the last page index, not a count: 13 entries give (13 - 1) / 6 = 2, shown as 3 /
        // 3; an empty inbox gives 0.
        int pages = Math.max(0, (inbox.size() - 1) / PHONE_ROWS);
        page = Math.min(page, pages);
        g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
        phone.drawFitted(g, PhoneScreen.appName(PhoneScreen.PARCEL_APP), x + 20, y + 44, 1.25F, PhoneTheme.text1(), w - 105);
        phone.roundedRect(g, x + w - 78, y + 39, x + w - 16, y + 68, 8, PhoneTheme.card());
        phone.drawCenteredFitted(g, PhoneScreen.text("刷新", "Refresh"), x + w - 47, y + 49, 0.85F, PhoneTheme.text1(), 54);
        phone.drawScaled(g, PhoneScreen.text("待取件 ", "Awaiting pickup: ") + inbox.size(), x + 20, y + 78, 0.88F, PhoneTheme.text2());
        if (inbox.isEmpty()) {
            phone.roundedRect(g, x + 16, y + 100, x + w - 16, y + 161, 10, PhoneTheme.card());
            phone.drawCenteredScaled(g, PhoneScreen.text("暂无待取包裹", "No parcels to pick up"), x + w / 2, y + 115, 0.95F, PhoneTheme.text1());
            phone.drawCenteredFitted(g, PhoneScreen.text("包裹到达后会显示柜子位置", "Locker locations will appear here."), x + w / 2, y + 136, 0.78F, PhoneTheme.text2(), w - 48);
        }
        for (int i = 0; i < PHONE_ROWS && page * PHONE_ROWS + i < inbox.size(); i++) {
            ParcelLockerNetwork.Entry entry = inbox.get(page * PHONE_ROWS + i);
            // Rows are 44 pixels apart from y + 100, so the sixth ends at y + 360, just above the
            // pager at y + 370.
            int ry = y + 100 + i * 44;
            phone.roundedRect(g, x + 16, ry, x + w - 16, ry + 40, 8, PhoneTheme.card());
            phone.drawFitted(g, entry.item(), x + 24, ry + 4, 0.83F, PhoneTheme.text1(), w - 94);
            phone.drawRightFitted(g, "×" + entry.count(), x + w - 24, ry + 4, 0.83F, PhoneTheme.text1(), 38);
            phone.drawFitted(g, PhoneScreen.text("寄件人 ", "From ") + entry.sender(), x + 24, ry + 16, 0.72F, PhoneTheme.text2(), w - 48);
            phone.drawFitted(g, location(entry), x + 24, ry + 27, 0.72F, PhoneTheme.text2(), w - 48);
        }
        if (pages > 0) {
            phone.roundedRect(g, x + 16, y + 370, x + 80, y + 403, 8, PhoneTheme.card());
            phone.roundedRect(g, x + w - 80, y + 370, x + w - 16, y + 403, 8, PhoneTheme.card());
            // Prev and Next switch to the dimmer colour on the first and last page.
            phone.drawCenteredFitted(g, PhoneScreen.text("上一页", "Prev"), x + 48, y + 381, 0.82F, page > 0 ? PhoneTheme.text1() : PhoneTheme.text3(), 58);
            phone.drawCenteredFitted(g, page + 1 + " / " + (pages + 1), x + w / 2, y + 381, 0.82F, PhoneTheme.text2(), 96);
            phone.drawCenteredFitted(g, PhoneScreen.text("下一页", "Next"), x + w - 48, y + 381, 0.82F, page < pages ? PhoneTheme.text1() : PhoneTheme.text3(), 58);
        }
    }

    static void clickPhone(double x, double y) {
        int w = 270;
        // Same box as the drawn Refresh button; refreshing keeps the current page.
        if (y >= 39 && y < 68 && x >= w - 78 && x < w - 16 && Minecraft.getInstance().getConnection() != null) ParcelLockerNetwork.refreshInbox();
        int pages = Math.max(0, (inbox.size() - 1) / PHONE_ROWS);
        // Pager buttons react only with more than one page, and both results stay within 0 to
        // pages.
        if (pages > 0 && y >= 370 && y < 403) {
            if (x >= w - 80 && x < w - 16) page = Math.min(pages, page + 1);
            if (x >= 16 && x < 80) page = Math.min(pages, Math.max(0, page - 1));
        }
    }
}
