package trader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas that keeps the current screen in screenId as bit fields: the low byte is the screen kind,
 * the low 16 bits the full screen code, bit 31 an overlay laid over the screen below, and bit 30 a
 * loaded layer.
 */
final class TradeCanvas extends Canvas implements Runnable {
    static boolean running = true;
    static Player player;
    private static String currentImagePath = "";
    static int lineHeight;
    volatile Thread thread = null;
    boolean dirty2;
    static long startTime = 0;
    private int screenId;
    static Sprite[] cardSizes;
    static Sprite[] bounds;
    static Sprite[] iconFrames;
    private static int barHeight;
    private boolean dirty = false;
    static short screenWidth = 176;
    static short screenHeight = 208;
    private static byte maxColumn;
    private static byte lineGap;
    private static byte menuTop;
    private byte menuX;
    private short menuWidth;
    private short menuHeight;
    private short columnWidth;
    private byte icon1X;
    private byte icon1Y;
    private byte icon2X;
    private byte icon2Y;
    private byte icon3X;
    private byte icon3Y;
    private byte bottomX;
    private byte bottomY;
    private byte centerX;
    private byte centerY;
    private byte menuIndex;
    private String[] menuItems;
    private String[] listItems;
    private byte itemCount;
    private byte scrollOffset;
    private byte visibleCount;
    static String[] buttonLabels2;
    private boolean hasHeader;
    private boolean loaded;
    /**
     * One entry per first-visit hint in changeScreen, indexes 0 to 11, so it needs at least 12
     * elements.
     */
    private boolean[] flags;
    byte categoryIndex;
    static String helpLabel;
    static String exitLabel;
    private byte dealIndex;
    static boolean soundOn;
    static boolean soundOn2;
    private String[] activeMenu;
    static String onLabel;
    static int dayCount;
    private int boardX;
    private int leftX;
    private int headerHeight;
    private int cellWidth2;
    private int cellHeight;
    private int rowCount;
    private int colCount;
    private int cursorX2;
    private int cursorY;
    private int curX;
    private int curY;
    private int cursorIndex;
    static byte currentCity;
    static int gold;
    static int[] goodsOwned;
    private boolean eventPending;
    static short[] hotspots;
    static byte[] goodPorts;
    /**
     * Fixed point with 8 fractional bits; shifting right by 8 gives the whole position that is
     * compared with hotspots.
     */
    private int shipX;
    private int shipY;
    private byte currentPort;
    /**
     * Maps a screen id (Integer) to its parked list state as a Short, with scrollOffset2 in the
     * high byte and boardWidth in the low byte.
     */
    private Hashtable resultCache = new Hashtable();
    private byte boardWidth;
    private byte scrollOffset2;
    private boolean compactMode;
    private boolean gameOver;
    private boolean docked;
    private boolean flagB;
    /**
     * Guided step counter: -1 before the first step, incremented by changeScreen each time a step
     * completes.
     */
    private byte lastKey;
    /**
     * Expected screen code per guided step, read at index lastKey + 1, so it needs one entry for
     * each step up to 26.
     */
    private int[] codeTable;

    /**
     * Switches to newScreen, running guided-mode checks, list-state caching, hints, image and
     * scene loading in that order. Returns the previous screen id, or -1 when screenId did not
     * change.
     */
    private int changeScreen(int newScreen) {
        int previousScreen = -1;
        int stepDone = 0;
        String message = null;
        // guided mode: a step only advances when the expected screen is reached
        if (this.compactMode && ((newScreen & Integer.MIN_VALUE) != Integer.MIN_VALUE && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE
                && (newScreen & 50397183) != (this.screenId & 50397183) || ((newScreen & 2031616) | Integer.MIN_VALUE) == -2147221504)
                && (newScreen & 1073741824) != 1073741824 && (this.screenId & 1073741824) != 1073741824 && !this.loaded
                && (this.screenId & 65535) != 1034 && (newScreen & 65535) != 1034) {
            stepDone = 0;
            // lastKey == -1: the first step completes on any screen change that reaches this
            // block.
            if (this.lastKey + 1 == 0) {
                stepDone = 1;
                message = new StringBuffer().append(getString(276, false)).append(' ').append(gold).append(' ').append(getString(277, false)).toString();
            } else {
                // At step 0 with the ship on port 0's hotspot, the expected screen runs the turn
                // events in place of switching, and returns without advancing the step.
                if (this.lastKey == 0 && this.currentPort == 0 && this.shipX >> 8 == hotspots[this.currentPort << 1] && this.shipY >> 8 == hotspots[(this.currentPort << 1) + 1] && (newScreen & 65535) == this.codeTable[this.lastKey]) {
                    processTurnEvents();
                    return -1;
                }
                if (this.lastKey + 1 == 1 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(278, false);
                } else if (this.lastKey + 1 == 2 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(279, false);
                } else if (this.lastKey + 1 == 3 && ((newScreen & 2031616) | Integer.MIN_VALUE) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                } else if (this.lastKey + 1 == 4 && (newScreen & 65535) == this.codeTable[this.lastKey + 1] && currentCity == -1) {
                    stepDone = 1;
                } else if (this.lastKey + 1 == 5 && (newScreen & 65535) == this.codeTable[this.lastKey + 1] && currentCity != -1) {
                    stepDone = 1;
                    message = getString(280, false);
                } else if (this.lastKey + 1 == 6 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                } else if (this.lastKey + 1 == 7 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(281, false);
                } else if (this.lastKey + 1 == 8 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(282, false);
                } else if (this.lastKey + 1 == 9 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(283, false);
                } else if (this.lastKey + 1 == 10 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(284, false);
                } else if (this.lastKey + 1 == 11 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    if (this.eventPending) {
                        message = getString(307, false);
                    } else {
                        message = getString(285, false);
                    }
                } else if (this.lastKey + 1 == 12 && (newScreen & 65535) == this.codeTable[this.lastKey + 1] && this.eventPending) {
                    stepDone = 1;
                    message = getString(286, false);
                } else if (this.lastKey + 1 == 13 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(287, false);
                } else if (this.lastKey + 1 == 14 && (newScreen & 65535) == this.codeTable[this.lastKey + 1] && goodsOwned[0] != 0) {
                    stepDone = 1;
                    message = getString(288, false);
                } else if (this.lastKey + 1 == 15 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(289, false);
                } else if (this.lastKey + 1 == 16 && (newScreen & 65535) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = new StringBuffer().append(getString(290, false)).append(' ').toString();
                    if (this.eventPending) {
                        message = new StringBuffer().append(message).append(getString(308, false)).toString();
                    }
                } else if (this.lastKey + 1 == 17 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(291, false);
                } else if (this.lastKey + 1 == 18 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1] && this.currentPort == 10 && this.shipX >> 8 == hotspots[this.currentPort << 1] && this.shipY >> 8 == hotspots[(this.currentPort << 1) + 1]) {
                    stepDone = 1;
                    this.docked = true;
                } else if (this.lastKey + 1 == 19 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    this.docked = false;
                    message = getString(292, false);
                } else if (this.lastKey + 1 == 20 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                    stepDone = 1;
                    message = getString(293, false);
                } else if (this.lastKey + 1 == 21 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1] && this.currentPort == 10 && this.shipX >> 8 == hotspots[this.currentPort << 1] && this.shipY >> 8 == hotspots[(this.currentPort << 1) + 1]) {
                    stepDone = 1;
                } else {
                    // Same guard at step 21 on port 10's hotspot: the expected screen is swallowed
                    // and nothing changes.
                    if (this.lastKey == 21 && this.currentPort == 10 && this.shipX >> 8 == hotspots[this.currentPort << 1] && this.shipY >> 8 == hotspots[(this.currentPort << 1) + 1] && (newScreen & 65535) == (this.codeTable[this.lastKey] & 65535)) {
                        return -1;
                    }
                    if (this.lastKey + 1 == 22 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                        stepDone = 1;
                        message = getString(294, false);
                    } else if (this.lastKey + 1 == 23 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                        stepDone = 1;
                    } else if (this.lastKey + 1 == 24 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                        stepDone = 1;
                        StringBuffer stringBuffer = new StringBuffer();
                        this.flagB = true;
                        appendRankBonus(stringBuffer);
                        if (stringBuffer.length() > 0) {
                            stringBuffer.append('\n').append(getText(295, false));
                        } else {
                            stringBuffer.append(getText(296, false));
                        }
                        stringBuffer.append('\n').append(getText(297, false));
                        message = stringBuffer.toString();
                    } else if (this.lastKey + 1 == 25 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                        stepDone = 1;
                    } else if (this.lastKey + 1 == 26 && (newScreen & 50397183) == this.codeTable[this.lastKey + 1]) {
                        stepDone = 1;
                        this.gameOver = true;
                        message = getString(298, false);
                    } else if ((newScreen & 65535) != this.codeTable[this.lastKey + 1]) {
                        if ((this.screenId & 16777220) == 16777220) {
                            this.curX = this.cursorX2;
                            this.curY = this.cursorY;
                            this.cursorIndex = 0;
                        }
                        stepDone = 0;
                    }
                }
            }
            // Every change that enters the guided block without completing a step gets this
            // message.
            if (stepDone == 0) {
                message = getString(299, false);
            }
        }
        // Screen kind 2 rebuilds the menu and skips the list-state cache entirely.
        if ((newScreen & 255) == 2) {
            buildMenu();
        } else if (((!this.compactMode || stepDone != 0 || this.loaded) && (newScreen & 65280) != (this.screenId & 65280) || (newScreen & 1073741824) == 1073741824
                || (this.screenId & 1073741824) == 1073741824 || (newScreen & 65535) == 1034 || (this.screenId & 65535) == 1034)
                && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE && (newScreen & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            // remember or restore the scroll state of list screens
            Integer num = new Integer(newScreen);
            // Returning to a list screen whose state was parked: unpack it (for example 0x0305
            // gives scrollOffset2 3, boardWidth 5) and drop the entry so it is restored only once.
            if ((newScreen & 255) == 10 && !this.loaded && this.resultCache.containsKey(num)) {
                Short sh = (Short) this.resultCache.get(num);
                this.boardWidth = (byte) (sh.shortValue() & 255);
                this.scrollOffset2 = (byte) ((sh.shortValue() >> 8) & 255);
                this.resultCache.remove(num);
            } else if ((newScreen & 255) == 10 && (newScreen & 1073741824) != 1073741824 && this.loaded && this.resultCache.containsKey(num)) {
                // The byte is masked with & 255 so a negative boardWidth cannot sign-extend over
                // the high byte.
                this.resultCache.put(new Integer(this.screenId), new Short((short) (this.scrollOffset2 << 8 | this.boardWidth & 255)));
                this.boardWidth = 0;
                this.scrollOffset2 = 0;
            } else if ((newScreen & 1073741824) == 1073741824 && this.resultCache.containsKey(num)) {
                Short sh2 = (Short) this.resultCache.get(num);
                this.boardWidth = (byte) (sh2.shortValue() & 255);
                this.scrollOffset2 = (byte) ((sh2.shortValue() >> 8) & 255);
                this.resultCache.remove(num);
            } else if (!this.resultCache.containsKey(num) && ((this.screenId & 255) == 10 || (this.screenId & 1073741824) == 1073741824)) {
                // Leaving a list or loaded screen for one with no parked state: park the current
                // state and start the new screen at the top.
                this.resultCache.put(new Integer(this.screenId), new Short((short) (this.scrollOffset2 << 8 | this.boardWidth & 255)));
                this.boardWidth = 0;
                this.scrollOffset2 = 0;
            } else {
                this.boardWidth = 0;
                this.scrollOffset2 = 0;
            }
        }
        // Opening an overlay ORs bit 31 into screenId, so the screen underneath stays in the low
        // bits and comes back when the overlay closes. In guided mode this only happens once a
        // step completes, or when the 0x1F0000 field differs from the one excluded value.
        if ((newScreen & Integer.MIN_VALUE) == Integer.MIN_VALUE && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE
                && (!this.compactMode || stepDone != 0 || this.compactMode && ((newScreen & 2031616) | Integer.MIN_VALUE) != -2147221504)) {
            this.dirty = true;
            this.menuIndex = 0;
            previousScreen = this.screenId;
            this.screenId |= newScreen;
        } else if ((newScreen & 1073741824) == 1073741824 && (this.screenId & 1073741824) != 1073741824 && !this.loaded) {
            this.loaded = true;
            this.dirty = true;
            previousScreen = this.screenId;
            this.screenId |= newScreen;
        } else if (this.compactMode && stepDone == 0 && !this.loaded && (this.screenId & 65535) != 1034 && (newScreen & 65535) != 1034 && (newScreen & 469762048) == 0
                && (this.screenId & 469762048) == 0) {
            // 0x3F00FFFF ignores bits 30, 31 and 16 to 23, so the ids match when only those layer
            // bits differ.
            if ((newScreen & 1057030143) == (this.screenId & 1057030143)
                    && ((this.screenId & Integer.MIN_VALUE) == Integer.MIN_VALUE || (this.screenId & 1073741824) == 1073741824)) {
                previousScreen = this.screenId;
                this.screenId = newScreen;
            }
        } else {
            // Entering screen kind 9, 4 or 5 discards every parked list state.
            if ((newScreen & 255) == 9 || (newScreen & 255) == 4 || (newScreen & 255) == 5) {
                this.resultCache.clear();
            }
            previousScreen = this.screenId;
            this.screenId = newScreen;
            // first-visit hints
            if (soundOn2 && !this.compactMode) {
                String hint = null;
                // The else-if chain shows at most one hint per call. Each flag is set as its hint
                // is chosen, so each hint appears only once.
                if (!this.flags[0] && (this.screenId & 255) == 4) {
                    hint = getString(259, false);
                    this.flags[0] = true;
                } else if (!this.flags[1] && (this.screenId & 65535) == 2058) {
                    hint = getString(264, false);
                    this.flags[1] = true;
                } else if (!this.flags[2] && (this.screenId & 65535) == 266) {
                    hint = getString(270, false);
                    this.flags[2] = true;
                } else if (!this.flags[3] && (this.screenId & 65535) == 522) {
                    hint = getString(265, false);
                    this.flags[3] = true;
                } else if (!this.flags[4] && (this.screenId & 65535) == 778) {
                    hint = getString(266, false);
                    this.flags[4] = true;
                } else if (!this.flags[5] && (this.screenId & 65535) == 1034 && this.categoryIndex == 0) {
                    hint = getString(267, false);
                    this.flags[5] = true;
                } else if (!this.flags[6] && (this.screenId & 65535) == 1034 && this.categoryIndex == 1) {
                    hint = getString(268, false);
                    this.flags[6] = true;
                } else if (!this.flags[7] && (this.screenId & 65535) == 1034 && this.categoryIndex == 2) {
                    hint = getString(269, false);
                    this.flags[7] = true;
                } else if (!this.flags[8] && (this.screenId & 65535) == 1290) {
                    hint = getString(261, false);
                    this.flags[8] = true;
                } else if (!this.flags[9] && (this.screenId & 65535) == 1546 && !this.loaded) {
                    hint = getString(263, false);
                    this.flags[9] = true;
                } else if (!this.flags[10] && (this.screenId & 65535) == 1802) {
                    hint = getString(262, false);
                    this.flags[10] = true;
                } else if (!this.flags[11] && (this.screenId & 65535) == 9) {
                    hint = getString(260, false);
                    this.flags[11] = true;
                }
                if (hint != null) {
                    showMessage(hint, buttonLabels2, true, Integer.MIN_VALUE);
                }
            }
        }
        if (this.compactMode) {
            if (stepDone != 0) {
                this.lastKey++;
            }
            if (message != null) {
                showMessage(message, buttonLabels2, true, Integer.MIN_VALUE);
            }
        }
        // Images load only when the screen actually changed and the path differs from the one
        // already loaded.
        if (previousScreen != -1) {
            if ((this.screenId & 1073741824) != 1073741824 && (this.screenId & 255) != 10 && (this.screenId & 255) != 11
                    && (this.screenId & 255) != 12) {
                if ((this.screenId & 255) == 4) {
                    // Kinds 10, 11, 12 and bit-30 screens take the shared /back.png instead, which
                    // the outer condition handles.
                    if (!currentImagePath.equals("/map.png")) {
                        loadMapImage();
                    }
                } else if ((this.screenId & 255) == 2) {
                    if (!currentImagePath.equals("/cover.png")) {
                        loadImageFrom("/cover.png");
                    }
                } else if ((this.screenId & 255) == 9) {
                    if (!currentImagePath.equals("/port1.png") && !currentImagePath.equals("/port2.png") && !currentImagePath.equals("/port3.png")) {
                        loadPortImage();
                    }
                } else if ((this.screenId & 255) == 5 && !currentImagePath.equals("/sea.png")) {
                    buildSeaBackground();
                }
            } else if (!currentImagePath.equals("/back.png")) {
                loadImageFrom("/back.png");
            }
        }
        // Scenes are not switched while a loaded layer is active.
        if (previousScreen != -1 && !this.loaded) {
            // Closing an overlay back onto kind 5 loads /shot. Entering kind 5 from any other kind
            // loads /beforeBattle instead.
            if ((previousScreen & Integer.MIN_VALUE) == Integer.MIN_VALUE && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                if ((this.screenId & 255) == 5) {
                    loadScene("/shot", 1);
                }
            } else if ((previousScreen & 255) != 5 && (this.screenId & 255) == 5) {
                loadScene("/beforeBattle", 1);
                refreshView();
            } else if ((this.screenId & 255) != 2 && (this.screenId & 255) != 4 && (this.screenId & 65535) != 2314
                    && (this.screenId & 255) != 11 && (this.screenId & 255) != 12 || (previousScreen & 255) == 2 || (previousScreen & 255) == 4
                    || (previousScreen & 65535) == 2314 || (previousScreen & 255) == 11 || (previousScreen & 255) == 12) {
                // Entering a port or list screen from elsewhere picks the scene by region. 2314 is
                // treated as outside the port, in both directions.
                if (((this.screenId & 255) == 9 || (this.screenId & 255) == 10) && (previousScreen & 255) != 9
                        && ((previousScreen & 255) != 10 || (previousScreen & 65535) == 2314) && (this.screenId & 65535) != 2314) {
                    // Region values other than 0, 1 or 2 load no scene, but the view is still
                    // refreshed.
                    if (goodPorts[this.currentPort] == 1) {
                        loadScene("/portAfrica", -1);
                    } else if (goodPorts[this.currentPort] == 2) {
                        loadScene("/portAsia", -1);
                    } else if (goodPorts[this.currentPort] == 0) {
                        loadScene("/portEurope", -1);
                    }
                    refreshView();
                }
            } else {
                // Reached when moving into kind 2, 4, 11, 12 or code 2314 from a screen outside
                // that group.
                loadScene("/main", -1);
                refreshView();
            }
        }
        return previousScreen;
    }

    private void drawActiveMenuTitle(Graphics graphics) {
        // Centers the title, with the +1 rounding an odd gap to the right: a width of 176 and a
        // text width of 51 give x = 63.
        drawText(graphics, ((screenWidth - textWidth(this.activeMenu[this.dealIndex])) + 1) / 2, dayCount, cardSizes, this.activeMenu[this.dealIndex], true);
    }

    /**
     * Draws the scrolling message box: list lines, scroll arrows, a double separator and a row of
     * buttons with the selected one highlighted.
     */
    private void drawDialog(Graphics graphics) {
        byte top = menuTop;
        // The full-screen clip is needed first because the frame draws 2 px outside the box;
        // drawFrame then clips everything after it to the box interior.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(13598757);
        graphics.fillRect(this.menuX, top, this.menuWidth, this.menuHeight);
        drawFrame(graphics, this.menuX, top, this.menuWidth, this.menuHeight, true);
        drawSprite(graphics, 15, 1, this.menuX + this.icon1X, top + this.icon1Y);
        drawSprite(graphics, 16, 1, this.menuX + this.icon2X, top + this.icon2Y);
        drawSprite(graphics, 18, 1, this.menuX + this.icon3X, top + this.icon3Y);
        drawSprite(graphics, 13, 1, this.menuX + this.bottomX, top + this.bottomY);
        drawSprite(graphics, 14, 1, this.menuX + this.centerX, top + this.centerY);
        int textIndent;
        if (this.hasHeader) {
            drawSprite(graphics, 100, 0, this.menuX, top);
            textIndent = cardSizes[100].width;
        } else {
            textIndent = 3;
        }
        // An up arrow appears only when lines are scrolled off the top.
        if (this.scrollOffset > 0) {
            drawSprite(graphics, 5, 1, (screenWidth - bounds[5].width) >> 1, top + 1);
        }
        int lineY = top + lineGap;
        // Draws visibleCount lines starting at scrollOffset; visibleCount + scrollOffset must not
        // exceed listItems.length.
        for (int line = this.scrollOffset; line < this.visibleCount + this.scrollOffset; line++) {
            drawText(graphics, this.menuX + (((this.menuWidth - textIndent) - textWidth(this.listItems[line])) >> 1) + textIndent, lineY, cardSizes, this.listItems[line], true);
            lineY += lineHeight + 1;
        }
        int separatorY = lineY + lineGap;
        // A down arrow appears while more than maxColumn items remain from scrollOffset onward.
        if (this.itemCount - this.scrollOffset > maxColumn) {
            drawSprite(graphics, 6, 1, (screenWidth - bounds[6].width) >> 1, (separatorY - 1) - bounds[6].height);
        }
        graphics.setColor(7489313);
        graphics.drawLine(this.menuX + 1, separatorY, this.menuX + this.menuWidth, separatorY);
        separatorY += 3;
        graphics.drawLine(this.menuX + 1, separatorY, this.menuX + this.menuWidth, separatorY);
        // Buttons sit 1.5 line heights below the second separator.
        int buttonY = separatorY + ((lineHeight * 3) >> 1);
        byte length = (byte) this.menuItems.length;
        graphics.setColor(13482876);
        for (int index = 0; index < length; index++) {
            int textWidth = textWidth(this.menuItems[index]);
            if (index == this.menuIndex) {
                // Button i is centered at menuX + columnWidth * (i + 1). The highlight pads the
                // text by 3 px on each side.
                graphics.fillRect((this.menuX + (this.columnWidth * (index + 1))) - (textWidth >> 1) - 3, buttonY - 3, textWidth + 6, lineHeight + 6);
            }
            drawText(graphics, (this.menuX + (this.columnWidth * (index + 1))) - (textWidth >> 1), buttonY, cardSizes, this.menuItems[index], true);
        }
    }

    /**
     * Three nested rectangles make a 3 px border: black outside and inside, colored in the middle.
     * With clip true, later drawing is confined to the interior.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean clip) {
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(7489313);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        if (clip) {
            graphics.setClip(x, y, width, height);
        }
    }

    /**
     * Draws a 3 px divider as a black, colored, black stack beside the given line.
     */
    private static void drawDivider(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(0);
        graphics.drawLine(x1, y1, x2, y2);
        // A mostly vertical line, or an exact diagonal, is thickened along x; otherwise it is
        // thickened along y.
        if (Math.abs(x2 - x1) <= Math.abs(y2 - y1)) {
            graphics.drawLine(x1 + 2, y1, x2 + 2, y2);
            graphics.setColor(7489313);
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
            return;
        }
        graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
        graphics.setColor(7489313);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    /**
     * Draws the framed table: an optional header rule, row rules, and column rules drawn one row
     * band at a time.
     */
    private void drawBoard(Graphics graphics, boolean drawGrid, boolean extendColumns, boolean drawHeaderLine) {
        drawFrame(graphics, this.leftX - 1, this.boardX - 1, (screenWidth - (this.leftX * 2)) + 2, ((screenHeight - barHeight) - this.boardX) - 2, false);
        if (drawHeaderLine) {
            drawDivider(graphics, this.leftX - 1, this.boardX + this.headerHeight, (screenWidth - this.leftX) + 1, this.boardX + this.headerHeight);
        }
        if (drawGrid) {
            // Row pitch is cellHeight + 3 for the divider. With boardX 20, headerHeight 10 and
            // cellHeight 12, row 2's rule is at y = 60.
            for (int row = 1; row < this.rowCount; row++) {
                drawDivider(graphics, this.leftX - 1, this.boardX + this.headerHeight + ((this.cellHeight + 3) * row), (screenWidth - this.leftX) + 1, this.boardX + this.headerHeight + ((this.cellHeight + 3) * row));
                for (int column = 1; column < this.colCount; column++) {
                    // Column segments cover only bands 0 to rowCount - 2. The last band is drawn
                    // only when extendColumns is set.
                    drawDivider(graphics, (this.leftX + ((this.cellWidth2 + 3) * column)) - 3, (this.boardX + this.headerHeight + 3) - 1 + ((this.cellHeight + 3) * (row - 1)), (this.leftX + ((this.cellWidth2 + 3) * column)) - 3, ((this.boardX + this.headerHeight + 3) - 1 + ((this.cellHeight + 3) * row)) - 3 + 1);
                }
            }
            // Runs the column rules of the last band down to screenHeight - boardX.
            if (extendColumns) {
                for (int column = 1; column < this.colCount; column++) {
                    drawDivider(graphics, (this.leftX + ((this.cellWidth2 + 3) * column)) - 3, (this.boardX + this.headerHeight + 3) - 1 + ((this.cellHeight + 3) * (this.rowCount - 1)), (this.leftX + ((this.cellWidth2 + 3) * column)) - 3, screenHeight - this.boardX);
                }
            }
        }
        drawStatusBar(graphics);
    }

    /**
     * selected - firstVisible must be the on-screen row, or the highlight lands outside the
     * visible rows.
     */
    private void drawSelection(Graphics graphics, int total, int visibleRows, int selected, int firstVisible, boolean highlight) {
        if (highlight) {
            graphics.setColor(16205336);
            graphics.drawRect(this.leftX, this.boardX + this.headerHeight + 3 + ((this.cellHeight + 3) * (selected - firstVisible)), screenWidth - (this.leftX * 2), this.cellHeight - 1);
        }
        // Scroll arrows appear only when rows overflow: one above row 0 and one at row
        // visibleRows, both in the last column.
        if (total > visibleRows) {
            drawSpriteCell(graphics, 5, 1, this.colCount - 1, -1, 40, 0, 0);
            drawSpriteCell(graphics, 6, 1, this.colCount - 1, visibleRows, 24, 0, 0);
        }
    }
}
