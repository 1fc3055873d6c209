package trader;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// The trading game's main canvas.
final class TradeCanvas extends Canvas implements Runnable {
    static boolean running = true;
    static Player player;
    private static Image loadedImage;
    private static Image mapImage2;
    private static String currentImagePath = "";
    static int lineHeight;
    volatile Thread thread = null;
    boolean dirty2;
    static long startTime = 0L;
    private int screenId;
    static Sprite[] cardSizes;
    private static int barHeight;
    private boolean dirty = false;
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short screenHeight2;
    short cursor = 0;
    static String[] dialogButtons;
    static String[] buttonLabels2;
    private boolean loaded;
    private int gridCols;
    private int gridRows;
    static String[] choiceLabels;
    static String actionBuy;
    static String actionSell;
    static String actionSail;
    static boolean canBuy;
    static byte[] bonusRates;
    static short[] bonusValues;
    static byte[] bonusLevels;
    static short[] costs;
    static short[] baseRates;
    static byte[] extraBytes;
    byte categoryIndex;
    static final short[] cargoWeights = new short[45];
    static final short[] bonusIds = new short[3];
    static final byte[] cargo = new byte[6];
    static final String[] cargoNames = new String[6];
    static final byte[] cargoLevels = new byte[6];
    static final byte[] modeCodes = new byte[4];
    static final String[] modeNames = new String[4];
    static short cash;
    static short[] eventIds;
    static String[] cityNames;
    static String currentCity2;
    static String labelBuy;
    static String helpLabel;
    static String exitLabel;
    private byte dealIndex;
    static boolean soundOn;
    static boolean soundOn2;
    private String[] activeMenu;
    static String dealBuy;
    static String dealSell;
    static String copyrightText;
    static String onLabel;
    static String currentLabel;
    static String creditText;
    static String dealAbort;
    static String summaryText;
    private int boardX;
    private int leftX;
    private int headerHeight;
    private int cellWidth2;
    private int cellHeight;
    private int rowCount;
    private int colCount;
    static short[] playerStats;
    static short[] bonusStats;
    static byte currentCity;
    static byte actionIndex;
    static String[] choiceNames;
    static short[] allocated;
    static int gold;
    static int[] bankLimits;
    static int[] prices;
    static int[] goodsOwned;
    static long[] eventStartTimes;
    static int scrollX;
    static int scrollY;
    static Image mapImage;
    static Graphics seaGraphics;
    static byte[] goodPorts;
    static Image portImage;
    private byte currentPort;
    static short[] durability;
    static short[] cargoQuantities;
    private byte boardWidth;
    private byte scrollOffset2;
    private long currentTime;
    static byte rankLevel;
    static byte[] marketMultipliers;
    private boolean compactMode;

    private void layoutGrid(int rows, int cols) {
        if (rows > 0 || cols > 0) {
            // Leaves a 3-pixel gap between cells. For example, screenWidth 176, leftX 4 and 3
            // columns give (176-8-6)/3 = 54.
            cellWidth2 = (screenWidth - leftX - leftX - (cols - 1) * 3) / cols;
            cellHeight = (screenHeight - headerHeight - boardX - barHeight - rows * 3) / rows;
            this.rowCount = rows;
            this.colCount = cols;
        }
    }

    private void clearState(int mask) {
        if (mask == 1075838976) {
            closePopup();
        }
        // The grid is laid out again only when bit 30 is set and bit 31 is clear.
        if ((screenId & 0x40000000) == 1073741824 && (screenId & 0x80000000) != Integer.MIN_VALUE) {
            loaded = false;
            layoutGrid(gridCols, gridRows);
        }
        dirty = false;
        setState(screenId & ~mask);
    }

    // Wraps the selection around and keeps it inside the visible span.
    private void clampScroll(byte limit, byte span) {
        // Stepping below 0 wraps to the last item and shows the final span; stepping past the end
        // wraps to the first.
        if (boardWidth < 0) {
            boardWidth = (byte) (limit - 1);
            scrollOffset2 = (byte) (limit - span);
        } else if (boardWidth >= limit) {
            boardWidth = 0;
            scrollOffset2 = 0;
        }
        // Scrolls just enough to keep the selection inside the span. For example, selection 9 with
        // span 4 gives offset 6.
        if (boardWidth - scrollOffset2 >= span) {
            scrollOffset2 = (byte) (boardWidth - span + 1);
            return;
        }
        if (boardWidth - scrollOffset2 < 0) {
            scrollOffset2 = boardWidth;
        }
    }

    private static int computeBaseValue() {
        int total;
        if (currentCity >= 0) {
            // Three quarters of playerStats[8] thousands, scaled by
            // playerStats[12]/playerStats[11]. For example, 2 with equal stats gives 2*1000*3/4 =
            // 1500. playerStats[11] must be nonzero.
            int base = playerStats[8] * 1000 * playerStats[12] * 3 / playerStats[11] / 4;
            int adjusted;
            if (playerStats[5] < bonusStats[15 * currentCity + 5]) {
                adjusted = base - 200 * (bonusStats[15 * currentCity + 5] - playerStats[5]);
            } else {
                // The difference is zero or negative here, so points above the city record reduce
                // the value by 150 each (200*192>>8).
                adjusted = base + (200 * (bonusStats[15 * currentCity + 5] - playerStats[5]) * 192 >> 8);
            }
            if (playerStats[7] < bonusStats[15 * currentCity + 7]) {
                total = adjusted - 100 * (bonusStats[15 * currentCity + 7] - playerStats[7]);
            } else {
                // The difference is zero or negative here, so points above the city record cost 75
                // each (100*192>>8).
                total = adjusted + (100 * (bonusStats[15 * currentCity + 7] - playerStats[7]) * 192 >> 8);
            }
        } else {
            total = 0;
        }
        return total;
    }

    private int computeTotalValue() {
        int total = computeBaseValue();
        for (int j = 0; j < 45; j++) {
            // Each price counts at 192/256, which is 75 percent.
            total += prices[j] * 192 >> 8;
        }
        int value;
        // A percentage of the sum. A total of 2000 with multiplier 90 gives 1800.
        return value = total * marketMultipliers[rankLevel] / 100;
    }

    private void adjustTradeAmount() {
        // The amount is locked only in the screen state matched by this mask when canBuy is false.
        if ((screenId & 0x1000080a) != 268437514 || canBuy) {
            // Cursor 8 raises the amount in steps of 1000 and cursor 4 lowers it. The top is
            // capped at the available gold, the port's price or the total value, and the bottom at
            // 0.
            if (cursor == 8) {
                if (choiceLabels[boardWidth].equals(actionBuy)) {
                    if (gold > bankLimits[boardWidth] + 1000) {
                        bankLimits[boardWidth] += 1000;
                        return;
                    }
                    if (gold > bankLimits[boardWidth]) {
                        bankLimits[boardWidth] = gold;
                        return;
                    }
                } else if (choiceLabels[boardWidth].equals(actionSell)) {
                    if (prices[currentPort] > bankLimits[boardWidth] + 1000) {
                        bankLimits[boardWidth] += 1000;
                        return;
                    }
                    if (prices[currentPort] > bankLimits[boardWidth]) {
                        bankLimits[boardWidth] = prices[currentPort];
                        return;
                    }
                } else if (choiceLabels[boardWidth].equals(actionSail)) {
                    if (computeTotalValue() > bankLimits[boardWidth] + 1000) {
                        bankLimits[boardWidth] += 1000;
                        return;
                    }
                    if (computeTotalValue() > bankLimits[boardWidth]) {
                        bankLimits[boardWidth] = computeTotalValue();
                        return;
                    }
                }
            } else if (cursor == 4) {
                if (bankLimits[boardWidth] > 1000) {
                    bankLimits[boardWidth] -= 1000;
                    return;
                }
                if (bankLimits[boardWidth] > 0) {
                    bankLimits[boardWidth] = 0;
                }
            }
        }
    }

    private void commitTrade() {
        if ((screenId & 0x1000080a) == 268437514 && canBuy) {
            goodsOwned[currentPort] = bankLimits[2];
            gold += bankLimits[2];
            // Rounds the current time up to the next 20000 boundary, never onto the current one.
            // Both 40000 and 45000 give 60000.
            eventStartTimes[goodPorts[currentPort]] = (int) (currentTime / 20000L + 1L) * 20000;
        } else if ((screenId & 0x1000080a) == 268437514 && !canBuy) {
            gold -= bankLimits[2];
            goodsOwned[currentPort] = 0;
            eventStartTimes[goodPorts[currentPort]] = 0L;
        } else if ((screenId & 0x400080a) == 67110922) {
            prices[currentPort] += bankLimits[1];
            gold -= bankLimits[1];
        } else if ((screenId & 0x800080a) == 134219786) {
            prices[currentPort] -= bankLimits[0];
            gold += bankLimits[0];
        }
        // Every path clears all limits so the next trade starts from zero.
        int length = bankLimits.length;
        for (int i = 0; i < length; i++) {
            bankLimits[i] = 0;
        }
        onTradeCommitted();
    }

    private void showPortStatus() {
        // The checks run in order: the ship is still held, the current load exceeds the target's
        // capacity (field 0), and gold is short of its price (field 8) in thousands.
        if (currentCity != -1) {
            showMessage(getString(8, false), buttonLabels2, false, Integer.MIN_VALUE);
            return;
        }
        if (playerStats[10] > bonusStats[15 * actionIndex + 0]) {
            showMessage(getString(9, false), dialogButtons, false, -2147287040);
            return;
        }
        if (gold < bonusStats[15 * actionIndex + 8] * 1000) {
            showMessage(getString(10, false), buttonLabels2, false, Integer.MIN_VALUE);
            return;
        }
        showMessage(getString(11, false), dialogButtons, false, -2147287040);
    }

    private void purchaseUpgrade() {
        short[] stats = new short[15];
        // bonusStats holds one 15-short record per entry, so entry n starts at 15*n.
        System.arraycopy(bonusStats, 15 * actionIndex, stats, 0, 15);
        applyShipStats(stats, actionIndex);
        // This runs after applyShipStats, so it charges the newly copied record's price,
        // playerStats[8] thousands.
        gold -= playerStats[8] * 1000;
        openEventMenu();
        showMessage(getString(12, false), buttonLabels2, false, Integer.MIN_VALUE);
    }

    private static void applyShipStats(short[] stats, byte index) {
        short previous = playerStats[10];
        // The old load is saved first because this copy overwrites playerStats[10]. If the new
        // capacity playerStats[0] is smaller, the excess is taken from allocated[0..11] in order.
        // For example, previous 30 and capacity 20 give a refund of 10; allocated[0]=4 becomes 0
        // and allocated[1]=8 becomes 2.
        System.arraycopy(stats, 0, playerStats, 0, 15);
        if (previous > playerStats[0]) {
            short refund = (short) (previous - playerStats[0]);
            playerStats[10] = playerStats[0];
            for (int i = 0; i < 12; i++) {
                if (refund <= allocated[i]) {
                    allocated[i] -= refund;
                    break;
                }
                refund -= allocated[i];
                allocated[i] = 0;
            }
        } else {
            playerStats[10] = previous;
        }
        currentCity = index;
    }

    private void sellShip() {
        clearState(-2147221504);
        // This must run before currentCity is set to -1, because computeBaseValue returns 0 for a
        // negative city.
        gold += computeBaseValue();
        currentCity = -1;
        showMessage(getString(13, false), buttonLabels2, false, Integer.MIN_VALUE);
    }

    private void refitShip() {
        clearState(-2147155968);
        gold -= computeCost();
        // Sets the ratio used in the value formulas back to 1. computeCost is read first, before
        // this changes.
        playerStats[12] = playerStats[11];
        showMessage(getString(14, false), buttonLabels2, false, Integer.MIN_VALUE);
    }

    private void updateShipUpgrades() {
        if (boardWidth == 0) {
            // playerStats[5] stays within [playerStats[4], playerStats[3]]. Buying costs 200 and
            // selling refunds 150.
            if (cursor == 8 && playerStats[5] < playerStats[3] && gold >= 200) {
                playerStats[5]++;
                gold -= 200;
            } else if (cursor == 4 && playerStats[5] > playerStats[4]) {
                playerStats[5]--;
                gold += 150;
            }
            // All three branches set playerStats[13] to the city's field 13 shifted by the same
            // amount that playerStats[5] differs from the city's field 5.
            if (playerStats[5] > bonusStats[15 * currentCity + 5]) {
                playerStats[13] = (short) (bonusStats[15 * currentCity + 13] + (playerStats[5] - bonusStats[15 * currentCity + 5]));
                return;
            }
            if (playerStats[5] < bonusStats[15 * currentCity + 5]) {
                playerStats[13] = (short) (bonusStats[15 * currentCity + 13] - (bonusStats[15 * currentCity + 5] - playerStats[5]));
                return;
            }
            playerStats[13] = bonusStats[15 * currentCity + 13];
            return;
        }
        if (boardWidth == 1) {
            // playerStats[7] stays within [0, playerStats[6]]. Buying costs 100 and selling
            // refunds 75.
            if (cursor == 8 && playerStats[7] < playerStats[6] && gold >= 100) {
                playerStats[7]++;
                gold -= 100;
                return;
            }
            if (cursor == 4 && playerStats[7] > 0) {
                playerStats[7]--;
                gold += 75;
            }
        }
    }

    private void updateCargo() {
        // The market holds 12 goods per port, indexed port*12 + good.
        short level = cargoQuantities[currentPort * 12 + boardWidth];
        // Selling returns a unit to the market at 95 percent of its price; a price of 40 pays 38.
        if (cursor == 4 && allocated[boardWidth] > 0) {
            level++;
            playerStats[10]--;
            allocated[boardWidth]--;
            gold += durability[currentPort * 12 + boardWidth] * 95 / 100;
        } else if (cursor == 8 && level > 0 && playerStats[10] < playerStats[0] && gold > durability[currentPort * 12 + boardWidth]) {
            level--;
            playerStats[10]++;
            allocated[boardWidth]++;
            gold -= durability[currentPort * 12 + boardWidth];
        }
        cargoQuantities[currentPort * 12 + boardWidth] = level;
        updateMarketCell(currentPort, boardWidth);
    }

    private int computeCellBounds(int col, int row, int[] bounds) {
        bounds[0] = leftX + 1 + (cellWidth2 + 3) * col;
        int cellSize;
        // Row -1 is the header band at boardX. The return value is the height of the chosen row.
        if (row != -1) {
            bounds[1] = boardX + headerHeight + 3 + (this.cellHeight + 3) * row;
            cellSize = this.cellHeight;
        } else {
            bounds[1] = boardX;
            cellSize = headerHeight;
        }
        return cellSize;
    }

    private static void randomizeTables() {
        int length = bonusRates.length;
        for (int i = 0; i < length; i++) {
            bonusRates[i] = (byte) randomRange(1, 16);
            // i%3 picks the base rate for the category. With base 60, rate 6 and a factor of 100
            // the result is 60 + 6*60*100/100/6 = 120.
            bonusValues[i] = (short) (baseRates[i % 3] + bonusRates[i] * baseRates[i % 3] * randomRange(85, 115) / 100 / 6);
        }
    }

    private void swapTableEntries() {
        // Each port has a 3x3 block, indexed port*9 + row*3 + category.
        int index = currentPort * 3 * 3 + categoryIndex + boardWidth * 3;
        short temp = (short) bonusLevels[categoryIndex];
        bonusLevels[categoryIndex] = bonusRates[index];
        bonusRates[index] = (byte) temp;
        short temp2 = costs[categoryIndex];
        costs[categoryIndex] = bonusValues[index];
        bonusValues[index] = temp2;
    }

    private static int estimateHullValue(short[] stats) {
        // With stats[12] equal to stats[11] (both 5), stats[13]=20 and bonus 10, this gives 1 +
        // 20*5*110/100/5 = 23. stats[11] must be nonzero.
        return 1 + stats[13] * stats[12] * (100 + bonusLevels[2]) / 100 / stats[11];
    }

    private static int estimateCargoValue(short[] stats) {
        return 1 + stats[7] * stats[12] * (100 + bonusLevels[1]) / 100 / stats[11];
    }

    private static int estimateGunValue(short[] stats) {
        return 1 + stats[14] * stats[12] * (100 + bonusLevels[0]) / 100 / stats[11];
    }

    private void loadPortImage() {
        // Any previous image is dropped first, so at most one of these images is held at a time.
        releaseImages();
        String path;
        if (goodPorts[currentPort] == 0) {
            path = "/port1.png";
        } else if (goodPorts[currentPort] == 1) {
            path = "/port3.png";
        } else {
            path = "/port2.png";
        }
        try {
            portImage = Image.createImage(path);
        } catch (Exception ex) {}
        currentImagePath = path;
    }

    private void loadImageFrom(String path) {
        releaseImages();
        try {
            loadedImage = Image.createImage(path);
        } catch (Exception ex) {}
        currentImagePath = path;
    }

    private void loadMapImage() {
        releaseImages();
        try {
            mapImage2 = Image.createImage("/map.png");
        } catch (IOException ex) {}
        currentImagePath = "/map.png";
    }

    // Tiles sprite 12 over an offscreen buffer to form the sea background.
    private void buildSeaBackground() {
        releaseImages();
        Sprite sprite = cardSizes[12];
        mapImage = Image.createImage(screenWidth - 6, screenHeight2 - 3);
        seaGraphics = mapImage.getGraphics();
        int cellW = sprite.frameWidth;
        int cellH = sprite.frameHeight;
        // The extra column and row cover partial tiles at the right and bottom edges. A width of
        // 170 with 16-pixel frames needs 11 columns.
        int cols = mapImage.getWidth() / cellW + 1;
        int rows = mapImage.getHeight() / cellH + 1;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                drawSprite(seaGraphics, 12, 1, col * cellW, row * cellH);
            }
        }
        scrollX = 0;
        scrollY = 0;
        currentImagePath = "/sea.png";
    }

    private static void releaseImages() {
        mapImage2 = null;
        portImage = null;
        loadedImage = null;
        mapImage = null;
        seaGraphics = null;
    }

    private void restartGame() {
        if ((screenId & 0x40000000) == 1073741824) {
            closePopup();
        }
        resetState();
    }

    private void resetState() {
        compactMode = false;
        loaded = false;
        dealIndex = 0;
        closePopup();
        setState(2);
    }

    private void finishGame() {
        saveSaveFlag();
        dirty2 = false;
    }

    private void buildMenu() {
        if (running) {
            activeMenu = new String[]{dealBuy, summaryText, dealSell, currentLabel, creditText, dealAbort, copyrightText};
        } else {
            activeMenu = new String[]{dealBuy, summaryText, dealSell, creditText, dealAbort, copyrightText};
        }
        // Keeps the selection valid when the menu shrinks from 7 to 6 entries.
        dealIndex = (byte) clamp(dealIndex, 0, activeMenu.length - 1);
    }
}
