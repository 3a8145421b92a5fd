package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhoneScreen extends Screen {
    /**
     * Maps each dock slot to the app id that openApp receives.
     */
    private static final int[] DOCK_APPS = {0, 2, 3, 5};
    private static final DateTimeFormatter CAPTURE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private record CameraCapture(UUID player, Page returnPage) {
    }

    // Home screen layout state. HOME_WIDGETS lists the widget ids in slot order.
    private static int currentPageIndex = 0;
    /**
     * The list is copied into an ArrayList because List.of is immutable and widgets get reordered.
     */
    private static final List<Integer> HOME_WIDGETS = new ArrayList<>(List.of(0, 1));
    private static boolean chessInstalled;
    private static boolean gomokuInstalled;
    private static boolean ludoInstalled;
    private static boolean goInstalled;
    private static boolean douDizhuInstalled;
    private static String rememberedTarget = "";
    private static String activeRemoteGame = "";
    static String gameOpponent = "";
    private static int remoteTurn;
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static String incomingInviteGame = "";
    private static String incomingInvitePlayer = "";

    private boolean wechatDragging;
    private int storePressedIndex = -1;
    private double storePressedY;
    private boolean storeDragging;
    private static int pendingCameraCaptureTicks;
    private static CameraCapture pendingCameraCapture;
    private boolean lockPressed;
    private double lockPressX;

    enum Page {
        LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER, SETTINGS,
        ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD,
        STORE, WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER,
        PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }

    Page page = Page.LOCK;
    private String calculator = "0";
    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();
    private final PhoneGallery gallery = new PhoneGallery();
    private static long cameraThumbStarted;
    private double dragStartY;
    private int draggingApp = -1;
    private int draggingSlot = -1;
    private int pressX;
    private int pressY;
    private int draggingWidget = -1;     // widget id being dragged, -1 if none
    private int widgetDragX;
    private int widgetDragY;
    private boolean homeSwiping;
    private float pageSwipeOffset;
    private float pageSlideFromOffset;
    private long pageSlideStartedAt;
    private int dockPressedSlot = -1;
    private long homeRightPressMs;
    private float swipeOffset;

    int transitionTicks;
    private boolean homeGestureHeld;
    private boolean recentsOpen;
    private boolean recentsDragPress;
    private float ccValue;              // 0 = control centre closed, 1 = fully open
    private boolean ccPulling;
    private double ccPressY;
    private long ccPressMs;
    private boolean ccPanelDragging;
    private int ccSliderWhich = -1;     // control-centre slider being dragged, -1 if none
    boolean appTransitionActive;

    private static String cameraNotice = "将保存当前游戏画面";
    private int opponentIndex = -1;
    private PhoneSetup setup;           // while non-null, the setup flow takes over input
    private double setupPressX = Double.NaN;   // press position for tap detection in the setup flow
    private double setupPressY;

    private static final String[] CALCULATOR_KEYS = {
            "7", "8", "9", "÷",
            "4", "5", "6", "×",
            "1", "2", "3", "−",
            "C", "0", "=", "+"
    };

    /**
     * Runs a countdown and captures only on the tick it reaches zero. The state is static because
     * the phone screen is closed while waiting, so the game view is what gets captured.
     */
    static void tickPendingCameraCapture() {
        if (pendingCameraCaptureTicks <= 0) return;
        pendingCameraCaptureTicks--;
        if (pendingCameraCaptureTicks > 0) return;

        // The countdown has run out: capture the frame if the same player is still in game with no screen open.
        Minecraft client = Minecraft.getInstance();
        CameraCapture capture = pendingCameraCapture;
        // Drop the capture if the player changed or any screen reopened. Otherwise the shot would
        // show a GUI or belong to another session.
        if (capture == null || client.player == null
                || !capture.player().equals(client.player.getUUID())
                || client.screen != null) {
            pendingCameraCapture = null;
            return;
        }
        // The timestamp only resolves to seconds, so eight characters of a random UUID keep two
        // captures in the same second from overwriting each other.
        String filename = "phone_" + LocalDateTime.now().format(CAPTURE_FORMAT)
                + "_" + UUID.randomUUID().toString().substring(0, 8) + ".png";
        Path folder = PhonePhotoStudio.photosFolder();
        NativeImage screenshot;
        try {
            // The framebuffer is read on the client thread. Only the file write is moved off it
            // below.
            screenshot = Screenshot.takeScreenshot(client.getMainRenderTarget());
        } catch (RuntimeException exception) {
            finishCameraCapture(client, false);
            return;
        }

        Util.ioPool().execute(() -> {
            boolean saved = false;
            // try-with-resources closes the native image whether or not the write succeeds.
            try (NativeImage image = screenshot) {
                Files.createDirectories(folder);
                screenshot.writeToFile(folder.resolve(filename));
                saved = true;
            } catch (IOException | RuntimeException ignored) {
            }
            boolean success = saved;
            // Static fields and screens are touched only on the client thread, so the result is
            // posted back there.
            client.execute(() -> {
                if (success) PhoneWechatApp.lastScreenshot = filename;
                finishCameraCapture(client, success);
            });
        });
    }

    private static void finishCameraCapture(Minecraft client, boolean saved) {
        cameraNotice = saved ? text("照片已存入相册", "Saved to Photos") : text("照片保存失败", "Could not save photo");
        CameraCapture capture = pendingCameraCapture;
        pendingCameraCapture = null;
        if (saved) PhonePhotoStudio.photosLoaded = false;
        // The phone is reopened on its return page only for the same player with no other screen
        // open. The notice and gallery reload apply either way.
        if (capture == null || client.player == null
                || !capture.player().equals(client.player.getUUID())
                || client.screen != null) return;
        PhoneScreen screen = new PhoneScreen();
        screen.page = capture.returnPage();
        if (saved) cameraThumbStarted = Util.getMillis();
        client.setScreen(screen);
    }


    private void openChromium(String url, String title) {
        page = Page.HOME;
        appTransitionActive = false;
        clearWidgets();
        minecraft.setScreen(new PhoneChromiumBrowserScreen(this, url, title));
    }

    private void gameClick(String game, double mx, double my) {
        if ("gomoku".equals(game) && !isRemoteGame(game)
                && my >= 329.0 && my <= 355.0 && mx >= 146.0) {
            PhoneChessGame.toggleGomokuAi(this);
            return;
        }
        if (my >= 91.0 && my < 112.0 && mx >= 18.0 && mx < 252.0) {
            if (isRemoteGame(game)) {
                return;
            }
            // Title row: the left part opens the invite picker, the right part invites the chosen opponent.
            List<String> online = onlineOpponents();
            // The left part, or the right part when nobody else is online, opens the picker.
            // Presses between 112 and 120 do nothing.
            if (mx < 112.0 || (mx >= 120.0 && online.isEmpty())) {
                openInvitePicker(game);
            } else if (mx >= 120.0) {
                // floorMod keeps a stale index in range and treats -1 as the first player: index 5
                // with 3 players online picks 2.
                int chosen = Math.floorMod(opponentIndex < 0 ? 0 : opponentIndex, online.size());
                inviteSpecificPlayer(game, online.get(chosen));
            }
            return;
        }
        // Bottom action bar: three buttons when stats are tracked, otherwise two.
        if (my >= 389.0 && my <= 425.0) {
            // With stats tracked, the bar splits at 104 and 164 into reset, stats and leave.
            // Otherwise it splits once at 122.
            if (PhoneGameStats.tracked(game)) {
                if (mx <= 104.0) resetGame(game);
                else if (mx <= 164.0) PhoneGameStats.toggle(game);
                else { if (isRemoteGame(game)) sendAction("leave", game, "", 0, 0, 0, 0); else { page = Page.HOME; } }
            } else if (mx <= 122.0) resetGame(game);
            else { if (isRemoteGame(game)) sendAction("leave", game, "", 0, 0, 0, 0); else { page = Page.HOME; } }
            return;
        }
        if ("chess".equals(game)) {
            PhoneChessGame.chessBoardClick(this, mx, my);
        } else if ("gomoku".equals(game)) {
            PhoneChessGame.gomokuBoardClick(this, mx, my);
        } else if ("go".equals(game)) {
            PhoneChessGame.goBoardClick(this, mx, my);
        } else {
            PhoneChessGame.ludoBoardClick(this, mx, my);
        }
    }

    /**
     * Excludes the player's own name and sorts case-insensitively, so a given opponentIndex refers
     * to the same player while the list is unchanged. Returns an empty list when not connected.
     */
    private List<String> onlineOpponents() {
        if (minecraft.getConnection() == null || minecraft.player == null) return List.of();
        String self = minecraft.player.getGameProfile().getName();
        List<String> names = new ArrayList<>();
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            String name = info.getProfile().getName();
            if (!name.equals(self)) names.add(name);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    void resetGame(String game) {
        PhoneChessGame.selectedChessX = -1;
        PhoneChessGame.selectedChessY = -1;
        // A remote reset is only requested from the server. The local boards stay untouched, but
        // the chess selection above is cleared in both cases.
        if (isRemoteGame(game)) {
            sendAction("reset", game, "", 0, 0, 0, 0);
            return;
        }
        if ("chess".equals(game)) {
            PhoneChessGame.chessBoard = PhoneGameRules.newChessBoard();
            PhoneChessGame.localChessTurn = 1;
        } else if ("gomoku".equals(game)) {
            PhoneChessGame.gomokuBoard = PhoneGameRules.newGomokuBoard();
            PhoneChessGame.localGomokuTurn = 1;
        } else if ("go".equals(game)) {
            PhoneChessGame.goBoard = PhoneGameRules.newGoBoard();
            PhoneChessGame.localGoTurn = 1;
        } else {
            PhoneChessGame.ludoBoard = PhoneGameRules.newLudoBoard();
            PhoneChessGame.localLudoTurn = 1;
        }

        gameNotice = "棋盘已重置";
    }

    private void acceptInvite() {
        String game = incomingInviteGame;
        String inviter = incomingInvitePlayer;
        // Installs the invited game first so its page is available, and persists that before
        // joining.
        if ("chess".equals(game)) chessInstalled = true;
        else if ("gomoku".equals(game)) gomokuInstalled = true;
        else if ("ludo".equals(game)) ludoInstalled = true;
        else if ("go".equals(game)) goInstalled = true;
        else if ("dou_dizhu".equals(game)) douDizhuInstalled = true;
        saveLocalState();

        incomingInviteGame = "";
        incomingInvitePlayer = "";
        page = gamePage(game);
        sendAction("accept", game, inviter, 0, 0, 0, 0);
        gameNotice = "正在加入联机对局…";
        transitionTicks = 8;
        rebuildInputs();
    }

    private void declineInvite() {
        String game = incomingInviteGame;
        incomingInviteGame = "";
        incomingInvitePlayer = "";
        sendAction("decline", game, "", 0, 0, 0, 0);
        gameNotice = "已拒绝邀请";
    }

    static void sendAction(String action, String game, String target, int first, int second, int third, int fourth) {
        PacketDistributor.sendToServer(new PhoneGameActionPayload(action, game, target, first, second, third, fourth));
    }

    boolean isRemoteGame(String game) {
        // A remote game also needs a known opponent. Until then the same game plays locally.
        return activeRemoteGame.equals(game) && !gameOpponent.isEmpty();
    }

    int currentTurn(String game) {
        if (isRemoteGame(game)) return remoteTurn;
        if ("chess".equals(game)) return PhoneChessGame.localChessTurn;
        if ("gomoku".equals(game)) return PhoneChessGame.localGomokuTurn;
        if ("go".equals(game)) return PhoneChessGame.localGoTurn;
        return PhoneChessGame.localLudoTurn;
    }

    String chessSideName(int side) { return side > 0 ? "红方" : "黑方"; }

    String gomokuSideName(int side) { return side == 1 ? "黑方" : "白方"; }

    String ludoSideName(int side) { return side == 1 ? "红方" : "蓝方"; }

    private static Page gamePage(String game) {
        if ("chess".equals(game)) return Page.CHESS;
        if ("gomoku".equals(game)) return Page.GOMOKU;
        if ("go".equals(game)) return Page.GO;
        if ("dou_dizhu".equals(game)) return Page.DOU_DIZHU;
        return Page.LUDO;
    }

    private void chatClick(double mx, double my) {
        if (minecraft.getConnection() == null || mx < 16.0 || mx >= 254.0 || my < 91.0) {
            return;
        }
        // Rows start at y 91, are 29 pixels apart, and only their top 23 pixels react. At most 8
        // are shown. For example, my 150 gives row 2, with offset 1, which is a hit.
        int row = (int) ((my - 91.0) / 29.0);
        List<PlayerInfo> players = new ArrayList<>(minecraft.getConnection().getOnlinePlayers());
        if (row < Math.min(8, players.size()) && (my - 91.0) % 29.0 < 23.0) {
            rememberedTarget = players.get(row).getProfile().getName();
        }
    }

    private void calculatorClick(double mx, double my) {
        if (mx < 18.0 || my < 151.0) return;
        double localX = mx - 18.0;
        double localY = my - 151.0;
        // 4×4 grid at (18, 151) with 60×56 cells, of which 53×46 react. For example, (90, 210)
        // gives column 1, row 1, which is key "5".
        int col = (int) (localX / 60.0);
        int row = (int) (localY / 56.0);
        if (col >= 4 || row >= 4 || localX % 60.0 >= 53.0 || localY % 56.0 >= 46.0) return;
        String key = CALCULATOR_KEYS[row * 4 + col];
        if (key.equals("C")) calculator = "0";
        else if (key.equals("=")) calculator = evaluateCalculator(calculator);
        else if ("÷×−+".contains(key)) {
            // An operator is not appended after another one. A leading "0" is kept, so "0+5" is
            // allowed.
            calculator = calculator.endsWith("+") || calculator.endsWith("−")
                    || calculator.endsWith("×") || calculator.endsWith("÷") ? calculator : calculator + key;
        } else {
            // The initial "0" is replaced rather than prefixed.
            calculator = calculator.equals("0") ? key : calculator + key;
        }
    }

    /**
     * Evaluates with an operand stack and an operator stack. Equal precedence pops first, so
     * operators of the same level run left to right: "8−2−1" gives 5, not 7. Any malformed input
     * ends as "错误" rather than an exception.
     */
    private String evaluateCalculator(String expression) {
        try {
            String normalized = expression.replace('×', '*').replace('÷', '/').replace('−', '-');
            if (normalized.isBlank() || !normalized.matches("[0-9+*/.\\- ]+")) return "错误";
            List<Double> values = new ArrayList<>();
            List<Character> operators = new ArrayList<>();
            StringBuilder number = new StringBuilder();
            for (int i = 0; i <= normalized.length(); i++) {
                // A trailing sentinel '+' flushes the last number and forces every pending
                // operator of higher or equal precedence to apply. It is never pushed itself.
                char current = i == normalized.length() ? '+' : normalized.charAt(i);
                if (Character.isDigit(current) || current == '.') {
                    number.append(current);
                    continue;
                }
                if (current == ' ') continue;
                // Two operators in a row, a leading minus or a trailing operator all reach an
                // operator with no digits collected, so they give "错误".
                if (number.isEmpty()) return "错误";
                // A number such as "1.2.3" makes parseDouble throw, which the catch below turns
                // into "错误".
                values.add(Double.parseDouble(number.toString()));
                number.setLength(0);
                while (!operators.isEmpty() && precedence(operators.get(operators.size() - 1)) >= precedence(current)) {
                    applyCalculatorOperator(values, operators.remove(operators.size() - 1));
                }
                if (i < normalized.length()) operators.add(current);
            }
            while (!operators.isEmpty()) applyCalculatorOperator(values, operators.remove(operators.size() - 1));
            if (values.size() != 1 || !Double.isFinite(values.get(0))) return "错误";
            double result = values.get(0);
            // Results within 1e-6 of a whole number print as integers. Others print with six
            // decimals and trailing zeros trimmed, e.g. 1÷4 gives "0.250000", then "0.25".
            return Math.abs(result - Math.rint(result)) < 1.0E-6
                    ? Long.toString(Math.round(result))
                    : String.format(Locale.ROOT, "%.6f", result).replaceAll("0+$", "").replaceAll("\\.$", "");
        } catch (RuntimeException ignored) {
            return "错误";
        }
    }

    private int precedence(char operator) {
        return operator == '*' || operator == '/' ? 2 : 1;
    }

    private void applyCalculatorOperator(List<Double> values, char operator) {
        if (values.size() < 2) throw new IllegalArgumentException();
        double right = values.remove(values.size() - 1);
        double left = values.remove(values.size() - 1);
        values.add(switch (operator) {
            case '+' -> left + right;
            case '-' -> left - right;
            case '*' -> left * right;
            // Division by zero yields NaN, which the finiteness check then reports as "错误".
            case '/' -> right == 0 ? Double.NaN : left / right;
            default -> throw new IllegalArgumentException();
        });
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (setup != null) {
            if (button == 0) {
                double mx = toPhoneX(mouseX);
                double my = toPhoneY(mouseY);
                // setupPressX is NaN when no press was recorded, and any comparison with NaN is
                // false, so such a release never counts as a tap.
                boolean tapped = Math.abs(mx - setupPressX) <= 8.0 && Math.abs(my - setupPressY) <= 8.0;
                setupPressX = Double.NaN;
                if (tapped && inPhone(mouseX, mouseY)) {
                    setup.click(this, mx, my);
                }
            }
            return true;
        }
        double mx = toPhoneX(mouseX);
        double my = toPhoneY(mouseY);
        // The notification shade takes the release unless an invite is waiting.
        if (button == 0 && notificationShade.active() && incomingInviteGame.isEmpty()) {
            notificationShade.release(this, mx, my);
            return true;
        }
        // Right releases are always consumed and end any timed right press.
        if (button == 1) {
            homeRightPressMs = 0L;
            return true;
        }
        if (button == 0 && homeGestureHeld) {
            finishHomeGesture();
            return true;
        }
        if (button == 0 && recentsDragPress) {
            return recentsRelease(mouseX, mouseY);
        }
        if (button == 0 && (ccPulling || ccPanelDragging || ccSliderWhich >= 0)) {
            double releaseY = toPhoneY(mouseY);
            if (ccSliderWhich >= 0) {
                applyCcSlider(ccSliderWhich, toPhoneX(mouseX));
                finishCcSlider();
            } else if (ccPulling) {
                // A short, still press toggles the panel. A pull stays open from 34% onward, while
                // dragging the open panel needs 66% to keep it open.
                boolean tapped = Math.abs(releaseY - ccPressY) < 10.0
                        && Util.getMillis() - ccPressMs < 300L;
                ccPulling = false;
                if (tapped) setControlCenterOpen(ccValue < 0.5F);
                else setControlCenterOpen(ccValue >= 0.34F);
            } else {
                ccPanelDragging = false;
                setControlCenterOpen(ccValue >= 0.66F);
            }
            return true;
        }
        if (button == 0 && recentsOpen) {
            return true;
        }
        if (button == 0 && page == Page.GALLERY && gallery.release(this, mx, my)) {
            return true;
        }
        // Any left release that reaches here ends crop panning.
        if (button == 0) PhonePhotoStudio.cropPanning = false;
        if (button == 0 && page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0) {
            boolean wasDragging = wechatDragging;
            wechatDragging = false;
            // A release after dragging the conversation only saves the scroll, so it is not taken
            // as a tap.
            if (wasDragging) {
                PhoneWechatApp.persistWechatScroll();
                return true;
            }
        }
        if (button == 0 && isLockedPage()) {
            if (page == Page.LOCK && lockPressed) {
                lockPressed = false;
                swipeOffset = 0.0F;
                // A tap must stay within 8 pixels. An upward swipe of more than 42 pixels unlocks
                // regardless of where it started.
                boolean tap = Math.abs(mx - lockPressX) <= 8.0 && Math.abs(my - dragStartY) <= 8.0;
                if (tap && PhoneLockCover.cameraHit(lockPressX, dragStartY)) {
                    page = Page.LOCK_CAMERA;
                    cameraNotice = text("将保存当前游戏画面", "Capture the current game view");
                } else if (dragStartY - my > 42.0
                        || (tap && PhoneLockCover.unlockHit(lockPressX, dragStartY))) {
                    beginUnlock(false);
                }
            }
            return true;
        }
        if (button == 0 && draggingWidget >= 0) {
            if (Math.abs(mx - pressX) <= 8.0 && Math.abs(my - pressY) <= 8.0) {
                // A tap on widget 0 opens its app from the widget's bounds.
                if (draggingWidget == 0) {
                    int[] rect = widgetRect(HOME_WIDGETS.indexOf(0));
                    // The widget is opened from its centre, using its width as the starting size.
                    openApp(4, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, rect[2] - rect[0]);
                }
            } else {
                widgetDragX = (int) mx;
                widgetDragY = (int) my;
                dropWidget(draggingWidget);
            }
            draggingWidget = -1;
            return true;
        }
        if (button == 0 && homeSwiping) {
            // Commit only past an obvious drag, otherwise snap back.
            homeSwiping = false;
            // A swipe must pass 46 pixels to change page. Anything shorter animates back from the
            // current offset.
            if (pageSwipeOffset <= -46.0F && currentPageIndex < pageCount() - 1) {
                slideToPage(currentPageIndex + 1);
            } else if (pageSwipeOffset >= 46.0F && currentPageIndex > 0) {
                slideToPage(currentPageIndex - 1);
            } else {
                pageSlideFromOffset = pageSwipeOffset;
                pageSlideStartedAt = Util.getMillis();
            }
            return true;
        }
        if (button == 0 && dockPressedSlot >= 0) {
            int slot = dockPressedSlot;
            dockPressedSlot = -1;
            // A dock app opens only if the release lands on the slot that was pressed.
            if (page == Page.HOME && dockHit(mx, my) == slot) {
                openApp(DOCK_APPS[slot], dockIconCenterX(slot), dockIconCenterY(), 34);
            }
            return true;
        }
        if (button == 0 && draggingApp >= 0) {
            int app = draggingApp;
            // App drags use a 10-pixel slop. Releases within 22 pixels of either side move the app
            // to the adjacent desktop.
            boolean moved = Math.abs(mx - pressX) > 10.0 || Math.abs(my - pressY) > 10.0;
            if (moved && (mx <= 22.0 || mx >= 248.0)) {
                // Dropped past the edge moves the app to the next/previous desktop.
                moveAppToAdjacentPage(app, mx >= 248.0);
            } else if (moved) {
                reorderHomeApp(app, mx, my);
            } else {
                openApp(app, pressX, pressY, 34);
            }
            draggingApp = -1;
            draggingSlot = -1;
            return true;
        }
        if (button == 0 && page == Page.STORE) {
            // A store row opens only when it was not scrolled, moved less than 8 pixels
            // vertically, and was released on the same row.
            if (!storeDragging && storePressedIndex >= 0 && Math.abs(my - storePressedY) < 8.0 && storeRowAt(mx, my) == storePressedIndex) {
                storeClick(mx, my);
            }
            storePressedIndex = -1;
            storeDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

}
