package trader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Game canvas that is also a Runnable. Most game state lives in static fields, shared by every
 * instance.
 */
final class TradeCanvas extends Canvas implements Runnable {
    private String currentPath;
    static boolean running = true;
    static Player player;
    static int lineHeight;
    /** Canvas thread */
    volatile Thread thread = null;
    boolean dirty2;
    static long startTime = 0;
    static long startTime2;
    /** Current screen and mode, packed as bit fields */
    private int screenId;
    static long lastTick;
    private boolean dirty = false;
    /** Pending key, as bit mask */
    short cursor = 0;
    long idleTime2 = 0;
    private static byte maxColumn;
    /** Index of the selected item on a dialog */
    private byte menuIndex;
    /** All items on a dialog */
    private String[] menuItems;
    private byte itemCount;
    private byte scrollOffset;
    static String[] dialogButtons;
    static String[] buttonLabels2;
    private long lastInputTime;
    private static byte level;
    private boolean hasPort;
    private byte cursorCol;
    static String[] hintLabels;
    byte itemCount2;
    static String[] buttonLabels;
    private static String detailText;
    private static String pendingText;
    private boolean loaded;
    private int defaultMode;
    private boolean[] flags;
    static String[] choiceLabels;
    static String actionBuy;
    static String actionSell;
    static String actionSail;
    static String backButton;
    static boolean canBuy;
    static String[] optionLabels;
    static String headerText;
    static String bodyText;
    static String centerLabel;
    static byte[] bonusRates;
    static short[] bonusValues;
    static byte[] bonusLevels;
    static short[] costs;
    static String[] categoryNames;
    static byte[] eventRates;
    byte categoryIndex;
    static final boolean[] unlocked = new boolean[45];
    static final int[] amounts = new int[45];
    static final byte[] bondLevels = new byte[45];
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
    static boolean soundOn2;
    private String[] activeMenu;
    static String dealBuy;
    static String dealSell;
    static String copyrightText;
    static String currentLabel;
    static String creditText;
    static String dealAbort;
    static String summaryText;
    static int dayCount = 0;
    private static byte maxSlots;
    private int cursorX2 = 0;
    private int cursorY = 0;
    private int curX = 0;
    private int curY = 0;
    static byte[] dataBytes;
    static short[] playerStats;
    static short[] baseStats;
    static byte currentCity;
    static byte keyState;
    static byte actionIndex;
    static short[] allocated;
    static int gold;
    static int[] bankLimits;
    static int[] prices;
    static int[] goodsOwned;
    static byte[] interestRates;
    private byte cargoHold;
    static int heading = 0;
    static int speed = 0;
    private boolean confirmPending;
    static int elapsedTicks;
    static String[] dialogTexts;
    static byte[] goodPorts;
    private byte[] mapGrid;
    private int shipX;
    private int shipY;
    private byte currentPort;
    private long idleTime;
    private boolean keyDown;
    static String[] itemTitles;
    private byte actionCount;
    private byte boardWidth;
    static byte rankLevel = 0;
    static String[] rankNames;
    private long frameDelta = 0;
    private boolean compactMode;
    private boolean gameOver = false;
    static byte cursorPos;
    static byte cursorLine;
    static byte firstRow;
    static String headerText2;
    /** Characters the user can select in the name entry */
    static String nameChars;
    /**
     * Rows of the name-entry grid; handleKeys reads only their lengths. Their summed lengths must
     * not exceed nameChars.length(), or charAt throws StringIndexOutOfBoundsException.
     */
    static short[][] cardRows;
    static short[] cellGrid;

    /**
     * Acts on the key in cursor according to the bit fields of screenId. The tests run in a fixed
     * order: open dialog, keys 64 and 128, open overlay menu, back on screens 4 and 2, then the
     * plain screens. The first match wins, so an open dialog takes every key.
     */
    private synchronized void handleKeys() {
        keyDown = true;
        if (cursor != 0) {
            // Keys are handled at most every 300 ms
            if (System.currentTimeMillis() - idleTime >= 300) {
                if ((screenId & 0x80000000) == 0x80000000) {
                    // Dialog: move the selection, confirm with the select key
                    if (cursor == 4) {
                        --menuIndex;
                    } else if (cursor == 8) {
                        ++menuIndex;
                    } else if (cursor == 2) {
                        ++scrollOffset;
                    } else if (cursor == 1) {
                        --scrollOffset;
                    }

                    menuIndex = (byte) clamp(menuIndex, 0, menuItems.length - 1);
                    // The upper bound is itemCount - maxColumn. For example, 8 items with
                    // maxColumn 5 keep the offset in 0 to 3.
                    scrollOffset = (byte) clamp(scrollOffset, 0, itemCount - maxColumn);
                    // A select that comes within 600 ms of lastInputTime is dropped, not deferred,
                    // because cursor is cleared after this block either way.
                    if (lastTick - lastInputTime > 600) {
                        if (cursor == 16) {
                            // The bits 0x1f0000 tell which dialog was answered
                            if ((screenId & 0x1f0000 | 0x80000000) == -2147418112) {

                                clearState(-2147418112);

                                if (menuIndex == 0) {
                                    finishGame();

                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147352576) {

                                clearState(-2147352576);

                                if (menuIndex == 0) {
                                    restartGame();
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147287040) {

                                clearState(-2147287040);

                                if (menuIndex == 0) {
                                    purchaseUpgrade();
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147221504) {
                                // Ids 4 and 5 run their action before clearing, the reverse of ids
                                // 1 to 3.
                                if (menuIndex == 0) {
                                    sellShip();
                                }
                                clearState(-2147221504);

                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147155968) {
                                if (menuIndex == 0) {
                                    refitShip();
                                }
                                clearState(-2147155968);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146697216 && cargoHold != -1) {
                                if (menuIndex == 0) {

                                    startEvent();
                                } else {
                                    pendingText = "";
                                }
                                clearState(-2146697216);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147090432
                                    || (screenId & 0x1f0000 | 0x80000000) == -2147024896
                                    || (screenId & 0x1f0000 | 0x80000000) == -2146959360
                                    || (screenId & 0x1f0000 | 0x80000000) == -2146893824) {
                                if (menuIndex == 0) {

                                    confirmTrade();
                                } else if (menuIndex == 1) {
                                    openCargoMenu();
                                }
                                // The argument is 0x801F0000, which is the whole id field plus the
                                // dialog bit. One call therefore serves ids 6 to 9, instead of
                                // each id's own value.
                                clearState(-2145452032);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146369536) {
                                clearState(-2146369536);
                                if (menuIndex == 0) {
                                    applyShipStats(baseStats, keyState);
                                }
                                // Either answer to id 17 ends in map state 0x01000004; only the
                                // first choice applies baseStats.
                                setState(0x01000004);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146435072) {
                                clearState(-2146435072);
                                resetPlayerName();
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2145976320) {
                                clearState(-2145976320);
                                resetPlayerName();
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146566144) {
                                clearState(-2146566144);
                                processTurnEvents();
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146631680) {
                                clearState(-2146631680);

                                setState(0x01000004);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146304000) {
                                clearState(-2146304000);

                                setState(0x01000004);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146238464) {
                                clearState(-2146238464);
                                if (menuIndex == 1) {
                                    setState(0x01000004);
                                } else if (soundOn2 && !flags[12]) {
                                    flags[12] = true;
                                    showMessage(getString(271, false), buttonLabels2,
                                            true, 0x80000000);
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146172928) {
                                clearState(-2146172928);

                                if (soundOn2 && !flags[12]) {
                                    flags[12] = true;
                                    showMessage(getString(271, false), buttonLabels2,
                                            true, 0x80000000);
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146041856) {
                                clearState(-2146041856);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146762752) {
                                clearState(-2146762752);
                                if (menuIndex == 1) {
                                    setState(0x01000004);
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146107392) {

                                clearState(-2146107392);

                                if (menuIndex == 0) {
                                    soundOn2 = true;
                                    // A fresh array clears every flag, so one-time messages such
                                    // as 271 can appear again. resetGame below runs for either
                                    // answer.
                                    flags = new boolean[13];
                                } else {
                                    soundOn2 = false;
                                }

                                resetGame();
                            } else if ((screenId & 0x80000000) == 0x80000000) {
                                clearState(0x80000000);
                                if (compactMode && gameOver) {
                                    restartGame();
                                }
                            }
                        }
                    }
                    cursor = 0;
                } else if (cursor == 64 && (screenId & 0xFF) != 2 && (screenId & 0xFF) != 11
                        && (screenId & 0xFFFF) != 2314
                        && (screenId & 0xFF) != 12 && !loaded) {
                    buildMenuLines(1077936128);
                } else if (cursor == 128 && (screenId & 0xFF) != 2 && (screenId & 0xFF) != 11
                        && !loaded) {
                    resetInput();
                    dirty = true;
                    buildMenuLines(1075838976);
                } else if ((screenId & 0x40000000) == 1073741824) {
                    // Menu opened over the current screen

                    if (cursor == 0x20) {
                        // screenId is copied before clearState, so the test below sees the menu
                        // that was open when the key came.
                        int t = screenId;

                        clearState(1080033280);
                        // Only the 0x200000 menu, opened with key 128, returns to the main menu on
                        // the back key, and only from the four paths listed.
                        if (((t & 0x600000) | 0x40000000) == 1075838976) {
                            if (currentPath.equals("/main") ||
                                    currentPath.equals("/portAfrica") ||
                                    currentPath.equals("/portAsia") ||
                                    currentPath.equals("/portEurope")) {

                                returnToMainMenu();
                            }
                        }

                    } else if (cursor == 1) {

                        --boardWidth;
                    } else if (cursor == 2) {

                        boardWidth++;
                    } else if (cursor == 16) {

                        if (((screenId & 0x600000) | 0x40000000) == (1077936128)) {

                            if (boardWidth == 6) {
                                clearState(1077936128);
                            } else if (boardWidth == 1) {
                                // Falls back to text 165 when detailText is null or empty. The
                                // fallback is stored, so it stays for later views.
                                if (detailText == null || detailText.equals("")) {
                                    detailText = getString(165, false);
                                }

                                showMessage(getString(247, false) + ":" + '\n' + detailText, buttonLabels2, false, 0x80000000);
                            } else if (boardWidth == 0) {
                                // Also replaced when cargoHold is -1, so without cargo text 195
                                // always shows.
                                if (pendingText == null || pendingText.equals("") || cargoHold == -1) {
                                    pendingText = getString(195, false);
                                }
                                showMessage(getString(247, false) + ":" + '\n' + pendingText, buttonLabels2, false, 0x80000000);

                            } else if (boardWidth == 5) {
                                StringBuffer b = new StringBuffer();
                                if (currentCity != (byte) -1) {
                                    if (playerStats[10] == 0) {
                                        b.append(getText(249, false));
                                    } else {
                                        b.append(getText(248, false));
                                        b.append(':');
                                        // allocated and itemTitles must hold at least 12 entries;
                                        // only positive amounts are listed.
                                        for (int i = 0; i < 12; ++i) {
                                            if (allocated[i] > 0) {
                                                b.append('\n');
                                                b.append(itemTitles[i]);
                                                b.append(" - ");
                                                b.append(allocated[i]);
                                            }
                                        }
                                    }
                                } else {
                                    b.append(getText(56, false));
                                }
                                showMessage(b.toString(), buttonLabels2, false, 0x80000000);
                            } else if (boardWidth == 4) {
                                StringBuffer b = new StringBuffer(
                                        getString(57, false));
                                b.append(':').append('\n');
                                b.append(getString(250, false));
                                b.append(rankNames[rankLevel]);
                                // categoryNames, bonusLevels and costs must hold at least 3
                                // entries.
                                for (int i = 0; i < 3; ++i) {
                                    b.append('\n');
                                    b.append(TradeCanvas.categoryNames[i]);
                                    b.append(": +");
                                    b.append(bonusLevels[i]);
                                    b.append("% ");
                                    b.append(getText(25, false));
                                    b.append(' ');
                                    b.append(getText(110, false));
                                    b.append(' ');
                                    b.append(costs[i]);
                                    b.append(' ');
                                    b.append(getText(126, false));
                                }
                                showMessage(b.toString(), buttonLabels2, false, 0x80000000);
                            } else if (boardWidth == 3) {

                                // Market
                                if (currentCity != -1) {

                                    defaultMode = screenId;
                                    openMarket();
                                    // Set after openMarket, so this value replaces any actionIndex
                                    // that openMarket leaves.
                                    actionIndex = currentCity;
                                } else {
                                    showMessage(getString(56, false), buttonLabels2, false, 0x80000000);
                                }
                            } else if (boardWidth == 2) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(getText(305, false)).append('\n');
                                boolean foundBus = false;
                                boolean found = false;
                                // goodsOwned, prices and dialogTexts must each hold at least 45
                                // entries. A list with no positive entry gets its own fallback
                                // line.
                                for (int po = 0; po < 45; ++po) {
                                    if (goodsOwned[po] > 0) {
                                        foundBus = true;
                                        buffer.append(dialogTexts[po]).append(':').append(goodsOwned[po]).append('\n');
                                    }
                                }
                                if (!foundBus) {
                                    buffer.append(getText(303, false)).append('\n');
                                }
                                buffer.append(getText(306, false)).append('\n');
                                for (byte po = 0; po < 45; ++po) {
                                    if (prices[po] > 0) {
                                        found = true;
                                        buffer.append(dialogTexts[po]).
                                               append(':').
                                               append((int) (prices[po])).
                                               append('\n');
                                    }
                                }
                                if (!found) {
                                    buffer.append(getText(304, false)).append('\n');
                                }
                                showMessage(buffer.toString(), buttonLabels2, false, 0x80000000);
                            }
                        } else if (((screenId & 0x600000) | 0x40000000) == (1075838976)) {
                            if (boardWidth == 0) {// Help
                                String d = null;

                                // If no case matches, d stays null and is passed to showMessage as
                                // is. This includes screen 1034 with categoryIndex outside 0 to 2.
                                if ((screenId & 0xff) == 4) {
                                    d = getString(259, false);
                                } else if ((screenId & 0xFFFF) == 2058) {

                                    d = getString(264, false);

                                } else if ((screenId & 0xFFFF) == 266) {

                                    d = getString(270, false);

                                } else if ((screenId & 0xFFFF) == 522) {

                                    d = getString(265, false);

                                } else if ((screenId & 0xFFFF) == 778) {

                                    d = getString(266, false);

                                } else if ((screenId & 0xFFFF) == 1034 && categoryIndex == 0) {

                                    d = getString(267, false);

                                } else if ((screenId & 0xFFFF) == 1034 && categoryIndex == 1) {

                                    d = getString(268, false);

                                } else if ((screenId & 0xFFFF) == 1034 && categoryIndex == 2) {

                                    d = getString(269, false);

                                } else if ((screenId & 0xFFFF) == 1290) {

                                    d = getString(261, false);

                                } else if ((screenId & 0xFFFF) == 1546) {

                                    d = getString(263, false);

                                } else if ((screenId & 0xFFFF) == 1802) {

                                    d = getString(262, false);

                                } else if ((screenId & 0xFFFF) == 9) {

                                    d = getString(260, false);

                                } else if ((screenId & 0xFFFF) == 5) {
                                    d = getString(271, false);
                                }

                                showMessage(d, buttonLabels2, true, 0x80000000);
                            } else if (boardWidth == 2) {
                                // Opens dialog id 2, the same one the back key opens on screen 4;
                                // the first choice calls restartGame.
                                showMessage(getString(37, false) + '?', dialogButtons, false,
                                        -2147352576);
                            } else if (boardWidth == 1) {

                                if ((screenId & 0xff) == 5) {
                                    showMessage(getString(251, false), buttonLabels2, false, 0x80000000);
                                } else {

                                    if (!compactMode) {

                                        defaultMode = screenId;
                                        beginNameEntry(true);
                                    } else {
                                        showMessage(getString(300, false), buttonLabels2, false, 0x80000000);
                                    }
                                }
                            } else if (boardWidth == 4) {
                                switchLabels();
                            } else if (boardWidth == 3) {

                                clearState(1075838976);
                                if (currentPath.equals("/main") ||
                                        currentPath.equals("/portAfrica") ||
                                        currentPath.equals("/portAsia") ||
                                        currentPath.equals("/portEurope")) {
                                    returnToMainMenu();
                                }
                            }
                        }
                    }

                    int t = Math.min(level, itemCount2);
                    clampScroll(itemCount2, (byte) t);

                    cursor = 0;

                } else if ((screenId & 0xff) == 4 && cursor == 32 || (screenId & 0xff)
                        == 2 && cursor == 32) {
                    if ((screenId & 0xFF) != 2) {
                        showMessage(getString(37, false) + '?', dialogButtons, false,
                                -2147352576);
                    } else {
                        showMessage(getString(36, false), dialogButtons,
                                false, -2147418112);
                    }

                    cursor = 0;

                } else if ((screenId & 0xff) == 5) {

                    if (cursor == 8) {
                        // The compound assignment narrows the long product back to int without a
                        // check. The change is 1.2 times frameDelta times the estimate, multiplied
                        // before dividing to keep the fraction. For example, frameDelta 50 and an
                        // estimate of 10 give 600.
                        heading += frameDelta * estimateGunValue(playerStats) * 120 / 100;
                        elapsedTicks = 0;
                    } else if (cursor == 4) {
                        heading -= frameDelta * estimateGunValue(playerStats) * 120 / 100;
                        elapsedTicks = 0;
                    } else if (cursor == 1 || cursor == 2) {
                        if (cursor == 1) {
                            speed += frameDelta;
                        } else {
                            speed -= frameDelta;
                        }
                        elapsedTicks = 0;
                    } else if (cursor == 0x10) {
                        tickTimers(true);
                        elapsedTicks = 0;
                    } else if (cursor == 0x20) {
                        if (confirmPending) {
                            showEventResult(true);
                            elapsedTicks = 0;
                        }
                    }
                    // Keep the heading within one full turn
                    while (heading < 0 || heading >= 128 * 1024 * 18) {
                        // Adds or subtracts one full turn of 2,359,296 (128 * 1024 * 18),
                        // following the sign of heading. For example, a heading of -100 becomes
                        // 2,359,196. The loop test excludes 0, so the division never sees zero.
                        heading -= (heading / (Math.abs(heading))) * 128 * 1024 * 18;
                    }
                } else if ((screenId & 0xff) == 12) {
                    if (cursor == 2) {
                        firstRow++;
                    } else if (cursor == 1) {
                        --firstRow;
                    }
                    // With level 4, the first visible row ranges over 0 to 6; with level 10 or
                    // more it stays 0. Select or back restarts the game.
                    firstRow = (byte) clamp(firstRow, 0, 10 - Math.min(10, level));
                    if (cursor == 16 || cursor == 32) {
                        restartGame();
                    }
                } else if ((screenId & 0xff) == 11) {
                    // Name entry
                    if (cursor == 32 && headerText2.length() > 0) {
                        headerText2 = headerText2.substring(0,
                                headerText2.length() - 1);
                    } else if (cursor == 64 && headerText2.length() > 0) {
                        addHighScore(true);
                        showHighScores(true);
                    }
                    if (cursor == 16) {
                        // Index of the selected character over all rows
                        int i = cursorPos;
                        for (int u = 0; u < cursorLine; ++u) {
                            i += cardRows[u].length;
                        }
                        // Names are capped at 8 characters; further select presses add nothing.
                        if (headerText2.length() < 8) {
                            headerText2 = headerText2 + nameChars.charAt(i);
                        }
                    }
                    if (cursor == 1 || cursor == 2) {
                        byte b = cursorLine;
                        if (cursor == 1) {
                            if (cursorLine > 0) {
                                --cursorLine;
                            }
                        } else if (cursor == 2) {
                            if (cursorLine < cardRows.length - 1) {
                                ++cursorLine;
                            }
                        }
                        int i;
                        // b still holds the old row. Moving between rows of different length
                        // shifts the column by half the length difference. The shift >> rounds
                        // toward negative infinity, so going from a 10-long row to an 8-long one
                        // lowers cursorPos by 1, and going from 7 to 10 raises it by 2. The result
                        // is then clamped into the new row.
                        if ((i = cardRows[b].length - cardRows[cursorLine].length) != 0) {
                            cursorPos -=
                                    i >> 1;
                            if (cursorPos < 0) {
                                cursorPos = 0;
                            } else if (cursorPos >=
                                       cardRows[cursorLine].length) {
                                cursorPos = (byte) (cardRows[cursorLine].length -
                                                    1);
                            }
                        }
                    }

                    if (cursor == 8) {
                        if (cursorPos < cardRows[cursorLine].length - 1) {
                            cursorPos++;
                        }
                    } else if (cursor == 4) {
                        if (cursorPos > 0) {
                            --cursorPos;
                        }
                    }
                } else if ((screenId & 0xff) == 2) {
                    // Main menu
                    handleNavigationKeys();

                    if (cursor == 4) {
                        --dealIndex;
                    } else if (cursor == 8) {
                        dealIndex++;
                    }

                    dealIndex = (byte) clamp(dealIndex, 0, activeMenu.length - 1);

                    if (cursor == 16) {
                        // Entries are recognised by label text, so the labels in activeMenu must
                        // differ from one another.
                        if ((activeMenu[dealIndex]).equals(dealBuy)) {
                            showMessage(getString(274, false), dialogButtons, true, -2146107392);
                        } else if ((activeMenu[dealIndex]).equals(dealSell)) {
                            startGame();
                        } else if ((activeMenu[dealIndex]).equals(summaryText)) {
                            beginNameEntry(false);
                        } else if (activeMenu[dealIndex].equals(dealAbort)) {
                            showMessage(getString(314, false), buttonLabels2, false, 0x80000000);
                        } else if (activeMenu[dealIndex].equals(copyrightText)) {
                            showMessage(getString(36, false), dialogButtons, false, -2147418112);
                        } else if (activeMenu[dealIndex].equals(creditText)) {
                            showHighScores(false);
                        } else if (activeMenu[dealIndex].equals(
                                currentLabel)) {
                            switchLabels();
                        }
                    }

                    cursor = 0;
                } else if ((screenId & 0x1000004) == 0x1000004) {
                    // Map
                    if (cursor == 16) {

                        byte a = pixelToCol(curX);
                        byte b = pixelToRow(curY);
                        // Ship coordinates carry 8 fraction bits; shipX 0x1280 is pixel 18.
                        byte c = pixelToCol(shipX >> 8);
                        byte d = pixelToRow(shipY >> 8);

                        // A path is built only when both the chosen cell and the ship's cell are
                        // passable; otherwise select does nothing.
                        if (this.isPassable(a, b)
                                && this.isPassable(c, d)) {
                            // The old cursor is kept in cursorX2 and cursorY, and the cursor snaps
                            // to the ship's cell before findPath runs.
                            cursorX2 = curX;
                            cursorY = curY;
                            curX = colToPixel(pixelToCol(shipX >> 8));
                            curY = rowToPixel(pixelToRow(shipY >> 8));

                            mapGrid = findPath(cellGrid, a, b, c, d);
                            // lastTick is taken relative to startTime2; the 600 ms dialog test
                            // compares against this value.
                            lastTick = System.currentTimeMillis() - startTime2;
                            setState(0x02000004);
                        }
                    } else {
                        handleMapKeys();
                    }
                } else if ((screenId & 0xff) == 9) {

                    if (cursor == 8) {
                        ++this.actionCount;
                    } else if (cursor == 4) {
                        --this.actionCount;
                    } else if (cursor == 0x20) {
                        if (currentCity != (byte) -1) {

                            if (setState(0x01000004) != -1) {

                                defaultMode = screenId;
                                if (!compactMode) {
                                    // The autosave goes into the last slot, hintLabels.length - 1.
                                    // It happens only when setState did not return -1 and compact
                                    // mode is off.
                                    saveGame((byte) (hintLabels.length - 1));
                                }
                            }
                        } else {
                            showMessage(getString(56, false), buttonLabels2,
                                        false, 0x80000000);
                        }
                    } else if (cursor == 0x10) {
                        if (this.actionCount == 0) {
                            openCargoMenu();
                        } else if (this.actionCount == 1) {
                            if (currentCity != -1) {
                                openTradeMenu();
                            } else {
                                showMessage(getString(56, false),
                                        buttonLabels2,
                                        false, 0x80000000);
                            }
                        } else if (this.actionCount == 2) {
                            if (currentCity != -1) {
                                openShipyard();
                            } else {
                                showMessage(getString(56, false),
                                        buttonLabels2,
                                        false, 0x80000000);
                            }

                        } else if (this.actionCount == 3) {

                            openDock();
                        }

                    }
                    // Arrows and select never arrive in one call, so the select branch always sees
                    // a value already clamped to 0 to 3.
                    actionCount = (byte) clamp(this.actionCount, 0, 3);

                    cursor = 0;
                } else if ((screenId & 0x000000ff) == 0x0000000a) {

                    if (cursor == 32) {
                        if ((screenId & 0xFFFF) == 1546 && !loaded || (screenId & 0xFFFF) == 1802) {
                            openDock();
                        } else if ((screenId & 0xFFFF) == 1546) {
                            refreshMenu();
                        } else if ((screenId & 0xFFFF) == 2314) {
                            if (hasPort) {
                                refreshMenu();
                            } else {
                                restartGame();
                            }

                        } else if ((screenId & 0xFFFF) == 778) {
                            openShipyard();
                        } else if ((screenId & 0xFFFF) == 1034) {
                            openSettings();
                        } else if ((screenId & 0x1c000000) != 0) {
                            openCargoMenu();

                        } else {
                            setState(9);

                            if ((screenId & 0x000000ff) == 9) {
                                StringBuffer b = new StringBuffer();

                                appendRankBonus(b);
                                if (b.length() > 0) {
                                    showMessage(b.toString(), buttonLabels2,
                                            false,
                                            0x80000000);
                                }
                            }
                        }
                    } else {
                        if (cursor == 1) {
                            --boardWidth;
                        } else if (cursor == 2) {
                            boardWidth++;
                        }
                        if ((screenId & 0xFFFF) == 2058) {

                            if ((screenId & 0x0400080a) == 0x0400080a
                                    || (screenId & 0x0800080a) == 0x0800080a
                                    || (screenId & 0x1000080a) == 0x1000080a) {
                                // An amount is being entered: undo the selection move
                                if (cursor == 1) {
                                    boardWidth++;
                                } else if (cursor == 2) {
                                    boardWidth--;
                                }
                            } else {
                                clampScroll((byte) 3, (byte) 3);
                            }

                            if (cursor == 16) {
                                // A zero limit returns to sub-screen 2058 without a dialog.
                                // Otherwise the confirm dialog gets id 7 here, 6 in the next mode
                                // and 8 in the third; ids 6 to 9 are all answered through
                                // confirmTrade.
                                if ((screenId & 0x0400080a) == 0x0400080a) {

                                    if (bankLimits[1] != 0) {
                                        showMessage(getText(51, false) + ' ' + bankLimits[1] + getText(126, false) + "?", dialogButtons, false, -2147024896);
                                    } else {
                                        setState(2058);
                                    }
                                } else if ((screenId & 0x0800080a) == 0x0800080a) {

                                    if (bankLimits[0] != 0) {
                                        showMessage(getText(52, false) + ' ' + bankLimits[0] + getText(126, false) + "?", dialogButtons, false, -2147090432);
                                    } else {
                                        setState(2058);
                                    }
                                } else if ((screenId & 0x1000080a) == 0x1000080a) {

                                    // Runs only when goodsOwned[currentPort] is 0. In compact
                                    // mode, a zero bankLimits[2] leaves the screen as it is, and
                                    // the dialog has only buttonLabels2 and no question mark.
                                    if (goodsOwned[currentPort] == 0) {
                                        if (compactMode) {
                                            if (bankLimits[2] != 0) {
                                                showMessage(getText(53, false) + ' ' + bankLimits[2] + getText(126, false), buttonLabels2, false, -2146959360);
                                            }
                                        } else {
                                            if (bankLimits[2] != 0) {
                                                showMessage(getText(53, false) + ' ' + bankLimits[2] + getText(139, false) + 20 + getText(140, false) + interestRates[goodPorts[currentPort]] + getText(141, false) + '?', dialogButtons, false, -2146959360);
                                            } else {
                                                setState(2058);
                                            }
                                        }
                                    }
                                } else if (choiceLabels[boardWidth].equals(
                                        actionBuy) && gold > 0) {
                                    setState(0x0400080a);

                                } else if ((choiceLabels[
                                        boardWidth]).equals(actionSell) &&
                                        prices[currentPort] > 0) {
                                    setState(0x0800080a);
                                } else if ((choiceLabels[boardWidth].equals(
                                        actionSail)) && canBuy) {
                                    setState(0x1000080a);
                                } else if (choiceLabels[boardWidth].equals(
                                        backButton)) {
                                    // The amount-entry bit 0x10000000 is set first. With gold
                                    // below computePrice, the cargo menu opens and text 10 is
                                    // shown instead of dialog 9.
                                    setState(0x1000080a);
                                    if (gold >= computePrice(currentPort)) {
                                        showMessage(getString(54, false), dialogButtons, false, -2146893824);
                                    } else {
                                        openCargoMenu();
                                        showMessage(getString(10, false), buttonLabels2, false, 0x80000000);
                                    }
                                }
                            }

                            if ((cursor == 8 || cursor == 4) && ((screenId & 0x1000080a) == 0x1000080a
                                    || (screenId & 0x0400080a) == 0x0400080a)
                                    || (screenId & 0x0800080a) == 0x0800080a) {
                                adjustTradeAmount();
                                cursor = 0;
                            }
                        } else if ((screenId & 0xFFFF) == 266) {
                            clampScroll((byte) 12, (byte) 3);
                            // Right works only while the timer has not expired; left always does.
                            if ((cursor == 8) && !isTimerExpired() || (
                                    cursor == 4)) {
                                cycleOption();
                            }
                        } else if ((screenId & 0xFFFF) == 522) {
                            clampScroll((byte) 3, (byte) 3);
                            if (cursor == 16) {
                                if (optionLabels[boardWidth].equals(bodyText)) {
                                    this.buildStatusText(
                                            getString(166, false) + '\n');
                                } else if (optionLabels[boardWidth].equals(
                                        centerLabel)) {
                                    buildEventText();
                                } else if (optionLabels[boardWidth].equals(
                                    headerText)) {
                                    openSettings();
                                }
                            }

                        } else if ((screenId & 0xFFFF) == 778) {

                            clampScroll((byte) 3, (byte) 3);

                            if (cursor == 16) {
                                openInsurance();

                            }
                        } else if ((screenId & 0xFFFF) == 1034) {
                            clampScroll((byte) 3, (byte) 3);

                            if (cursor == 16) {
                                swapTableEntries();
                            }
                        } else if ((screenId & 0xFFFF) == 1290) {
                            if (isTimerExpired()) {
                                // While the timer is expired, the selection is pinned to the last
                                // city entry, and only exitLabel still responds below.
                                boardWidth = (byte) (cityNames.length - 1);
                            }
                            int maxShow = Math.min(level, cityNames.length);
                            clampScroll(((byte) 4), (byte) (maxShow));
                            if (cursor == 16) {
                                if (cityNames[boardWidth].equals(
                                        currentCity2) &&
                                        !isTimerExpired()) {
                                    if (currentCity != -1) {
                                        openLoanMenu();
                                    } else {
                                        showMessage(
                                                getString(56, false),
                                                buttonLabels2, false, 0x80000000);
                                    }

                                } else if (cityNames[boardWidth].equals(labelBuy) && !isTimerExpired()) {
                                    if (currentCity != -1) {
                                        openInfo();
                                    } else {
                                        showMessage(getString(56, false), buttonLabels2, false, 0x80000000);
                                    }
                                } else if (cityNames[boardWidth].equals(helpLabel) && !isTimerExpired()) {
                                    openMarket();
                                } else if (cityNames[boardWidth].equals(exitLabel)) {
                                    showTotals();
                                }
                            }
                        } else if ((screenId & 0xFFFF) == 1546) {

                            // The top start index leaves room for maxSlots rows. For example, 12
                            // bytes with 5 slots allow 0 to 7.
                            boardWidth = (byte) clamp(boardWidth, 0, dataBytes.length - Math.min(maxSlots, dataBytes.length));
                            if (cursor == 8 && !loaded) {
                                ++actionIndex;
                            } else if (cursor == 4 && !loaded) {
                                --actionIndex;
                            } else if (cursor == 16 && !loaded) {
                                openEventMenu();
                            } else if (cursor == 16 && loaded) {
                                refreshMenu();

                            }
                            // Wrap around within 0..9
                            if (actionIndex < 0) {
                                actionIndex = 9;
                            } else if (actionIndex >= 10) {
                                actionIndex = (byte) 0;
                            }
                            cursor = 0;
                        } else if ((screenId & 0xFFFF) == 1802) {

                            boardWidth = (byte) clamp(boardWidth, 0, 1);
                            this.updateShipUpgrades();
                            cursor = 0;
                        } else if ((screenId & 0xFFFF) == 2314) {
                            // Save or load slot selection
                            clampScroll(cursorCol, cursorCol);

                            if (cursor == 16) {

                                if (hasPort) {
                                    boolean t = saveGame(boardWidth);
                                    // The result message is shown after refreshMenu, so it is the
                                    // last state set.
                                    refreshMenu();
                                    if (t) {
                                        showMessage(getString(272, false), buttonLabels2, false, 0x80000000);
                                    } else {
                                        showMessage(getString(273, false), buttonLabels2, false, 0x80000000);
                                    }
                                } else {
                                    loadGame(boardWidth);
                                }
                            }
                        }

                        // Up and down act once per press here.
                        if (cursor == 2 || cursor == 1) {
                            cursor = 0;
                        }
                    }
                }

                // Only these three keys are cleared here. An arrow bit that a branch leaves set is
                // handled again on the next call.
                if (cursor == 16 || cursor == 32 || cursor == 64) {
                    this.cursor = 0;
                }
            }

            // Stamped only while 0, and only when a key was pending.
            if (idleTime == 0) {
                idleTime = System.currentTimeMillis();
            }
        }
    }

}
