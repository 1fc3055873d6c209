package trader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class TradeCanvas extends Canvas implements Runnable {
    static boolean enabled = true;
    static Player player;
    static int lineHeight;
    volatile Thread thread = null;
    boolean ready;
    static long startTime = 0L;
    static long lastTick;
    static Sprite[] cardSizes;
    static short screenWidth = 176;
    static short screenHeight2;
    short cursor = 0;
    static String[] dialogButtons;
    static String[] buttonLabels2;
    private static byte level;
    private byte rowCount;
    static String[] hintLabels;
    static String[] dateLabels;
    static String title;
    static short[] costs;
    private static byte[] eventTypes2;
    static final boolean[] unlocked = new boolean[45];
    static final int[] amounts = new int[45];
    static final byte[] bondLevels = new byte[45];
    static final short[] cargoWeights = new short[45];
    static final short[] bonusIds = new short[3];
    static final byte[] cargo = new byte[6];
    static final byte[] cargoLevels = new byte[6];
    static final byte[] modeCodes = new byte[4];
    static short cash;
    static String currentCity2;
    static String offLabel;
    static String currentLabel;
    static String creditText;
    static String dealAbort;
    static String summaryText;
    static int dayCount;
    private int boardX;
    private int cursorX2;
    private int cursorY;
    private int curX;
    private int curY;
    private int cursorIndex;
    static String[] cityNames2;
    static short[] playerStats;
    static short[] baseStats;
    static byte currentCity;
    static int gold;
    static int[] prices;
    static int[] goodsOwned;
    static long[] eventStartTimes;
    private int eventDay;
    private byte cargoType;
    private boolean eventPending;
    static int cameraX;
    static int cameraY;
    static int heading;
    static int angleB;
    static int speed;
    static int targetSpeed;
    static int scrollX;
    static int scrollY;
    static Image mapImage;
    static byte arcRadius;
    static byte[] modelData;
    private short tick;
    private long fastTimer;
    private long marketTimer;
    private long timeoutMid;
    private byte pendingAction;
    private boolean dialogOpen;
    private boolean confirmPending;
    static int mapPixels;
    static int elapsedTicks;
    private static int angleCount = slopeTable.length;
    static short[] hotspots;
    static int portDataLength;
    static long visitedMask;
    static byte baseX;
    static short gridWidth;
    static byte baseY;
    static short hudY;
    private boolean[] cellMarked;
    static String[] dialogTexts;
    static byte[] goodPorts;
    private byte[] mapGrid;
    private int shipX;
    private int shipY;
    private long lastPortVisit;
    private byte currentPort;
    private boolean boosted;
    static short[] baseRates2;
    static short[] distances;
    static short[] durability;
    static short[] cargoQuantities;
    private byte scrollOffset2;
    private byte selectedRow;
    private long currentTime;
    private String monthName;
    private int dayOfMonth;
    private int year;
    /**
     * Fixed month lengths: February always has 28 days.
     */
    private static final byte[] DAYS_PER_MONTH =
            new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final String[] MONTH_CODES =
            new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    static byte rankLevel;
    static byte[] bondRates;
    private long frameDelta;
    private boolean compactMode;
    private boolean docked;
    static byte cellWidth;
    static byte cursorPos;
    static byte cursorLine;
    static byte marginX;
    static byte columnSpacing;
    static byte rowSpacing;
    static byte firstRow;
    static boolean enteringName;
    static String headerText2;
    static short[][] cardRows;
    static Object[] cachedRows;
    static int bufferWidth;

    /**
     * Each segment takes four bytes of modelData: x1, y1, x2, y2. sinCosTable has two values per
     * angle scaled by 256, which >> 8 removes. mirror negates the x values. Draws startPoint up to
     * but not including endPoint.
     */
    private static void drawRotatedSegments(Graphics g, int startPoint, int endPoint,
                                             int centerX, int centerY, int angle, boolean mirror) {
        int direction = 1;
        if (mirror) {
            direction = -1;
        }
        for (int i = startPoint; i < endPoint; i++) {
            g.drawLine(
                    centerX - (modelData[(i << 2) + 1] * sinCosTable[(angle << 1)] >> 8)
                    + (modelData[(i << 2)] * direction * sinCosTable[(angle << 1) + 1] >> 8),
                    centerY + (modelData[(i << 2) + 1] * sinCosTable[(angle << 1) + 1] >> 8)
                    + (modelData[(i << 2)] * direction * sinCosTable[(angle << 1)] >> 8),
                    centerX - (modelData[(i << 2) + 3] * sinCosTable[(angle << 1)] >> 8)
                    + (modelData[(i << 2) + 2] * direction * sinCosTable[(angle << 1) + 1] >> 8),
                    centerY + (modelData[(i << 2) + 3] * sinCosTable[(angle << 1) + 1] >> 8)
                    + (modelData[(i << 2) + 2] * direction * sinCosTable[(angle << 1)] >> 8));
        }
    }

    private void drawRowLabels(Graphics g) {
        drawHighlight(g, rowCount, rowCount, scrollOffset2, selectedRow, true);
        drawGrid(g, true, false, true);
        for (int i = 0; i < rowCount; i++) {
            drawText(g, dateLabels[i], 0, i, 3, 0, 0);
        }
    }

    private void drawCardGrid(Graphics g) {
        int left = this.boardX;
        byte rows = (byte) cardRows.length;
        drawGrid(g, true, false, true);
        drawSprite(g, 11, 0, 0, -1, 3, 0, 0);
        drawText(g, headerText2, 0, -1, 3, 0, -1);
        // Centres the block of rows vertically below the header.
        int lineY = left + (computeCellBounds(0, -1, new int[2]) + 3
                + (computeCellBounds(0, 0, new int[2]) - rowSpacing * rows) / 2);
        for (int row = 0; row < rows; row++) {
            short[] cards;
            byte length = (byte) (cards = cardRows[row]).length;
            // Centres the row on a width of columnSpacing * (length - 1). Example: 176 wide,
            // margin 4, spacing 20, 3 cards gives (176 - 8 - 60 + 20) / 2 = 64, so lineX is 68.
            int lineX = marginX + (screenWidth - marginX * 2 - columnSpacing * length + columnSpacing) / 2;
            for (int col = 0; col < length; col++) {
                if (cursorLine == row && cursorPos == col) {
                    g.setColor(16205336);
                    g.drawRect(lineX - cardSizes[cards[col]].width / 2 + col * columnSpacing + (cardSizes[cards[col]].width - cellWidth - 1) / 2,
                            lineY - 1, cellWidth, lineHeight + 1);
                }
                drawSpriteAt(g, cards[col], 0, lineX - (cardSizes[cards[col]].width - 1) / 2 + col * columnSpacing, lineY);
            }
            lineY += rowSpacing;
        }
    }

    private void drawSummaryPanel(Graphics g) {
        int iconWidth = cardSizes[105].width;
        drawHighlight(g, 10, Math.min(10, level), firstRow, firstRow, false);
        drawGrid(g, false, false, true);
        drawText(g, creditText, 1, -1, 17, 0, 1);
        if (!enteringName) {
            drawText(g, getString(317, false), 0, -1, 33, 0, -1);
            drawText(g, getString(318, false), 1, -1, 33, 0, -1);
            drawText(g, getString(319, false), 2, -1, 33, 0, -1);
        } else {
            int computedGold = gold;
            for (byte i = 0; i < 45; i++) {
                computedGold += prices[i] - computePrice(i);
            }
            int maxHeight = Math.max(lineHeight, cardSizes[106].height);
            // While a name is entered, the header lines move up by the taller of text and icon,
            // plus 2, to make room for the player's row.
            drawText(g, getString(317, false), 0, -1, 33, 0, -2 - maxHeight);
            drawText(g, getString(318, false), 1, -1, 33, 0, -2 - maxHeight);
            drawText(g, getString(319, false), 2, -1, 33, 0, -2 - maxHeight);
            drawText(g, headerText2.trim(), 0, -1, 33, 0, -1);
            int iconX = 1;
            for (int icon = 0; icon < 6; icon++) {
                // Rank r fills r + 1 of the 6 icons, so rank 0 shows one filled icon.
                if (icon <= rankLevel) {
                    drawSprite(g, 105, 0, 1, -1, 36, iconX, -1);
                } else {
                    drawSprite(g, 106, 0, 1, -1, 36, iconX, -1);
                }
                iconX += iconWidth;
            }
            // Amounts are shown in thousands, truncated.
            drawText(g, new StringBuffer().append(String.valueOf(computedGold / 1000)).
                     append(getString(320, false)).toString(), 2, -1, 33, 0, -1);
        }
        // cachedRows holds three entries per row: char[] name, Byte rank and Integer amount. At
        // most 10 rows are shown, starting at firstRow.
        for (int i = firstRow; i < Math.min(10, level) + firstRow; i++) {
            drawText(g, new String((char[]) cachedRows[i * 3]).trim(), 0, i - firstRow, 3, 0, 0);
            int iconX = 1;
            for (int j = 0; j < 6; j++) {
                if (j <= ((Byte) cachedRows[i * 3 + 1]).byteValue()) {
                    drawSprite(g, 105, 0, 1, i - firstRow, 6, iconX, 0);
                } else {
                    drawSprite(g, 106, 0, 1, i - firstRow, 6, iconX, 0);
                }
                iconX += iconWidth;
            }
            drawText(g, new StringBuffer().append(String.valueOf(((Integer) cachedRows[i * 3 + 2]).
                     intValue() / 1000)).append(getString(320, false)).toString(), 2, i - firstRow, 3, 0, 0);
        }
    }

    private void advanceDay() {
        int oldDay = this.dayOfMonth;
        String oldMonth = this.monthName;
        int oldYear = this.year;

        // a game day lasts 20000 time units; the calendar starts in 1512
        int dayInYear;
        int dayNumber = dayInYear = (int) (this.currentTime / 20000L + 1L - 365 * (this.year - 1512));
        int dayAccum = 0;
        int remaining = DAYS_PER_MONTH.length;
        // Only one year is rolled per call, and there are no leap days. dayNumber keeps the
        // unadjusted count from the start of the year held on entry. Example: currentTime 8000000
        // in 1512 gives day 401, which becomes day 36 of 1513, day 5 of "02".
        if (dayInYear > 365) {
            dayInYear -= 365;
            this.year++;
        }
        for (int monthIdx = 0; monthIdx < remaining; monthIdx++) {
            dayAccum += DAYS_PER_MONTH[monthIdx];
            if (dayInYear <= dayAccum) {
                this.dayOfMonth = dayInYear - dayAccum + DAYS_PER_MONTH[monthIdx];
                this.monthName = MONTH_CODES[monthIdx];
                break;
            }
        }

        // Everything below runs once per change of calendar day.
        if (this.dayOfMonth != oldDay) {
            if (currentCity != -1) {
                // Daily upkeep is charged only while currentCity is set; gold may go negative.
                gold -= playerStats[9] + costs[0] + costs[1] + costs[2];
            }
            buildMap();
            updateMarket();
            if (!compactMode) {
                int count = eventStartTimes.length;
                for (int i = 0; i < count; i++) {
                    // Warns on days 19 and 20 after an event start, so daysLeft is 1 or 0. Only
                    // the first matching event, and the first owned good tied to it by goodPorts,
                    // gets a message.
                    if (eventStartTimes[i] > 0L && eventStartTimes[i] / 20000L + 19L <= dayNumber
                            && eventStartTimes[i] / 20000L + 20L >= dayNumber) {
                        for (int good = 0; good < 45; good++) {
                            if (goodsOwned[good] > 0 && goodPorts[good] == i) {
                                StringBuffer buffer = new StringBuffer().append(getPhrase(26, false))
                                        .append(dialogTexts[good]).append(" ");
                                int daysLeft;
                                if ((daysLeft = (int) (20L - (dayNumber - eventStartTimes[i] / 20000L))) == 0) {
                                    buffer.append(getPhrase(27, false));
                                } else if (daysLeft == 1) {
                                    buffer.append(getPhrase(28, false));
                                } else {
                                    buffer.append(getPhrase(29, false)).append(daysLeft).append(getPhrase(30, false));
                                }
                                showMessage(buffer.append("!").toString(), buttonLabels2, false, Integer.MIN_VALUE);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            for (int i = 0; i < 45; i++) {
                // Unlocked entries lapse more than 3 days after amounts[i]. Kind 1 keeps its data
                // so it can fire again; other kinds are cleared to -1.
                if (unlocked[i] && amounts[i] + 3 < dayNumber) {
                    unlocked[i] = false;
                    int kind = bondLevels[i] & 0xF;
                    switch (kind) {
                        case 1:
                            break;
                        default:
                            amounts[i] = -1;
                            bondLevels[i] = -1;
                            cargoWeights[i] = -1;
                            break;
                    }
                }
                // This runs after the expiry check, so an entry reactivated today does not lapse
                // in the same pass. Its old level moves into cargoWeights and it restarts at level
                // 3.
                switch (bondLevels[i] & 0xF) {
                    case 1:
                        if (randomRange(0, 20) == 0) {
                            unlocked[i] = true;
                            cargoWeights[i] = (short) bondLevels[i];
                            bondLevels[i] = 3;
                            amounts[i] = dayNumber;
                        }
                        break;
                }
            }
            if (randomRange(0, 10) == 0) {
                byte port = (byte) randomRange(0, 45);
                if (!unlocked[port]) {
                    byte eventType = eventTypes2[randomRange(0, eventTypes2.length)];
                    byte eventParam = 0;
                    // Kind 1 and type 32 use their own type as parameter. Other kind-0 types pick
                    // an index into cargo (type 16) or modeCodes.
                    if ((eventType & 0xF) != 1 && eventType != 32) {
                        if ((eventType & 0xF) == 0) {
                            byte[] source;
                            if (eventType == 16) {
                                source = cargo;
                            } else {
                                source = modeCodes;
                            }
                            eventParam = (byte) randomRange(0, source.length);
                        }
                    } else {
                        eventParam = eventType;
                        if (eventType == 49) {
                            eventParam |= (short) (randomRange(0, bonusIds.length) << 8);
                        }
                    }
                    // The stock changes below apply whatever chance returns.
                    if (chance(bondRates[rankLevel], 100)) {
                        unlocked[port] = true;
                        cargoWeights[port] = (short) eventParam;
                        bondLevels[port] = eventType;
                        amounts[port] = dayNumber;
                    }
                    switch (eventType) {
                        case 16:
                            // Each port has 12 stock slots. 15 and 450 are the bounds updateMarket
                            // clamps to: types 16 and 32 drain stocks, 48 fills one.
                            cargoQuantities[port * 12 + cargo[eventParam]] = 15;
                            break;
                        case 32:
                            int k = cargoLevels.length;
                            for (int m = 0; m < k; m++) {
                                cargoQuantities[port * 12 + cargoLevels[m]] = 15;
                            }
                            break;
                        case 48:
                            cargoQuantities[port * 12 + modeCodes[eventParam]] = 450;
                            break;
                    }
                }
            } else if (cash < 7) {
                int found = 0;
                for (int m = 0; m < 45; m++) {
                    if (unlocked[m]) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    unlocked[0] = true;
                    cargoWeights[0] = 3;
                    bondLevels[0] = 3;
                    amounts[0] = dayNumber;
                    cash++;
                }
            }
            if (eventPending && eventDay + cargoType < dayNumber) {
                showMessage(getString(198, false), buttonLabels2, false, Integer.MIN_VALUE);
                runCommand("/negative", 1);
                resolveEvent();
                eventPending = false;
            }
            // Monthly updates run only when the month changes. The new-year message needs a year
            // past 1512.
            if (!oldMonth.equals(this.monthName)) {
                reduceStatLevel();
                randomizeTables();
                inflatePrices();
                if (oldYear != this.year && this.year - 1512 > 0) {
                    showMessage(getString(321, false), buttonLabels2, false, -2145976320);
                }
            }
        }
    }

    private static void reduceStatLevel() {
        if (currentCity != -1) {
            // The step is 1% of stat 12, at least 1. It is skipped if stat 12 would drop below 10%
            // of stat 11. Example: 450 with stat 11 at 300 gives step 4 and floor 30.
            int step = Math.max(playerStats[12] * 256 / (int) 25600L, 1);
            if (playerStats[12] - step >= playerStats[11] * 10 / 100) {
                playerStats[12] -= step;
            }
        }
    }

    private static void inflatePrices() {
        for (int i = 0, len = prices.length; i < len; i++) {
            // Adds 5% with truncation, so a price under 20 never rises (19 * 5 / 100 = 0).
            prices[i] += prices[i] * 5 / 100;
        }
    }

    private void updateMarket() {
        for (int good = 0; good < 45; good++) {
            for (int mode = 0; mode < 12; mode++) {
                int idx = good * 12 + mode;
                // + binds tighter than >>, so the whole sum is halved: distance 0 gives 1 and 510
                // gives -4. Larger distances shift the random step down. The step is scaled by 15
                // and the stock is clamped to 15..450.
                int fluctuation = -8 + (10 - distances[idx] * 10 / 510) >> 1;
                short amount = (short) clamp(cargoQuantities[idx] + randomRange(fluctuation, fluctuation + 8 + 1) * 15, 15, 450);
                cargoQuantities[idx] = amount;
                // Only the current port's prices are recomputed.
                if (good == currentPort) {
                    updateMarketCell(good, mode);
                }
            }
        }
    }

    private void updateMarketCell(int good, int mode) {
        int index = good * 12 + mode;
        // The price rises as stock falls below 150, scales by distance / 510, and stays within
        // half to double the base rate. Example: base 100, stock 450, distance 510 gives 40,
        // clamped to 50.
        short value = (short) ((baseRates2[mode] + baseRates2[mode] * (150 - cargoQuantities[index]) / 500) *
                distances[index] / 510);
        short durabilityVal = (short) clamp(value, baseRates2[mode] >> 1, baseRates2[mode] << 1);
        durability[index] = durabilityVal;
    }

    private synchronized void updateMovement() {
        cursorIndex += (int) frameDelta;
        int velocityScale = estimateHullValue(playerStats);
        // Integer division comes before doubling, so index is always even and points at an x, y
        // byte pair in mapGrid. Example: cursorIndex 1280, scale 5 gives 6400 / 640 = 10, index
        // 20.
        int index = cursorIndex * velocityScale / 640 * 2;
        // Past the end of the path the cursor snaps to the target curX, curY.
        if (index >= mapGrid.length) {
            cursorX2 = curX;
            cursorY = curY;
        } else if (curX != cursorX2 || curY != cursorY) {
            cursorX2 = decodeX(mapGrid[index]);
            cursorY = decodeY(mapGrid[index + 1]);
        }
        // Landing on a marked cell, or docking in compact mode, hands over to chooseDestination
        // and skips port discovery this frame.
        if (cellMarked[encodeY(cursorY) * bufferWidth + encodeX(cursorX2)] ||
                compactMode && docked) {
            chooseDestination();
            return;
        }
        String targetName = "";
        int count = 0;
        for (int p = 0; p < 45; p++) {
            // A port counts as found within 6 units (squared distance 36). visitedMask keeps one
            // bit per port so each is announced once; a long has room for all 45.
            if ((visitedMask & 1L << p) == 0L &&
                    (cursorX2 - hotspots[p << 1]) * (cursorX2 - hotspots[p << 1]) + (cursorY - hotspots[p << 1 | 1]) * (cursorY - hotspots[p << 1 | 1]) <= 36) {
                visitedMask |= 1L << p;
                targetName = new StringBuffer().append(targetName).append(dialogTexts[p]).append(", ").toString();
                count++;
            }
        }
        if (count > 0) {
            String label;
            if (count == 1) {
                // targetName ends in ", ", which length - 2 removes.
                label = new StringBuffer().append(getString(38, false)).append(' ').append(targetName.substring(0, targetName.length() - 2)).append("!").toString();
            } else {
                String phrase = new StringBuffer().append(getString(39, false)).append(' ').append(targetName.substring(0, targetName.length() - 2)).append("!").toString();
                // replace the separator before the last name with the joining word
                int space = phrase.lastIndexOf(' ');
                // substring(0, space - 1) also drops the comma before the last name. The
                // getString(142) text is joined with no added spaces, so it must carry its own.
                label = new StringBuffer().append(phrase.substring(0, space - 1)).append(getString(142, false)).append(phrase.substring(space + 1)).toString();
            }
            setState(33554436);
            showMessage(label, buttonLabels2, false, Integer.MIN_VALUE);
        } else if (curX == cursorX2 && curY == cursorY) {
            cursorIndex = 0;
            setState(16777220);
            if (currentPort != -1) {
                int portOffset = currentPort << 1;
                if (hotspots[portOffset] == cursorX2 && hotspots[portOffset | 1] == cursorY) {
                    processTurnEvents();
                }
            }
        }
    }

    private synchronized void updatePortDocking() {
        // After reaching a port, movement is locked for 350 time units.
        if (startTime - lastPortVisit <= 350L) {
            return;
        }
        // Ship coordinates are 8.8 fixed point. A normal step moves frameDelta * 12 / 256 units; a
        // boost is a one-shot 512, two whole units.
        int speedStep = (int) frameDelta * 12;
        if (boosted) {
            boosted = false;
            speedStep = 512;
        }
        // cursor is compared with single values 1, 2, 4 and 8, so a combined value moves nothing.
        if (cursor == 2) {
            shipY += speedStep;
        } else if (cursor == 1) {
            shipY -= speedStep;
        } else if (cursor == 8) {
            shipX += speedStep;
        } else if (cursor == 4) {
            shipX -= speedStep;
        }
        int currentX = shipX >> 8;
        int currentY = shipY >> 8;
        int portIndex = 0;
        // hotspots holds x, y pairs, so portIndex steps by 2 and the port number is portIndex >>
        // 1. Only ports in visitedMask snap, within 2 units on each axis.
        for (; portIndex < portDataLength; portIndex += 2) {
            if ((visitedMask & 1L << (portIndex >> 1)) != 0L &&
                    currentX > hotspots[portIndex] - 3 && currentX < hotspots[portIndex] + 3 && currentY > hotspots[portIndex + 1] - 3 && currentY < hotspots[portIndex + 1] + 3) {
                lastPortVisit = startTime;
                // Snaps to a newly reached port's exact spot. The current port is not re-snapped,
                // so the ship can leave it.
                if (currentPort << 1 != portIndex) {
                    shipX = hotspots[portIndex] << 8;
                    shipY = hotspots[portIndex + 1] << 8;
                }
                break;
            }
        }
        if (lastPortVisit != startTime) {
            currentPort = -1;
        } else if (currentPort << 1 == portIndex) {
            lastPortVisit -= 349L;
        } else if (shipX >> 8 == hotspots[portIndex] && shipY >> 8 == hotspots[portIndex + 1]) {
            currentPort = (byte) (portIndex >> 1);
        }
        // Shift binds looser than +, so the bounds are (baseX + gridWidth) << 8.
        shipX = clamp(shipX, baseX << 8, baseX + gridWidth << 8);
        shipY = clamp(shipY, baseY << 8, baseY + hudY << 8);
    }

    private synchronized void updateShipPhysics() {
        elapsedTicks = (int) (elapsedTicks + frameDelta);
        // speed is 8.8 fixed point, so the floor 512 is 2.0. moveDelta is frameDelta * speed >> 8.
        speed = clamp(speed, 512, estimateHullValue(playerStats) << 8);
        int moveDelta = (int) (frameDelta * speed >> 8);
        tick += (short) (int) frameDelta;
        fastTimer += frameDelta;
        marketTimer += frameDelta;
        timeoutMid += frameDelta;
        tickTimers(false);
        confirmPending = isSceneVisible();
        if (baseStats[12] >= playerStats[12] * 115 / 100) {
            showEventResult(false);
        }
        int dirIndex = (heading >> 15) + 18;
        int angle = wrapAngle(dirIndex);
        // cameraX/Y and scrollX/Y carry 17 fraction bits: >> 9 >> 8 gives pixels, so one pixel is
        // 131072.
        cameraX += moveDelta * sinCosTable[angle + 1];
        cameraY += moveDelta * sinCosTable[angle];
        scrollX += moveDelta * sinCosTable[angle + 1];
        scrollY += moveDelta * sinCosTable[angle];
        // Scroll wraps around the map image edges in both directions.
        if (scrollX >> 9 >> 8 < 0) {
            scrollX = mapImage.getWidth() - 1 << 9 << 8;
        } else if (scrollX >> 9 >> 8 > mapImage.getWidth() - 1) {
            scrollX = 0;
        }
        if (scrollY >> 9 >> 8 < 0) {
            scrollY = mapImage.getHeight() - 1 << 9 << 8;
        } else if (scrollY >> 9 >> 8 > mapImage.getHeight() - 1) {
            scrollY = 0;
        }
        int dx = cameraX - (screenWidth << 9 << 8 >> 1);
        int dy = cameraY - (screenHeight2 << 9 << 8 >> 1);
        if (!dialogOpen || timeoutMid >= 1000L) {
            timeoutMid = 0L;
            if (dy >> 8 != 0) {
                // dx carries 17 fraction bits and dy >> 8 carries 9, so ratio is dx / dy scaled by
                // 256. slopeTable must hold slopes in that scale, in ascending order, for the
                // bracket search to work.
                int ratio = dx / (dy >> 8);
                // pick the angle whose slope is nearest to the ratio
                for (int midIndex = 1; midIndex < angleCount; midIndex++) {
                    if (ratio < slopeTable[midIndex - 1] || ratio > slopeTable[midIndex]) {
                        continue;
                    }
                    int nearest = midIndex - (Math.abs(ratio - slopeTable[midIndex - 1]) < Math.abs(ratio - slopeTable[midIndex]) ? 2 : 1);
                    // Angles here are degrees shifted left by 15, so 2949120 is 90, 5898240 is 180
                    // and 11796480 is 360. Each slopeTable step is 5 degrees.
                    angle = -(nearest * 5 - 90 << 15);
                    break;
                }
                // The slope fixes only the line, so when dy is negative the result is turned by
                // 180 degrees.
                if (dx < 0 && dy < 0) {
                    angle = 5898240 + angle;
                } else if (dx > 0 && dy < 0) {
                    angle -= 5898240;
                }
            } else if (dx > 0) {
                angle = -2949120;
            } else {
                angle = 2949120;
            }
            // The turn error is the target angle minus the course angleB * 5. An error below -180
            // degrees gets 360 added.
            if (angle - angleB * 5 < -5898240) {
                angle -= angleB * 5 - 11796480;
            } else {
                angle -= angleB * 5;
            }
            // pendingAction keeps the sign of the previous turn error. When the error changes
            // sign, steering holds and dialogOpen pauses it until timeoutMid reaches 1000. This
            // stops the course from flipping back and forth every frame.
            if (angle == 0 || pendingAction != -angle / Math.abs(angle)) {
                dialogOpen = false;
                // At 50% or more of the player's stat 12 the turn follows the sign of the error;
                // below that it turns the opposite way.
                if (baseStats[12] >= playerStats[12] * 50 / 100 && angle != 0) {
                    angleB = (int) (angleB + frameDelta * angle / Math.abs(angle) * estimateGunValue(baseStats));
                } else if (angle != 0) {
                    angleB = (int) (angleB - frameDelta * angle / Math.abs(angle) * estimateGunValue(baseStats));
                }
                // Keeps angleB in 0 .. 2359296, which is 72 << 15, so angleB * 5 covers a full 360
                // degrees. Each pass moves it by one full turn. Zero never enters the loop, so the
                // division never sees zero.
                while (angleB < 0 || angleB >= 2359296) {
                    angleB -= angleB / Math.abs(angleB) * 2359296;
                }
            } else {
                dialogOpen = true;
                timeoutMid = 0L;
            }
            if (angle >= 0) {
                pendingAction = 1;
            } else {
                pendingAction = -1;
            }
        }
        if (baseStats[12] >= playerStats[12] * 50 / 100) {
            int distX = dx >> 9 >> 8;
            int distY = dy >> 9 >> 8;
            // When strong, slow down if within arcRadius times root 2 of the centre while
            // targetSpeed already exceeds 120% of speed, or if 45 degrees (1474560) or more of
            // turn remain. Otherwise accelerate. When weak it always accelerates.
            if (distX * distX + distY * distY <= 2 * arcRadius * arcRadius && speed * 120 / 100 < targetSpeed || Math.abs(angle) >= 1474560) {
                targetSpeed = (int) (targetSpeed - frameDelta);
            } else {
                targetSpeed = (int) (targetSpeed + frameDelta);
            }
        } else {
            targetSpeed = (int) (targetSpeed + frameDelta);
        }
        targetSpeed = clamp(targetSpeed, 512, estimateHullValue(baseStats) << 8) * 100 / 100;
        moveDelta = (int) (frameDelta * targetSpeed >> 8);
        int turnDirIndex = (angleB >> 15) - 18;
        int turnAngle = wrapAngle(turnDirIndex);
        cameraX += moveDelta * sinCosTable[turnAngle + 1];
        cameraY += moveDelta * sinCosTable[turnAngle];
        int offsetX = (cameraX >> 9 >> 8) - (screenWidth >> 1);
        int offsetY = (cameraY >> 9 >> 8) - (screenHeight2 >> 1);
        // Ends the chase once the distance from the screen centre passes mapPixels, or after 60000
        // elapsed units.
        if (offsetX * offsetX + offsetY * offsetY > mapPixels * mapPixels || elapsedTicks > 60000) {
            showMessage(getString(230, false), buttonLabels2, false, -2146304000);
        }
    }
}
