/*
 * Drives the vending-machine page of the phone screen, which has a shop view listing stock and a
 * wallet view showing balance and receipts. `open` and clicks call `send`, which posts a
 * `VendingNetwork.Action` tagged with a fresh request id; the static `receive` accepts only the
 * `State` reply whose id matches `pending` and stores it for `render` to draw. Only one request is
 * in flight at a time: `send`, `back` and most clicks are ignored while `pending` holds an id, and
 * `render` drops a request after six seconds without a reply. The hit boxes in `click` repeat the
 * offsets used in `render` without adding `x`/`y`, so they line up only when the caller passes
 * mouse coordinates relative to the same origin.
 */
package cn.dordarel.em;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

final class VendingPhonePage {
    private static final int GREEN = 0xFF117251;
    private static final int MUTED = 0xFF586B63;
    private static final int COLUMNS = 2;
    /**
     * Six cards per page, two columns by three rows.
     */
    private static final int PER_PAGE = COLUMNS * 3;
    private static final int GRID_LEFT = 18;
    private static final int GRID_TOP = 143;
    private static final int CARD_W = 111;
    private static final int CARD_H = 56;
    /**
     * Slot 3, for example, sits in column 1, row 1, at offset (18 + 123, 143 + 62) = (141, 205)
     * from the page origin.
     */
    private static final int COLUMN_STEP = CARD_W + 12;
    private static final int ROW_STEP = CARD_H + 6;
    /**
     * Static, so ids keep rising across pages and screens; it is pre-incremented in `send`, so the
     * first id is 1 and never collides with the -1 "nothing pending" marker.
     */
    private static int requestSequence;

    /**
     * The ordinals match the left-to-right order of the three filter buttons drawn in `renderShop`
     * and hit-tested in `selectProduct`.
     */
    private enum Filter { ALL, DRINKS, SNACKS }

    private boolean active;
    /**
     * `shopping` picks the shop view over the wallet view; `walletFromShop` and `savedShop` let
     * `back` return from the wallet to the shop it was opened from.
     */
    private boolean shopping;
    private boolean walletFromShop;
    private VendingNetwork.State savedShop;
    private Filter filter = Filter.ALL;
    private int productPage;
    /**
     * `selected` is the stock index shown in the payment confirmation, and `pending` is the id of
     * the unanswered request; -1 means none for both.
     */
    private int selected = -1;
    private int pending = -1;
    private long sentAt;
    /**
     * The latest accepted server reply; it is null before the first reply, after `close` and after
     * a timeout.
     */
    private VendingNetwork.State state;
    private String notice = "";
    private boolean success;

    /**
     * `walletFromShop` must be computed before `host.page` and `shopping` are overwritten below.
     * It is true only when the wallet is opened while the shop view is already showing, and in
     * that case the filter and page are kept for the return trip.
     */
    void open(PhoneScreen host, boolean scan) {
        walletFromShop = !scan && host.page == PhoneScreen.Page.VENDING && shopping;
        savedShop = walletFromShop ? state : null;
        if (!walletFromShop) {
            filter = Filter.ALL;
            productPage = 0;
        }
        host.page = PhoneScreen.Page.VENDING;
        active = true;
        shopping = scan;
        selected = -1;
        // Clearing `state` makes the request sent below carry `VendingNetwork.NONE` as its token.
        // Resetting `pending` lets the request go out even if an earlier one is unanswered, and
        // that earlier reply will then be dropped by `receive` because its id no longer matches.
        state = null;
        pending = -1;
        host.rebuildInputs();
        send(host, scan ? VendingNetwork.SCAN : VendingNetwork.WALLET, -1);
    }

    void close() {
        active = false;
        pending = -1;
        state = null;
        savedShop = null;
        selected = -1;
    }

    void back(PhoneScreen host) {
        // Nothing changes while a reply is awaited. Otherwise each press unwinds one level: the
        // confirmation first, then wallet back to shop, then out of the vending page.
        if (pending != -1) return;
        if (selected >= 0) {
            selected = -1;
        } else if (walletFromShop) {
            // This keeps the wallet reply's request id, balance and receipts, but restores the
            // shop's token and stock and forces an OK status. If either side is missing, the saved
            // shop state is used as is; a null there shows the scan prompt.
            if (savedShop != null && state != null) {
                state = new VendingNetwork.State(state.request(), VendingNetwork.OK, savedShop.token(),
                        state.balance(), savedShop.stock(), state.receipts());
            } else {
                state = savedShop;
            }
            savedShop = null;
            shopping = true;
            walletFromShop = false;
            notice = "";
        } else {
            host.leaveVendingPage();
        }
    }

    private void send(PhoneScreen host, int mode, int product) {
        // When the world connection is null, only the notice is set and `pending` stays -1, so the
        // user can retry.
        if (pending != -1) return;
        success = false;
        if (host.game().getConnection() == null) {
            notice = "请先进入世界";
            return;
        }
        notice = "";
        pending = ++requestSequence;
        sentAt = Util.getMillis();
        UUID token = state != null ? state.token() : VendingNetwork.NONE;
        PacketDistributor.sendToServer(
                new VendingNetwork.Action(mode, pending, token, product));
    }

    /**
     * Static because it is reached from the network side. It finds the page through whichever
     * screen is open and drops the reply if that is not a phone screen, if the vending page is
     * inactive or hidden, or if the id belongs to a superseded or timed-out request.
     */
    static void receive(VendingNetwork.State state) {
        if (!(Minecraft.getInstance().screen instanceof PhoneScreen host)) return;
        VendingPhonePage page = host.vendingPage;
        if (!page.active || host.page != PhoneScreen.Page.VENDING
                || state.request() != page.pending) return;
        page.pending = -1;
        // Any open confirmation is dismissed by any accepted reply.
        page.selected = -1;
        page.state = state;
        // status 6 closes the phone screen
        if (state.status() == VendingNetwork.PURCHASED) {
            host.onClose();
            return;
        }
        // Only a top-up switches the banner to success styling. Statuses not listed, including OK,
        // give an empty notice, which hides the banner.
        page.success = state.status() == VendingNetwork.TOPPED_UP;
        page.notice = switch (state.status()) {
            case VendingNetwork.NO_TARGET -> "准星还没对准二维码";
            case VendingNetwork.UNREACHABLE -> "请回到机器旁重新扫码";
            case VendingNetwork.SOLD_OUT -> "这件商品刚售罄，稍后会补货";
            case VendingNetwork.NO_BALANCE -> "余额不足，可在钱包充值";
            case VendingNetwork.NO_EMERALD -> "背包里没有绿宝石";
            case VendingNetwork.TOPPED_UP -> "充值成功，已到账 10 游戏币";
            case VendingNetwork.WALLET_FULL -> "已达到钱包余额上限";
            case VendingNetwork.NO_PHONE -> "请在背包里带上手机";
            case VendingNetwork.TRAY_FULL -> "取货口已满，请先取走商品";
            default -> "";
        };
    }

    void render(PhoneScreen host, GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.wxPage());
        // give up on a request that got no reply within six seconds
        if (pending != -1 && Util.getMillis() - sentAt > 6000L) {
            pending = -1;
            notice = "未收到回复，请先查看取货口或账单";
            state = null;
            selected = -1;
        }
        host.roundedRect(g, x + 13, y + 38, x + 257, y + 70, 11, PhoneTheme.wxCardSoft());
        button(host, g, x + 18, y + 42, 45, 24, "‹ 返回", PhoneTheme.wxPage(),
                PhoneTheme.wxText1());
        host.drawCenteredScaled(g, shopping ? "售货机小程序" : "微信钱包", x + 140, y + 49,
                1.08F, PhoneTheme.wxText1());
        if (shopping) renderShop(host, g, x, y); else renderWallet(host, g, x, y);
        // While a request is pending, its progress text replaces any notice.
        if (pending != -1 || !notice.isEmpty()) {
            int foreground = success ? 0xFFFFFFFF : PhoneTheme.wxText1();
            host.roundedRect(g, x + 18, y + 389, x + 252, y + 416, 8,
                    success ? GREEN : PhoneTheme.wxCardSoft());
            host.drawCenteredFitted(g, pending != -1 ? "正在处理…" : notice,
                    x + 135, y + 398, 0.72F, foreground, 216);
        }
        // The confirmation is drawn last so that it covers everything else.
        if (selected >= 0) renderConfirmation(host, g, x, y);
    }

    private boolean hasStock() {
        return state != null && !state.stock().isEmpty();
    }

    /**
     * This returns indices into the stock list, not positions on screen. DRINKS keeps products
     * where `isDrink` is true, and SNACKS keeps those where it is false, because `(filter ==
     * DRINKS)` is then false.
     */
    private java.util.List<Integer> products() {
        java.util.List<Integer> visible = new java.util.ArrayList<>();
        if (!hasStock()) return visible;
        for (int product = 0; product < state.stock().size(); product++) {
            if (filter == Filter.ALL || (filter == Filter.DRINKS) == GeneratedMod.isDrink(product)) {
                visible.add(product);
            }
        }
        return visible;
    }

    private void renderShop(PhoneScreen host, GuiGraphics g, int x, int y) {
        if (!hasStock()) {
            host.roundedRect(g, x + 18, y + 88, x + 252, y + 333, 14,
                    PhoneTheme.wxCardSoft());
            host.roundedRect(g, x + 102, y + 113, x + 168, y + 179, 16, GREEN);
            PhoneGlass.icon(g, PhoneGlass.Icon.CAMERA, x + 135, y + 146, 32, 0xFFFFFFFF);
            host.drawCenteredScaled(g, "扫一扫", x + 135, y + 194, 1.23F, PhoneTheme.wxText1());
            host.drawCenteredScaled(g, "把准星对准机器正面的二维码", x + 135, y + 222,
                    0.80F, PhoneTheme.wxText2());
            host.drawCenteredScaled(g, "瞄准后再打开手机扫码", x + 135, y + 241, 0.72F,
                    PhoneTheme.wxText2());
            button(host, g, x + 35, y + 278, 95, 29, "关闭手机", PhoneTheme.wxPage(),
                    PhoneTheme.wxText1());
            button(host, g, x + 140, y + 278, 95, 29, "重新扫码",
                    pending == -1 ? GREEN : MUTED, 0xFFFFFFFF);
            return;
        }
        host.roundedRect(g, x + 18, y + 76, x + 252, y + 107, 8, GREEN);
        host.drawFitted(g, "余额  " + state.balance() + " 游戏币", x + 29, y + 87,
                0.80F, 0xFFFFFFFF, 138);
        button(host, g, x + 178, y + 80, 68, 23, "钱包 ›", 0xFF226B53, 0xFFFFFFFF);
        String[] filters = {"全部", "饮料", "零食"};
        for (int i = 0; i < filters.length; i++) {
            boolean selectedFilter = filter.ordinal() == i;
            button(host, g, x + 18 + i * 79, y + 113, 76, 23, filters[i],
                    selectedFilter ? GREEN : PhoneTheme.wxCardSoft(),
                    selectedFilter ? 0xFFFFFFFF : PhoneTheme.wxText1());
        }
        java.util.List<Integer> visible = products();
        // This is the ceiling division: 7 visible products give (7 + 5) / 6 = 2 pages, and an
        // empty list still counts as 1 page. The page index is clamped here because a filter
        // change or a smaller stock list can leave it past the end.
        int pages = Math.max(1, (visible.size() + PER_PAGE - 1) / PER_PAGE);
        productPage = Math.min(productPage, pages - 1);
        for (int i = 0; i < PER_PAGE && productPage * PER_PAGE + i < visible.size(); i++) {
            int product = visible.get(productPage * PER_PAGE + i);
            int cardX = x + GRID_LEFT + (i % COLUMNS) * COLUMN_STEP;
            int cardY = y + GRID_TOP + (i / COLUMNS) * ROW_STEP;
            renderProduct(host, g, cardX, cardY, product);
        }
        button(host, g, x + 18, y + 335, 62, 24, "上一页",
                productPage > 0 ? GREEN : MUTED, 0xFFFFFFFF);
        host.drawCenteredScaled(g, (productPage + 1) + " / " + pages, x + 135, y + 343,
                0.72F, PhoneTheme.wxText2());
        button(host, g, x + 190, y + 335, 62, 24, "下一页",
                productPage + 1 < pages ? GREEN : MUTED, 0xFFFFFFFF);
        host.drawFitted(g, "付款后到机器下方右键取货", x + 18, y + 370, 0.68F,
                PhoneTheme.wxText2(), 159);
        button(host, g, x + 183, y + 363, 69, 24, "刷新库存", PhoneTheme.wxCardSoft(),
                PhoneTheme.wxText1());
    }

    /**
     * The buy button is muted when the product is sold out or a request is pending;
     * `selectProduct` separately refuses sold-out cards.
     */
    private void renderProduct(PhoneScreen host, GuiGraphics g, int x, int y, int product) {
        int stock = state.stock().get(product);
        ItemStack item = new ItemStack(GeneratedMod.snackItem(product));
        host.roundedRect(g, x, y, x + CARD_W, y + CARD_H, 8, PhoneTheme.wxCardSoft());
        g.renderItem(item, x + 6, y + 4);
        host.drawFitted(g, item.getHoverName().getString(), x + 26, y + 8, 0.73F,
                PhoneTheme.wxText1(), 81);
        host.drawFitted(g, stock > 0 ? "库存 " + stock : "已售罄", x + 9, y + 21,
                0.65F, PhoneTheme.wxText2(), 94);
        button(host, g, x + 6, y + 33, CARD_W - 12, 18,
                VendingNetwork.price(product) + " 游戏币",
                stock > 0 && pending == -1 ? GREEN : MUTED, 0xFFFFFFFF);
    }

    private void renderWallet(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.roundedRect(g, x + 18, y + 78, x + 252, y + 147, 12, GREEN);
        host.drawFitted(g, "钱包余额", x + 31, y + 91, 0.77F, 0xFFE1F4EA, 205);
        // With no reply yet, the action button reads as a refresh, and `click` sends WALLET
        // instead of TOP_UP.
        host.drawFitted(g, state == null ? "—" : state.balance() + " 游戏币",
                x + 31, y + 111, 1.36F, 0xFFFFFFFF, 205);
        button(host, g, x + 18, y + 156, 234, 30,
                state == null ? "刷新余额" : "充值  ·  1 绿宝石换 10 游戏币",
                pending == -1 ? PhoneTheme.wxCardSoft() : MUTED,
                pending == -1 ? PhoneTheme.wxText1() : 0xFFFFFFFF);
        host.drawScaled(g, "最近账单", x + 20, y + 199, 0.90F, PhoneTheme.wxText1());
        if (state == null) return;
        if (state.receipts().isEmpty()) {
            host.drawCenteredScaled(g, "暂无账单", x + 135, y + 251, 0.78F,
                    PhoneTheme.wxText2());
            return;
        }
        int row = y + 219;
        for (VendingWalletData.Receipt receipt : state.receipts()) {
            host.roundedRect(g, x + 18, row, x + 252, row + 28, 7, PhoneTheme.wxCardSoft());
            // product -1 marks an emerald top-up
            String label = receipt.product() == VendingWalletData.TOP_UP
                    ? "绿宝石充值" : productName(receipt.product());
            host.drawFitted(g, label, x + 29, row + 9, 0.78F, PhoneTheme.wxText1(), 155);
            // Only positive amounts get a "+"; negative amounts already carry their minus sign
            // when the int is converted to text.
            boolean credit = receipt.amount() > 0;
            host.drawRightFitted(g, (credit ? "+" : "") + receipt.amount(), x + 237, row + 9,
                    0.83F, credit ? PhoneTheme.wxText1() : PhoneTheme.wxText2(), 48);
            // Cards are 28 px tall, and rows advance 32 px, which leaves a 4 px gap between them.
            row += 32;
        }
    }

    private void renderConfirmation(PhoneScreen host, GuiGraphics g, int px, int py) {
        // Flushing before the push keeps earlier batched drawing below the overlay. Flushing again
        // before the pop makes the overlay's own fills render at the raised z of 180, so they
        // cover item icons drawn by `renderItem`.
        g.flush();
        g.pose().pushPose();
        g.pose().translate(0, 0, 180);
        g.fill(px + 7, py + 37, px + 263, py + 417, 0xAC0D2119);
        host.roundedRect(g, px + 24, py + 125, px + 246, py + 290, 13, PhoneTheme.wxPage());
        host.drawCenteredScaled(g, "确认付款", px + 135, py + 142, 1.13F, PhoneTheme.wxText1());
        host.drawCenteredFitted(g, productName(selected) + " × 1",
                px + 135, py + 173, 0.88F, PhoneTheme.wxText1(), 195);
        host.drawCenteredScaled(g, VendingNetwork.price(selected) + " 游戏币",
                px + 135, py + 194, 1.28F, PhoneTheme.wxText1());
        host.drawCenteredScaled(g, "付款后右键领取商品", px + 135, py + 220, 0.70F,
                PhoneTheme.wxText2());
        button(host, g, px + 37, py + 248, 91, 27, "取消", PhoneTheme.wxCardSoft(),
                PhoneTheme.wxText1());
        button(host, g, px + 142, py + 248, 91, 27, "确认支付", GREEN, 0xFFFFFFFF);
        g.flush();
        g.pose().popPose();
    }

    private static String productName(int product) {
        return Component.translatable(GeneratedMod.snackItem(product).getDescriptionId()).getString();
    }

    private static void button(PhoneScreen host, GuiGraphics g, int x, int y, int w, int h,
                               String text, int fill, int color) {
        host.roundedRect(g, x, y, x + w, y + h, 7, fill);
        // The text is centred vertically for an 8 px line: h = 24 gives a top offset of 8. It is
        // fitted into the width minus 6 px of padding.
        host.drawCenteredFitted(g, text, x + w / 2, y + (h - 8) / 2, 0.76F, color, w - 6);
    }

    void click(PhoneScreen host, double mouseX, double mouseY) {
        // The open confirmation is modal: clicks outside its two buttons do nothing, and the rest
        // of the page gets no input.
        if (selected >= 0) {
            if (inside(mouseX, mouseY, 37, 248, 91, 27)) selected = -1;
            else if (inside(mouseX, mouseY, 142, 248, 91, 27)) {
                send(host, VendingNetwork.BUY, selected);
                selected = -1;
            }
            return;
        }
        if (pending != -1) return;
        if (inside(mouseX, mouseY, 18, 42, 45, 24)) back(host);
        else if (!shopping) {
            if (inside(mouseX, mouseY, 18, 156, 234, 30)) send(host, state == null ? VendingNetwork.WALLET : VendingNetwork.TOP_UP, -1);
        } else if (!hasStock()) {
            if (inside(mouseX, mouseY, 35, 278, 95, 29)) host.onClose();
            else if (inside(mouseX, mouseY, 140, 278, 95, 29)) send(host, VendingNetwork.SCAN, -1);
        } else if (inside(mouseX, mouseY, 178, 80, 68, 23)) open(host, false);
        else if (inside(mouseX, mouseY, 183, 363, 69, 24)) send(host, VendingNetwork.REFRESH, -1);
        else if (inside(mouseX, mouseY, 18, 335, 62, 24)) productPage = Math.max(0, productPage - 1);
        else if (inside(mouseX, mouseY, 190, 335, 62, 24)) {
            // The page advances only if items remain beyond the current page, for example from
            // page 0 only when more than 6 products are visible.
            if ((productPage + 1) * PER_PAGE < products().size()) productPage++;
        } else selectProduct(mouseX, mouseY);
    }

    /**
     * Filter buttons are tested first, and choosing one resets to page 0. Card slots use the same
     * index-to-grid mapping as `renderShop`, so a click picks the product drawn there.
     */
    private void selectProduct(double mouseX, double mouseY) {
        for (int i = 0; i < Filter.values().length; i++) {
            if (inside(mouseX, mouseY, 18 + i * 79, 113, 76, 23)) {
                filter = Filter.values()[i];
                productPage = 0;
                return;
            }
        }
        java.util.List<Integer> visible = products();
        for (int i = 0; i < PER_PAGE && productPage * PER_PAGE + i < visible.size(); i++) {
            int product = visible.get(productPage * PER_PAGE + i);
            int x = GRID_LEFT + (i % COLUMNS) * COLUMN_STEP;
            int y = GRID_TOP + (i / COLUMNS) * ROW_STEP;
            if (state.stock().get(product) > 0 && inside(mouseX, mouseY, x, y, CARD_W, CARD_H)) {
                selected = product;
                return;
            }
        }
    }

    private static boolean inside(double mouseX, double mouseY,
                                  int x, int y, int width, int height) {
        // Ranges are half-open, so a click on the right or bottom edge falls outside the box.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

}
