package trader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class TradeCanvas extends Canvas implements Runnable {
    private static byte[] mainMusic;
    private static byte[] africaMusic;
    private static byte[] europeMusic;
    private static byte[] asiaMusic;
    private static byte[] shotSound;
    private static byte[] positiveSound;
    private static byte[] negativeSound;
    private static byte[] battleMusic;
    private String currentPath;
    private int currentLoopCount;
    private String backgroundPath;
    static boolean musicAvailable = true;
    static Player player;
    private static Image backgroundImage;
    private static Image mapImage;
    private static String currentImagePath = "";
    static int lineHeight;
    volatile Thread thread = null;
    boolean gameRunning;
    static long elapsedTime = 0L;
    static long startMillis;
    private int screenId;
    private boolean firstFrame;
    static Slot[] ingameSprites;
    static Slot[] interfaceSprites;
    static Slot[] shipSprites;
    private static Image deskImage;
    private static int deskHeight;
    private static int deskWidth;
    static Hashtable spriteTables;
    static long lastTick;
    private boolean paused = false;
    static Hashtable imageCache;
    /**
     * Fixed defaults. leftX, boardTop and the values in initMetrics are all computed from these.
     */
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short fullHeight = 208;
    static short viewHeight;
    short pressedKey = 0;
    long lastElapsedTime = 0L;
    private static short maxBoxHeight;
    private static byte boxPadding;
    private static byte maxVisibleLines;
    private static byte boxMargin;
    private static byte boxY;
    private byte boxX;
    private short boxWidth;
    private short boxHeight;
    private short buttonWidth;
    private byte stainX;
    private byte stainY;
    private byte scratchX;
    private byte scratchY;
    private byte crackX;
    private byte crackY;
    private byte spotX;
    private byte spotY;
    private byte markX;
    private byte markY;
    private byte selectedButton;
    private String[] messageButtons;
    private String[] messageLines;
    private byte messageLineCount;
    private byte scrollOffset;
    private byte visibleLines;
    static String[] yesNoButtons;
    static String[] okButtons;
    private long messageOpenTime;
    private boolean hintIcon;
    private static byte maxListRows;
    private static byte rowBlockHeight;
    private boolean saveMode;
    private byte slotRowCount;
    static String[] saveStoreNames;
    static String[] slotLabels;
    static String[] overlayMenuItems;
    byte overlayMenuCount;
    static String[] infoMenuItems;
    static String[] gameMenuItems;
    private static String newsText;
    private static String missionText;
    private boolean overlayOpen;
    private int returnScreen;
    private int savedGridRows;
    private int savedGridCols;
    private boolean[] hintShown;
    static String[] bankMenuItems;
    static String depositLabel;
    static String withdrawLabel;
    static String takeLoanLabel;
    static String repayLoanLabel;
    static boolean canBorrow;
    static String[] tavernMenuItems;
    static String officersLabel;
    static String newsLabel;
    static String contractLabel;
    static byte[] candidateBonuses;
    static short[] candidateWages;
    static byte[] officerBonuses;
    static short[] officerWages;
    static short[] officerBaseWages;
    static String[] officerTypeNames;
    static byte[] officerIcons;
    byte officerType;
    private static byte[] eventTypePool;
    static final boolean[] portEventActive = new boolean[45];
    static final int[] portEventDays = new int[45];
    static final byte[] portEventTypes = new byte[45];
    static final short[] portEventParams = new short[45];
    static final short[] occupierTextIds = new short[3];
    static final byte[] shortageGoods = new byte[6];
    static final String[] shortageGoodNames = new String[6];
    static final byte[] fireGoods = new byte[6];
    static final byte[] surplusGoods = new byte[4];
    static final String[] surplusTexts = new String[4];
    static short rumorCount;
    static short[] rumorTextIds;
    static String[] shipyardMenuItems;
    static String refitLabel;
    static String repairLabel;
    static String buyShipLabel;
    static String sellShipLabel;
    private byte titleMenuIndex;
    static boolean soundOn;
    static boolean hintsEnabled;
    private String[] titleMenuItems;
    static String newGameLabel;
    static String tutorialLabel;
    static String exitGameLabel;
    static String onLabel;
    static String offLabel;
    static String musicLabel;
    static String highScoresLabel;
    static String aboutLabel;
    static String loadGameLabel;
    static int titleMenuY;
    private int boardTop;
    private int leftX;
    private int headerHeight;
    private int cellWidth;
    private int cellHeight;
    private int rowCount;
    private int colCount;
    private static byte maxStatRows;
    private int shipX;
    private int shipY;
    private int destX;
    private int destY;
    private int voyageTime;
    static String[] shipStatNames;
    static byte[] shipStatOrder;
    static short[] playerStats;
    static short[] enemyStats;
    static short[] shipSpecs;
    static byte shipType;
    static byte enemyShipType;
    static byte shipyardIndex;
    static String[] shipNames;
    static short[] shipIcons;
    static short[] cargo;
    static int gold;
    static int[] bankAmounts;
    static int[] deposits;
    static int[] loans;
    static byte[] interestRates;
    static long[] loanStartTimes;
    private byte missionFrom;
    private byte missionTo;
    private byte missionType;
    private int missionReward;
    private int missionStartDay;
    private byte missionDays;
    private byte missionGood;
    private short missionAmount;
    private boolean missionStageDone;
    private boolean missionActive;
    private boolean bonusPending;
    private static final byte[] missionTypes = new byte[4];
    static byte shipWidth;
    static byte shipLength;
    static int enemyX;
    static int enemyY;
    static int heading;
    static int enemyHeading;
    static int speed;
    static int enemySpeed;
    static int scrollX;
    static int scrollY;
    static Image seaImage;
    static Graphics seaGraphics;
    static byte arcRadius;
    static byte firingRange;
    static byte originX;
    static byte originY;
    static byte[] modelData;
    private short tick;
    private long playerReloadTimer;
    private long enemyReloadTimer;
    private long steeringHoldTimer;
    private byte lastTurnSign;
    private boolean steeringHeld;
    private boolean boardingPossible;
    static int escapeDistance;
    static int battleIdleTime;
    // Tangent of 5-degree steps, scaled by 256
    private static int[] tangentTable = {Integer.MIN_VALUE, Integer.MIN_VALUE, -2926, -1451, -955, -703, -548, -443, -365, -305,
            -255, -214, -179, -147, -119, -93, -68, -45, -22, 0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443,
            548, 703, 955, 1451, 2926, Integer.MAX_VALUE};
    /**
     * 38 entries. Index 19 is 0 degrees and each step is 5 degrees, so index 28 (45 degrees) holds
     * 255. The ends hold the int limits from 90 degrees outward.
     */
    private static int angleCount = tangentTable.length;
    private boolean repaintPending;
    private byte softKeyWidth;
    static short[] portPositions;
    static int portDataLength;
    static long knownPortMask;
    static byte baseX;
    static short mapWidth;
    static byte baseY;
    static short mapHeight;
    private boolean[] encounterCells;
    static String[] portNames;
    static byte[] portRegions;
    private byte[] route;
    static Image portImage;
    private int pointerX;
    private int pointerY;
    private long portSnapTime;
    private byte currentPort;
    private long keyHoldTime;
    private boolean keyJustPressed;
    private boolean keyHandled;
    static String[] goodNames;
    static String[] goodPhrases;
    static short[] goodBasePrices;
    static byte[] goodIcons;
    static short[] buildingMarkers = new short[24];
    private byte buildingIndex;
    static short[] priceFactors;
    static short[] marketPrices;
    static short[] marketStock;
    private Hashtable listStateCache = new Hashtable<>();
    private byte listIndex;
    private byte listScroll;
    private long currentTime;
    private String monthCode;
    private int dayOfMonth;
    private int year;
    /**
     * February is always 28 days here; the table has no leap day.
     */
    private static final byte[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final String[] MONTH_CODES = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    static byte rankLevel;
    static String[] rankNames;
    static int[] rankScores;
    static byte[] creditPercents;
    static byte[] eventChances;
    private static Random random;
    private long frameDelta;
    private boolean tutorialMode;
    private boolean tutorialFinished;
    private boolean tutorialEncounter;
    private boolean tutorialRank;
    private byte tutorialStep;
    private int[] tutorialScreens;
    static String quantityLabel;
    static int modelInset;
    static String autosaveLabel;
    static String emptySlotLabel;
    static String fontCharset;
    static byte letterCellWidth;
    static byte cursorPos;
    static byte cursorLine;
    static byte marginX;
    static byte columnSpacing;
    static byte rowSpacing;
    static byte firstRow;
    static boolean scoreEntryMode;
    static String playerName;
    static String nameChars;
    static short[][] letterRows;
    static Object[] highScores;
    // Pairs of sine and cosine values, scaled by 256
    static short[] sinCosTable = {0, 256, 22, 255, 44, 252, 66, 247, 87, 240, 108, 232, 127, 221, 146, 209, 164, 196, 181, 181,
            196, 164, 209, 146, 221, 128, 232, 108, 240, 87, 247, 66, 252, 44, 255, 22, 256, 0, 255, -22, 252, -44, 247,
            -66, 240, -87, 232, -108, 221, -127, 209, -146, 196, -164, 181, -181, 164, -196, 146, -209, 127, -221, 108,
            -232, 87, -240, 66, -247, 44, -252, 22, -255, 0, -256, -22, -255, -44, -252, -66, -247, -87, -240, -108,
            -232, -127, -221, -146, -209, -164, -196, -181, -181, -196, -164, -209, -146, -221, -128, -232, -108, -240,
            -87, -247, -66, -252, -44, -255, -22, -256, 0, -255, 22, -252, 44, -247, 66, -240, 87, -232, 108, -221, 128,
            -209, 146, -196, 164, -181, 181, -164, 196, -146, 209, -128, 221, -108, 232, -87, 240, -66, 247, -44, 252,
            -22, 255};
    private static Hashtable textChunks;
    static char fallbackChar;
    private static int[] glyphWidths;
    private static String glyphChars;
    private static Image ingameImage;
    private static Image interfaceImage;
    private static Image shipImage;
    static short[] cellGrid;
    private static int pathGridWidth;
    private static int pathGridHeight;
    static int bufferMode;
    static int bufferWidth;
    static int bufferHeight;
    static int bitsPerPixel;
    static byte[] pixelBuffer;
    static int defaultPixel = 0;

    TradeCanvas() {
        this.setFullScreenMode(true);
    }

    private static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        }
        if (high < low) {
            return Integer.MIN_VALUE;
        }
        // The result lies in low to high - 1, so randomRange(3, 7) yields 3, 4, 5 or 6. high
        // itself comes back only when it equals low. A reversed range gives Integer.MIN_VALUE
        // instead of throwing.
        return Math.abs(random.nextInt()) % (high - low) + low;
    }

    private static boolean rollChance(int chance, int max) {
        // True for chance out of max outcomes, so rollChance(25, 100) succeeds on rolls 0 to 24.
        // With max 0 the roll is always 0, so any positive chance succeeds.
        if (randomRange(0, max) < chance) {
            return true;
        }
        return false;
    }

    /**
     * Reads in 1024-byte chunks. Any failure is swallowed and the bytes read so far are returned.
     * A missing resource, for which getResourceAsStream gives null, therefore yields an empty
     * array, not an exception.
     */
    private synchronized byte[] readResource(String path) {
        byte[] buffer = new byte[1024];
        InputStream is = getClass().getResourceAsStream(path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            is.close();
            bos.flush();
            bos.close();

        } catch (Exception e) {
        }
        return bos.toByteArray();
    }

    private synchronized void loadMusic() {
        mainMusic = readResource("/main.mid");
        asiaMusic = readResource("/portAsia.mid");
        africaMusic = readResource("/portAfrica.mid");
        europeMusic = readResource("/portEurope.mid");
        shotSound = readResource("/shot.mid");
        positiveSound = readResource("/positive.mid");
        negativeSound = readResource("/negative.mid");
        battleMusic = readResource("/beforeBattle.mid");

        try {
            // This player only checks that MIDI playback can be created. If it throws,
            // musicAvailable turns false and every music method does nothing from then on. The
            // first playMusic call that gets past its path check closes and replaces it.
            player = Manager.createPlayer(new ByteArrayInputStream(shotSound), "audio/midi");

        } catch (Exception e) {
            musicAvailable = false;
        }

    }

    // Switches to the given track; the track already loaded is not reloaded.

    private void playMusic(String path, int loopCount) {

        if (musicAvailable) {
            try {
                // A null path, or the path of the track already loaded, changes nothing.
                if (path != null && (currentPath == null || !currentPath.equals(path))) {
                    byte[] track = null;
                    if (path.equals("/beforeBattle")) {
                        track = battleMusic;
                    } else if (path.equals("/main")) {
                        track = mainMusic;
                        // backgroundPath is set only for the main and port themes, never for battle music
                        // or the short effects. It keeps the last background track while an effect
                        // plays.
                        backgroundPath = path;
                    } else if (path.equals("/portAsia")) {
                        track = asiaMusic;
                        backgroundPath = path;
                    } else if (path.equals("/portAfrica")) {
                        track = africaMusic;
                        backgroundPath = path;
                    } else if (path.equals("/portEurope")) {
                        track = europeMusic;
                        backgroundPath = path;
                    } else if (path.equals("/positive")) {
                        track = positiveSound;
                    } else if (path.equals("/negative")) {
                        track = negativeSound;
                    } else if (path.equals("/shot")) {
                        track = shotSound;
                    }

                    try {
                        // The old player is closed before the new one is created, so only one
                        // player is kept at a time.
                        if (player != null) {
                            player.close();
                        }
                        player = null;
                        ByteArrayInputStream bais = new ByteArrayInputStream(track);
                        player = Manager.createPlayer(bais, "audio/midi");
                        player.setLoopCount(loopCount);
                        player.realize();
                        bais.close();
                    } catch (IllegalArgumentException e) {
                        // setLoopCount can reject a count with IllegalArgumentException. When a
                        // negative (endless) count was refused, the new player is kept with 50
                        // repeats instead, and the path and count are still recorded below.
                        if (loopCount < 0 && player != null) {
                            player.setLoopCount(50);
                        }
                    }

                    currentPath = path;
                    currentLoopCount = loopCount;
                }
            } catch (Exception e) {
            }
        }
    }

    private void resumeMusic() {

        // Music stays off when bits 0x600000 of screenId equal exactly 0x200000. OR-ing 0x40000000
        // changes both sides alike, since 1075838976 is 0x40200000.
        if (musicAvailable && (screenId & 0x600000 | 0x40000000) != 1075838976) {
            try {
                if (player != null && soundOn) {
                    // Media time is in microseconds. A track other than the main theme that is
                    // still marked started and has run past 0.4 s is stopped and rewound before it
                    // starts again. The main theme carries on from where it was.
                    if (player.getState() == Player.STARTED && player.getMediaTime() > 400000L && !currentPath.equals("/main")) {
                        player.stop();
                        player.setMediaTime(0L);
                    }
                    player.start();
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(300L);
                } catch (Exception _ex) {
                }
                rebuildMusic();
            }
        }
    }

    private void pauseMusic() {

        if (musicAvailable) {
            try {
                if (player != null) {
                    player.stop();
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(300L);
                } catch (Exception _ex) {
                }
                rebuildMusic();
            }
        }
    }

    // Recreates the player of the current track after it failed. currentPath is cleared so that
    // playMusic gets past its same-path check, and put back if the rebuild fails.
    private void rebuildMusic() {
        String path = currentPath;
        currentPath = null;
        playMusic(path, currentLoopCount);
        if (currentPath == null) {
            currentPath = path;
        }
    }

    private static short cellToX(byte cell) {
        // Cell 5 with baseX 10 lands at x 20.
        return (short) ((cell << 1) + baseX);
    }

    private static short cellToY(byte cell) {
        return (short) ((cell << 1) + baseY);
    }

    private static byte xToCell(int screenX) {
        // Each cell is two pixels wide, so with baseX 10, x 20 and x 21 both map to cell 5. The
        // subtraction happens before the shift. Pixels left of baseX give negative cells, and
        // the byte cast wraps cells above 127.
        return (byte) (screenX - baseX >> 1);
    }

    private static byte yToCell(int screenY) {
        return (byte) (screenY - baseY >> 1);
    }

    private void initMetrics() {
        // Reads the sprite sheets, deskHeight, the glyph of fallbackChar and boardTop, so init
        // calls it only after these are loaded and boardTop is set.
        viewHeight = (short) (screenHeight - deskHeight);
        lineHeight = ingameSprites[charToGlyph(fallbackChar, true)].fourth;
        boxY = (byte) (screenHeight / 7);
        maxBoxHeight = (short) (screenHeight - boxY - 6);
        boxMargin = (byte) lineHeight;
        // With the default height 208 and lineHeight 10, boxY is 29 and maxBoxHeight is 173.
        // maxVisibleLines is then (173 - 20 - 40) / 11 = 10.
        maxVisibleLines = (byte) ((maxBoxHeight - boxMargin * 2 - lineHeight * 4) / (lineHeight + 1));
        boxPadding = (byte) textWidth(String.valueOf(fallbackChar));
        rowBlockHeight = (byte) (lineHeight * 3);
        maxListRows = (byte) ((viewHeight - 3) / (rowBlockHeight + 3));
        headerHeight = shipSprites[0].fourth + lineHeight;
        maxStatRows = (byte) ((screenHeight - boardTop - headerHeight - deskHeight - 6) / (lineHeight + 3) - 1);
        // The width is split into sevenths, less the width of interface sprite 1. On a 176-pixel
        // screen that is 25 minus the sprite width.
        softKeyWidth = (byte) (screenWidth / 7 - interfaceSprites[1].third);
    }

    private static void initEventTypes() {
        eventTypePool = new byte[12];
        for (int i = 0; i < 3; i++) {
            eventTypePool[i] = 16;
            eventTypePool[i + 3] = 32;
            eventTypePool[i + 6] = 48;
        }
        for (int i = 0; i < 1; i++) {
            eventTypePool[9 + i] = 49;
            eventTypePool[9 + i + 1] = 33;
            eventTypePool[9 + i + 2] = 17;
        }
    }

    private void initMissionTypes() {
        missionActive = false;
        missionTypes[0] = 17;
        missionTypes[1] = 33;
        missionTypes[2] = 49;
        missionTypes[3] = 2;
    }

    // Empty high score rows (name, byte, score) and the grid of letters for entering a name.

    private void initTextGrid() {
        highScores = new Object[30];
        for (int row = 0; row < 10; row++) {
            // Each row takes three slots: row*3 holds the name, row*3+1 the Byte and row*3+2 the
            // Integer. These defaults are in place before loadHighScores runs.
            highScores[row * 3] = new char[8];
            for (int i = 0; i < 8; i++) {
                ((char[]) highScores[row * 3])[i] = "--------".charAt(i);
            }
            highScores[row * 3 + 1] = new Byte((byte) 0);
            highScores[row * 3 + 2] = new Integer(0);
        }
        loadHighScores();
        // letterCellWidth is twice the width of fallbackChar followed by "1".
        letterCellWidth = (byte) (textWidth(new StringBuffer().append(String.valueOf(fallbackChar)).append(1).toString()) * 2);
        marginX = (byte) (leftX + 3 + textWidth(String.valueOf(fallbackChar)));
        // At most five columns, fewer when the width between the two marginX margins cannot
        // hold five letterCellWidth units.
        int nmax = Math.min(5, (screenWidth - marginX * 2) / letterCellWidth);
        // This is the number of rows needed at nmax letters per row, rounded up. 26 letters with
        // nmax 5 give 25 / 5 + 1 = 6 rows. Only the last row is shorter; here it holds 26 - 25 = 1
        // letter.
        letterRows = new short[(nameChars.length() - 1) / nmax + 1][];
        columnSpacing = (byte) ((screenWidth - marginX * 2) / nmax);
        // Rows share the height left under the header and above the desk, but are never shorter
        // than one text line plus a pixel.
        rowSpacing = (byte) Math.max(lineHeight + 1, (screenHeight - headerHeight - boardTop - deskHeight - 3) / letterRows.length);
        for (int i = 0; i < letterRows.length; i++) {
            if (i < letterRows.length - 1) {
                letterRows[i] = new short[nmax];
            } else {
                letterRows[i] = new short[nameChars.length() - i * nmax];
            }
            for (int j = 0; j < letterRows[i].length; j++) {
                // Cells hold the glyph indices returned by charToGlyph, not characters.
                letterRows[i][j] = charToGlyph(nameChars.charAt(i * nmax + j), true);
            }
        }
    }

    final void init() {
        random = new Random();
        backgroundImage = null;
        imageCache = new Hashtable<>();
        spriteTables = new Hashtable<>();
        loadSpriteSheets("/gfx.obj");
        ingameSprites = loadSprites("/ingame.png");
        interfaceSprites = loadSprites("/interface.png");
        shipSprites = loadSprites("/ship.png");
        loadImages();
        // The lookup tables are dropped once the sprite sheets and images are loaded. A later
        // loadSprites or loadImages call would find them null.
        spriteTables = null;
        imageCache = null;
        try {
            deskImage = Image.createImage("/desk.png");
            deskHeight = deskImage.getHeight();
            deskWidth = deskImage.getWidth();
        } catch (Exception e) {
        }
        loadSettings();
        loadMusic();
        loadResources();
        setFontCharset(fontCharset, ingameSprites);
        initEventTypes();
        // leftX is 7.3% of the width plus 3, and integer division truncates: 176 * 73 / 1000 = 12,
        // so leftX is 15. boardTop is 208 * 38 / 1000 = 7 plus 3, so 10.
        leftX = screenWidth * 73 / 1000 + 3;
        boardTop = screenHeight * 38 / 1000 + 3;
        loadMap();
        hintShown = new boolean[13];
        for (int i = 0; i < 13; i++) {
            hintShown[i] = false;
        }
        hintsEnabled = false;
        tutorialMode = false;
        initSaveSlots();
        initMetrics();
        initPorts();
        loadTownPrices();
        initStats();
        initMissionTypes();
        initRanks();
        // Uses lineHeight, headerHeight, leftX and fallbackChar, so it runs after initMetrics and
        // after leftX is set.
        initTextGrid();
        initShipModel();
        placeEncounterCells();
        openTitleMenu();
    }

    // Ten ship types with 15 values each.

    private static void initStats() {
        playerStats = new short[15];
        cargo = new short[12];
        enemyStats = new short[15];
        shipSpecs = new short[150];
        // Type t fills shipSpecs[t*15] to shipSpecs[t*15+14]. In every block, offset 1 is offset
        // 13 plus (offset 3 minus offset 5), and offsets 12 and 14 copy offsets 11 and 2. For type
        // 1 that gives 7 + (3 - 2) = 8. These copies are made once here, so a later change to a
        // source offset does not carry over.
        shipSpecs[0] = 50;
        shipSpecs[10] = 0;
        shipSpecs[3] = 2;
        shipSpecs[5] = 2;
        shipSpecs[4] = 2;
        shipSpecs[11] = 60;
        shipSpecs[12] = shipSpecs[11];
        shipSpecs[8] = 10;
        shipSpecs[9] = 20;
        shipSpecs[13] = 7;
        shipSpecs[1] = (short) (shipSpecs[13] + (shipSpecs[3] - shipSpecs[5]));
        shipSpecs[2] = 100;
        shipSpecs[14] = shipSpecs[2];
        shipSpecs[6] = 8;
        shipSpecs[7] = 5;
        shipSpecs[15] = 70;
        shipSpecs[25] = 0;
        shipSpecs[18] = 3;
        shipSpecs[20] = 2;
        shipSpecs[19] = 2;
        shipSpecs[26] = 80;
        shipSpecs[27] = shipSpecs[26];
        shipSpecs[23] = 15;
        shipSpecs[24] = 25;
        shipSpecs[28] = 7;
        shipSpecs[16] = (short) (shipSpecs[28] + (shipSpecs[18] - shipSpecs[20]));
        shipSpecs[17] = 90;
        shipSpecs[29] = shipSpecs[17];
        shipSpecs[21] = 10;
        shipSpecs[22] = 7;
        shipSpecs[30] = 50;
        shipSpecs[40] = 0;
        shipSpecs[33] = 3;
        shipSpecs[35] = 2;
        shipSpecs[34] = 2;
        shipSpecs[41] = 100;
        shipSpecs[42] = shipSpecs[41];
        shipSpecs[38] = 17;
        shipSpecs[39] = 35;
        shipSpecs[43] = 8;
        shipSpecs[31] = (short) (shipSpecs[43] + (shipSpecs[33] - shipSpecs[35]));
        shipSpecs[32] = 100;
        shipSpecs[44] = shipSpecs[32];
        shipSpecs[36] = 15;
        shipSpecs[37] = 10;
        shipSpecs[45] = 130;
        shipSpecs[55] = 0;
        shipSpecs[48] = 5;
        shipSpecs[50] = 3;
        shipSpecs[49] = 2;
        shipSpecs[56] = 140;
        shipSpecs[57] = shipSpecs[56];
        shipSpecs[53] = 30;
        shipSpecs[54] = 45;
        shipSpecs[58] = 8;
        shipSpecs[46] = (short) (shipSpecs[58] + (shipSpecs[48] - shipSpecs[50]));
        shipSpecs[47] = 80;
        shipSpecs[59] = shipSpecs[47];
        shipSpecs[51] = 25;
        shipSpecs[52] = 15;
        shipSpecs[60] = 120;
        shipSpecs[70] = 0;
        shipSpecs[63] = 7;
        shipSpecs[65] = 5;
        shipSpecs[64] = 2;
        shipSpecs[71] = 190;
        shipSpecs[72] = shipSpecs[71];
        shipSpecs[68] = 48;
        shipSpecs[69] = 55;
        shipSpecs[73] = 9;
        shipSpecs[61] = (short) (shipSpecs[73] + (shipSpecs[63] - shipSpecs[65]));
        shipSpecs[62] = 75;
        shipSpecs[74] = shipSpecs[62];
        shipSpecs[66] = 20;
        shipSpecs[67] = 16;
        shipSpecs[75] = 130;
        shipSpecs[85] = 0;
        shipSpecs[78] = 9;
        shipSpecs[80] = 6;
        shipSpecs[79] = 2;
        shipSpecs[86] = 200;
        shipSpecs[87] = shipSpecs[86];
        shipSpecs[83] = 60;
        shipSpecs[84] = 65;
        shipSpecs[88] = 9;
        shipSpecs[76] = (short) (shipSpecs[88] + (shipSpecs[78] - shipSpecs[80]));
        shipSpecs[77] = 70;
        shipSpecs[89] = shipSpecs[77];
        shipSpecs[81] = 35;
        shipSpecs[82] = 28;
        shipSpecs[90] = 180;
        shipSpecs[100] = 0;
        shipSpecs[93] = 10;
        shipSpecs[95] = 8;
        shipSpecs[94] = 2;
        shipSpecs[101] = 230;
        shipSpecs[102] = shipSpecs[101];
        shipSpecs[98] = 70;
        shipSpecs[99] = 50;
        shipSpecs[103] = 13;
        shipSpecs[91] = (short) (shipSpecs[103] + (shipSpecs[93] - shipSpecs[95]));
        shipSpecs[92] = 80;
        shipSpecs[104] = shipSpecs[92];
        shipSpecs[96] = 25;
        shipSpecs[97] = 20;
        shipSpecs[105] = 220;
        shipSpecs[115] = 0;
        shipSpecs[108] = 13;
        shipSpecs[110] = 10;
        shipSpecs[109] = 2;
        shipSpecs[116] = 280;
        shipSpecs[117] = shipSpecs[116];
        shipSpecs[113] = 90;
        shipSpecs[114] = 70;
        shipSpecs[118] = 9;
        shipSpecs[106] = (short) (shipSpecs[118] + (shipSpecs[108] - shipSpecs[110]));
        shipSpecs[107] = 70;
        shipSpecs[119] = shipSpecs[107];
        shipSpecs[111] = 40;
        shipSpecs[112] = 30;
        shipSpecs[120] = 260;
        shipSpecs[130] = 0;
        shipSpecs[123] = 14;
        shipSpecs[125] = 10;
        shipSpecs[124] = 2;
        shipSpecs[131] = 310;
        shipSpecs[132] = shipSpecs[131];
        shipSpecs[128] = 120;
        shipSpecs[129] = 80;
        shipSpecs[133] = 10;
        shipSpecs[121] = (short) (shipSpecs[133] + (shipSpecs[123] - shipSpecs[125]));
        shipSpecs[122] = 70;
        shipSpecs[134] = shipSpecs[122];
        shipSpecs[126] = 50;
        shipSpecs[127] = 35;
        shipSpecs[135] = 290;
        shipSpecs[145] = 0;
        shipSpecs[138] = 15;
        shipSpecs[140] = 11;
        shipSpecs[139] = 2;
        shipSpecs[146] = 370;
        shipSpecs[147] = shipSpecs[146];
        shipSpecs[143] = 150;
        shipSpecs[144] = 90;
        shipSpecs[148] = 11;
        shipSpecs[136] = (short) (shipSpecs[148] + (shipSpecs[138] - shipSpecs[140]));
        shipSpecs[137] = 75;
        shipSpecs[149] = shipSpecs[137];
        shipSpecs[141] = 70;
        shipSpecs[142] = 50;

        shipIcons = new short[10];

        // A permutation of 0 to 9 that swaps 4 and 5. Position 7 holds 9, position 8 holds 7 and
        // position 9 holds 8; every other position holds its own index.
        shipIcons[1] = 1;
        shipIcons[0] = 0;
        shipIcons[6] = 6;
        shipIcons[2] = 2;
        shipIcons[3] = 3;
        shipIcons[4] = 5;
        shipIcons[8] = 7;
        shipIcons[5] = 4;
        shipIcons[9] = 8;
        shipIcons[7] = 9;

        candidateBonuses = new byte[405];
        candidateWages = new short[405];

        officerBaseWages = new short[3];
        officerBaseWages[0] = 5;
        officerBaseWages[1] = 5;
        officerBaseWages[2] = 5;

        // On the first call officerIcons, officerBonuses and officerWages are still null here.
        // They are created only after randomizeOfficers returns.
        randomizeOfficers();

        officerIcons = new byte[3];
        officerIcons[2] = 24;
        officerIcons[1] = 98;
        officerIcons[0] = 23;

        officerBonuses = new byte[3];
        officerWages = new short[3];
    }

    private static void initSaveSlots() {
        saveStoreNames = new String[5];
        saveStoreNames[0] = "trader0";
        saveStoreNames[1] = "trader1";
        saveStoreNames[2] = "trader2";
        saveStoreNames[3] = "trader3";
        // Index 4 is the automatic slot, which only the load list shows: the save list has four
        // rows, one fewer than these names.
        saveStoreNames[4] = "traderauto";
    }

    /**
     * This builds the port tables for 45 ports, indexed 0 to 44.
     */
    private static void initPorts() {
        // port positions as x/y pairs
        portDataLength = 90;
        // portPositions holds x/y pairs, so port p sits at indices 2p and 2p + 1, and the length 90 is
        // 45 * 2.
        portPositions = new short[portDataLength];
        portPositions[0] = cellToX((byte)39);
        portPositions[1] = cellToY((byte)14);
        portPositions[2] = cellToX((byte)26);
        portPositions[3] = cellToY((byte)16);
        portPositions[4] = cellToX((byte)26);
        portPositions[5] = cellToY((byte)20);
        portPositions[6] = cellToX((byte)17);
        portPositions[7] = cellToY((byte)19);
        portPositions[8] = cellToX((byte)10);
        portPositions[9] = cellToY((byte)16);
        portPositions[10] = cellToX((byte)13);
        portPositions[11] = cellToY((byte)14);
        portPositions[12] = cellToX((byte)9);
        portPositions[13] = cellToY((byte)23);
        portPositions[14] = cellToX((byte)10);
        portPositions[15] = cellToY((byte)26);
        portPositions[16] = cellToX((byte)8);
        portPositions[17] = cellToY((byte)28);
        portPositions[18] = cellToX((byte)1);
        portPositions[19] = cellToY((byte)33);
        portPositions[20] = cellToX((byte)1);
        portPositions[21] = cellToY((byte)38);
        portPositions[22] = cellToX((byte)9);
        portPositions[23] = cellToY((byte)37);
        portPositions[24] = cellToX((byte)12);
        portPositions[25] = cellToY((byte)33);
        portPositions[26] = cellToX((byte)16);
        portPositions[27] = cellToY((byte)33);
        portPositions[28] = cellToX((byte)18);
        portPositions[29] = cellToY((byte)34);
        portPositions[30] = cellToX((byte)30);
        portPositions[31] = cellToY((byte)30);
        portPositions[32] = cellToX((byte)27);
        portPositions[33] = cellToY((byte)33);
        portPositions[34] = cellToX((byte)23);
        portPositions[35] = cellToY((byte)36);
        portPositions[36] = cellToX((byte)29);
        portPositions[37] = cellToY((byte)39);
        portPositions[38] = cellToX((byte)27);
        portPositions[39] = cellToY((byte)43);
        portPositions[40] = cellToX((byte)18);
        portPositions[41] = cellToY((byte)41);
        portPositions[42] = cellToX((byte)11);
        portPositions[43] = cellToY((byte)42);
        portPositions[44] = cellToX((byte)6);
        portPositions[45] = cellToY((byte)44);
        portPositions[46] = cellToX((byte)6);
        portPositions[47] = cellToY((byte)50);
        portPositions[48] = cellToX((byte)8);
        portPositions[49] = cellToY((byte)53);
        portPositions[50] = cellToX((byte)13);
        portPositions[51] = cellToY((byte)54);
        portPositions[52] = cellToX((byte)16);
        portPositions[53] = cellToY((byte)62);
        portPositions[54] = cellToX((byte)28);
        portPositions[55] = cellToY((byte)65);
        portPositions[56] = cellToX((byte)32);
        portPositions[57] = cellToY((byte)61);
        portPositions[58] = cellToX((byte)33);
        portPositions[59] = cellToY((byte)56);
        portPositions[60] = cellToX((byte)35);
        portPositions[61] = cellToY((byte)52);
        portPositions[62] = cellToX((byte)37);
        portPositions[63] = cellToY((byte)47);
        portPositions[64] = cellToX((byte)36);
        portPositions[65] = cellToY((byte)40);
        portPositions[66] = cellToX((byte)50);
        portPositions[67] = cellToY((byte)49);
        portPositions[68] = cellToX((byte)52);
        portPositions[69] = cellToY((byte)56);
        portPositions[70] = cellToX((byte)51);
        portPositions[71] = cellToY((byte)52);
        portPositions[72] = cellToX((byte)51);
        portPositions[73] = cellToY((byte)60);
        portPositions[74] = cellToX((byte)56);
        portPositions[75] = cellToY((byte)56);
        portPositions[76] = cellToX((byte)56);
        portPositions[77] = cellToY((byte)53);
        portPositions[78] = cellToX((byte)62);
        portPositions[79] = cellToY((byte)47);
        portPositions[80] = cellToX((byte)61);
        portPositions[81] = cellToY((byte)43);
        portPositions[82] = cellToX((byte)63);
        portPositions[83] = cellToY((byte)42);
        portPositions[84] = cellToX((byte)72);
        portPositions[85] = cellToY((byte)46);
        portPositions[86] = cellToX((byte)74);
        portPositions[87] = cellToY((byte)49);
        portPositions[88] = cellToX((byte)79);
        portPositions[89] = cellToY((byte)52);
        // These tile coordinates repeat those given to cellToX and cellToY above, in the same
        // port order, so the two lists must be changed together.
        setPixel(39, 14, 1);
        setPixel(26, 16, 1);
        setPixel(26, 20, 1);
        setPixel(17, 19, 1);
        setPixel(10, 16, 1);
        setPixel(13, 14, 1);
        setPixel(9, 23, 1);
        setPixel(10, 26, 1);
        setPixel(8, 28, 1);
        setPixel(1, 33, 1);
        setPixel(1, 38, 1);
        setPixel(9, 37, 1);
        setPixel(12, 33, 1);
        setPixel(16, 33, 1);
        setPixel(18, 34, 1);
        setPixel(30, 30, 1);
        setPixel(27, 33, 1);
        setPixel(23, 36, 1);
        setPixel(29, 39, 1);
        setPixel(27, 43, 1);
        setPixel(18, 41, 1);
        setPixel(11, 42, 1);
        setPixel(6, 44, 1);
        setPixel(6, 50, 1);
        setPixel(8, 53, 1);
        setPixel(13, 54, 1);
        setPixel(16, 62, 1);
        setPixel(28, 65, 1);
        setPixel(32, 61, 1);
        setPixel(33, 56, 1);
        setPixel(35, 52, 1);
        setPixel(37, 47, 1);
        setPixel(36, 40, 1);
        setPixel(50, 49, 1);
        setPixel(52, 56, 1);
        setPixel(51, 52, 1);
        setPixel(51, 60, 1);
        setPixel(56, 56, 1);
        setPixel(56, 53, 1);
        setPixel(62, 47, 1);
        setPixel(61, 43, 1);
        setPixel(63, 42, 1);
        setPixel(72, 46, 1);
        setPixel(74, 49, 1);
        setPixel(79, 52, 1);
        // Ports 0 to 17 get 0, port 18 gets 2, ports 19 to 30 get 1, and ports 31 to 44 get 2.
        portRegions = new byte[45];
        portRegions[0] = 0;
        portRegions[1] = 0;
        portRegions[2] = 0;
        portRegions[3] = 0;
        portRegions[4] = 0;
        portRegions[5] = 0;
        portRegions[6] = 0;
        portRegions[7] = 0;
        portRegions[8] = 0;
        portRegions[9] = 0;
        portRegions[10] = 0;
        portRegions[11] = 0;
        portRegions[12] = 0;
        portRegions[13] = 0;
        portRegions[14] = 0;
        portRegions[15] = 0;
        portRegions[16] = 0;
        portRegions[17] = 0;
        portRegions[18] = 2;
        portRegions[19] = 1;
        portRegions[20] = 1;
        portRegions[21] = 1;
        portRegions[22] = 1;
        portRegions[23] = 1;
        portRegions[24] = 1;
        portRegions[25] = 1;
        portRegions[26] = 1;
        portRegions[27] = 1;
        portRegions[28] = 1;
        portRegions[29] = 1;
        portRegions[30] = 1;
        portRegions[31] = 2;
        portRegions[32] = 2;
        portRegions[33] = 2;
        portRegions[34] = 2;
        portRegions[35] = 2;
        portRegions[36] = 2;
        portRegions[37] = 2;
        portRegions[38] = 2;
        portRegions[39] = 2;
        portRegions[40] = 2;
        portRegions[41] = 2;
        portRegions[42] = 2;
        portRegions[43] = 2;
        portRegions[44] = 2;
        deposits = new int[45];
        loans = new int[45];
        // There are three loan regions, one per interest rate. The rates are assigned out of index
        // order, giving 15, 25 and 20 for indices 0, 1 and 2.
        loanStartTimes = new long[3];
        interestRates = new byte[3];
        interestRates[0] = 15;
        interestRates[2] = 20;
        interestRates[1] = 25;
    }

    private static void initShipModel() {
        shipWidth = (byte)(screenWidth / 22);
        // modelInset is taken from the even width before the bump below, so this order matters.
        // With the default 176-pixel screen, shipWidth is 176 / 22 = 8, modelInset is (8 - 2) /
        // 3 = 2, and shipWidth then becomes 9. Swapping the two steps would give modelInset (9 -
        // 2) / 3 = 2 here, but the results differ for other widths.
        modelInset = (shipWidth - 2) / 3;
        if(shipWidth % 2 == 0)
            ++shipWidth;
        shipLength = (byte)(screenWidth / 8);
        // The byte casts cap the screen size. arcRadius stays within 127 only while shipLength
        // is at most 91, that is, while screenWidth is below 736. At 176 the values are
        // shipLength 22 and arcRadius 22 * 7 / 5 = 30.
        arcRadius = (byte)(shipLength * 7 / 5);
        // sinCosTable entries are used with a shift of 8 here and below, so shifting arcRadius
        // left by 8 before the divide keeps the quotient in whole pixels.
        firingRange = (byte)((arcRadius << 8) / sinCosTable[11]);
        originX = 0;
        // At shipLength 22, this gives (22 - 2 - 7 >> 1) + 7 - 11 = 2.
        originY = (byte)((shipLength - 2 - shipLength / 3 >> 1) + shipLength / 3 - shipLength / 2);
        // This is 1.5 times the screen width, so 176 gives 176 * 384 >> 8 = 264.
        escapeDistance = screenWidth * 384 >> 8;
        // modelData holds 58 x/y pairs. Each x is shifted by shipWidth / 2 and each y by
        // shipLength / 2, so the shape is centred on (0, 0). Every entry is cast to a byte and
        // must stay within -128 to 127.
        modelData = new byte[116];
        modelData[0] = (byte)(0 - shipWidth / 2);
        modelData[1] = (byte)(shipLength / 3 - shipLength / 2);
        modelData[2] = (byte)(0 - shipWidth / 2);
        modelData[3] = (byte)(shipLength - 2 - shipLength / 2);
        modelData[4] = (byte)(shipWidth - 1 - shipWidth / 2);
        modelData[5] = (byte)(shipLength / 3 - shipLength / 2);
        modelData[6] = (byte)(shipWidth - 1 - shipWidth / 2);
        modelData[7] = (byte)(shipLength - 2 - shipLength / 2);
        modelData[8] = (byte)(1 - shipWidth / 2);
        modelData[9] = (byte)(shipLength / 3 - 1 - shipLength / 2);
        modelData[10] = (byte)(1 + modelInset - 1 - shipWidth / 2);
        modelData[11] = (byte)(shipLength / 3 - 1 - shipLength / 2);
        modelData[12] = (byte)(shipWidth - 2 - shipWidth / 2);
        modelData[13] = (byte)(shipLength / 3 - 1 - shipLength / 2);
        modelData[14] = (byte)(shipWidth - 2 - modelInset + 1 - shipWidth / 2);
        modelData[15] = (byte)(shipLength / 3 - 1 - shipLength / 2);
        modelData[16] = (byte)(1 + modelInset - shipWidth / 2);
        modelData[17] = (byte)(shipLength / 3 - 2 - shipLength / 2);
        modelData[18] = (byte)(1 + modelInset + (shipWidth - modelInset * 2 - 2 - 1) - shipWidth / 2);
        modelData[19] = (byte)(shipLength / 3 - 2 - shipLength / 2);
        modelData[20] = (byte)(1 - shipWidth / 2);
        modelData[21] = (byte)(shipLength - 2 + 1 - shipLength / 2);
        modelData[22] = (byte)(1 + modelInset - 1 - shipWidth / 2);
        modelData[23] = (byte)(shipLength - 2 + 1 - shipLength / 2);
        modelData[24] = (byte)(shipWidth - 2 - shipWidth / 2);
        modelData[25] = (byte)(shipLength - 2 + 1 - shipLength / 2);
        modelData[26] = (byte)(shipWidth - 2 - modelInset + 1 - shipWidth / 2);
        modelData[27] = (byte)(shipLength - 2 + 1 - shipLength / 2);
        modelData[28] = (byte)(1 + modelInset - shipWidth / 2);
        modelData[29] = (byte)(shipLength - 2 + 2 - shipLength / 2);
        modelData[30] = (byte)(1 + modelInset + (shipWidth - modelInset * 2 - 2 - 1) - shipWidth / 2);
        modelData[31] = (byte)(shipLength - 2 + 2 - shipLength / 2);
        modelData[32] = 0;
        modelData[33] = (byte)(-shipLength >> 1);
        modelData[34] = 0;
        modelData[35] = (byte)(shipLength / 3 - 2 - 1 - shipLength / 2);
        modelData[36] = (byte)(1 - shipWidth / 2);
        modelData[37] = (byte)(shipLength / 3 + 2 - 1 - shipLength / 2);
        modelData[38] = (byte)(shipWidth - 2 - shipWidth / 2);
        modelData[39] = (byte)(shipLength / 3 + 2 - 1 - shipLength / 2);
        modelData[40] = (byte)(-1 - shipWidth / 2);
        modelData[41] = (byte)(shipLength / 3 + 2 - shipLength / 2);
        modelData[42] = (byte)(shipWidth - shipWidth / 2);
        modelData[43] = (byte)(shipLength / 3 + 2 - shipLength / 2);
        modelData[44] = (byte)(0 - shipWidth / 2);
        modelData[45] = (byte)(shipLength / 2 + 2 - shipLength / 2);
        modelData[46] = (byte)(shipWidth - 1 - shipWidth / 2);
        modelData[47] = (byte)(shipLength / 2 + 2 - shipLength / 2);
        modelData[48] = (byte)(-2 - shipWidth / 2);
        modelData[49] = (byte)(shipLength / 2 + 2 + 1 - shipLength / 2);
        modelData[50] = (byte)(shipWidth + 1 - shipWidth / 2);
        modelData[51] = (byte)(shipLength / 2 + 2 + 1 - shipLength / 2);
        modelData[52] = (byte)(1 - shipWidth / 2);
        modelData[53] = (byte)(shipLength - 2 - 2 - shipLength / 2);
        modelData[54] = (byte)(shipWidth - 2 - shipWidth / 2);
        // Entries 60 to 75 are four segments from (originX, originY), each ending at the same
        // diagonal offset of arcRadius scaled by sinCosTable[18].
        modelData[55] = (byte)(shipLength - 2 - 2 - shipLength / 2);
        modelData[56] = (byte)(-1 - shipWidth / 2);
        modelData[57] = (byte)(shipLength - 2 - 2 + 1 - shipLength / 2);
        modelData[58] = (byte)(shipWidth - shipWidth / 2);
        modelData[59] = (byte)(shipLength - 2 - 2 + 1 - shipLength / 2);
        modelData[60] = originX;
        modelData[61] = originY;
        modelData[62] = (byte)(originX + (arcRadius * sinCosTable[18] >> 8));
        modelData[63] = (byte)(originY - (arcRadius * sinCosTable[18] >> 8));
        modelData[64] = originX;
        modelData[65] = originY;
        modelData[66] = (byte)(originX + (arcRadius * sinCosTable[18] >> 8));
        modelData[67] = (byte)(originY + (arcRadius * sinCosTable[18] >> 8));
        modelData[68] = originX;
        modelData[69] = originY;
        modelData[70] = (byte)(originX - (arcRadius * sinCosTable[18] >> 8));
        modelData[71] = (byte)(originY - (arcRadius * sinCosTable[18] >> 8));
        modelData[72] = originX;
        modelData[73] = originY;
        modelData[74] = (byte)(originX - (arcRadius * sinCosTable[18] >> 8));
        modelData[75] = (byte)(originY + (arcRadius * sinCosTable[18] >> 8));
        modelData[76] = (byte)(-(shipWidth >> 1) + 1);
        modelData[77] = (byte)((shipLength >> 1) + 1);
        modelData[78] = (byte)(-(shipWidth >> 1) + 2);
        modelData[79] = (byte)((shipLength >> 1) + 1);
        modelData[80] = (byte)((shipWidth >> 1) - 3);
        modelData[81] = (byte)((shipLength >> 1) + 1);
        modelData[82] = (byte)((shipWidth >> 1) - 3);
        modelData[83] = (byte)((shipLength >> 1) + 1);
        modelData[84] = (byte)((shipWidth >> 1) - 1);
        modelData[85] = (byte)((shipLength >> 1) + 1);
        modelData[86] = (byte)((shipWidth >> 1) - 1);
        modelData[87] = (byte)((shipLength >> 1) + 1);
        modelData[88] = (byte)((shipWidth >> 1) - 2);
        modelData[89] = (byte)((shipLength >> 1) + 2);
        modelData[90] = (byte)((shipWidth >> 1) - 2);
        modelData[91] = (byte)((shipLength >> 1) + 2);
        modelData[92] = (byte)((shipWidth >> 1) - 4);
        modelData[93] = (byte)((shipLength >> 1) + 2);
        modelData[94] = (byte)((shipWidth >> 1) - 4);
        modelData[95] = (byte)((shipLength >> 1) + 2);
        modelData[96] = (byte)((shipWidth >> 1) - 3);
        modelData[97] = (byte)((shipLength >> 1) + 3);
        modelData[98] = (byte)((shipWidth >> 1) - 3);
        modelData[99] = (byte)((shipLength >> 1) + 4);
        modelData[100] = (byte)(-(shipWidth >> 1) + 2);
        modelData[101] = (byte)((shipLength >> 1) + 4);
        modelData[102] = (byte)(-(shipWidth >> 1) + 2);
        modelData[103] = (byte)((shipLength >> 1) + 4);
        modelData[104] = (byte)(-(shipWidth >> 1) + 2);
        modelData[105] = (byte)((shipLength >> 1) + 6);
        modelData[106] = (byte)(-(shipWidth >> 1) + 2);
        modelData[107] = (byte)((shipLength >> 1) + 6);
        modelData[108] = 0;
        modelData[109] = (byte)((shipLength >> 1) + 8);
        modelData[110] = 0;
        modelData[111] = (byte)((shipLength >> 1) + 8);
        modelData[112] = 2;
        modelData[113] = (byte)((shipLength >> 1) + 7);
        modelData[114] = 2;
        modelData[115] = (byte)((shipLength >> 1) + 7);
    }

    /**
     * This fills six parallel arrays indexed by rankLevel. rankScores must stay ascending,
     * starting from 0.
     */
    private static void initRanks() {
        eventChances = new byte[6];
        eventChances[0] = 15;
        eventChances[1] = 30;
        eventChances[2] = 60;
        eventChances[3] = 80;
        eventChances[4] = 100;
        eventChances[5] = 100;
        rankScores = new int[6];
        rankScores[0] = 0;
        rankScores[1] = 70000;
        rankScores[2] = 100000;
        rankScores[3] = 200000;
        rankScores[4] = 300000;
        rankScores[5] = 500000;
        rankNames = new String[6];
        rankNames[0] = getString(233, true);
        rankNames[1] = getString(234, true);
        rankNames[2] = getString(235, true);
        rankNames[3] = getString(236, true);
        rankNames[4] = getString(237, true);
        rankNames[5] = getString(238, true);
        creditPercents = new byte[6];
        creditPercents[0] = 50;
        creditPercents[1] = 60;
        creditPercents[2] = 80;
        creditPercents[3] = 90;
        creditPercents[4] = 100;
        creditPercents[5] = 100;
    }

    private static void loadTownPrices() {
        // The array holds 45 towns times 12 goods, stored town-major: the entry for town t and
        // good g is at t * 12 + g.
        byte[] priceData = new byte[540];
        priceFactors = new short[540];
        marketPrices = new short[540];
        marketStock = new short[540];
        // Calling getClass on a new Object yields Object.class, so the leading slash is needed for
        // the name to resolve from the resource root.
        InputStream stream = (new Object()).getClass().getResourceAsStream("/townPrice.dat");

        try {
            // An IOException is ignored. Any byte not filled stays 0, so that good's price factor
            // becomes the minimum of 382.
            new DataInputStream(stream).readFully(priceData);
            stream.close();
        } catch (IOException e) {
        }

        // The entries are assigned out of index order, but all 12 goods get a value. goodIcons
        // below follows the same pattern.
        goodBasePrices = new short[12];
        goodBasePrices[0] = 40;
        goodBasePrices[4] = 120;
        goodBasePrices[10] = 200;
        goodBasePrices[6] = 250;
        goodBasePrices[3] = 150;
        goodBasePrices[8] = 100;
        goodBasePrices[2] = 30;
        goodBasePrices[9] = 270;
        goodBasePrices[5] = 80;
        goodBasePrices[7] = 100;
        goodBasePrices[1] = 60;
        goodBasePrices[11] = 300;

        for(int town = 0; town < 45; ++town) {
            for(int good = 0; good < 12; ++good) {
                // The & 255 reads each stored byte as 0 to 255, so a price factor is always between
                // 382 and 637. For example, a stored byte of -1 gives 255 + 382 = 637.
                priceFactors[town * 12 + good] = (short)((priceData[town * 12 + good] & 255) + 382);
                // The quantity falls as the price factor rises. It ranges from 76500 / 382 = 200 down to
                // 76500 / 637 = 120.
                marketStock[town * 12 + good] = (short)(76500 / priceFactors[town * 12 + good]);
            }
        }

        goodIcons = new byte[12];
        goodIcons[0] = 0;
        goodIcons[4] = 1;
        goodIcons[10] = 2;
        goodIcons[6] = 3;
        goodIcons[3] = 5;
        goodIcons[8] = 7;
        goodIcons[2] = 8;
        goodIcons[9] = 9;
        goodIcons[5] = 12;
        goodIcons[7] = 6;
        goodIcons[1] = 13;
        goodIcons[11] = 19;
    }

    private void startTutorial() {
        // tutorialMode must be set before resetGame, because resetGame reads it to choose the
        // starting gold and knownPortMask.
        this.tutorialMode = true;
        hintsEnabled = false;
        this.tutorialEncounter = false;
        this.tutorialRank = false;
        this.tutorialFinished = false;
        this.tutorialStep = -1;
        this.tutorialScreens = new int[27];
        this.tutorialScreens[0] = 4;
        this.tutorialScreens[1] = 9;
        this.tutorialScreens[2] = 1290;
        this.tutorialScreens[3] = -2147221504;
        this.tutorialScreens[4] = 1546;
        this.tutorialScreens[5] = 1290;
        this.tutorialScreens[6] = 1802;
        this.tutorialScreens[7] = 1290;
        this.tutorialScreens[8] = 9;
        this.tutorialScreens[9] = 522;
        this.tutorialScreens[10] = 778;
        this.tutorialScreens[11] = 522;
        this.tutorialScreens[12] = 9;
        this.tutorialScreens[13] = 2058;
        this.tutorialScreens[14] = 9;
        this.tutorialScreens[15] = 266;
        this.tutorialScreens[16] = 9;
        this.tutorialScreens[17] = 16777220;
        this.tutorialScreens[18] = 33554436;
        this.tutorialScreens[19] = 5;
        this.tutorialScreens[20] = 16777220;
        this.tutorialScreens[21] = 33554436;
        this.tutorialScreens[22] = 9;
        this.tutorialScreens[23] = 266;
        this.tutorialScreens[24] = 9;
        this.tutorialScreens[25] = 1290;
        this.tutorialScreens[26] = 9;
        this.resetGame();
        // This runs after resetGame and overrides the port-4 start that resetGame sets. The
        // pointer begins at port 0, its position held with 8 fractional bits, while the ship and
        // destination fields hold whole pixels.
        this.pointerX = portPositions[0] << 8;
        this.pointerY = portPositions[1] << 8;
        this.shipX = portPositions[0];
        this.shipY = portPositions[1];
        this.destX = this.shipX;
        this.destY = this.shipY;
        this.currentPort = 0;
        // This repeats the value resetGame chose for the tutorial, so the start stays at 69000
        // even if that branch changes.
        gold = 69000;
    }

    /**
     * This relies on shipSpecs, playerStats, officerBonuses, officerWages and officerBaseWages being allocated
     * elsewhere, and on initPorts and loadTownPrices having run. playerStats needs at least 15
     * slots, and shipSpecs needs 15 per ship type.
     */
    private void resetGame() {
        this.overlayOpen = false;
        this.listStateCache.clear();
        this.listIndex = 0;
        this.listScroll = 0;
        shipType = 0;
        System.arraycopy(shipSpecs, 15 * shipType, playerStats, 0, 15);
        cargo = new short[12];
        officerBonuses[0] = 1;
        officerBonuses[1] = 1;
        officerBonuses[2] = 1;
        // The cost is the base plus one sixth, rounded down, so a base of 60 gives 70.
        officerWages[0] = (short)(officerBaseWages[0] + officerBaseWages[0] / 6);
        officerWages[1] = (short)(officerBaseWages[1] + officerBaseWages[1] / 6);
        officerWages[2] = (short)(officerBaseWages[2] + officerBaseWages[2] / 6);
        this.pointerX = portPositions[8] << 8;
        this.pointerY = portPositions[9] << 8;
        this.shipX = portPositions[8];
        this.shipY = portPositions[9];
        this.destX = this.shipX;
        this.destY = this.shipY;
        this.currentPort = 4;
        this.voyageTime = 0;
        rankLevel = 0;

        int town;
        // For each port, -1 marks an empty slot in the byte, int and short tables, and 0 clears
        // the price and the goods owned.
        for(town = 0; town < 45; ++town) {
            portEventActive[town] = false;
            portEventTypes[town] = -1;
            portEventDays[town] = -1;
            portEventParams[town] = -1;
            deposits[town] = 0;
            loans[town] = 0;

            for(int good = 0; good < 12; ++good) {
                // This must match the formula in loadTownPrices, so a reset restores each town's
                // starting quantity.
                marketStock[town * 12 + good] = (short)(76500 / priceFactors[town * 12 + good]);
            }
        }

        // The loop variable town is reused here to walk the loan regions.
        for(town = 0; town < loanStartTimes.length; ++town) {
            loanStartTimes[town] = 0L;
        }

        rumorCount = 0;
        this.missionType = -1;
        this.missionFrom = -1;
        this.missionTo = -1;
        this.missionReward = -1;
        this.missionStartDay = -1;
        this.missionDays = -1;
        this.missionGood = -1;
        this.missionAmount = -1;
        this.missionStageDone = false;
        this.missionActive = false;
        this.currentTime = 0L;
        this.dayOfMonth = 1;
        this.monthCode = MONTH_CODES[0];
        this.year = 1512;
        // The set bit in knownPortMask matches the start port: bit 0 for port 0, which startTutorial
        // uses in the tutorial, and bit 4 for port 4, which resetGame uses otherwise. A long has
        // room for all 45 ports.
        if(this.tutorialMode) {
            gold = 69000;
            knownPortMask = 1L;
        } else {
            gold = 20000;
            knownPortMask = 16L;
        }

        // The state is set last, so that everything it reads has already been reset.
        this.changeScreen(16777220);
    }

    /**
     * encounterCells is stored row-major with one flag per buffer cell. In the tutorial it stays all
     * false.
     */
    private void placeEncounterCells() {
        int width = bufferWidth;
        this.encounterCells = new boolean[width * bufferHeight];
        if(!this.tutorialMode) {
            // randomly mark cells; the chance depends on the cell's type bits
            for(int row = 0; row < bufferHeight; ++row) {
                for(int col = 0; col < width; ++col) {
                    int cell;
                    // Only cells with bit 0 set can be marked. If both bit 1 and bit 2 are set,
                    // the bit-1 test wins, giving the first argument 768; bit 2 alone gives 512,
                    // and neither gives 256, all against the same 25600.
                    if(((cell = getPixel(col, row)) & 1) != 0) {
                        if((cell & 3) == 3) {
                            this.encounterCells[row * width + col] = rollChance(768, 25600);
                        } else if((cell & 5) == 5) {
                            this.encounterCells[row * width + col] = rollChance(512, 25600);
                        } else {
                            this.encounterCells[row * width + col] = rollChance(256, 25600);
                        }
                    }
                }
            }
        }
    }

  // Handles arrival in the current port: the overdue-loan note, port restrictions and missions.
  private void enterPort() {
    long latestLoanStart = 0L;
    int latestRegion = 0;
    String loanPort = "";
    int regionCount = loanStartTimes.length;
    int portCount = loans.length;
    for (int region = 0; region < regionCount; region++) {
      // 400000 clock units is 20 days at 20000 per day, so only loans older than 20 days count,
      // only in the current port's region, and the newest such loan wins.
      if (currentTime - loanStartTimes[region] > 400000L
          && latestLoanStart < loanStartTimes[region]
          && region == portRegions[currentPort]) {
        latestLoanStart = loanStartTimes[region];
        latestRegion = region;
      }
    }
    // The tutorial ignores overdue loans.
    if (tutorialMode) {
      latestLoanStart = 0L;
      latestRegion = 0;
    }
    // The note names the first port in that region that still holds a loan.
    if (latestLoanStart > 0L) {
      for (int port = 0; port < portCount; port++) {
        if (portRegions[port] == latestRegion && loans[port] != 0) {
          loanPort = portNames[port];
          break;
        }
      }
    }
    // Shown only when this port itself holds no loan.
    if (latestLoanStart > 0L && loans[currentPort] == 0 && latestRegion == portRegions[currentPort]) {
      // Sea screen with the popup bit, so the message appears over the sea.
      changeScreen(16777220);
      showMessage(getString(55, false) + loanPort, okButtons, false, Integer.MIN_VALUE);
    }
    // Flags 17 and 49 end the visit with a message and no trade screen; flag 33 starts a battle
    // unless a mission is active.
    if (portEventTypes[currentPort] == 17) {
      changeScreen(16777220);
      showMessage(getString(143, false) + getString(152, false) + getString(159, false), okButtons, false,
          Integer.MIN_VALUE);
      return;
    }
    if (portEventTypes[currentPort] == 49) {
      changeScreen(16777220);
      showMessage(getString(143, false) + getString(155, false)
          + getString(occupierTextIds[portEventParams[currentPort] >> 8], false)
          + getString(159, false), okButtons, false, Integer.MIN_VALUE);
      return;
    }
    if (portEventTypes[currentPort] == 33 && !missionActive) {
      changeScreen(16777220);
      bonusPending = false;
      pickEnemyShipType(true);
      initBattle();
      showMessage(getString(153, false) + getString(154, false) + ' ' + getString(167, false)
          + getString(159, false), yesNoButtons, false, -2146762752);
      return;
    }
    // Keeps an open note (the loan news above) open over the port view.
    changeScreen(9 | screenId & Integer.MIN_VALUE);
    buildingIndex = 0;
    // Prices for all 12 goods are refreshed on every visit.
    for (int good = 0; good < 12; good++) {
      updateMarketCell(currentPort, good);
    }
    StringBuffer buffer = new StringBuffer();
    checkRankUp(buffer);
    if (bonusPending) {
      // 4500 scaled by a roll around 100 percent; a roll of 100 pays exactly 4500.
      int bonus = 4500 * randomRange(90, 110) / 100;
      if (buffer.length() > 0) {
        buffer.append('\n');
      }
      buffer.append(getString(211, false)).append(getString(212, false)).append(bonus).append(getString(126, false));
      gold += bonus;
      playMusic("/positive", 1);
      resumeMusic();
      bonusPending = false;
    }
    if (missionActive) {
      if (buffer.length() > 0) {
        buffer.append('\n');
      }
      if (currentPort == missionTo) {
        if (missionType == 33) {
          if (!tutorialMode) {
            buffer.append(getString(208, false)).append('\n').append(getString(212, false)).append(missionReward)
                .append(getString(126, false));
          } else {
            buffer.append(getString(301, false));
          }
          gold += missionReward;
          missionType = -1;
          missionText = "";
          missionActive = false;
          playMusic("/positive", 1);
          resumeMusic();
        } else if (missionType == 17) {
          if (cargo[missionGood] > 0) {
            int delivered = Math.min(missionAmount, cargo[missionGood]);
            int value = marketPrices[currentPort * 12 + missionGood] * delivered;
            buffer.append(getString(213, false)).append(' ').append(delivered).append('\n');
            if (missionGood != 8 && missionGood != 1) {
              buffer.append(getString(181, false));
            } else {
              buffer.append(getString(180, false));
            }
            buffer.append(' ').append(goodPhrases[missionGood]).append(':').append(value).append(getString(126, false))
                .append('\n');
            // When cargo covers the whole order the mission closes; otherwise all carried units
            // are handed over and the remainder stays open. Delivered goods are paid at this
            // port's price either way.
            if (missionAmount <= cargo[missionGood]) {
              buffer.append(getString(211, false)).append(getString(212, false)).append(missionReward)
                  .append(getString(126, false));
              gold += missionReward;
              missionActive = false;
              missionType = -1;
              missionText = "";
              cargo[missionGood] -= missionAmount;
              // playerStats[10] is lowered together with cargo so the two stay in step.
              playerStats[10] -= missionAmount;
              missionAmount = 0;
              playMusic("/positive", 1);
              resumeMusic();
            } else {
              missionAmount -= cargo[missionGood];
              buffer.append(getString(210, false)).append(' ').append(missionAmount).append(' ');
              if (missionGood != 8 && missionGood != 1) {
                buffer.append(getString(181, false));
              } else {
                buffer.append(getString(180, false));
              }
              playerStats[10] -= cargo[missionGood];
              cargo[missionGood] = 0;
            }
            gold += value;
          }
        } else if (missionType == 49) {
          // Type 49 takes two legs: reaching missionTo sets missionStageDone, and the reward is
          // paid back at missionFrom.
          missionStageDone = true;
          buffer.append(getText(214, false));
        } else if (missionType == 2 && !missionStageDone) {
          changeScreen(16777220);
          pickEnemyShipType(true);
          initBattle();
          showMessage(getString(153, false) + getString(154, false) + ' ' + getString(167, false)
              + getString(159, false), yesNoButtons, false, -2146762752);
        } else if (missionType == 2 && missionStageDone) {
          buffer.append(getString(211, false)).append(getString(212, false)).append(missionReward)
              .append(getString(126, false));
          gold += missionReward;
          missionType = -1;
          missionText = "";
          missionActive = false;
          playMusic("/positive", 1);
          resumeMusic();
        }
      } else if (currentPort == missionFrom && missionType == 49 && missionStageDone) {
        buffer.append(getString(208, false)).append('\n').append(getString(212, false)).append(missionReward)
            .append(getString(126, false));
        gold += missionReward;
        missionType = -1;
        missionText = "";
        missionActive = false;
        playMusic("/positive", 1);
        resumeMusic();
      }
    } else if (randomRange(0, 100) >= 50 && !tutorialMode) {
      missionType = -1;
    } else {
      // offer a new mission from this port to another one
      missionType = missionTypes[randomRange(0, 4)];
      missionFrom = currentPort;
      missionTo = (byte) randomRange(0, 45);
      // A mission never targets the issuing port; a clash moves the target to the next port,
      // wrapping 44 to 0.
      if (missionTo == missionFrom) {
        missionTo++;
        if (missionTo >= 45) {
          missionTo = 0;
        }
      }
      if (tutorialMode) {
        missionType = 33;
        missionTo = 10;
        // knownPortMask keeps one bit per port; all 45 fit in the long.
        knownPortMask |= 1L << missionTo;
      }
      if (missionType == 33) {
        // Each port of distance adds 3% of the base, scaled by the roll: distance 5 at a roll of
        // 100 gives 2000 + 2000*5*100*3/100/100 = 2300.
        missionReward = 2000 + 2000 * Math.abs(missionTo - missionFrom) * randomRange(90, 110) * 3 / 100 / 100;
        // For the same example, (3 + 5) * 100 / 100 = 8 days.
        missionDays = (byte) ((3 + Math.abs(missionTo - missionFrom)) * randomRange(90, 110) / 100);
      } else if (missionType == 17) {
        missionGood = (byte) randomRange(0, 12);
        missionAmount = (short) (randomRange(3, 16) * 10);
        // Same formula with base 3700: distance 5 at a roll of 100 gives 4255.
        missionReward = 3700 + 3700 * Math.abs(missionTo - missionFrom) * randomRange(90, 110) * 3 / 100 / 100;
        missionDays = (byte) ((4 + Math.abs(missionTo - missionFrom)) * randomRange(90, 110) / 100);
      } else if (missionType == 49) {
        missionReward = 6000 * randomRange(90, 110) / 100;
        missionDays = (byte) (20 * randomRange(90, 110) / 100);
      } else if (missionType == 2) {
        missionReward = 4500 * randomRange(90, 110) / 100;
        missionDays = (byte) ((4 + Math.abs(missionTo - missionFrom)) * randomRange(90, 110) / 100);
      }
    }
    if (buffer.length() > 0) {
      showMessage(buffer.toString(), okButtons, false, Integer.MIN_VALUE);
    }
  }

  private void openMarket() {
    layoutGrid(4, 3);
    changeScreen(266);
    if (isLoanOverdue()) {
      showMessage(getString(75, false), okButtons, false, Integer.MIN_VALUE);
    }
  }

  private void startEncounter() {
    boolean nearLevel = rollChance(1, 2);
    pickEnemyShipType(false);
    // An enemy more than two levels away from shipType is never treated as near level, whatever
    // the coin flip.
    if (shipType - 2 > enemyShipType || shipType + 2 < enemyShipType) {
      nearLevel = false;
    }
    // Clears the danger cell under the ship so the same cell does not start another encounter.
    encounterCells[yToCell(shipY) * bufferWidth + xToCell(shipX)] = false;
    if (tutorialMode && tutorialEncounter) {
      encounterCells = new boolean[mapWidth * bufferHeight];
      enemyShipType = shipType;
      nearLevel = true;
    }
    // Set here because initBattle leaves these two timers alone.
    playerReloadTimer = 501L;
    enemyReloadTimer = 1201L;
    initBattle();
    if (!tutorialMode) {
      if (nearLevel) {
        showMessage(getString(231, false) + ' ' + shipNames[enemyShipType], okButtons, false, -2146172928);
        return;
      }
      showMessage(getString(232, false) + ' ' + shipNames[enemyShipType], yesNoButtons, false, -2146238464);
    }
  }

  private void initBattle() {
    destX = shipX;
    destY = shipY;
    voyageTime = 0;
    // Headings are one of 72 steps, held in fixed point shifted left 15 bits.
    heading = randomRange(0, 72) << 15;
    speed = randomRange(2, computeMaxSpeed(playerStats)) << 8;
    enemyHeading = randomRange(0, 72) << 15;
    // place the enemy away from the middle of the screen
    do {
      enemyY = randomRange(0, viewHeight - shipLength);
      enemyX = randomRange(0, screenWidth - shipWidth);
    } while (Math.abs(enemyX + shipLength) >= Math.abs(screenWidth / 2 - shipLength)
        && Math.abs(enemyX - shipLength) <= Math.abs(screenWidth / 2 + shipLength)
        && Math.abs(enemyY + shipLength) >= Math.abs(viewHeight / 2 - shipLength)
        && Math.abs(enemyY - shipLength) <= Math.abs(viewHeight / 2 + shipLength));
    // Positions are picked in pixels, then stored in fixed point shifted left 17 bits in total.
    enemyX = enemyX << 9 << 8;
    enemyY = enemyY << 9 << 8;
    // shipSpecs holds 15 shorts per ship type; the enemy's row becomes enemyStats.
    System.arraycopy(shipSpecs, enemyShipType * 15, enemyStats, 0, 15);
    // Rolls stat 7 between half its table value and stat 6, and stat 5 between stats 4 and 3.
    enemyStats[7] = (short) randomRange(enemyStats[7] >> 1, enemyStats[6] + 1);
    enemyStats[5] = (short) randomRange(enemyStats[4], enemyStats[3] + 1);
    steeringHoldTimer = 1001L;
    steeringHeld = false;
    lastTurnSign = 0;
    battleIdleTime = 0;
    changeScreen(5);
  }

  private void openSlotMenu(boolean saveMode) {
    this.saveMode = saveMode;
    if (this.saveMode) {
      // Save mode lists up to 4 stores; load mode adds the autosave row.
      slotRowCount = (byte) Math.min(4, maxListRows);
    } else {
      slotRowCount = (byte) (Math.min(4, maxListRows) + 1);
    }
    slotLabels = readSlotLabels();
    layoutGrid(slotRowCount + 1, 1);
    changeScreen(2314);
  }

  private void openNameEntry() {
    playerName = "";
    cursorPos = 0;
    cursorLine = 0;
    layoutGrid(1, 1);
    changeScreen(11);
  }

  private void openHighScores(boolean entryMode) {
    firstRow = 0;
    scoreEntryMode = entryMode;
    // Up to 10 score rows, fewer on short screens.
    layoutGrid(Math.min(10, maxListRows) + 1, 3);
    changeScreen(12);
  }

  // Each score entry takes three slots: name chars, rank and total worth.
  private boolean checkHighScore(boolean insert) {
    boolean qualifies = false;
    // Worth is money plus each port's deposit minus its loan due; entries sort by rank first,
    // then by worth, higher first.
    int total = gold;
    for (byte port = 0; port < 45; port++) {
      total += deposits[port] - computeLoanDue(port);
    }
    int slot = 0;
    while (slot < 10) {
      byte entryRank = ((Byte) highScores[slot * 3 + 1]).byteValue();
      // Skips entries that beat or tie this run, so on a tie the older entry stays above.
      if (entryRank >= rankLevel
          && (entryRank != rankLevel || ((Integer) highScores[slot * 3 + 2]).intValue() >= total)) {
        slot++;
        continue;
      }
      if (insert) {
        // Shifts lower entries down one place and drops the tenth. Name chars are copied into the
        // existing arrays, while rank and worth objects move by reference.
        for (int i = 9; i > slot; i--) {
          System.arraycopy(highScores[(i - 1) * 3], 0, highScores[i * 3], 0, 8);
          highScores[i * 3 + 1] = highScores[(i - 1) * 3 + 1];
          highScores[i * 3 + 2] = highScores[(i - 1) * 3 + 2];
        }
        // Names are cut or padded with spaces to exactly 8 chars.
        for (int i = 0; i < 8; i++) {
          if (i < playerName.length()) {
            ((char[]) highScores[slot * 3])[i] = playerName.charAt(i);
          } else {
            ((char[]) highScores[slot * 3])[i] = ' ';
          }
        }
        highScores[slot * 3 + 1] = new Byte(rankLevel);
        highScores[slot * 3 + 2] = new Integer(total);
      }
      qualifies = true;
      break;
    }
    // Scores are saved whenever insert is true, even if this run did not qualify.
    if (insert) {
      saveHighScores();
    }
    return qualifies;
  }

  private String[] readSlotLabels() {
    String[] labels = new String[slotRowCount];
    int storeCount;
    if (saveMode) {
      storeCount = 4;
    } else {
      storeCount = 5;
    }
    for (int slot = 0; slot < storeCount; slot++) {
      try {
        RecordStore store = RecordStore.openRecordStore(saveStoreNames[slot], false);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        byte[] data = enumeration.nextRecord();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        long savedTime = input.readLong();
        input.close();
        store.closeRecordStore();
        // the saved clock counts 20000 per day; the calendar starts in 1512 and has no leap years
        int day = (int) (savedTime / 20000L + 1L);
        int monthEnd = 0;
        int year = 1512;
        int dayOfMonth = 1;
        String month = MONTH_CODES[0];
        int monthCount = DAYS_PER_MONTH.length;
        while (day > 365) {
          day -= 365;
          year++;
        }
        for (int i = 0; i < monthCount; i++) {
          monthEnd += DAYS_PER_MONTH[i];
          if (day <= monthEnd) {
            // Day within the month: for day 60 in March, 60 - 90 + 31 = 1.
            dayOfMonth = day - monthEnd + DAYS_PER_MONTH[i];
            month = MONTH_CODES[i];
            break;
          }
        }
        labels[slot] = (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth) + "." + month + "." + year;
      } catch (RecordStoreNotFoundException e) {
        labels[slot] = emptySlotLabel;
      } catch (Exception e) {
        labels[slot] = emptySlotLabel;
      }
    }
    if (!saveMode) {
      // In load mode the last row carries the autosave label in front of its date or empty mark.
      labels[slotRowCount - 1] = autosaveLabel + ' ' + labels[slotRowCount - 1];
    }
    return labels;
  }

  private static void pickEnemyShipType(boolean nearShip) {
    if (nearShip) {
      // A window around shipType, clamped at 0 below and 10 above.
      enemyShipType = (byte) randomRange(Math.max(0, shipType - 2), Math.min(10, shipType + 3));
      return;
    }
    enemyShipType = (byte) randomRange(0, 10);
  }

  private boolean isLoanOverdue() {
    // Same rule as the note in enterPort: a loan here, and the region's loan more than 20 days
    // old.
    if (loans[currentPort] > 0 && currentTime - loanStartTimes[portRegions[currentPort]] > 400000L) {
      return true;
    }
    return false;
  }

  private void checkRankUp(StringBuffer buffer) {
    // Rank worth counts money and deposits without subtracting loans, unlike the high-score
    // total; the tutorial skips rank checks unless tutorialRank is set.
    int total = gold;
    if (!tutorialMode || tutorialRank) {
      for (int port = 0; port < 45; port++) {
        total += deposits[port];
      }
      // Tests from the top rank down, so passing several thresholds at once lands on the highest
      // one and is announced once.
      for (byte newRank = 5; newRank > rankLevel; newRank--) {
        if (total >= rankScores[newRank]) {
          rankLevel = newRank;
          buffer.append(getString(239, false)).append(rankNames[rankLevel]);
          if (rankLevel == 5) {
            buffer.append('\n').append(getString(240, false));
          }
          playMusic("/positive", 1);
          resumeMusic();
          return;
        }
      }
    }
  }

  private synchronized void updateClock() {
    frameDelta = elapsedTime - lastElapsedTime;
    if (frameDelta != 0L) {
      lastElapsedTime = elapsedTime;
    }
    long currentTimeMillis = System.currentTimeMillis();
    // lastTick moves on even while paused, so the paused span is dropped instead of being added to
    // elapsedTime on resume.
    if (lastTick != currentTimeMillis - startMillis) {
      if (!paused) {
        long passed = currentTimeMillis - startMillis - lastTick;
        elapsedTime += passed;
        // && binds tighter than ||, so the slot-menu and overlay exclusions apply only to port
        // sub-screens (low byte 10); the sea (4) and port view (9) always advance currentTime while
        // unpaused.
        if ((screenId & 0xff) == 4 || (screenId & 0xff) == 9
            || (screenId & 0xff) == 10 && (screenId & 0xffff) != 2314 && !overlayOpen) {
          currentTime += passed;
        }
      }
      lastTick = currentTimeMillis - startMillis;
    }
  }

  public final void run() {
    while (this.gameRunning) {
      if (firstFrame) {
        System.currentTimeMillis();
        firstFrame = false;
      }
      handleKeys();
      // Only the exact value 33554436 (0x2000004, sea with bit 25) runs sailing updates; any other
      // sea state leaves the ship still.
      if (screenId == 33554436) {
        updateMovement();
      } else if (screenId == 5 && (screenId & 0x80000000) != Integer.MIN_VALUE) {
        updateShipPhysics();
      }
      repaintPending = true;
      repaint();
      synchronized (this) {
        try {
          // Blocks until paint clears repaintPending, so each logic step is followed by exactly
          // one painted frame; an exception from wait just ends the wait.
          while (repaintPending) {
            wait();
          }
        } catch (Exception e) {}
      }
      updateClock();
      // Same screen test and precedence as updateClock: world updates run at sea, in the port
      // view, and in port sub-screens except the slot menu or an overlay.
      if ((screenId & 0xff) == 4 || (screenId & 0xff) == 9
          || (screenId & 0xff) == 10 && (screenId & 0xffff) != 2314 && !overlayOpen) {
        advanceDay();
      }
      // restart the background music unless a port or main theme is playing
      if (player != null && player.getState() != Player.STARTED && !currentPath.equals("/main")
          && !currentPath.equals("/portAfrica") && !currentPath.equals("/portAsia")
          && !currentPath.equals("/portEurope") && (screenId & 0xff) != 5 && !overlayOpen) {
        playMusic(backgroundPath, -1);
        resumeMusic();
      }
    }
    if (!this.gameRunning) {
      try {
        TraderMidlet.instance.destroyApp(false);
        return;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
  }

  public final void paint(Graphics graphics) {
    render(graphics);
    synchronized (this) {
      // Wakes the game thread waiting in run; it comes after render so the next logic step never
      // overlaps a draw.
      repaintPending = false;
      notifyAll();
    }
  }

  private synchronized void render(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, fullHeight);
    // The pause bit is tested first, so the pause menu replaces whatever screen lies beneath it.
    if ((screenId & 0x40000000) == 1073741824) {
      drawBackground(graphics);
      drawOverlayMenu(graphics);
    } else if ((screenId & 0xff) == 4) {
      drawSeaMap(graphics);
      // 16777220 is 0x1000004: the sea screen with bit 24 set, which adds the popup.
      if ((screenId & 0x1000004) == 16777220) {
        drawPointer(graphics);
      }
    } else if ((screenId & 0xff) == 9) {
      drawPortView(graphics);
    } else if ((screenId & 0xff) == 10) {
      drawBackground(graphics);
      if ((screenId & 0xffff) == 2058) {
        drawBank(graphics);
      } else if ((screenId & 0xffff) == 266) {
        drawBoard(graphics, true, false, true);
        drawMarket(graphics);
      } else if ((screenId & 0xffff) == 522) {
        drawTavern(graphics);
      } else if ((screenId & 0xffff) == 778) {
        drawOfficerTypes(graphics);
      } else if ((screenId & 0xffff) == 1034) {
        drawOfficerList(graphics);
      } else if ((screenId & 0xffff) != 1290 && (screenId & 0x1f0000 | 0x80000000) != -2147221504
          && (screenId & 0x1f0000 | 0x80000000) != -2147155968) {
        if ((screenId & 0xffff) == 1546) {
          drawShipData(graphics);
        } else if ((screenId & 0xffff) == 1802) {
          drawRefit(graphics);
        } else if ((screenId & 0xffff) == 2314) {
          drawSaveSlots(graphics);
        }
      } else {
        drawShipyard(graphics);
      }
    } else if ((screenId & 0xff) == 11) {
      drawBackground(graphics);
      drawNameEntry(graphics);
    } else if ((screenId & 0xff) == 12) {
      drawBackground(graphics);
      drawHighScores(graphics);
    } else if ((screenId & 0xff) == 2) {
      drawBackground(graphics);
      drawTitleMenu(graphics);
    } else if ((screenId & 0xff) == 5) {
      drawBattle(graphics);
    }
    // The message bit is drawn last, on top of any screen.
    if ((screenId & 0x80000000) == Integer.MIN_VALUE) {
      drawDialog(graphics);
    }
  }

  final void start() {
    gameRunning = true;
    thread = new Thread(this);
    thread.start();
    startMillis = System.currentTimeMillis();
    elapsedTime = 0L;
    lastTick = 0L;
  }

  protected final void keyReleased(int keyCode) {
    // Release clears the state only when keyHandled is set, and keyPressed turns that flag off.
    if (keyHandled) {
      keyHoldTime = 0L;
      pressedKey = 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    keyHandled = false;
    keyJustPressed = true;
    int action = 0;
    try {
      // getGameAction throws IllegalArgumentException for an invalid key code; action then stays
      // 0.
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      System.err.println(e.toString());
    }
    if (action == UP) {
      pressedKey = 1;
    } else if (action == DOWN) {
      pressedKey = 2;
    } else if (action == LEFT) {
      pressedKey = 4;
    } else if (action == RIGHT) {
      pressedKey = 8;
    } else if (action == FIRE) {
      pressedKey = 16;
    }
    // number keys and soft keys override the game action
    if (keyCode == KEY_NUM2) {
      pressedKey = 1;
    } else if (keyCode == KEY_NUM8) {
      pressedKey = 2;
    } else if (keyCode == KEY_NUM4) {
      pressedKey = 4;
    } else if (keyCode == KEY_NUM6) {
      pressedKey = 8;
    } else if (keyCode == KEY_NUM5 || keyCode == -5) {
      pressedKey = 16;
    } else if (keyCode == KEY_STAR || keyCode == -6) {
      pressedKey = 32;
    } else if (keyCode == KEY_POUND || keyCode == -7) {
      pressedKey = 64;
    } else if (keyCode == KEY_NUM0) {
      pressedKey = 128;
    }
  }

  private void playOnKey() {
    if (pressedKey == 4 || pressedKey == 8 || pressedKey == 16) {
      resumeMusic();
    }
  }

  final void pause() {
    pauseMusic();
    // No pause screen is shown outside a game (title, its load list, name entry, high scores) or
    // over an overlay.
    if ((screenId & 0xff) != 2 && (screenId & 0xff) != 11 && (screenId & 0xffff) != 2314
        && (screenId & 0xff) != 12 && !overlayOpen) {
      buildMenuLines(1075838976);
    }
  }

  protected final void showNotify() {}

  protected final void hideNotify() {
    // MIDP calls hideNotify when the canvas leaves the display, so the game pauses then.
    pause();
  }

    /**
     * Acts on the key in pressedKey according to the bit fields of screenId. The tests run in a fixed
     * order: open dialog, keys 64 and 128, open overlay menu, back on screens 4 and 2, then the
     * plain screens. The first match wins, so an open dialog takes every key.
     */
    private synchronized void handleKeys() {
        keyHandled = true;
        if (pressedKey != 0) {
            // Keys are handled at most every 300 ms
            if (System.currentTimeMillis() - keyHoldTime >= 300) {
                if ((screenId & 0x80000000) == 0x80000000) {
                    // Dialog: move the selection, confirm with the select key
                    if (pressedKey == 4) {
                        --selectedButton;
                    } else if (pressedKey == 8) {
                        ++selectedButton;
                    } else if (pressedKey == 2) {
                        ++scrollOffset;
                    } else if (pressedKey == 1) {
                        --scrollOffset;
                    }

                    selectedButton = (byte) clamp(selectedButton, 0, messageButtons.length - 1);
                    // The upper bound is messageLineCount - maxVisibleLines. For example, 8 items with
                    // maxVisibleLines 5 keep the offset in 0 to 3.
                    scrollOffset = (byte) clamp(scrollOffset, 0, messageLineCount - maxVisibleLines);
                    // A select that comes within 600 ms of messageOpenTime is dropped, not deferred,
                    // because pressedKey is cleared after this block either way.
                    if (lastTick - messageOpenTime > 600) {
                        if (pressedKey == 16) {
                            // The bits 0x1f0000 tell which dialog was answered
                            if ((screenId & 0x1f0000 | 0x80000000) == -2147418112) {

                                clearState(-2147418112);

                                if (selectedButton == 0) {
                                    exitGame();

                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147352576) {

                                clearState(-2147352576);

                                if (selectedButton == 0) {
                                    returnToTitle();
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147287040) {

                                clearState(-2147287040);

                                if (selectedButton == 0) {
                                    buyShip();
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147221504) {
                                // Ids 4 and 5 clear before their action, like ids 1 to 3, so the
                                // result message that sellShip/repairShip open stays up.
                                clearState(-2147221504);
                                if (selectedButton == 0) {
                                    sellShip();
                                }

                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147155968) {
                                clearState(-2147155968);
                                if (selectedButton == 0) {
                                    repairShip();
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146697216 && missionType != -1) {
                                if (selectedButton == 0) {

                                    acceptContract();
                                } else {
                                    missionText = "";
                                }
                                clearState(-2146697216);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2147090432
                                    || (screenId & 0x1f0000 | 0x80000000) == -2147024896
                                    || (screenId & 0x1f0000 | 0x80000000) == -2146959360
                                    || (screenId & 0x1f0000 | 0x80000000) == -2146893824) {
                                if (selectedButton == 0) {

                                    commitBankAction();
                                } else if (selectedButton == 1) {
                                    openBank();
                                }
                                // The argument is 0x801F0000, which is the whole id field plus the
                                // dialog bit. One call therefore serves ids 6 to 9, instead of
                                // each id's own value.
                                clearState(-2145452032);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146369536) {
                                clearState(-2146369536);
                                if (selectedButton == 0) {
                                    applyShipStats(enemyStats, enemyShipType);
                                }
                                // Either answer to id 17 ends in map state 0x01000004; only the
                                // first choice applies enemyStats.
                                changeScreen(0x01000004);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146435072) {
                                clearState(-2146435072);
                                openNameEntry();
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2145976320) {
                                clearState(-2145976320);
                                openNameEntry();
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146566144) {
                                clearState(-2146566144);
                                enterPort();
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146631680) {
                                clearState(-2146631680);

                                changeScreen(0x01000004);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146304000) {
                                clearState(-2146304000);

                                changeScreen(0x01000004);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146238464) {
                                clearState(-2146238464);
                                if (selectedButton == 1) {
                                    changeScreen(0x01000004);
                                } else if (hintsEnabled && !hintShown[12]) {
                                    hintShown[12] = true;
                                    showMessage(getString(271, false), okButtons,
                                            true, 0x80000000);
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146172928) {
                                clearState(-2146172928);

                                if (hintsEnabled && !hintShown[12]) {
                                    hintShown[12] = true;
                                    showMessage(getString(271, false), okButtons,
                                            true, 0x80000000);
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146041856) {
                                clearState(-2146041856);
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146762752) {
                                clearState(-2146762752);
                                if (selectedButton == 1) {
                                    changeScreen(0x01000004);
                                }
                            } else if ((screenId & 0x1f0000 | 0x80000000) == -2146107392) {

                                clearState(-2146107392);

                                if (selectedButton == 0) {
                                    hintsEnabled = true;
                                    // A fresh array clears every flag, so one-time messages such
                                    // as 271 can appear again. resetGame below runs for either
                                    // answer.
                                    hintShown = new boolean[13];
                                } else {
                                    hintsEnabled = false;
                                }

                                resetGame();
                            } else if ((screenId & 0x80000000) == 0x80000000) {
                                clearState(0x80000000);
                                if (tutorialMode && tutorialFinished) {
                                    returnToTitle();
                                }
                            }
                        }
                    }
                    pressedKey = 0;
                } else if (pressedKey == 64 && (screenId & 0xFF) != 2 && (screenId & 0xFF) != 11
                        && (screenId & 0xFFFF) != 2314
                        && (screenId & 0xFF) != 12 && !overlayOpen) {
                    buildMenuLines(1077936128);
                } else if (pressedKey == 128 && (screenId & 0xFF) != 2 && (screenId & 0xFF) != 11
                        && (screenId & 0xFFFF) != 2314 && (screenId & 0xFF) != 12 && !overlayOpen) {
                    pauseMusic();
                    paused = true;
                    buildMenuLines(1075838976);
                } else if ((screenId & 0x40000000) == 1073741824) {
                    // Menu opened over the current screen

                    if (pressedKey == 0x20) {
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

                                resumeMusic();
                            }
                        }

                    } else if (pressedKey == 1) {

                        --listIndex;
                    } else if (pressedKey == 2) {

                        listIndex++;
                    } else if (pressedKey == 16) {

                        if (((screenId & 0x600000) | 0x40000000) == (1077936128)) {

                            if (listIndex == 6) {
                                clearState(1077936128);
                            } else if (listIndex == 1) {
                                // Falls back to text 165 when newsText is null or empty. The
                                // fallback is stored, so it stays for later views.
                                if (newsText == null || newsText.equals("")) {
                                    newsText = getString(165, false);
                                }

                                showMessage(getString(247, false) + ":" + '\n' + newsText, okButtons, false, 0x80000000);
                            } else if (listIndex == 0) {
                                // Also replaced when missionType is -1, so without a contract
                                // text 195 always shows.
                                if (missionText == null || missionText.equals("") || missionType == -1) {
                                    missionText = getString(195, false);
                                }
                                showMessage(getString(247, false) + ":" + '\n' + missionText, okButtons, false, 0x80000000);

                            } else if (listIndex == 5) {
                                StringBuffer b = new StringBuffer();
                                if (shipType != -1) {
                                    if (playerStats[10] == 0) {
                                        b.append(getText(249, false));
                                    } else {
                                        b.append(getText(248, false));
                                        b.append(':');
                                        // cargo and goodNames must hold at least 12 entries;
                                        // only positive amounts are listed.
                                        for (int i = 0; i < 12; ++i) {
                                            if (cargo[i] > 0) {
                                                b.append('\n');
                                                b.append(goodNames[i]);
                                                b.append(" - ");
                                                b.append(cargo[i]);
                                            }
                                        }
                                    }
                                } else {
                                    b.append(getText(56, false));
                                }
                                showMessage(b.toString(), okButtons, false, 0x80000000);
                            } else if (listIndex == 4) {
                                StringBuffer b = new StringBuffer(
                                        getString(57, false));
                                b.append(':').append('\n');
                                b.append(getString(250, false));
                                b.append(rankNames[rankLevel]);
                                // officerTypeNames, officerBonuses and officerWages must hold at least 3
                                // entries.
                                for (int i = 0; i < 3; ++i) {
                                    b.append('\n');
                                    b.append(TradeCanvas.officerTypeNames[i]);
                                    b.append(": +");
                                    b.append(officerBonuses[i]);
                                    b.append("% ");
                                    b.append(getText(23 + i, false));
                                    b.append(' ');
                                    b.append(getText(110, false));
                                    b.append(' ');
                                    b.append(officerWages[i]);
                                    b.append(' ');
                                    b.append(getText(126, false));
                                }
                                showMessage(b.toString(), okButtons, false, 0x80000000);
                            } else if (listIndex == 3) {

                                // Market
                                if (shipType != -1) {

                                    returnScreen = screenId;
                                    openShipList();
                                    // Set after openShipList, so this value replaces any shipyardIndex
                                    // that openShipList leaves.
                                    shipyardIndex = shipType;
                                } else {
                                    showMessage(getString(56, false), okButtons, false, 0x80000000);
                                }
                            } else if (listIndex == 2) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(getText(305, false)).append('\n');
                                boolean foundBus = false;
                                boolean found = false;
                                // loans, deposits and portNames must each hold at least 45
                                // entries. A list with no positive entry gets its own fallback
                                // line.
                                for (int po = 0; po < 45; ++po) {
                                    if (loans[po] > 0) {
                                        foundBus = true;
                                        buffer.append(portNames[po]).append(':').append(loans[po]).append('\n');
                                    }
                                }
                                if (!foundBus) {
                                    buffer.append(getText(303, false)).append('\n');
                                }
                                buffer.append(getText(306, false)).append('\n');
                                for (byte po = 0; po < 45; ++po) {
                                    if (deposits[po] > 0) {
                                        found = true;
                                        buffer.append(portNames[po]).
                                               append(':').
                                               append(deposits[po]).
                                               append('\n');
                                    }
                                }
                                if (!found) {
                                    buffer.append(getText(304, false)).append('\n');
                                }
                                showMessage(buffer.toString(), okButtons, false, 0x80000000);
                            }
                        } else if (((screenId & 0x600000) | 0x40000000) == (1075838976)) {
                            if (listIndex == 0) {// Help
                                String d = null;

                                // If no case matches, d stays null and is passed to showMessage as
                                // is. This includes screen 1034 with officerType outside 0 to 2.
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

                                } else if ((screenId & 0xFFFF) == 1034 && officerType == 0) {

                                    d = getString(267, false);

                                } else if ((screenId & 0xFFFF) == 1034 && officerType == 1) {

                                    d = getString(268, false);

                                } else if ((screenId & 0xFFFF) == 1034 && officerType == 2) {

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

                                showMessage(d, okButtons, true, 0x80000000);
                            } else if (listIndex == 2) {
                                // Opens dialog id 2, the same one the back key opens on screen 4;
                                // the first choice calls returnToTitle.
                                showMessage(getString(37, false) + '?', yesNoButtons, false,
                                        -2147352576);
                            } else if (listIndex == 1) {

                                if ((screenId & 0xff) == 5) {
                                    showMessage(getString(251, false), okButtons, false, 0x80000000);
                                } else {

                                    if (!tutorialMode) {

                                        returnScreen = screenId;
                                        openSlotMenu(true);
                                    } else {
                                        showMessage(getString(300, false), okButtons, false, 0x80000000);
                                    }
                                }
                            } else if (listIndex == 4) {
                                toggleMusic();
                            } else if (listIndex == 3) {

                                clearState(1075838976);
                                if (currentPath.equals("/main") ||
                                        currentPath.equals("/portAfrica") ||
                                        currentPath.equals("/portAsia") ||
                                        currentPath.equals("/portEurope")) {
                                    resumeMusic();
                                }
                            }
                        }
                    }

                    int t = Math.min(maxListRows, overlayMenuCount);
                    clampScroll(overlayMenuCount, (byte) t);

                    pressedKey = 0;

                } else if ((screenId & 0xff) == 4 && pressedKey == 32 || (screenId & 0xff)
                        == 2 && pressedKey == 32) {
                    if ((screenId & 0xFF) != 2) {
                        showMessage(getString(37, false) + '?', yesNoButtons, false,
                                -2147352576);
                    } else {
                        showMessage(getString(36, false), yesNoButtons,
                                false, -2147418112);
                    }

                    pressedKey = 0;

                } else if ((screenId & 0xff) == 5) {

                    if (pressedKey == 8) {
                        // The compound assignment narrows the long product back to int without a
                        // check. The change is 1.2 times frameDelta times the estimate, multiplied
                        // before dividing to keep the fraction. For example, frameDelta 50 and an
                        // estimate of 10 give 600.
                        heading += frameDelta * computeTurnRate(playerStats) * 120 / 100;
                        battleIdleTime = 0;
                    } else if (pressedKey == 4) {
                        heading -= frameDelta * computeTurnRate(playerStats) * 120 / 100;
                        battleIdleTime = 0;
                    } else if (pressedKey == 1 || pressedKey == 2) {
                        if (pressedKey == 1) {
                            speed += frameDelta;
                        } else {
                            speed -= frameDelta;
                        }
                        battleIdleTime = 0;
                    } else if (pressedKey == 0x10) {
                        fireShot(true);
                        battleIdleTime = 0;
                    } else if (pressedKey == 0x20) {
                        if (boardingPossible) {
                            boardEnemy(true);
                            battleIdleTime = 0;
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
                    if (pressedKey == 2) {
                        firstRow++;
                    } else if (pressedKey == 1) {
                        --firstRow;
                    }
                    // With maxListRows 4, the first visible row ranges over 0 to 6; with 10 or
                    // more it stays 0. Select or back restarts the game.
                    firstRow = (byte) clamp(firstRow, 0, 10 - Math.min(10, maxListRows));
                    if (pressedKey == 16 || pressedKey == 32) {
                        returnToTitle();
                    }
                } else if ((screenId & 0xff) == 11) {
                    // Name entry
                    if (pressedKey == 32 && playerName.length() > 0) {
                        playerName = playerName.substring(0,
                                playerName.length() - 1);
                    } else if (pressedKey == 64 && playerName.length() > 0) {
                        checkHighScore(true);
                        openHighScores(true);
                    }
                    if (pressedKey == 16) {
                        // Index of the selected character over all rows
                        int i = cursorPos;
                        for (int u = 0; u < cursorLine; ++u) {
                            i += letterRows[u].length;
                        }
                        // Names are capped at 8 characters; further select presses add nothing.
                        if (playerName.length() < 8) {
                            playerName = playerName + nameChars.charAt(i);
                        }
                    }
                    if (pressedKey == 1 || pressedKey == 2) {
                        byte b = cursorLine;
                        if (pressedKey == 1) {
                            if (cursorLine > 0) {
                                --cursorLine;
                            }
                        } else if (pressedKey == 2) {
                            if (cursorLine < letterRows.length - 1) {
                                ++cursorLine;
                            }
                        }
                        int i;
                        // b still holds the old row. Moving between rows of different length
                        // shifts the column by half the length difference. The shift >> rounds
                        // toward negative infinity, so going from a 10-long row to an 8-long one
                        // lowers cursorPos by 1, and going from 7 to 10 raises it by 2. The result
                        // is then clamped into the new row.
                        if ((i = letterRows[b].length - letterRows[cursorLine].length) != 0) {
                            cursorPos -=
                                    i >> 1;
                            if (cursorPos < 0) {
                                cursorPos = 0;
                            } else if (cursorPos >=
                                       letterRows[cursorLine].length) {
                                cursorPos = (byte) (letterRows[cursorLine].length -
                                                    1);
                            }
                        }
                    }

                    if (pressedKey == 8) {
                        if (cursorPos < letterRows[cursorLine].length - 1) {
                            cursorPos++;
                        }
                    } else if (pressedKey == 4) {
                        if (cursorPos > 0) {
                            --cursorPos;
                        }
                    }
                } else if ((screenId & 0xff) == 2) {
                    // Main menu
                    playOnKey();

                    if (pressedKey == 4) {
                        --titleMenuIndex;
                    } else if (pressedKey == 8) {
                        titleMenuIndex++;
                    }

                    titleMenuIndex = (byte) clamp(titleMenuIndex, 0, titleMenuItems.length - 1);

                    if (pressedKey == 16) {
                        // Entries are recognised by label text, so the labels in titleMenuItems must
                        // differ from one another.
                        if ((titleMenuItems[titleMenuIndex]).equals(newGameLabel)) {
                            showMessage(getString(274, false), yesNoButtons, true, -2146107392);
                        } else if ((titleMenuItems[titleMenuIndex]).equals(tutorialLabel)) {
                            startTutorial();
                        } else if ((titleMenuItems[titleMenuIndex]).equals(loadGameLabel)) {
                            openSlotMenu(false);
                        } else if (titleMenuItems[titleMenuIndex].equals(aboutLabel)) {
                            showMessage(getString(314, false), okButtons, false, 0x80000000);
                        } else if (titleMenuItems[titleMenuIndex].equals(exitGameLabel)) {
                            showMessage(getString(36, false), yesNoButtons, false, -2147418112);
                        } else if (titleMenuItems[titleMenuIndex].equals(highScoresLabel)) {
                            openHighScores(false);
                        } else if (titleMenuItems[titleMenuIndex].equals(
                                musicLabel)) {
                            toggleMusic();
                        }
                    }

                    pressedKey = 0;
                } else if ((screenId & 0x1000004) == 0x1000004) {
                    // Map
                    if (pressedKey == 16) {

                        byte a = xToCell(destX);
                        byte b = yToCell(destY);
                        // Pointer coordinates carry 8 fraction bits; pointerX 0x1280 is pixel 18.
                        byte c = xToCell(pointerX >> 8);
                        byte d = yToCell(pointerY >> 8);

                        // A path is built only when both the chosen cell and the ship's cell are
                        // passable and the sea joins them; otherwise select does nothing.
                        if (this.isPassable(a, b)
                                && this.isPassable(c, d)
                                && (route = findPath(cellGrid, a, b, c, d)) != null) {
                            // The ship is put on the last destination, and the pointer's cell
                            // becomes the new destination.
                            shipX = destX;
                            shipY = destY;
                            destX = cellToX(xToCell(pointerX >> 8));
                            destY = cellToY(yToCell(pointerY >> 8));

                            // lastTick is taken relative to startMillis; the 600 ms dialog test
                            // compares against this value.
                            lastTick = System.currentTimeMillis() - startMillis;
                            changeScreen(0x02000004);
                        }
                    } else {
                        movePointer();
                    }
                } else if ((screenId & 0xff) == 9) {

                    if (pressedKey == 8) {
                        ++this.buildingIndex;
                    } else if (pressedKey == 4) {
                        --this.buildingIndex;
                    } else if (pressedKey == 0x20) {
                        if (shipType != -1) {

                            if (changeScreen(0x01000004) != -1) {

                                returnScreen = screenId;
                                if (!tutorialMode) {
                                    // The autosave goes into the last slot, saveStoreNames.length - 1.
                                    // It happens only when changeScreen did not return -1 and the
                                    // tutorial is off.
                                    saveGame((byte) (saveStoreNames.length - 1));
                                }
                            }
                        } else {
                            showMessage(getString(56, false), okButtons,
                                        false, 0x80000000);
                        }
                    } else if (pressedKey == 0x10) {
                        if (this.buildingIndex == 0) {
                            openBank();
                        } else if (this.buildingIndex == 1) {
                            if (shipType != -1) {
                                openMarket();
                            } else {
                                showMessage(getString(56, false),
                                        okButtons,
                                        false, 0x80000000);
                            }
                        } else if (this.buildingIndex == 2) {
                            if (shipType != -1) {
                                openTavern();
                            } else {
                                showMessage(getString(56, false),
                                        okButtons,
                                        false, 0x80000000);
                            }

                        } else if (this.buildingIndex == 3) {

                            openShipyard();
                        }

                    }
                    // Arrows and select never arrive in one call, so the select branch always sees
                    // a value already clamped to 0 to 3.
                    buildingIndex = (byte) clamp(this.buildingIndex, 0, 3);

                    pressedKey = 0;
                } else if ((screenId & 0x000000ff) == 0x0000000a) {

                    if (pressedKey == 32) {
                        if ((screenId & 0xFFFF) == 1546 && !overlayOpen || (screenId & 0xFFFF) == 1802) {
                            openShipyard();
                        } else if ((screenId & 0xFFFF) == 1546) {
                            returnToScreen();
                        } else if ((screenId & 0xFFFF) == 2314) {
                            if (saveMode) {
                                returnToScreen();
                            } else {
                                returnToTitle();
                            }

                        } else if ((screenId & 0xFFFF) == 778) {
                            openTavern();
                        } else if ((screenId & 0xFFFF) == 1034) {
                            openOfficers();
                        } else if ((screenId & 0x1c000000) != 0) {
                            openBank();

                        } else {
                            changeScreen(9);

                            if ((screenId & 0x000000ff) == 9) {
                                StringBuffer b = new StringBuffer();

                                checkRankUp(b);
                                if (b.length() > 0) {
                                    showMessage(b.toString(), okButtons,
                                            false,
                                            0x80000000);
                                }
                            }
                        }
                    } else {
                        if (pressedKey == 1) {
                            --listIndex;
                        } else if (pressedKey == 2) {
                            listIndex++;
                        }
                        if ((screenId & 0xFFFF) == 2058) {

                            if ((screenId & 0x0400080a) == 0x0400080a
                                    || (screenId & 0x0800080a) == 0x0800080a
                                    || (screenId & 0x1000080a) == 0x1000080a) {
                                // An amount is being entered: undo the selection move
                                if (pressedKey == 1) {
                                    listIndex++;
                                } else if (pressedKey == 2) {
                                    listIndex--;
                                }
                            } else {
                                clampScroll((byte) 3, (byte) 3);
                            }

                            if (pressedKey == 16) {
                                // A zero limit returns to sub-screen 2058 without a dialog.
                                // Otherwise the confirm dialog gets id 7 here, 6 in the next mode
                                // and 8 in the third; ids 6 to 9 are all answered through
                                // commitBankAction.
                                if ((screenId & 0x0400080a) == 0x0400080a) {

                                    if (bankAmounts[1] != 0) {
                                        showMessage(getString(51, false) + ' ' + bankAmounts[1] + getString(126, false) + "?", yesNoButtons, false, -2147024896);
                                    } else {
                                        changeScreen(2058);
                                    }
                                } else if ((screenId & 0x0800080a) == 0x0800080a) {

                                    if (bankAmounts[0] != 0) {
                                        showMessage(getString(52, false) + ' ' + bankAmounts[0] + getString(126, false) + "?", yesNoButtons, false, -2147090432);
                                    } else {
                                        changeScreen(2058);
                                    }
                                } else if ((screenId & 0x1000080a) == 0x1000080a) {

                                    // Runs only when loans[currentPort] is 0. In the tutorial,
                                    // a zero bankAmounts[2] leaves the screen as it is, and
                                    // the dialog has only okButtons and no question mark.
                                    if (loans[currentPort] == 0) {
                                        if (tutorialMode) {
                                            if (bankAmounts[2] != 0) {
                                                showMessage(getString(53, false) + ' ' + bankAmounts[2] + getString(126, false), okButtons, false, -2146959360);
                                            }
                                        } else {
                                            if (bankAmounts[2] != 0) {
                                                showMessage(getString(53, false) + ' ' + bankAmounts[2] + getString(139, false) + 20 + getString(140, false) + interestRates[portRegions[currentPort]] + getString(141, false) + '?', yesNoButtons, false, -2146959360);
                                            } else {
                                                changeScreen(2058);
                                            }
                                        }
                                    }
                                } else if (bankMenuItems[listIndex].equals(
                                        depositLabel) && gold > 0) {
                                    changeScreen(0x0400080a);

                                } else if ((bankMenuItems[
                                        listIndex]).equals(withdrawLabel) &&
                                        deposits[currentPort] > 0) {
                                    changeScreen(0x0800080a);
                                } else if ((bankMenuItems[listIndex].equals(
                                        takeLoanLabel)) && canBorrow) {
                                    changeScreen(0x1000080a);
                                } else if (bankMenuItems[listIndex].equals(
                                        repayLoanLabel)) {
                                    // The amount-entry bit 0x10000000 is set first. With gold
                                    // below computeLoanDue, the bank opens again and text 10 is
                                    // shown instead of dialog 9.
                                    changeScreen(0x1000080a);
                                    if (gold >= computeLoanDue(currentPort)) {
                                        showMessage(getString(54, false), yesNoButtons, false, -2146893824);
                                    } else {
                                        openBank();
                                        showMessage(getString(10, false), okButtons, false, 0x80000000);
                                    }
                                }
                            }

                            if ((pressedKey == 8 || pressedKey == 4) && ((screenId & 0x1000080a) == 0x1000080a
                                    || (screenId & 0x0400080a) == 0x0400080a
                                    || (screenId & 0x0800080a) == 0x0800080a)) {
                                adjustBankAmount();
                                pressedKey = 0;
                            }
                        } else if ((screenId & 0xFFFF) == 266) {
                            clampScroll((byte) 12, (byte) 3);
                            // Right buys only while the loan here is not overdue; left always sells.
                            if ((pressedKey == 8) && !isLoanOverdue() || (
                                    pressedKey == 4)) {
                                updateCargo();
                            }
                        } else if ((screenId & 0xFFFF) == 522) {
                            clampScroll((byte) 3, (byte) 3);
                            if (pressedKey == 16) {
                                if (tavernMenuItems[listIndex].equals(newsLabel)) {
                                    this.showNews(
                                            getString(166, false) + '\n');
                                } else if (tavernMenuItems[listIndex].equals(
                                        contractLabel)) {
                                    showContract();
                                } else if (tavernMenuItems[listIndex].equals(
                                    officersLabel)) {
                                    openOfficers();
                                }
                            }

                        } else if ((screenId & 0xFFFF) == 778) {

                            clampScroll((byte) 3, (byte) 3);

                            if (pressedKey == 16) {
                                openOfficerList();

                            }
                        } else if ((screenId & 0xFFFF) == 1034) {
                            clampScroll((byte) 3, (byte) 3);

                            if (pressedKey == 16) {
                                hireOfficer();
                            }
                        } else if ((screenId & 0xFFFF) == 1290) {
                            if (isLoanOverdue()) {
                                // While the loan here is overdue, the selection is pinned to the
                                // last entry, and only sellShipLabel still responds below.
                                listIndex = (byte) (shipyardMenuItems.length - 1);
                            }
                            int maxShow = Math.min(maxListRows, shipyardMenuItems.length);
                            clampScroll(((byte) 4), (byte) (maxShow));
                            if (pressedKey == 16) {
                                if (shipyardMenuItems[listIndex].equals(
                                        refitLabel) &&
                                        !isLoanOverdue()) {
                                    if (shipType != -1) {
                                        openRefit();
                                    } else {
                                        showMessage(
                                                getString(56, false),
                                                okButtons, false, 0x80000000);
                                    }

                                } else if (shipyardMenuItems[listIndex].equals(repairLabel) && !isLoanOverdue()) {
                                    if (shipType != -1) {
                                        showRepairPrompt();
                                    } else {
                                        showMessage(getString(56, false), okButtons, false, 0x80000000);
                                    }
                                } else if (shipyardMenuItems[listIndex].equals(buyShipLabel) && !isLoanOverdue()) {
                                    openShipList();
                                } else if (shipyardMenuItems[listIndex].equals(sellShipLabel)) {
                                    showSellShipPrompt();
                                }
                            }
                        } else if ((screenId & 0xFFFF) == 1546) {

                            // The top start index leaves room for maxStatRows rows. For example, 12
                            // bytes with 5 slots allow 0 to 7.
                            listIndex = (byte) clamp(listIndex, 0, shipStatOrder.length - Math.min(maxStatRows, shipStatOrder.length));
                            if (pressedKey == 8 && !overlayOpen) {
                                ++shipyardIndex;
                            } else if (pressedKey == 4 && !overlayOpen) {
                                --shipyardIndex;
                            } else if (pressedKey == 16 && !overlayOpen) {
                                showBuyShipPrompt();
                            } else if (pressedKey == 16 && overlayOpen) {
                                returnToScreen();

                            }
                            // Wrap around within 0..9
                            if (shipyardIndex < 0) {
                                shipyardIndex = 9;
                            } else if (shipyardIndex >= 10) {
                                shipyardIndex = 0;
                            }
                            pressedKey = 0;
                        } else if ((screenId & 0xFFFF) == 1802) {

                            listIndex = (byte) clamp(listIndex, 0, 1);
                            this.updateShipUpgrades();
                            pressedKey = 0;
                        } else if ((screenId & 0xFFFF) == 2314) {
                            // Save or load slot selection
                            clampScroll(slotRowCount, slotRowCount);

                            if (pressedKey == 16) {

                                if (saveMode) {
                                    boolean t = saveGame(listIndex);
                                    // The result message is shown after returnToScreen, so it is the
                                    // last state set.
                                    returnToScreen();
                                    if (t) {
                                        showMessage(getString(272, false), okButtons, false, 0x80000000);
                                    } else {
                                        showMessage(getString(273, false), okButtons, false, 0x80000000);
                                    }
                                } else {
                                    loadGame(listIndex);
                                }
                            }
                        }

                        // Up and down act once per press here.
                        if (pressedKey == 2 || pressedKey == 1) {
                            pressedKey = 0;
                        }
                    }
                }

                // Only these three keys are cleared here. An arrow bit that a branch leaves set is
                // handled again on the next call.
                if (pressedKey == 16 || pressedKey == 32 || pressedKey == 64) {
                    this.pressedKey = 0;
                }
            }

            // Stamped only while 0, and only when a key was pending.
            if (keyHoldTime == 0) {
                keyHoldTime = System.currentTimeMillis();
            }
        }
    }

  private void toggleMusic() {
    // Without sound the toggle does nothing, including the labels.
    if (musicAvailable) {
      soundOn = !soundOn;
      if (soundOn) {
        musicLabel = onLabel;
        resumeMusic();
      } else {
        musicLabel = offLabel;
        pauseMusic();
      }
      saveSettings();
      buildTitleMenu();
      if (gameMenuItems != null && overlayMenuItems != null) {
        // Slot 4 holds the music entry in both menus and is written again after buildTitleMenu.
        gameMenuItems[4] = musicLabel;
        overlayMenuItems[4] = musicLabel;
      }
      saveSettings();
    }
  }

  private void fireShot(boolean playerTurn) {
    if (playerTurn) {
      // A shot needs the timer above its limit (500 for the player, 1200 for the enemy) and
      // isInFiringArc to hold. The timer then restarts from 0.
      if (playerReloadTimer > 500L && isInFiringArc(playerTurn)) {
        playerReloadTimer = 0L;
        // Damage is computeShotDamage of the attacker's stats, taken from the defender's
        // stats[12].
        enemyStats[12] -= computeShotDamage(playerStats);
        if (enemyStats[12] <= 0)
          showBattleWon(null);
        resumeMusic();
        return;
      }
    } else if (enemyReloadTimer > 1200L && isInFiringArc(playerTurn)) {
      enemyReloadTimer = 0L;
      // The tutorial skips the damage, yet loseShip still runs if stats[12] is already at or
      // below 0.
      if (!tutorialMode)
        playerStats[12] -= computeShotDamage(enemyStats);

      if (playerStats[12] <= 0)
        loseShip(null);

      resumeMusic();
    }
  }

  private void showBattleWon(String message) {
    if (message == null)
      message = "";

    showMessage(message + getString(223, false), okButtons, false, -2146631680);
    playMusic("/positive", 1);
    resumeMusic();
    clearPirates();
  }

  private void loseShip(String message) {
    if (message == null)
      message = "";

    byte bestPort = -1;
    int bestDeposit = -1;
    int start = randomRange(0, 45);
    int end = 45;
    int port = start;
    int regionCount = loanStartTimes.length;

    // two passes: from a random port to the last one, then from the first one up to it
    for (int pass = 0; pass < 2; pass++) {
      for (; port < end; port++) {
        // Strict less-than keeps the first port found in scan order on a tie, so the random start
        // also breaks ties between ports with equal deposits.
        if (bestDeposit < deposits[port]) {
          long regionTime = -1L;
          for (int region = 0; region < regionCount; region++) {
            if (currentTime - loanStartTimes[region] > 400000L && portRegions[port] == region) {
              regionTime = loanStartTimes[region];
              break;
            }
          }
          // A port is skipped when its region's time is positive and more than 400000 behind
          // currentTime, or when the low nibble of its event type is 1. regionTime stays -1 when no
          // region matches.
          if (regionTime <= 0L && (portEventTypes[port] & 0xf) != 1) {
            bestDeposit = deposits[port];
            bestPort = (byte) port;
          }
        }
      }
      end = start;
      start = 0;
      port = 0;
    }

    int deposit = Math.max(0, bestDeposit);
    // With shipSpecs[8] = 5 the target is 5000. With money 3000 and a deposit of 1000 the sum
    // falls short and money is unchanged. With 2500 money becomes 5000 - 2500 = 2500.
    if (gold < shipSpecs[8] * 1000) {
      if (gold + deposit < shipSpecs[8] * 1000) {
        showMessage(message + getString(226, false), okButtons, false, -2146435072);
      } else {
        if (deposit > shipSpecs[8] * 1000) {
          gold = 0;
        } else {
          gold = shipSpecs[8] * 1000 - deposit;
        }
        showMessage(message + getString(224, false) + portNames[bestPort], okButtons, false, -2146566144);
      }
    } else if (deposit > 0) {
      if (deposit > shipSpecs[8] * 1000) {
        gold = 0;
      } else {
        gold = shipSpecs[8] * 1000 - deposit;
      }
      showMessage(message + getString(224, false) + portNames[bestPort], okButtons, false, -2146566144);
    } else {
      // Money at or above the target with no deposit anywhere is set back to exactly the target.
      gold = shipSpecs[8] * 1000;
      showMessage(message + getString(224, false) + portNames[bestPort] + getString(225, false), okButtons,
          false, -2146566144);
    }
    playMusic("/negative", 1);
    resumeMusic();
    for (int good = 0; good < 12; good++) {
      cargo[good] = 0;
    }
    playerStats[10] = 0;
    currentPort = bestPort;
    // A long has 64 bits, enough for one bit per each of the 45 ports.
    knownPortMask |= 1L << bestPort;
    shipX = portPositions[currentPort << 1];
    shipY = portPositions[(currentPort << 1) + 1];
    destX = shipX;
    destY = shipY;
    // The pointer position keeps 8 fraction bits, so port x 40 gives 10240.
    pointerX = shipX << 8;
    pointerY = shipY << 8;
    shipType = -1;
  }

  private static void takeLoot() {
    // With enemyStats[0] = 40 the upper bound is 1 + 12 = 13.
    int remaining = randomRange(1, 1 + enemyStats[0] * 30 / 100);

    short[] loot = new short[12];
    int amount;
    for (; remaining > 0; remaining -= amount) {
      amount = randomRange(1, Math.min(remaining, randomRange(1, 5)));
      loot[randomRange(0, 12)] += amount;
    }

    // load the loot into the hold until it is full
    for (int good = 11; good >= 0; good--) {
      // playerStats[0] - playerStats[10] is the free room in the hold. Once one good fills it,
      // goods with lower indexes get nothing. Example: capacity 100, load 95. Three of good 11
      // gives load 98, then four of good 10 adds only 2 and stops.
      if (loot[good] >= playerStats[0] - playerStats[10]) {
        cargo[good] += playerStats[0] - playerStats[10];
        playerStats[10] = playerStats[0];
        break;
      }
      cargo[good] += loot[good];
      playerStats[10] += loot[good];
    }
    // With enemyStats[8] = 3 the upper bound is 50 + 600 = 650.
    gold += randomRange(50, 50 + enemyStats[8] * 1000 * 20 / 100);
  }

  private void boardEnemy(boolean quiet) {
    if (boardingPossible) {
      if ((isWeaker()) && (!tutorialMode)) {
        loseShip(getString(227, false) + '\n');
        return;
      }
      String str = "";
      if (!quiet) {
        str = getString(227, false) + '\n';
      }
      showMessage(str + getString(223, false) + '\n' + getString(229, false) + '\n' + getString(228, false) + '\n' + '\'' + shipNames[enemyShipType] + '\'', yesNoButtons, false, -2146369536);

      playMusic("/positive", 1);
      resumeMusic();
      if (enemyShipType <= shipType) {
        // This must come after showMessage, which resets selectedButton to 0.
        selectedButton = 1;
      }
      clearPirates();
      takeLoot();
    }
  }

  private void clearPirates()
  {
    // Event type 2 is only marked pending, and the port arrays are left alone.
    if (missionType == 2) {
      missionStageDone = true;
      return;
    }if ((currentPort == -1) || (portEventParams[currentPort] != 33)) {
      return;
    }bonusPending = true;
    portEventActive[currentPort] = false;
    portEventDays[currentPort] = -1;
    portEventTypes[currentPort] = -1;
    portEventParams[currentPort] = -1;
  }

  private static boolean isWeaker()
    {
    // Both sides' stats[12] are scaled by a random factor from 85 to 115, so the weaker side can
    // still win. For example, 100 × 115 = 11500 beats 110 × 85 = 9350.
    if (playerStats[12] * randomRange(85, 115) < enemyStats[12] * randomRange(85, 115))
      {
        return true;
      }
    return false;
  }

  private static boolean shipsTouch()
  {
    byte offset = modelData[35];
    // sinCosTable is read in pairs indexed by enemyHeading >> 15. Products are shifted right by 8,
    // so entries act as fractions of 256. The corners span shipWidth across and run from
    // modelData[35] to half of shipLength along the heading.
    int x1 = ((-shipWidth >> 1) * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8) - (offset * sinCosTable[enemyHeading >> 15 << 1] >> 8);
    int y1 = ((-shipWidth >> 1) * sinCosTable[enemyHeading >> 15 << 1] >> 8) + (offset * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8);
    int x2 = ((shipWidth >> 1) * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8) - (offset * sinCosTable[enemyHeading >> 15 << 1] >> 8);
    int y2 = ((shipWidth >> 1) * sinCosTable[enemyHeading >> 15 << 1] >> 8) + (offset * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8);
    int x3 = ((shipWidth >> 1) * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8) - ((shipLength >> 1) * sinCosTable[enemyHeading >> 15 << 1] >> 8);
    int y3 = ((shipWidth >> 1) * sinCosTable[enemyHeading >> 15 << 1] >> 8) + ((shipLength >> 1) * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8);
    int x4 = ((-shipWidth >> 1) * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8) - ((shipLength >> 1) * sinCosTable[enemyHeading >> 15 << 1] >> 8);
    int y4 = ((-shipWidth >> 1) * sinCosTable[enemyHeading >> 15 << 1] >> 8) + ((shipLength >> 1) * sinCosTable[(enemyHeading >> 15 << 1) + 1] >> 8);

    // The camera position is shifted down 17 bits and moved half a screen up and left before the
    // hit test.
    return isHullInQuad(-(screenWidth >> 1) + (enemyX >> 9 >> 8), -(viewHeight >> 1) + (enemyY >> 9 >> 8), x1, y1, x2, y2, x3, y3, x4, y4, heading >> 15);
  }

  private void showNews(String header)
  {
    StringBuffer news = new StringBuffer(header);

    if (gold < 1) {
      showMessage(news.append(getString(164, false)).toString(), okButtons, false, -2146041856);

      return; }

    int listed = 0;
    // Listing costs 1 money. With less than 1, nothing is listed or charged.
    gold--;

    for (int port = 0; port < 45; port++) {
      if (portEventActive[port]) {
        listed = 1;
        // Types with a zero low nibble, and exactly 49 and 17, take the else branch below.
        if ((portEventTypes[port] & 0xf) != 0 && portEventTypes[port] != 49 && portEventTypes[port] != 17) {
          if (portEventTypes[port] == 33) {
            news.append(getText(153, false)).append(' ').append(portNames[port]).append(getText(154, false));
          } else if (portEventTypes[port] == 3) {
            if ((portEventParams[port] & 0xff) == 49) {
              news.append(getText(143, false)).append(' ').append(portNames[port]).append(getText(169, false))
                  .append(getText(155, false)).append(getText(occupierTextIds[portEventParams[port] >> 8], false));
            } else if (portEventParams[port] == 33) {
              news.append(getText(153, false)).append(' ').append(portNames[port]).append(getText(170, false));
            } else if (portEventParams[port] == 17) {
              news.append(getText(143, false)).append(' ').append(portNames[port]).append(getText(168, false));
            } else {
              news.append(getText(rumorTextIds[rumorCount - 1], false));
            }
          }
        } else {
          news.append(getText(143, false)).append(' ').append(portNames[port]);
          if (portEventTypes[port] == 16) {
            news.append(getText(144, false)).append(shortageGoodNames[portEventParams[port]]);
          } else if (portEventTypes[port] == 48) {
            if (surplusGoods[portEventParams[port]] == 5) {
              news.append(surplusTexts[portEventParams[port]]);
            } else {
              news.append(surplusTexts[portEventParams[port]]);
            }
          } else if (portEventTypes[port] == 32) {
            news.append(getText(151, false));
          } else if (portEventTypes[port] == 49) {
            news.append(getText(155, false)).append(getText(occupierTextIds[portEventParams[port] >> 8], false)).append('.').append(getText(159, false));
          } else if (portEventTypes[port] == 17) {
            news.append(getText(152, false)).append(getText(159, false));
          }
        }
        news.append('\n');
      }
    }

    // newsText is emptied when no port is active.
    if (listed == 0) {
      news.append(getText(165, false));
      newsText = "";
    } else {
      // Day is zero-padded, so 7 becomes "07". The header is cut off before the text is stored.
      newsText = (dayOfMonth < 10 ? 
        new StringBuffer().append("0").append(dayOfMonth).toString() : 
        new StringBuffer().append("").append(dayOfMonth).toString()) + 
        "." + 
        monthCode + 
        "." + 
        year + 
        '\n' + 
        news.toString().substring(header.length());
    }
    showMessage(news.toString(), okButtons, false, -2146041856);
  }

  private void showContract()
  {
    StringBuffer offer = new StringBuffer();

    if (missionActive) {
      offer.append(getText(197, false));
      showMessage(offer.toString(), okButtons, false, Integer.MIN_VALUE);

      return;
    }
    if (missionType == -1) {
      offer.append(getText(195, false));
      showMessage(offer.toString(), okButtons, false, Integer.MIN_VALUE);

      missionText = "";
      return;
    }if (missionType == 33) {
      offer.append(getText(193, false)).append(getText(192, false)).append(' ').append(portNames[missionTo]).append('.').append(' ').append(getText(196, false));

    }
    else if (missionType == 17) {
      offer.append(getText(178, false)).append(getText(192, false)).append(' ').append(portNames[missionTo]).append(getText(179, false)).append(missionAmount);
      if ((missionGood == 8) || (missionGood == 1))
        offer.append(getText(180, false));
      else {
        offer.append(getText(181, false));
      }

      offer.append(' ').append(goodPhrases[missionGood]);
    }
    else if (missionType == 49) {
      offer.append(getText(203, false));

      if (portRegions[missionTo] == 0)
        offer.append(getText(204, false));
      else if (portRegions[missionTo] == 1)
        offer.append(getText(205, false));
      else if (portRegions[missionTo] == 2) {
        offer.append(getText(206, false));
      }

      offer.append('\n').append(getText(207, false));
    } else if (missionType == 2) {
      offer.append(getText(194, false)).append(' ').append(portNames[missionTo]).append("!\n").append(getText(178, false));
    }

    offer.append("\n\n").append(getText(200, false)).append(missionDays).append(' ');

    if (missionDays > 5)
      offer.append(getText(201, false));
    else {
      offer.append(getText(30, false));
    }

    offer.append('\n').append(getText(202, false)).append(' ').append(missionReward).append(getText(126, false));

    // This reads portNames[currentPort], so currentPort must be a valid index here.
    missionText = (dayOfMonth < 10 ? 
      new StringBuffer().append("0").append(dayOfMonth).toString() : 
      new StringBuffer().append("").append(dayOfMonth).toString()) + 
      "." + 
      monthCode + 
      "." + 
      year + 
      '\n' + 
      portNames[currentPort] + 
      '\n' + 
      offer.toString();
    // In the tutorial only OK is offered, never a yes or no choice.
    if (tutorialMode) {
      showMessage(offer.toString(), okButtons, false, -2146697216);
    } else
      showMessage(offer.toString(), yesNoButtons, false, -2146697216);
  }

  private void acceptContract()
  {
    missionActive = true;
    missionStageDone = false;
    // Example: currentTime 130000 gives start day 130000 / 20000 + 1 = 7.
    missionStartDay = (int)(currentTime / 20000L + 1L);
  }

  private void openShipyard() {
    if (changeScreen(1290) != -1) {
      layoutGrid(shipyardMenuItems.length + 1, 1);

      // The menu opens either way. With the loan here overdue a note is shown and listIndex
      // moves to the last entry.
      if (isLoanOverdue()) {
        showMessage(getString(75, false), okButtons, false, Integer.MIN_VALUE);
        listIndex = ((byte)(shipyardMenuItems.length - 1));
      }
    }
  }

  private void openShipList() {
    if (changeScreen(1546) != -1) {
      // Rows are capped by maxStatRows, and the selection goes back to the first ship.
      layoutGrid(Math.min(maxStatRows, shipStatOrder.length), 3);

      shipyardIndex = 0;
    }
  }

  private void showSellShipPrompt()
  {
    if (shipType == -1) {
      showMessage(getString(1, false), okButtons, false, Integer.MIN_VALUE);

      return;
    }int value = computeShipValue();

    // In the tutorial only OK is offered, never a yes or no choice.
    if (tutorialMode) {
      showMessage(getString(2, false) + value + getString(3, false), okButtons, false, -2147221504);

      return; }
    showMessage(getString(2, false) + value + getString(3, false), yesNoButtons, false, -2147221504);
  }

  private void showRepairPrompt()
  {
    int cost = computeRepairCost();

    if (shipType == -1) {
      showMessage(getString(4, false), okButtons, false, Integer.MIN_VALUE);

      return;
    }if (playerStats[12] >= playerStats[11]) {
      showMessage(getString(5, false), okButtons, false, Integer.MIN_VALUE);

      return;
    }if (gold < cost) {
      showMessage(getString(6, false) + cost + ' ' + getString(10, false), okButtons, false, Integer.MIN_VALUE);

      return;
    }showMessage(getString(7, false) + ' ' + cost + getString(3, false), yesNoButtons, false, -2147155968);
  }

  private static int computeRepairCost()
  {
    // Multiplying before dividing keeps precision. With [8]=2, [11]=100 and [12]=40 this gives
    // 2000 × 60 × 2 / 100 / 3 = 800. playerStats[11] must not be 0.
    return playerStats[8] * 1000 * (playerStats[11] - playerStats[12]) * 2 / playerStats[11] / 3;
  }

  private void openRefit() {
    if (changeScreen(1802) != -1)
      layoutGrid(3, 3);
  }

  private void openBank()
  {
    bankAmounts = new int[3];

    if (loans[currentPort] == 0) {
      canBorrow = true;
      // Without a ship, borrowing needs at least one port with a deposit.
      if (shipType == -1) {
        canBorrow = false;
        for (int port = 0; port < 45; port++) {
          if (deposits[port] > 0) {
            canBorrow = true;
            break;
          }
        }
      }
      // The current port has no loan on this branch, so it never blocks itself. A loan in
      // another port of the same region does.
      for (int port = 0; port < 45; port++) {
        if (loans[port] != 0 && portRegions[currentPort] == portRegions[port]) {
          canBorrow = false;
          break;
        }
      }
      bankMenuItems = new String[] { withdrawLabel, depositLabel, takeLoanLabel };
    } else
    {
      canBorrow = false;
      bankMenuItems = new String[] { withdrawLabel, depositLabel, repayLoanLabel };
      // Only a port with a loan gets its amount due, held in the third slot to match repayLoanLabel.
      bankAmounts[2] = computeLoanDue(currentPort);
    }

    layoutGrid(4, 1);
    changeScreen(2058);
  }

  private int computeLoanDue(byte port)
  {
    int due;
    // Example: loan 200, rate 10. Within 400000 of the region's loan start 220 is due. Just past
    // 400000, periods is already 2, so the amount due jumps to 200 + 80 = 280.
    if (currentTime - loanStartTimes[portRegions[port]] <= 400000L) {
      due = loans[port] + loans[port] * interestRates[portRegions[port]] / 100;
    } else {
      int periods = (int)((currentTime - loanStartTimes[portRegions[port]]) / 20000L / 20L + 1L);
      due = loans[port] + loans[port] * interestRates[portRegions[port]] * 2 * periods / 100;
    }
    return due;
  }

  private void openTavern()
  {
    // The tavern opens only while the loan here is not overdue. Otherwise string 75 is shown.
    if (!isLoanOverdue()) {
      if (changeScreen(522) != -1) {
        layoutGrid(tavernMenuItems.length + 1, 1);
        return;
      }
    } else
      showMessage(getString(75, false), okButtons, false, Integer.MIN_VALUE);
  }

  private void openOfficers()
  {
    if (changeScreen(778) != -1)
      layoutGrid(4, 1);
  }

  private void openOfficerList()
  {
    officerType = listIndex;

    if (changeScreen(1034) != -1)
      layoutGrid(4, 2);
  }

  private void showMessage(String text, String[] buttons, boolean hintIcon, int nextState)
  {
    // a new note while a plain note is open keeps the old lines below the new text
    if (((this.screenId & 0x80000000) == Integer.MIN_VALUE) && (buttons == this.messageButtons) && (this.messageButtons == okButtons) && (this.messageLines != null)) {
      if (this.hintIcon) {
        hintIcon = true;
      }

      text = text + '\n';

      for (int line = 0; line < this.messageLineCount; line++) {
        text = text + this.messageLines[line] + ' ';
      }
    }

    this.hintIcon = hintIcon;
    this.messageOpenTime = lastTick;
    this.selectedButton = 0;
    this.scrollOffset = 0;
    this.messageButtons = buttons;
    // Example: screen 176 with boxPadding 4 leaves 165 per line, less the icon's width when
    // hintIcon is set.
    int maxLineWidth = screenWidth - 6 - boxPadding - 1;

    if (this.hintIcon) {
      maxLineWidth -= ingameSprites[100].third;
    }
    this.messageLines = wrapText(text, maxLineWidth);

    this.messageLineCount = ((byte)this.messageLines.length);
    this.boxWidth = 0;

    for (int line = 0; line < this.messageLineCount; line++) {
      short width;
      if ((width = (short) textWidth(this.messageLines[line])) > this.boxWidth) {
        this.boxWidth = width;
      }
    }

    this.boxWidth += boxPadding;
    if (this.hintIcon) {
      this.boxWidth += ingameSprites[100].third;
    }
    // Shift binds looser than minus, so this centres the box. A 176 screen with a 120 box gives
    // 28.
    this.boxX = ((byte)(screenWidth - this.boxWidth >> 1));
    this.visibleLines = ((byte)Math.min(maxVisibleLines, this.messageLineCount));
    // Height is two margins plus four gaps plus gap + 1 per visible line, capped at maxBoxHeight.
    this.boxHeight = ((short)(boxMargin * 2 + lineHeight * 4 + (lineHeight + 1) * this.visibleLines));
    if (this.boxHeight > maxBoxHeight) {
      this.boxHeight = maxBoxHeight;
    }
    // The width is split into one more part than there are buttons, so 120 with two buttons gives
    // 40.
    this.buttonWidth = ((short)(this.boxWidth / (this.messageButtons.length + 1)));

    // random spots for the box decorations
    this.stainX = ((byte)randomRange(1, this.boxWidth - interfaceSprites[15].third));
    this.stainY = ((byte)randomRange(1, this.boxHeight - interfaceSprites[15].fourth));
    this.scratchX = ((byte)randomRange(1, this.boxWidth - interfaceSprites[16].third));
    this.scratchY = ((byte)randomRange(1, this.boxHeight - interfaceSprites[16].fourth));
    this.crackX = ((byte)randomRange(1, this.boxWidth - interfaceSprites[18].third));
    this.crackY = ((byte)randomRange(1, this.boxHeight - interfaceSprites[18].fourth));
    this.spotX = ((byte)randomRange(1, this.boxWidth - interfaceSprites[13].third));
    this.spotY = ((byte)randomRange(1, this.boxHeight - interfaceSprites[13].fourth));
    this.markX = ((byte)randomRange(1, this.boxWidth - interfaceSprites[14].third));
    this.markY = ((byte)randomRange(1, this.boxHeight - interfaceSprites[14].fourth));

    // By this point messageButtons already equals buttons and messageLines is set, so the state
    // stays unchanged only when its top bit is set and the buttons are okButtons. That is the same
    // case as the merge above.
    if (((this.screenId & 0x80000000) != Integer.MIN_VALUE) || (buttons != this.messageButtons) || (this.messageButtons != okButtons) || (this.messageLines == null))
      changeScreen(nextState);
    else if ((this.screenId & 0x1f0000) == 0)
      // A plain note has no answer of its own, so the note it grows into takes the new one's id.
      // Otherwise a same-day contract or loan note would swallow the new year's name entry.
      this.screenId |= nextState & 0x1f0000;
  }

  private void buildMenuLines(int nextState)
  {
    if (((nextState & 0x600000) | 0x40000000) == 1077936128) {
      overlayMenuItems = new String[7];
      System.arraycopy(infoMenuItems, 0, overlayMenuItems, 0, 7);

    }
    else if (((nextState & 0x600000) | 0x40000000) == 1075838976) {
      // A fresh array is built, so the suffix added to overlayMenuItems[0] leaves gameMenuItems
      // unchanged.
      overlayMenuItems = new String[gameMenuItems.length];
      if (musicAvailable) {
        // Slot 4 is set before the copy so the menu shows the current music label.
        gameMenuItems[4] = musicLabel;
      }
      System.arraycopy(gameMenuItems, 0, overlayMenuItems, 0, overlayMenuItems.length);

      // The suffix on the first entry depends on the current state's low bits. States not listed
      // leave it bare.
      if ((this.screenId & 0xFF) == 4)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(252, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 2058)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(255, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 266)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(257, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 522)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(256, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 778)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(57, false)).toString());
      } else if (((this.screenId & 0xFFFF) == 1034) && (officerType == 0))
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(60, false)).toString());
      } else if (((this.screenId & 0xFFFF) == 1034) && (officerType == 1))
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(61, false)).toString());
      } else if (((this.screenId & 0xFFFF) == 1034) && (officerType == 2))
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(62, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 1290)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(253, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 1546)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(254, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 1802)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(44, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 9)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(322, false)).toString());
      } else if ((this.screenId & 0xFFFF) == 5)
      {
        overlayMenuItems[0] = (new StringBuffer().append(overlayMenuItems[0]).append(' ').append(getString(258, false)).toString());
      }

    }

    // The grid size is recorded before layoutGrid is called.
    this.savedGridRows = this.rowCount;
    this.savedGridCols = this.colCount;
    this.overlayMenuCount = ((byte)overlayMenuItems.length);

    // Rows are capped at maxListRows, plus one.
    layoutGrid(Math.min(this.overlayMenuCount, maxListRows) + 1, 1);

    changeScreen(nextState);
  }

  private void returnToScreen()
  {
    layoutGrid(Math.min(this.overlayMenuCount, maxListRows) + 1, 1);

    changeScreen(this.returnScreen);
  }

    private void layoutGrid(int rows, int cols) {
        if (rows > 0 || cols > 0) {
            // Leaves a 3-pixel gap between cells. For example, screenWidth 176, leftX 4 and 3
            // columns give (176-8-6)/3 = 54.
            cellWidth = (screenWidth - leftX - leftX - (cols - 1) * 3) / cols;
            cellHeight = (screenHeight - headerHeight - boardTop - deskHeight - rows * 3) / rows;
            this.rowCount = rows;
            this.colCount = cols;
        }
    }

    private void clearState(int mask) {
        if (mask == 1075838976) {
            resumeMusic();
        }
        // The grid is laid out again only when bit 30 is set and bit 31 is clear.
        if ((screenId & 0x40000000) == 1073741824 && (screenId & 0x80000000) != Integer.MIN_VALUE) {
            overlayOpen = false;
            layoutGrid(savedGridRows, savedGridCols);
        }
        paused = false;
        changeScreen(screenId & ~mask);
    }

    // Wraps the selection around and keeps it inside the visible span.
    private void clampScroll(byte limit, byte span) {
        // Stepping below 0 wraps to the last item and shows the final span; stepping past the end
        // wraps to the first.
        if (listIndex < 0) {
            listIndex = (byte) (limit - 1);
            listScroll = (byte) (limit - span);
        } else if (listIndex >= limit) {
            listIndex = 0;
            listScroll = 0;
        }
        // Scrolls just enough to keep the selection inside the span. For example, selection 9 with
        // span 4 gives offset 6.
        if (listIndex - listScroll >= span) {
            listScroll = (byte) (listIndex - span + 1);
            return;
        }
        if (listIndex - listScroll < 0) {
            listScroll = listIndex;
        }
    }

    private static int computeShipValue() {
        int total;
        if (shipType >= 0) {
            // Three quarters of playerStats[8] thousands, scaled by
            // playerStats[12]/playerStats[11]. For example, 2 with equal stats gives 2*1000*3/4 =
            // 1500. playerStats[11] must be nonzero.
            int base = playerStats[8] * 1000 * playerStats[12] * 3 / playerStats[11] / 4;
            int adjusted;
            if (playerStats[5] < shipSpecs[15 * shipType + 5]) {
                adjusted = base - 200 * (shipSpecs[15 * shipType + 5] - playerStats[5]);
            } else {
                // The difference is zero or negative here, so points above the type's record reduce
                // the value by 150 each (200*192>>8).
                adjusted = base + (200 * (shipSpecs[15 * shipType + 5] - playerStats[5]) * 192 >> 8);
            }
            if (playerStats[7] < shipSpecs[15 * shipType + 7]) {
                total = adjusted - 100 * (shipSpecs[15 * shipType + 7] - playerStats[7]);
            } else {
                // The difference is zero or negative here, so points above the type's record cost 75
                // each (100*192>>8).
                total = adjusted + (100 * (shipSpecs[15 * shipType + 7] - playerStats[7]) * 192 >> 8);
            }
        } else {
            total = 0;
        }
        return total;
    }

    private int computeCreditLimit() {
        int total = computeShipValue();
        for (int j = 0; j < 45; j++) {
            // Each deposit counts at 192/256, which is 75 percent.
            total += deposits[j] * 192 >> 8;
        }
        // A percentage of the sum. A total of 2000 with percentage 90 gives 1800.
        return total * creditPercents[rankLevel] / 100;
    }

    private void adjustBankAmount() {
        // The amount is locked only in the screen state matched by this mask when canBorrow is false.
        if ((screenId & 0x1000080a) != 268437514 || canBorrow) {
            // Key 8 raises the amount in steps of 1000 and key 4 lowers it. The top is
            // capped at the available gold, the port's price or the total value, and the bottom at
            // 0.
            if (pressedKey == 8) {
                if (bankMenuItems[listIndex].equals(depositLabel)) {
                    if (gold > bankAmounts[listIndex] + 1000) {
                        bankAmounts[listIndex] += 1000;
                        return;
                    }
                    if (gold > bankAmounts[listIndex]) {
                        bankAmounts[listIndex] = gold;
                        return;
                    }
                } else if (bankMenuItems[listIndex].equals(withdrawLabel)) {
                    if (deposits[currentPort] > bankAmounts[listIndex] + 1000) {
                        bankAmounts[listIndex] += 1000;
                        return;
                    }
                    if (deposits[currentPort] > bankAmounts[listIndex]) {
                        bankAmounts[listIndex] = deposits[currentPort];
                        return;
                    }
                } else if (bankMenuItems[listIndex].equals(takeLoanLabel)) {
                    if (computeCreditLimit() > bankAmounts[listIndex] + 1000) {
                        bankAmounts[listIndex] += 1000;
                        return;
                    }
                    if (computeCreditLimit() > bankAmounts[listIndex]) {
                        bankAmounts[listIndex] = computeCreditLimit();
                        return;
                    }
                }
            } else if (pressedKey == 4) {
                if (bankAmounts[listIndex] > 1000) {
                    bankAmounts[listIndex] -= 1000;
                    return;
                }
                if (bankAmounts[listIndex] > 0) {
                    bankAmounts[listIndex] = 0;
                }
            }
        }
    }

    private void commitBankAction() {
        if ((screenId & 0x1000080a) == 268437514 && canBorrow) {
            loans[currentPort] = bankAmounts[2];
            gold += bankAmounts[2];
            // Rounds the current time up to the next 20000 boundary, never onto the current one.
            // Both 40000 and 45000 give 60000.
            loanStartTimes[portRegions[currentPort]] = (int) (currentTime / 20000L + 1L) * 20000;
        } else if ((screenId & 0x1000080a) == 268437514 && !canBorrow) {
            gold -= bankAmounts[2];
            loans[currentPort] = 0;
            loanStartTimes[portRegions[currentPort]] = 0L;
        } else if ((screenId & 0x400080a) == 67110922) {
            deposits[currentPort] += bankAmounts[1];
            gold -= bankAmounts[1];
        } else if ((screenId & 0x800080a) == 134219786) {
            deposits[currentPort] -= bankAmounts[0];
            gold += bankAmounts[0];
        }
        // Every path clears all limits so the next trade starts from zero.
        int length = bankAmounts.length;
        for (int i = 0; i < length; i++) {
            bankAmounts[i] = 0;
        }
        openBank();
    }

    private void showBuyShipPrompt() {
        // The checks run in order: the ship is still held, gold is short of its price (field 8) in
        // thousands, and the current load exceeds the target's capacity (field 0).
        if (shipType != -1) {
            showMessage(getString(8, false), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        if (gold < shipSpecs[15 * shipyardIndex + 8] * 1000) {
            showMessage(getString(10, false), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        if (playerStats[10] > shipSpecs[15 * shipyardIndex + 0]) {
            showMessage(getString(9, false), yesNoButtons, false, -2147287040);
            return;
        }
        showMessage(getString(11, false), yesNoButtons, false, -2147287040);
    }

    private void buyShip() {
        short[] stats = new short[15];
        // shipSpecs holds one 15-short record per entry, so entry n starts at 15*n.
        System.arraycopy(shipSpecs, 15 * shipyardIndex, stats, 0, 15);
        applyShipStats(stats, shipyardIndex);
        // This runs after applyShipStats, so it charges the newly copied record's price,
        // playerStats[8] thousands.
        gold -= playerStats[8] * 1000;
        openShipyard();
        showMessage(getString(12, false), okButtons, false, Integer.MIN_VALUE);
    }

    private static void applyShipStats(short[] stats, byte index) {
        short previous = playerStats[10];
        // The old load is saved first because this copy overwrites playerStats[10]. If the new
        // capacity playerStats[0] is smaller, the excess is taken from cargo[0..11] in order.
        // For example, previous 30 and capacity 20 give a refund of 10; cargo[0]=4 becomes 0
        // and cargo[1]=8 becomes 2.
        System.arraycopy(stats, 0, playerStats, 0, 15);
        if (previous > playerStats[0]) {
            short refund = (short) (previous - playerStats[0]);
            playerStats[10] = playerStats[0];
            for (int i = 0; i < 12; i++) {
                if (refund <= cargo[i]) {
                    cargo[i] -= refund;
                    break;
                }
                refund -= cargo[i];
                cargo[i] = 0;
            }
        } else {
            playerStats[10] = previous;
        }
        shipType = index;
    }

    private void sellShip() {
        clearState(-2147221504);
        // This must run before shipType is set to -1, because computeShipValue returns 0 for a
        // negative ship type.
        gold += computeShipValue();
        shipType = -1;
        showMessage(getString(13, false), okButtons, false, Integer.MIN_VALUE);
    }

    private void repairShip() {
        clearState(-2147155968);
        gold -= computeRepairCost();
        // Sets the ratio used in the value formulas back to 1. computeRepairCost is read first, before
        // this changes.
        playerStats[12] = playerStats[11];
        showMessage(getString(14, false), okButtons, false, Integer.MIN_VALUE);
    }

    private void updateShipUpgrades() {
        if (listIndex == 0) {
            // playerStats[5] stays within [playerStats[4], playerStats[3]]. Buying costs 200 and
            // selling refunds 150.
            if (pressedKey == 8 && playerStats[5] < playerStats[3] && gold >= 200) {
                playerStats[5]++;
                gold -= 200;
            } else if (pressedKey == 4 && playerStats[5] > playerStats[4]) {
                playerStats[5]--;
                gold += 150;
            }
            // All three branches set playerStats[13] to the ship type's field 13 shifted by the same
            // amount that playerStats[5] differs from the type's field 5.
            if (playerStats[5] > shipSpecs[15 * shipType + 5]) {
                playerStats[13] = (short) (shipSpecs[15 * shipType + 13] + (playerStats[5] - shipSpecs[15 * shipType + 5]));
                return;
            }
            if (playerStats[5] < shipSpecs[15 * shipType + 5]) {
                playerStats[13] = (short) (shipSpecs[15 * shipType + 13] - (shipSpecs[15 * shipType + 5] - playerStats[5]));
                return;
            }
            playerStats[13] = shipSpecs[15 * shipType + 13];
            return;
        }
        if (listIndex == 1) {
            // playerStats[7] stays within [0, playerStats[6]]. Buying costs 100 and selling
            // refunds 75.
            if (pressedKey == 8 && playerStats[7] < playerStats[6] && gold >= 100) {
                playerStats[7]++;
                gold -= 100;
                return;
            }
            if (pressedKey == 4 && playerStats[7] > 0) {
                playerStats[7]--;
                gold += 75;
            }
        }
    }

    private void updateCargo() {
        // The market holds 12 goods per port, indexed port*12 + good.
        short level = marketStock[currentPort * 12 + listIndex];
        // Selling returns a unit to the market at 95 percent of its price; a price of 40 pays 38.
        if (pressedKey == 4 && cargo[listIndex] > 0) {
            level++;
            playerStats[10]--;
            cargo[listIndex]--;
            gold += marketPrices[currentPort * 12 + listIndex] * 95 / 100;
        } else if (pressedKey == 8 && level > 0 && playerStats[10] < playerStats[0] && gold >= marketPrices[currentPort * 12 + listIndex]) {
            level--;
            playerStats[10]++;
            cargo[listIndex]++;
            gold -= marketPrices[currentPort * 12 + listIndex];
        }
        marketStock[currentPort * 12 + listIndex] = level;
        updateMarketCell(currentPort, listIndex);
    }

    private int computeCellBounds(int col, int row, int[] bounds) {
        bounds[0] = leftX + 1 + (cellWidth + 3) * col;
        int cellSize;
        // Row -1 is the header band at boardTop. The return value is the height of the chosen row.
        if (row != -1) {
            bounds[1] = boardTop + headerHeight + 3 + (this.cellHeight + 3) * row;
            cellSize = this.cellHeight;
        } else {
            bounds[1] = boardTop;
            cellSize = headerHeight;
        }
        return cellSize;
    }

    private static void randomizeOfficers() {
        int length = candidateBonuses.length;
        for (int i = 0; i < length; i++) {
            candidateBonuses[i] = (byte) randomRange(1, 16);
            // i%3 picks the base rate for the category. With base 60, rate 6 and a factor of 100
            // the result is 60 + 6*60*100/100/6 = 120.
            candidateWages[i] = (short) (officerBaseWages[i % 3] + candidateBonuses[i] * officerBaseWages[i % 3] * randomRange(85, 115) / 100 / 6);
        }
    }

    private void hireOfficer() {
        // Each port has a 3x3 block, indexed port*9 + row*3 + category.
        int index = currentPort * 3 * 3 + officerType + listIndex * 3;
        byte bonus = officerBonuses[officerType];
        officerBonuses[officerType] = candidateBonuses[index];
        candidateBonuses[index] = bonus;
        short wage = officerWages[officerType];
        officerWages[officerType] = candidateWages[index];
        candidateWages[index] = wage;
    }

    private static int computeMaxSpeed(short[] stats) {
        // With stats[12] equal to stats[11] (both 5), stats[13]=20 and bonus 10, this gives 1 +
        // 20*5*110/100/5 = 23. stats[11] must be nonzero.
        return 1 + stats[13] * stats[12] * (100 + officerBonuses[2]) / 100 / stats[11];
    }

    private static int computeShotDamage(short[] stats) {
        return 1 + stats[7] * stats[12] * (100 + officerBonuses[1]) / 100 / stats[11];
    }

    private static int computeTurnRate(short[] stats) {
        return 1 + stats[14] * stats[12] * (100 + officerBonuses[0]) / 100 / stats[11];
    }

    private void loadPortImage() {
        // Any previous image is dropped first, so at most one of these images is held at a time.
        releaseImages();
        String path;
        if (portRegions[currentPort] == 0) {
            path = "/port1.png";
        } else if (portRegions[currentPort] == 1) {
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
            backgroundImage = Image.createImage(path);
        } catch (Exception ex) {}
        currentImagePath = path;
    }

    private void loadMapImage() {
        releaseImages();
        try {
            mapImage = Image.createImage("/map.png");
        } catch (IOException ex) {}
        currentImagePath = "/map.png";
    }

    // Tiles sprite 12 over an offscreen buffer to form the sea background.
    private void buildSeaBackground() {
        releaseImages();
        Slot sprite = ingameSprites[12];
        seaImage = Image.createImage(screenWidth - 6, viewHeight - 3);
        seaGraphics = seaImage.getGraphics();
        int cellW = sprite.third;
        int cellH = sprite.fourth;
        // The extra column and row cover partial tiles at the right and bottom edges. A width of
        // 170 with 16-pixel frames needs 11 columns.
        int cols = seaImage.getWidth() / cellW + 1;
        int rows = seaImage.getHeight() / cellH + 1;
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
        mapImage = null;
        portImage = null;
        backgroundImage = null;
        seaImage = null;
        seaGraphics = null;
    }

    private void returnToTitle() {
        if ((screenId & 0x40000000) == 1073741824) {
            resumeMusic();
        }
        openTitleMenu();
    }

    private void openTitleMenu() {
        tutorialMode = false;
        overlayOpen = false;
        titleMenuIndex = 0;
        resumeMusic();
        changeScreen(2);
    }

    private void exitGame() {
        saveSettings();
        gameRunning = false;
    }

    private void buildTitleMenu() {
        if (musicAvailable) {
            titleMenuItems = new String[]{newGameLabel, loadGameLabel, tutorialLabel, musicLabel, highScoresLabel, aboutLabel, exitGameLabel};
        } else {
            titleMenuItems = new String[]{newGameLabel, loadGameLabel, tutorialLabel, highScoresLabel, aboutLabel, exitGameLabel};
        }
        // Keeps the selection valid when the menu shrinks from 7 to 6 entries.
        titleMenuIndex = (byte) clamp(titleMenuIndex, 0, titleMenuItems.length - 1);
    }

    /**
     * Switches to newScreen, running tutorial checks, list-state caching, hints, image and
     * scene loading in that order. Returns the previous screen id, or -1 when screenId did not
     * change.
     */
    private int changeScreen(int newScreen) {
        int previousScreen = -1;
        int stepDone = 0;
        String message = null;
        // tutorial: a step only advances when the expected screen is reached
        if (this.tutorialMode && ((newScreen & Integer.MIN_VALUE) != Integer.MIN_VALUE && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE
                && (newScreen & 50397183) != (this.screenId & 50397183) || ((newScreen & 2031616) | Integer.MIN_VALUE) == -2147221504)
                && (newScreen & 1073741824) != 1073741824 && (this.screenId & 1073741824) != 1073741824 && !this.overlayOpen
                && (this.screenId & 65535) != 1034 && (newScreen & 65535) != 1034) {
            stepDone = 0;
            // tutorialStep == -1: the first step completes on any screen change that reaches this
            // block.
            if (this.tutorialStep + 1 == 0) {
                stepDone = 1;
                message = new StringBuffer().append(getString(276, false)).append(' ').append(gold).append(' ').append(getString(277, false)).toString();
            } else {
                // At step 0 with the pointer on port 0's position, the expected screen runs the turn
                // events in place of switching, and returns without advancing the step.
                if (this.tutorialStep == 0 && this.currentPort == 0 && this.pointerX >> 8 == portPositions[this.currentPort << 1] && this.pointerY >> 8 == portPositions[(this.currentPort << 1) + 1] && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep]) {
                    enterPort();
                    return -1;
                }
                if (this.tutorialStep + 1 == 1 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(278, false);
                } else if (this.tutorialStep + 1 == 2 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(279, false);
                } else if (this.tutorialStep + 1 == 3 && ((newScreen & 2031616) | Integer.MIN_VALUE) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                } else if (this.tutorialStep + 1 == 4 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1] && shipType == -1) {
                    stepDone = 1;
                } else if (this.tutorialStep + 1 == 5 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1] && shipType != -1) {
                    stepDone = 1;
                    message = getString(280, false);
                } else if (this.tutorialStep + 1 == 6 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                } else if (this.tutorialStep + 1 == 7 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(281, false);
                } else if (this.tutorialStep + 1 == 8 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(282, false);
                } else if (this.tutorialStep + 1 == 9 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(283, false);
                } else if (this.tutorialStep + 1 == 10 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(284, false);
                } else if (this.tutorialStep + 1 == 11 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    if (this.missionActive) {
                        message = getString(307, false);
                    } else {
                        message = getString(285, false);
                    }
                } else if (this.tutorialStep + 1 == 12 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1] && this.missionActive) {
                    stepDone = 1;
                    message = getString(286, false);
                } else if (this.tutorialStep + 1 == 13 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(287, false);
                } else if (this.tutorialStep + 1 == 14 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1] && loans[0] != 0) {
                    stepDone = 1;
                    message = getString(288, false);
                } else if (this.tutorialStep + 1 == 15 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(289, false);
                } else if (this.tutorialStep + 1 == 16 && (newScreen & 65535) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = new StringBuffer().append(getString(290, false)).append(' ').toString();
                    if (this.missionActive) {
                        message = new StringBuffer().append(message).append(getString(308, false)).toString();
                    }
                } else if (this.tutorialStep + 1 == 17 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(291, false);
                } else if (this.tutorialStep + 1 == 18 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1] && this.currentPort == 10 && this.pointerX >> 8 == portPositions[this.currentPort << 1] && this.pointerY >> 8 == portPositions[(this.currentPort << 1) + 1]) {
                    stepDone = 1;
                    this.tutorialEncounter = true;
                } else if (this.tutorialStep + 1 == 19 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    this.tutorialEncounter = false;
                    message = getString(292, false);
                } else if (this.tutorialStep + 1 == 20 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                    stepDone = 1;
                    message = getString(293, false);
                } else if (this.tutorialStep + 1 == 21 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1] && this.currentPort == 10 && this.pointerX >> 8 == portPositions[this.currentPort << 1] && this.pointerY >> 8 == portPositions[(this.currentPort << 1) + 1]) {
                    stepDone = 1;
                } else {
                    // Same guard at step 21 on port 10's position: the expected screen is swallowed
                    // and nothing changes.
                    if (this.tutorialStep == 21 && this.currentPort == 10 && this.pointerX >> 8 == portPositions[this.currentPort << 1] && this.pointerY >> 8 == portPositions[(this.currentPort << 1) + 1] && (newScreen & 65535) == (this.tutorialScreens[this.tutorialStep] & 65535)) {
                        return -1;
                    }
                    if (this.tutorialStep + 1 == 22 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                        stepDone = 1;
                        message = getString(294, false);
                    } else if (this.tutorialStep + 1 == 23 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                        stepDone = 1;
                    } else if (this.tutorialStep + 1 == 24 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                        stepDone = 1;
                        StringBuffer stringBuffer = new StringBuffer();
                        this.tutorialRank = true;
                        checkRankUp(stringBuffer);
                        if (stringBuffer.length() > 0) {
                            stringBuffer.append('\n').append(getText(295, false));
                        } else {
                            stringBuffer.append(getText(296, false));
                        }
                        stringBuffer.append('\n').append(getText(297, false));
                        message = stringBuffer.toString();
                    } else if (this.tutorialStep + 1 == 25 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                        stepDone = 1;
                    } else if (this.tutorialStep + 1 == 26 && (newScreen & 50397183) == this.tutorialScreens[this.tutorialStep + 1]) {
                        stepDone = 1;
                        this.tutorialFinished = true;
                        message = getString(298, false);
                    } else if ((newScreen & 65535) != this.tutorialScreens[this.tutorialStep + 1]) {
                        if ((this.screenId & 16777220) == 16777220) {
                            this.destX = this.shipX;
                            this.destY = this.shipY;
                            this.voyageTime = 0;
                        }
                        stepDone = 0;
                    }
                }
            }
            // Every change that enters the tutorial block without completing a step gets this
            // message.
            if (stepDone == 0) {
                message = getString(299, false);
            }
        }
        // Screen kind 2 rebuilds the menu and skips the list-state cache entirely.
        if ((newScreen & 255) == 2) {
            buildTitleMenu();
        } else if (((!this.tutorialMode || stepDone != 0 || this.overlayOpen) && (newScreen & 65280) != (this.screenId & 65280) || (newScreen & 1073741824) == 1073741824
                || (this.screenId & 1073741824) == 1073741824 || (newScreen & 65535) == 1034 || (this.screenId & 65535) == 1034)
                && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE && (newScreen & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            // remember or restore the scroll state of list screens
            Integer num = new Integer(newScreen);
            // Returning to a list screen whose state was parked: unpack it (for example 0x0305
            // gives listScroll 3, listIndex 5) and drop the entry so it is restored only once.
            if ((newScreen & 255) == 10 && !this.overlayOpen && this.listStateCache.containsKey(num)) {
                Short sh = (Short) this.listStateCache.get(num);
                this.listIndex = (byte) (sh.shortValue() & 255);
                this.listScroll = (byte) ((sh.shortValue() >> 8) & 255);
                this.listStateCache.remove(num);
            } else if ((newScreen & 255) == 10 && (newScreen & 1073741824) != 1073741824 && this.overlayOpen && this.listStateCache.containsKey(num)) {
                // The byte is masked with & 255 so a negative listIndex cannot sign-extend over
                // the high byte.
                this.listStateCache.put(new Integer(this.screenId), new Short((short) (this.listScroll << 8 | this.listIndex & 255)));
                this.listIndex = 0;
                this.listScroll = 0;
            } else if ((newScreen & 1073741824) == 1073741824 && this.listStateCache.containsKey(num)) {
                Short sh2 = (Short) this.listStateCache.get(num);
                this.listIndex = (byte) (sh2.shortValue() & 255);
                this.listScroll = (byte) ((sh2.shortValue() >> 8) & 255);
                this.listStateCache.remove(num);
            } else if (!this.listStateCache.containsKey(num) && ((this.screenId & 255) == 10 || (this.screenId & 1073741824) == 1073741824)) {
                // Leaving a list or overlay screen for one with no parked state: park the current
                // state and start the new screen at the top.
                this.listStateCache.put(new Integer(this.screenId), new Short((short) (this.listScroll << 8 | this.listIndex & 255)));
                this.listIndex = 0;
                this.listScroll = 0;
            } else {
                this.listIndex = 0;
                this.listScroll = 0;
            }
        }
        // Opening an overlay ORs bit 31 into screenId, so the screen underneath stays in the low
        // bits and comes back when the overlay closes. In the tutorial this only happens once a
        // step completes, or when the 0x1F0000 field differs from the one excluded value.
        if ((newScreen & Integer.MIN_VALUE) == Integer.MIN_VALUE && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE
                && (!this.tutorialMode || stepDone != 0 || this.tutorialMode && ((newScreen & 2031616) | Integer.MIN_VALUE) != -2147221504)) {
            this.paused = true;
            this.selectedButton = 0;
            previousScreen = this.screenId;
            this.screenId |= newScreen;
        } else if ((newScreen & 1073741824) == 1073741824 && (this.screenId & 1073741824) != 1073741824 && !this.overlayOpen) {
            this.overlayOpen = true;
            this.paused = true;
            previousScreen = this.screenId;
            this.screenId |= newScreen;
        } else if (this.tutorialMode && stepDone == 0 && !this.overlayOpen && (this.screenId & 65535) != 1034 && (newScreen & 65535) != 1034 && (newScreen & 469762048) == 0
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
                this.listStateCache.clear();
            }
            previousScreen = this.screenId;
            this.screenId = newScreen;
            // first-visit hints
            if (hintsEnabled && !this.tutorialMode) {
                String hint = null;
                // The else-if chain shows at most one hint per call. Each flag is set as its hint
                // is chosen, so each hint appears only once.
                if (!this.hintShown[0] && (this.screenId & 255) == 4) {
                    hint = getString(259, false);
                    this.hintShown[0] = true;
                } else if (!this.hintShown[1] && (this.screenId & 65535) == 2058) {
                    hint = getString(264, false);
                    this.hintShown[1] = true;
                } else if (!this.hintShown[2] && (this.screenId & 65535) == 266) {
                    hint = getString(270, false);
                    this.hintShown[2] = true;
                } else if (!this.hintShown[3] && (this.screenId & 65535) == 522) {
                    hint = getString(265, false);
                    this.hintShown[3] = true;
                } else if (!this.hintShown[4] && (this.screenId & 65535) == 778) {
                    hint = getString(266, false);
                    this.hintShown[4] = true;
                } else if (!this.hintShown[5] && (this.screenId & 65535) == 1034 && this.officerType == 0) {
                    hint = getString(267, false);
                    this.hintShown[5] = true;
                } else if (!this.hintShown[6] && (this.screenId & 65535) == 1034 && this.officerType == 1) {
                    hint = getString(268, false);
                    this.hintShown[6] = true;
                } else if (!this.hintShown[7] && (this.screenId & 65535) == 1034 && this.officerType == 2) {
                    hint = getString(269, false);
                    this.hintShown[7] = true;
                } else if (!this.hintShown[8] && (this.screenId & 65535) == 1290) {
                    hint = getString(261, false);
                    this.hintShown[8] = true;
                } else if (!this.hintShown[9] && (this.screenId & 65535) == 1546 && !this.overlayOpen) {
                    hint = getString(263, false);
                    this.hintShown[9] = true;
                } else if (!this.hintShown[10] && (this.screenId & 65535) == 1802) {
                    hint = getString(262, false);
                    this.hintShown[10] = true;
                } else if (!this.hintShown[11] && (this.screenId & 65535) == 9) {
                    hint = getString(260, false);
                    this.hintShown[11] = true;
                }
                if (hint != null) {
                    showMessage(hint, okButtons, true, Integer.MIN_VALUE);
                }
            }
        }
        if (this.tutorialMode) {
            if (stepDone != 0) {
                this.tutorialStep++;
            }
            if (message != null) {
                showMessage(message, okButtons, true, Integer.MIN_VALUE);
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
        // Scenes are not switched while an overlay is open.
        if (previousScreen != -1 && !this.overlayOpen) {
            // Closing an overlay back onto kind 5 loads /shot. Entering kind 5 from any other kind
            // loads /beforeBattle instead.
            if ((previousScreen & Integer.MIN_VALUE) == Integer.MIN_VALUE && (this.screenId & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                if ((this.screenId & 255) == 5) {
                    playMusic("/shot", 1);
                }
            } else if ((previousScreen & 255) != 5 && (this.screenId & 255) == 5) {
                playMusic("/beforeBattle", 1);
                resumeMusic();
            } else if ((this.screenId & 255) != 2 && (this.screenId & 255) != 4 && (this.screenId & 65535) != 2314
                    && (this.screenId & 255) != 11 && (this.screenId & 255) != 12 || (previousScreen & 255) == 2 || (previousScreen & 255) == 4
                    || (previousScreen & 65535) == 2314 || (previousScreen & 255) == 11 || (previousScreen & 255) == 12) {
                // Entering a port or list screen from elsewhere picks the scene by region. 2314 is
                // treated as outside the port, in both directions.
                if (((this.screenId & 255) == 9 || (this.screenId & 255) == 10) && (previousScreen & 255) != 9
                        && ((previousScreen & 255) != 10 || (previousScreen & 65535) == 2314) && (this.screenId & 65535) != 2314) {
                    // Region values other than 0, 1 or 2 load no scene, but the view is still
                    // refreshed.
                    if (portRegions[this.currentPort] == 1) {
                        playMusic("/portAfrica", -1);
                    } else if (portRegions[this.currentPort] == 2) {
                        playMusic("/portAsia", -1);
                    } else if (portRegions[this.currentPort] == 0) {
                        playMusic("/portEurope", -1);
                    }
                    resumeMusic();
                }
            } else {
                // Reached when moving into kind 2, 4, 11, 12 or code 2314 from a screen outside
                // that group.
                playMusic("/main", -1);
                resumeMusic();
            }
        }
        return previousScreen;
    }

    private void drawTitleMenu(Graphics graphics) {
        // Centers the title, with the +1 rounding an odd gap to the right: a width of 176 and a
        // text width of 51 give x = 63.
        drawText(graphics, ((screenWidth - textWidth(this.titleMenuItems[this.titleMenuIndex])) + 1) / 2, titleMenuY, ingameSprites, this.titleMenuItems[this.titleMenuIndex], true);
    }

    /**
     * Draws the scrolling message box: list lines, scroll arrows, a double separator and a row of
     * buttons with the selected one highlighted.
     */
    private void drawDialog(Graphics graphics) {
        byte top = boxY;
        // The full-screen clip is needed first because the frame draws 2 px outside the box;
        // drawFrame then clips everything after it to the box interior.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(13598757);
        graphics.fillRect(this.boxX, top, this.boxWidth, this.boxHeight);
        drawFrame(graphics, this.boxX, top, this.boxWidth, this.boxHeight, true);
        drawSprite(graphics, 15, 1, this.boxX + this.stainX, top + this.stainY);
        drawSprite(graphics, 16, 1, this.boxX + this.scratchX, top + this.scratchY);
        drawSprite(graphics, 18, 1, this.boxX + this.crackX, top + this.crackY);
        drawSprite(graphics, 13, 1, this.boxX + this.spotX, top + this.spotY);
        drawSprite(graphics, 14, 1, this.boxX + this.markX, top + this.markY);
        int textIndent;
        if (this.hintIcon) {
            drawSprite(graphics, 100, 0, this.boxX, top);
            textIndent = ingameSprites[100].third;
        } else {
            textIndent = 3;
        }
        // An up arrow appears only when lines are scrolled off the top.
        if (this.scrollOffset > 0) {
            drawSprite(graphics, 5, 1, (screenWidth - interfaceSprites[5].third) >> 1, top + 1);
        }
        int lineY = top + boxMargin;
        // Draws visibleLines lines starting at scrollOffset; visibleLines + scrollOffset must not
        // exceed messageLines.length.
        for (int line = this.scrollOffset; line < this.visibleLines + this.scrollOffset; line++) {
            drawText(graphics, this.boxX + (((this.boxWidth - textIndent) - textWidth(this.messageLines[line])) >> 1) + textIndent, lineY, ingameSprites, this.messageLines[line], true);
            lineY += lineHeight + 1;
        }
        int separatorY = lineY + boxMargin;
        // A down arrow appears while more than maxVisibleLines items remain from scrollOffset onward.
        if (this.messageLineCount - this.scrollOffset > maxVisibleLines) {
            drawSprite(graphics, 6, 1, (screenWidth - interfaceSprites[6].third) >> 1, (separatorY - 1) - interfaceSprites[6].fourth);
        }
        graphics.setColor(7489313);
        graphics.drawLine(this.boxX + 1, separatorY, this.boxX + this.boxWidth, separatorY);
        separatorY += 3;
        graphics.drawLine(this.boxX + 1, separatorY, this.boxX + this.boxWidth, separatorY);
        // Buttons sit 1.5 line heights below the second separator.
        int buttonY = separatorY + ((lineHeight * 3) >> 1);
        byte length = (byte) this.messageButtons.length;
        graphics.setColor(13482876);
        for (int index = 0; index < length; index++) {
            int textWidth = textWidth(this.messageButtons[index]);
            if (index == this.selectedButton) {
                // Button i is centered at boxX + buttonWidth * (i + 1). The highlight pads the
                // text by 3 px on each side.
                graphics.fillRect((this.boxX + (this.buttonWidth * (index + 1))) - (textWidth >> 1) - 3, buttonY - 3, textWidth + 6, lineHeight + 6);
            }
            drawText(graphics, (this.boxX + (this.buttonWidth * (index + 1))) - (textWidth >> 1), buttonY, ingameSprites, this.messageButtons[index], true);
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
        drawFrame(graphics, this.leftX - 1, this.boardTop - 1, (screenWidth - (this.leftX * 2)) + 2, ((screenHeight - deskHeight) - this.boardTop) - 2, false);
        if (drawHeaderLine) {
            drawDivider(graphics, this.leftX - 1, this.boardTop + this.headerHeight, (screenWidth - this.leftX) + 1, this.boardTop + this.headerHeight);
        }
        if (drawGrid) {
            // Row pitch is cellHeight + 3 for the divider. With boardTop 20, headerHeight 10 and
            // cellHeight 12, row 2's rule is at y = 60.
            for (int row = 1; row < this.rowCount; row++) {
                drawDivider(graphics, this.leftX - 1, this.boardTop + this.headerHeight + ((this.cellHeight + 3) * row), (screenWidth - this.leftX) + 1, this.boardTop + this.headerHeight + ((this.cellHeight + 3) * row));
                for (int column = 1; column < this.colCount; column++) {
                    // Column segments cover only bands 0 to rowCount - 2. The last band is drawn
                    // only when extendColumns is set.
                    drawDivider(graphics, (this.leftX + ((this.cellWidth + 3) * column)) - 3, (this.boardTop + this.headerHeight + 3) - 1 + ((this.cellHeight + 3) * (row - 1)), (this.leftX + ((this.cellWidth + 3) * column)) - 3, ((this.boardTop + this.headerHeight + 3) - 1 + ((this.cellHeight + 3) * row)) - 3 + 1);
                }
            }
            // Runs the column rules of the last band down to screenHeight - boardTop.
            if (extendColumns) {
                for (int column = 1; column < this.colCount; column++) {
                    drawDivider(graphics, (this.leftX + ((this.cellWidth + 3) * column)) - 3, (this.boardTop + this.headerHeight + 3) - 1 + ((this.cellHeight + 3) * (this.rowCount - 1)), (this.leftX + ((this.cellWidth + 3) * column)) - 3, screenHeight - this.boardTop);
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
            graphics.drawRect(this.leftX, this.boardTop + this.headerHeight + 3 + ((this.cellHeight + 3) * (selected - firstVisible)), screenWidth - (this.leftX * 2), this.cellHeight - 1);
        }
        // Scroll arrows appear only when rows overflow: one above row 0 and one at row
        // visibleRows, both in the last column.
        if (total > visibleRows) {
            drawSprite(graphics, 5, 1, this.colCount - 1, -1, 40, 0, 0);
            drawSprite(graphics, 6, 1, this.colCount - 1, visibleRows, 24, 0, 0);
        }
    }

   /**
    * The low byte of screenId picks the layout. Higher bits act as flags and are ignored by the
    * byte tests.
    */
   private void drawStatusBar(Graphics g) {
      Slot monthSize = interfaceSprites[1];
      g.drawImage(deskImage, 0, viewHeight, Graphics.TOP | Graphics.LEFT);
      // A shift binds looser than minus, so this is (deskWidth - width) / 2, which centres the
      // sprite in deskWidth.
      this.drawSprite(g, 1, 1, deskWidth - monthSize.third >> 1, screenHeight - monthSize.fourth - 1);
      if ((this.screenId & 255) == 5) {
         Slot timeM = interfaceSprites[8];
         this.drawSprite(g, 1, 1, screenWidth - this.softKeyWidth - monthSize.third, screenHeight - monthSize.fourth - 1);
         this.drawSprite(g, 8, 1, screenWidth - (this.softKeyWidth + timeM.third >> 1) - 1, screenHeight - (deskHeight + timeM.fourth >> 1) + 1);
         int offsetY = screenHeight - (deskHeight + interfaceSprites[20].fourth >> 1) + (interfaceSprites[22].fourth >> 1);
         // Sprite 20 shows while playerReloadTimer is below 500. Sprite 22 is added only while playerReloadTimer
         // is between 251 and 499.
         if (this.playerReloadTimer < 500L) {
            this.drawSprite(g, 20, 1, (screenWidth >> 2) - (interfaceSprites[20].third >> 1), offsetY);
            if (this.playerReloadTimer > 250L) {
               this.drawSprite(g, 22, 1, (screenWidth >> 2) - (interfaceSprites[20].third >> 1) + interfaceSprites[20].third, offsetY - (interfaceSprites[22].fourth >> 1));
            }
         }

         if (this.enemyReloadTimer < 500L) {
            this.drawSprite(g, 21, 1, (screenWidth * 3 >> 2) - (interfaceSprites[21].third >> 1), offsetY);
            if (this.enemyReloadTimer > 250L) {
               this.drawSprite(g, 23, 1, (screenWidth * 3 >> 2) - (interfaceSprites[21].third >> 1) - interfaceSprites[23].fourth, offsetY - (interfaceSprites[23].fourth >> 1));
            }
         }

         if (this.boardingPossible) {
            this.drawSprite(g, 1, 1, this.softKeyWidth, screenHeight - monthSize.fourth - 1);
            this.drawSprite(g, 19, 1, this.softKeyWidth - interfaceSprites[19].third >> 1, screenHeight - (deskHeight + interfaceSprites[19].fourth >> 1));
         }
         return;
      }

      if ((this.screenId & 255) == 11) {
         // Centres at deskWidth / 4. With deskWidth 176 and width 20 this gives (88 - 20) / 2 =
         // 34, so the centre is at 44. The next line centres at three quarters: (264 - 20) / 2 =
         // 122, so the centre is at 132.
         this.drawSprite(g, 103, 0, (deskWidth >> 1) - ingameSprites[103].third >> 1, screenHeight - (deskHeight + ingameSprites[103].fourth >> 1));
         this.drawSprite(g, 104, 0, deskWidth + (deskWidth >> 1) - ingameSprites[104].third >> 1, screenHeight - (deskHeight + ingameSprites[104].fourth >> 1));
         return;
      }

      if ((this.screenId & 255) == 12) {
         this.drawSprite(g, 7, 1, (deskWidth >> 1) - interfaceSprites[7].third >> 1, screenHeight - (deskHeight + interfaceSprites[7].fourth >> 1));
         return;
      }

      if (this.overlayOpen) {
         this.drawSprite(g, 7, 1, (deskWidth >> 1) - interfaceSprites[7].third >> 1, screenHeight - (deskHeight + interfaceSprites[7].fourth >> 1));
      } else if ((this.screenId & 255) == 4) {
         this.drawSprite(g, 3, 1, 6, screenHeight - (deskHeight + interfaceSprites[3].fourth >> 1));
         String s = "";
         // Pads the day to two digits, so day 5 is drawn as "05".
         if (this.dayOfMonth < 10) {
            s = s + "0" + this.dayOfMonth;
         } else {
            s = s + this.dayOfMonth;
         }

         s = s + "." + this.monthCode + "." + this.year;
         this.drawText(g, 9 + interfaceSprites[3].third, screenHeight - (deskHeight + lineHeight >> 1), ingameSprites, s, false);
      } else if ((this.screenId & 255) != 5) {
         this.drawSprite(g, 7, 1, (deskWidth >> 1) - interfaceSprites[7].third >> 1, screenHeight - (deskHeight + interfaceSprites[7].fourth >> 1));
      }

      // All 16 low bits are compared, not just the low byte. The gold readout is skipped only when
      // they equal 2314 exactly.
      if ((this.screenId & '\uffff') != 2314) {
         Slot ng = interfaceSprites[8];
         this.drawSprite(g, 1, 1, screenWidth - this.softKeyWidth - monthSize.third, screenHeight - monthSize.fourth - 1);
         this.drawSprite(g, 8, 1, screenWidth - (this.softKeyWidth + ng.third >> 1) - 1, screenHeight - (deskHeight + ng.fourth >> 1));
         this.drawSprite(g, 4, 1, (deskWidth - monthSize.third >> 1) + monthSize.third + 1, screenHeight - (deskHeight + interfaceSprites[4].fourth >> 1));
         this.drawText(g, (deskWidth - monthSize.third >> 1) + monthSize.third + interfaceSprites[4].third + 3, screenHeight - (deskHeight + lineHeight >> 1), ingameSprites, "" + gold, false);
      }

   }

   private static void drawBackground(Graphics g) {
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void drawSeaMap(Graphics g) {
      g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawKnownPorts(g);
      this.drawSprite(g, 95, 0, this.shipX - (ingameSprites[95].third >> 1), this.shipY - ingameSprites[95].fourth + 1);
      this.drawStatusBar(g);
      this.drawHoverLabel(g);
   }

   private void drawPointer(Graphics g) {
      // Pointer coordinates carry 8 fractional bits. For example, 6784 >> 8 = 26 pixels.
      int pointerX = this.pointerX >> 8;
      int pointerY = this.pointerY >> 8;
      int spriteIdx;
      // Sprite 93 marks an impassable tile and sprite 94 a passable one.
      if (!isPassable(xToCell(pointerX), yToCell(pointerY))) {
         spriteIdx = 93;
      } else {
         spriteIdx = 94;
      }

      this.drawSprite(g, spriteIdx, 0, pointerX - (ingameSprites[spriteIdx].third >> 1), pointerY - (ingameSprites[spriteIdx].fourth >> 1));
   }

   private static void drawKnownPorts(Graphics g) {
      g.setColor(16711680);

      for(int i = 0; i < 45; ++i) {
         // 1L keeps the shift in 64 bits. An int shift would wrap for i >= 32, and the mask needs
         // 45 bits. portPositions holds an x,y pair per port at 2i and 2i + 1.
         if ((1L << i & knownPortMask) == 1L << i) {
            g.fillRect(portPositions[i << 1], portPositions[(i << 1) + 1], 3, 3);
         }
      }

   }

   private void drawPortView(Graphics g) {
      byte port = portRegions[this.currentPort];
      g.drawImage(portImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Plus binds tighter than a shift, so the index is ((port * 4) + buildingIndex) * 2. Port 1
      // with buildingIndex 2 reads entries 12 and 13.
      short x = buildingMarkers[(port << 2) + this.buildingIndex << 1];
      short y = buildingMarkers[((port << 2) + this.buildingIndex << 1) + 1];
      this.drawStatusBar(g);
      this.drawSprite(g, 91, 0, x, y);
   }

   private void drawHoverLabel(Graphics g) {
      int x = baseX + mapWidth - ingameSprites[11].third;
      int y;
      // The label box goes in the half of the screen the pointer is not in.
      if (this.pointerY >> 8 >= screenHeight >> 1) {
         y = baseY;
      } else {
         y = baseY + mapHeight - ingameSprites[11].fourth + 1;
      }

      this.drawSprite(g, 11, 0, x, y);
      // A currentPort of -1 means no port. The name is shown only when the pointer sits exactly on
      // that port's pixel.
      if (this.currentPort != -1 && this.pointerX >> 8 == portPositions[this.currentPort << 1] && this.pointerY >> 8 == portPositions[(this.currentPort << 1) + 1]) {
         String label = portNames[this.currentPort];
         this.drawText(g, x + (ingameSprites[11].third - textWidth(label) >> 1), y + (ingameSprites[11].fourth - lineHeight >> 1) - 3, ingameSprites, label, true);
      }

   }

   private void drawOverlayMenu(Graphics g) {
      this.drawSelection(g, this.overlayMenuCount, Math.min(this.overlayMenuCount, maxListRows), this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);

      // Draws only the visible window: rows listScroll up to listScroll + min(overlayMenuCount,
      // maxListRows) - 1.
      for(int i = this.listScroll; i < Math.min(this.overlayMenuCount, maxListRows) + this.listScroll; ++i) {
         this.drawText(g, overlayMenuItems[i], 0, i - this.listScroll, 3, 0, 0);
      }

   }

   private void drawBank(Graphics g) {
      int[] cell = new int[2];
      int cityLen = bankMenuItems.length;
      this.drawSelection(g, cityLen, cityLen, this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);
      this.drawSprite(g, 97, 0, 0, -1, 6, 0, 0);
      this.drawText(g, getString(15, false) + deposits[this.currentPort], 0, -1, 10, 0, 0);

      for(int i = 0; i < cityLen; ++i) {
         // Text width plus 6 px of padding, 3 px on each side, matching the x + 3 below.
         int ch = textWidth(String.valueOf(bankAmounts[i])) + 6;
         this.computeCellBounds(0, i, cell);
         // drawText returns the height of its wrapped lines, so the numbers start below the label.
         cell[1] += this.drawText(g, bankMenuItems[i], 0, i, 17, 0, 0);
         int x = cell[0] + (this.cellWidth - ch >> 1);
         int y = cell[1];
         int height = lineHeight + 2;
         this.drawText(g, x + 3, y + 1, ingameSprites, String.valueOf(bankAmounts[i]), true);
         // The arrows appear only when that action is currently possible.
         if (bankMenuItems[i].equals(depositLabel) && gold > 0 || bankMenuItems[i].equals(withdrawLabel) && deposits[this.currentPort] > 0 || (bankMenuItems[i].equals(repayLoanLabel) || bankMenuItems[i].equals(takeLoanLabel)) && canBorrow) {
            this.drawSprite(g, 10, 1, x - interfaceSprites[10].third - 3 - 1, y + (height - interfaceSprites[10].fourth >> 1));
            this.drawSprite(g, 11, 1, x + ch + 3 + 2, y + (height - interfaceSprites[11].fourth >> 1));
         }

         // Each mask test requires every bit of its mask. For example, 0x0400080A equals 67110922.
         if (bankMenuItems[i].equals(depositLabel) && (this.screenId & 0x400080a) == 67110922 && gold > 0 || bankMenuItems[i].equals(withdrawLabel) && (this.screenId & 0x800080a) == 134219786 && deposits[this.currentPort] > 0 || (bankMenuItems[i].equals(repayLoanLabel) || bankMenuItems[i].equals(takeLoanLabel)) && (this.screenId & 0x1000080a) == 268437514) {
            g.setColor(16205336);
            g.drawRect(x, y, ch - 1, lineHeight);
         }
      }

   }

   private void drawMarket(Graphics g) {
      this.drawSelection(g, 12, 3, this.listIndex, this.listScroll, true);
      this.drawSprite(g, 96, 0, 0, -1, 3, 0, 0);
      // A shipType of -1 means no ship and no icon.
      if (shipType != -1) {
         this.drawSprite(g, shipIcons[shipType], 2, 2, -1, 33, 0, -lineHeight);
      }

      this.drawSprite(g, 4, 1, 1, -1, 3, 0, 0);
      StringBuffer buffer = new StringBuffer();
      buffer.append(playerStats[10]).append('/').append(playerStats[0]);
      this.drawText(g, buffer.toString(), 2, -1, 36, 0, 0);

      for(int i = this.listScroll; i < 3 + this.listScroll; ++i) {
         buffer.delete(0, buffer.length());
         // Each port owns 12 entries. The second figure is 95% in integer maths, so 200 becomes
         // 190 and 7 becomes 6.
         buffer.append(marketPrices[this.currentPort * 12 + i]).append('/').append(marketPrices[this.currentPort * 12 + i] * 95 / 100);
         this.drawSprite(g, goodIcons[i], 0, 0, i - this.listScroll, 6, 2, 0);
         this.drawText(g, buffer.toString(), 1, i - this.listScroll, 3, 0, 0);
         this.drawText(g, String.valueOf(marketStock[this.currentPort * 12 + i]), 0, i - this.listScroll, 40, 0, -1);
         this.drawText(g, String.valueOf(cargo[i]), 2, i - this.listScroll, 3, 0, 0);
      }

      this.drawText(g, goodNames[this.listIndex], 0, 3, 20, 0, 0);
      this.drawText(g, quantityLabel + marketStock[this.currentPort * 12 + this.listIndex], 0, 3, 20, 0, lineHeight + 1);
   }

   private void drawTavern(Graphics g) {
      int optLen = tavernMenuItems.length;
      this.drawSelection(g, optLen, optLen, this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);
      this.drawSprite(g, 16, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < optLen; ++i) {
         this.drawText(g, tavernMenuItems[i], 0, i, 3, 0, 0);
      }

   }

   private void drawOfficerTypes(Graphics g) {
      int catLen = officerTypeNames.length;
      this.drawSelection(g, catLen, catLen, this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);
      this.drawSprite(g, 25, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < catLen; ++i) {
         this.drawSprite(g, officerIcons[i], 0, 0, i, 6, 0, 0);
         this.drawText(g, officerTypeNames[i], 0, i, 3, 0, 0);
         if (this.listIndex == i) {
            this.drawText(g, getString(18, false) + ' ' + officerTypeNames[i] + getString(19, false), 0, catLen, 20, 0, 1);
         }
      }

   }

   private void drawOfficerList(Graphics g) {
      // Each port owns 9 entries. Port 1 with officer type 2 gives idx 11, and the three rows read 11, 14
      // and 17.
      int idx = this.currentPort * 3 * 3 + this.officerType;
      String pct = "";
      this.drawSelection(g, 3, 3, this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);
      this.drawSprite(g, officerIcons[this.officerType], 0, 0, -1, 6, 1, 0);
      this.drawText(g, new StringBuffer(officerTypeNames[this.officerType]).append(getString(20, false)).toString(), 1, -1, 6, 0, 0);
      StringBuffer buffer = new StringBuffer();
      buffer.append(getString(21, false)).append(officerTypeNames[this.officerType]).append(":+").append(officerBonuses[this.officerType]).append('%');
      // Only officer types 0 to 2 get a suffix; any other index leaves it empty.
      if (this.officerType == 0) {
         pct = getString(23, false);
      } else if (this.officerType == 1) {
         pct = getString(24, false);
      } else if (this.officerType == 2) {
         pct = getString(25, false);
      }

      for(int i = 0; i < 3; ++i) {
         this.drawText(g, "+" + candidateBonuses[idx + i * 3] + "%" + pct, 0, i, 3, 0, 0);
         this.drawSprite(g, 4, 1, 1, i, 6, 0, 0);
         this.drawText(g, String.valueOf(candidateWages[idx + i * 3]), 1, i, 3, 0, 0);
      }

      buffer.append(pct).append("; ").append(officerWages[this.officerType]).append(getString(126, false));
      this.drawText(g, buffer.toString(), 0, 3, 20, 0, 0);
   }

   private void drawShipyard(Graphics g) {
      int cityLen = shipyardMenuItems.length;
      this.drawSelection(g, cityLen, cityLen, this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);
      if (shipType != -1) {
         this.drawSprite(g, shipIcons[shipType], 2, 0, -1, 3, 0, 0);
      }

      for(int i = 0; i < cityLen; ++i) {
         this.drawText(g, shipyardMenuItems[i], 0, i, 3, 0, 0);
      }

   }

   private void drawShipData(Graphics g) {
      short[] stats = new short[15];
      if (!this.overlayOpen) {
         // shipSpecs holds 15 shorts per action index. Own stats use playerStats directly without
         // a copy.
         System.arraycopy(shipSpecs, 15 * shipyardIndex, stats, 0, 15);
      } else {
         stats = playerStats;
      }

      this.drawBoard(g, false, false, false);
      int itemLen;
      // Scroll arrows appear only when the list is longer than maxLineWidth. Up is shown when
      // scrolled, and down is shown when more rows lie below.
      if ((itemLen = shipStatOrder.length) > maxStatRows) {
         if (this.listIndex > 0) {
            this.drawSprite(g, 5, 1, 1, 0, 17, 0, -interfaceSprites[5].fourth - 3);
         }

         if (this.listIndex < itemLen - maxStatRows) {
            this.drawSprite(g, 6, 1, 1, maxStatRows - 1, 3, 0, (interfaceSprites[6].fourth + lineHeight >> 1) - 1);
         }
      }

      if (!this.overlayOpen) {
         this.drawSprite(g, 10, 1, this.leftX - 3 - interfaceSprites[10].third - 1, viewHeight >> 1);
         this.drawSprite(g, 11, 1, screenWidth - this.leftX + 3 + 2, viewHeight >> 1);
      }

      this.drawSprite(g, shipIcons[shipyardIndex], 2, 0, -1, 6, 0, 0);
      this.drawText(g, shipNames[shipyardIndex], 1, -1, 3, this.cellWidth >> 2, 0);

      for(int i = this.listIndex; i < Math.min(maxStatRows, itemLen) + this.listIndex; ++i) {
         this.drawText(g, shipStatNames[shipStatOrder[i]], 0, i - this.listIndex, 6, 0, 0);
         String str;
         if (shipStatOrder[i] == 8) {
            // Stat 8 is shown times 1000, so 12 is drawn as "12000".
            str = String.valueOf(stats[shipStatOrder[i]] * 1000);
         } else {
            str = String.valueOf(stats[shipStatOrder[i]]);
         }

         this.drawText(g, str, 2, i - this.listIndex, 3, 0, 0);
      }

   }

   private void drawRefit(Graphics g) {
      String str = null;
      this.drawSelection(g, 2, 3, this.listIndex, this.listScroll, true);
      this.drawBoard(g, true, false, true);
      if (shipType != -1) {
         this.drawSprite(g, shipIcons[shipType], 2, 0, -1, 3, 0, 0);
      }

      this.drawText(g, shipStatNames[1] + ": " + playerStats[1], 2, -1, 24, 0, 1);
      this.drawText(g, shipStatNames[6] + ": " + playerStats[6], 2, -1, 24, 0, lineHeight + 1 + 1);
      if (this.listIndex == 0) {
         str = shipStatNames[13] + ": " + playerStats[13];
      } else if (this.listIndex == 1) {
         str = shipStatNames[7] + ": " + playerStats[7];
      }

      this.drawText(g, str, 0, 2, 20, 0, 1);
      this.drawSprite(g, 22, 0, 0, 0, 3, 0, 0);
      this.drawSprite(g, 15, 0, 0, 1, 3, 0, 0);
      this.drawText(g, String.valueOf(200) + "/" + 150, 1, 0, 3, 0, 0);
      this.drawText(g, String.valueOf(100) + "/" + 75, 1, 1, 3, 0, 0);
      this.drawText(g, String.valueOf(playerStats[5]) + "/" + playerStats[3], 2, 0, 3, 0, 0);
      this.drawText(g, String.valueOf(playerStats[7]) + "/" + playerStats[6], 2, 1, 3, 0, 0);
   }

   /**
    * sheet 0, 1 and 2 pick ingameSprites, interfaceSprites and shipSprites; any other sheet leaves spriteSizes
    * null. Align bits: 8 is right, 1 is centred horizontally, 32 is bottom and 2 is centred
    * vertically. 8 and 32 win over 1 and 2.
    */
   private void drawSprite(Graphics g, int idx, int sheet, int col, int row, int align, int dx, int dy) {
      int[] pos = new int[2];
      Slot[] spriteSizes = null;
      switch(sheet) {
      case 0:
         spriteSizes = ingameSprites;
         break;
      case 1:
         spriteSizes = interfaceSprites;
         break;
      case 2:
         spriteSizes = shipSprites;
      }

      // Fills pos with the cell origin and returns the cell height, which vertical alignment uses.
      int rowH = this.computeCellBounds(col, row, pos);
      pos[0] += dx;
      pos[1] += dy;
      Slot size = spriteSizes[idx];
      if ((align & 8) == 8) {
         pos[0] += this.cellWidth - size.third;
      } else if ((align & 1) == 1) {
         pos[0] += this.cellWidth - size.third >> 1;
      }

      if ((align & 32) == 32) {
         pos[1] += rowH - size.fourth;
      } else if ((align & 2) == 2) {
         pos[1] += rowH - size.fourth >> 1;
      }

      this.drawSprite(g, idx, sheet, pos[0], pos[1]);
   }

   /**
    * Uses the same align bits as drawSprite, with a 1 px gap on the right. Alignment uses the
    * unwrapped width. Returns the height used at lineHeight + 1 per line, so two lines with
    * lineHeight 10 give 22.
    */
   private int drawText(Graphics g, String text, int col, int row, int align, int dx, int dy) {
      int yOff = 0;
      int[] pos = new int[2];
      int rowH = this.computeCellBounds(col, row, pos);
      pos[0] += dx;
      pos[1] += dy;
      if ((align & 8) == 8) {
         pos[0] += this.cellWidth - textWidth(text) - 1;
      } else if ((align & 1) == 1) {
         pos[0] += this.cellWidth - textWidth(text) >> 1;
      }

      if ((align & 32) == 32) {
         pos[1] += rowH - lineHeight;
      } else if ((align & 2) == 2) {
         pos[1] += rowH - lineHeight >> 1;
      }

      // Lines wrap to the width between the two leftX margins.
      String[] lines = this.wrapText(text, screenWidth - this.leftX * 2 + 1);
      int n = lines.length;

      for(int i = 0; i < n; ++i) {
         this.drawText(g, pos[0], pos[1] + yOff, ingameSprites, lines[i], true);
         yOff += lineHeight + 1;
      }

      return yOff;
   }

   private void drawBattle(Graphics g) {
      this.drawFrame(g, 2, 2, screenWidth - 6 + 1, screenHeight - 6 + 1, false);
      this.drawStatusBar(g);
      // Set after the frame and status bar, so only the map and compass drawing below stay inside
      // the inner area.
      g.setClip(3, 3, screenWidth - 6, viewHeight - 3 + 1);
      // the map image is tiled four times so scrolling wraps around
      g.drawImage(seaImage, 3 + (scrollX >> 9 >> 8), 3 + (scrollY >> 9 >> 8), Graphics.TOP | Graphics.LEFT);
      g.drawImage(seaImage, 3 + (scrollX >> 9 >> 8) - seaImage.getWidth(), 3 + (scrollY >> 9 >> 8), Graphics.TOP | Graphics.LEFT);
      g.drawImage(seaImage, 3 + (scrollX >> 9 >> 8) - seaImage.getWidth(), 3 + (scrollY >> 9 >> 8) - seaImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      g.drawImage(seaImage, 3 + (scrollX >> 9 >> 8), 3 + (scrollY >> 9 >> 8) - seaImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      // Own ship first and target second, so the target is drawn on top.
      this.drawShip(g, false);
      this.drawShip(g, true);
   }

   private void drawShip(Graphics g, boolean isTarget) {
      int cx;
      int cy;
      int angle;
      int color;
      long flash;
      short[] stats;

      if (isTarget) {
         // Camera and scroll positions carry 17 fractional bits. For example, 33554432 >> 17 = 256
         // pixels.
         cx = enemyX >> 9 >> 8;
         cy = enemyY >> 9 >> 8;
         // Heading >> 15 is the step index into sinCosTable. Entries sit in pairs at 2 * angle and 2
         // * angle + 1, scaled by 256, hence the >> 8 after each product.
         angle = enemyHeading >> 15;
         color = 15538979;
         flash = this.playerReloadTimer;
         stats = enemyStats;
      } else {
         cx = screenWidth >> 1;
         cy = viewHeight >> 1;
         angle = heading >> 15;
         color = 16777215;
         flash = this.enemyReloadTimer;
         stats = playerStats;
      }

      // off-screen target: draw an arrow at the edge pointing towards it
      if (isTarget && (cx < 0 || cy < 0 || cx > screenWidth || cy > viewHeight)) {
         // Target offset from the screen centre in 1/256 pixel. The >> 9 keeps 8 fractional bits,
         // and screenWidth << 8 >> 1 is half the width in the same unit.
         int offsetX = (enemyX >> 9) - (screenWidth << 8 >> 1);
         int offsetY = (enemyY >> 9) - (viewHeight << 8 >> 1);
         int edge;
         // A left or right edge is used when the horizontal offset dominates, and top or bottom
         // otherwise. The edge position follows the slope offsetY / offsetX at the half-width.
         if (cx < 0 && Math.abs(offsetX) >= Math.abs(offsetY)) {
            edge = (viewHeight >> 1) - (offsetY * (screenWidth << 8 >> 1) / offsetX >> 8);
            this.drawSprite(g, 10, 1, 3, clamp(edge, 0, viewHeight - interfaceSprites[11].fourth));
         } else if (cx > screenWidth && Math.abs(offsetX) >= Math.abs(offsetY)) {
            edge = (viewHeight >> 1) + (offsetY * (screenWidth << 8 >> 1) / offsetX >> 8);
            edge = clamp(edge, 0, viewHeight - interfaceSprites[11].fourth);
            this.drawSprite(g, 11, 1, screenWidth - 3 - interfaceSprites[11].third, edge);
         } else if (cy < 0) {
            edge = (screenWidth >> 1) - (offsetX * (viewHeight << 8 >> 1) / offsetY >> 8);
            this.drawSprite(g, 5, 1, clamp(edge, 0, screenWidth - interfaceSprites[5].third), 3);
         } else if (cy > viewHeight) {
            edge = (screenWidth >> 1) + (offsetX * (viewHeight << 8 >> 1) / offsetY >> 8);
            this.drawSprite(g, 6, 1, clamp(edge, 0, screenWidth - interfaceSprites[6].third), viewHeight - interfaceSprites[6].fourth);
         }
      }

      int glowColor;
      // Blinks during the first 800 units: glowColor is used for 100 of every 200. A flash of 150
      // glows; 250 does not.
      if (flash < 800L && flash % 200L > 100L) {
         glowColor = 15538979;
      } else {
         glowColor = 10117936;
      }

      g.setColor(7196662);
      this.drawRotatedSegments(g, 15, 19, cx, cy, angle, false);
      // Each step of angle turns the two 90 degree arcs by 5 degrees. drawArc angles are in
      // degrees, counter-clockwise.
      g.drawArc(
         cx - (originY * sinCosTable[angle << 1] >> 8) + (originX * sinCosTable[(angle << 1) + 1] >> 8) - arcRadius,
         cy + (originY * sinCosTable[(angle << 1) + 1] >> 8) + (originX * sinCosTable[angle << 1] >> 8) - arcRadius,
         arcRadius << 1, arcRadius << 1, 45 - angle * 5 - 90, 90);
      g.drawArc(
         cx - (originY * sinCosTable[angle << 1] >> 8) + (originX * sinCosTable[(angle << 1) + 1] >> 8) - arcRadius,
         cy + (originY * sinCosTable[(angle << 1) + 1] >> 8) + (originX * sinCosTable[angle << 1] >> 8) - arcRadius,
         arcRadius << 1, arcRadius << 1, 135 - angle * 5, 90);
      g.setColor(glowColor);
      this.drawRotatedSegments(g, 0, 9, cx, cy, angle, false);
      g.fillArc(
         cx + (-shipWidth >> 1) + 1 + (originX * sinCosTable[(angle << 1) + 1] >> 8) - (originY * sinCosTable[angle << 1] >> 8),
         cy + (-shipWidth >> 1) + 1
            + ((originY * sinCosTable[(angle << 1) + 1] >> 8) + (originX * sinCosTable[angle << 1] >> 8)),
         shipWidth, shipWidth, 0, 360);
      g.setColor(color);
      this.drawRotatedSegments(g, 9, 15, cx, cy, angle, false);
      g.setColor(7443627);
      boolean highlight = false;
      // Toggles every 300 ticks of tick in either sign.
      if (Math.abs(this.tick) % 600 > 300) {
         highlight = true;
      }

      this.drawRotatedSegments(g, 19, 29, cx, cy, angle, highlight);

      // health bar fades from red to green with stats[12] / stats[11]
      g.setColor((255 - 175 * stats[12] / stats[11] << 16) + (80 + (175 * stats[12] / stats[11] << 8)));
      g.drawRect(cx, cy - (shipLength >> 1), shipWidth, 3);
      // The fill is proportional: with shipWidth 20 and 30 / 60 it is 10 px wide.
      g.fillRect(cx, cy - (shipLength >> 1), shipWidth * stats[12] / stats[11], 3);
   }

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

    private void drawSaveSlots(Graphics g) {
        drawSelection(g, slotRowCount, slotRowCount, listIndex, listScroll, true);
        drawBoard(g, true, false, true);
        for (int i = 0; i < slotRowCount; i++) {
            drawText(g, slotLabels[i], 0, i, 3, 0, 0);
        }
    }

    private void drawNameEntry(Graphics g) {
        int left = this.boardTop;
        byte rows = (byte) letterRows.length;
        drawBoard(g, true, false, true);
        drawSprite(g, 11, 0, 0, -1, 3, 0, 0);
        drawText(g, playerName, 0, -1, 3, 0, -1);
        // Centres the block of rows vertically below the header.
        int lineY = left + (computeCellBounds(0, -1, new int[2]) + 3
                + (computeCellBounds(0, 0, new int[2]) - rowSpacing * rows) / 2);
        for (int row = 0; row < rows; row++) {
            short[] cards;
            byte length = (byte) (cards = letterRows[row]).length;
            // Centres the row on a width of columnSpacing * (length - 1). Example: 176 wide,
            // margin 4, spacing 20, 3 cards gives (176 - 8 - 60 + 20) / 2 = 64, so lineX is 68.
            int lineX = marginX + (screenWidth - marginX * 2 - columnSpacing * length + columnSpacing) / 2;
            for (int col = 0; col < length; col++) {
                if (cursorLine == row && cursorPos == col) {
                    g.setColor(16205336);
                    g.drawRect(lineX - ingameSprites[cards[col]].third / 2 + col * columnSpacing + (ingameSprites[cards[col]].third - letterCellWidth - 1) / 2,
                            lineY - 1, letterCellWidth, lineHeight + 1);
                }
                drawSprite(g, cards[col], 0, lineX - (ingameSprites[cards[col]].third - 1) / 2 + col * columnSpacing, lineY);
            }
            lineY += rowSpacing;
        }
    }

    private void drawHighScores(Graphics g) {
        int iconWidth = ingameSprites[105].third;
        drawSelection(g, 10, Math.min(10, maxListRows), firstRow, firstRow, false);
        drawBoard(g, false, false, true);
        drawText(g, highScoresLabel, 1, -1, 17, 0, 1);
        if (!scoreEntryMode) {
            drawText(g, getString(317, false), 0, -1, 33, 0, -1);
            drawText(g, getString(318, false), 1, -1, 33, 0, -1);
            drawText(g, getString(319, false), 2, -1, 33, 0, -1);
        } else {
            int computedGold = gold;
            for (byte i = 0; i < 45; i++) {
                computedGold += deposits[i] - computeLoanDue(i);
            }
            int maxHeight = Math.max(lineHeight, ingameSprites[106].fourth);
            // While a name is entered, the header lines move up by the taller of text and icon,
            // plus 2, to make room for the player's row.
            drawText(g, getString(317, false), 0, -1, 33, 0, -2 - maxHeight);
            drawText(g, getString(318, false), 1, -1, 33, 0, -2 - maxHeight);
            drawText(g, getString(319, false), 2, -1, 33, 0, -2 - maxHeight);
            drawText(g, playerName.trim(), 0, -1, 33, 0, -1);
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
        // highScores holds three entries per row: char[] name, Byte rank and Integer amount. At
        // most 10 rows are shown, starting at firstRow.
        for (int i = firstRow; i < Math.min(10, maxListRows) + firstRow; i++) {
            drawText(g, new String((char[]) highScores[i * 3]).trim(), 0, i - firstRow, 3, 0, 0);
            int iconX = 1;
            for (int j = 0; j < 6; j++) {
                if (j <= ((Byte) highScores[i * 3 + 1]).byteValue()) {
                    drawSprite(g, 105, 0, 1, i - firstRow, 6, iconX, 0);
                } else {
                    drawSprite(g, 106, 0, 1, i - firstRow, 6, iconX, 0);
                }
                iconX += iconWidth;
            }
            drawText(g, new StringBuffer().append(String.valueOf(((Integer) highScores[i * 3 + 2]).
                     intValue() / 1000)).append(getString(320, false)).toString(), 2, i - firstRow, 3, 0, 0);
        }
    }

    private void advanceDay() {
        int oldDay = this.dayOfMonth;
        String oldMonth = this.monthCode;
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
                this.monthCode = MONTH_CODES[monthIdx];
                break;
            }
        }

        // Everything below runs once per change of calendar day.
        if (this.dayOfMonth != oldDay) {
            if (shipType != -1) {
                // Daily upkeep is charged only while shipType is set; gold may go negative.
                gold -= playerStats[9] + officerWages[0] + officerWages[1] + officerWages[2];
            }
            placeEncounterCells();
            updateMarket();
            if (!tutorialMode) {
                int count = loanStartTimes.length;
                for (int i = 0; i < count; i++) {
                    // Warns on days 19 and 20 after a loan's start, so daysLeft is 1 or 0. Only
                    // the first matching region, and the first port of it with a loan, gets a
                    // message.
                    if (loanStartTimes[i] > 0L && loanStartTimes[i] / 20000L + 19L <= dayNumber
                            && loanStartTimes[i] / 20000L + 20L >= dayNumber) {
                        for (int port = 0; port < 45; port++) {
                            if (loans[port] > 0 && portRegions[port] == i) {
                                StringBuffer buffer = new StringBuffer().append(getString(26, false))
                                        .append(portNames[port]).append(" ");
                                int daysLeft;
                                if ((daysLeft = (int) (20L - (dayNumber - loanStartTimes[i] / 20000L))) == 0) {
                                    buffer.append(getString(27, false));
                                } else if (daysLeft == 1) {
                                    buffer.append(getString(28, false));
                                } else {
                                    buffer.append(getString(29, false)).append(daysLeft).append(getString(30, false));
                                }
                                showMessage(buffer.append("!").toString(), okButtons, false, Integer.MIN_VALUE);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            for (int i = 0; i < 45; i++) {
                // Active events lapse more than 3 days after portEventDays[i]. Kind 1 keeps its data
                // so it can fire again; other kinds are cleared to -1.
                if (portEventActive[i] && portEventDays[i] + 3 < dayNumber) {
                    portEventActive[i] = false;
                    int kind = portEventTypes[i] & 0xF;
                    switch (kind) {
                        case 1:
                            break;
                        default:
                            portEventDays[i] = -1;
                            portEventTypes[i] = -1;
                            portEventParams[i] = -1;
                            break;
                    }
                }
                // This runs after the expiry check, so an entry reactivated today does not lapse
                // in the same pass. Its old type moves into portEventParams and it restarts as type
                // 3.
                switch (portEventTypes[i] & 0xF) {
                    case 1:
                        if (randomRange(0, 20) == 0) {
                            portEventActive[i] = true;
                            portEventParams[i] = portEventTypes[i];
                            portEventTypes[i] = 3;
                            portEventDays[i] = dayNumber;
                        }
                        break;
                }
            }
            if (randomRange(0, 10) == 0) {
                byte port = (byte) randomRange(0, 45);
                if (!portEventActive[port]) {
                    byte eventType = eventTypePool[randomRange(0, eventTypePool.length)];
                    short eventParam = 0;
                    // Kind 1 and type 32 use their own type as parameter. Other kind-0 types pick
                    // an index into shortageGoods (type 16) or surplusGoods.
                    if ((eventType & 0xF) != 1 && eventType != 32) {
                        if ((eventType & 0xF) == 0) {
                            byte[] source;
                            if (eventType == 16) {
                                source = shortageGoods;
                            } else {
                                source = surplusGoods;
                            }
                            eventParam = (byte) randomRange(0, source.length);
                        }
                    } else {
                        eventParam = eventType;
                        if (eventType == 49) {
                            eventParam |= (short) (randomRange(0, occupierTextIds.length) << 8);
                        }
                    }
                    // The stock changes below apply whatever chance returns.
                    if (rollChance(eventChances[rankLevel], 100)) {
                        portEventActive[port] = true;
                        portEventParams[port] = eventParam;
                        portEventTypes[port] = eventType;
                        portEventDays[port] = dayNumber;
                    }
                    switch (eventType) {
                        case 16:
                            // Each port has 12 stock slots. 15 and 450 are the bounds updateMarket
                            // clamps to: types 16 and 32 drain stocks, 48 fills one.
                            marketStock[port * 12 + shortageGoods[eventParam]] = 15;
                            break;
                        case 32:
                            int k = fireGoods.length;
                            for (int m = 0; m < k; m++) {
                                marketStock[port * 12 + fireGoods[m]] = 15;
                            }
                            break;
                        case 48:
                            marketStock[port * 12 + surplusGoods[eventParam]] = 450;
                            break;
                    }
                }
            } else if (rumorCount < 7) {
                int found = 0;
                for (int m = 0; m < 45; m++) {
                    if (portEventActive[m]) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    portEventActive[0] = true;
                    portEventParams[0] = 3;
                    portEventTypes[0] = 3;
                    portEventDays[0] = dayNumber;
                    rumorCount++;
                }
            }
            if (missionActive && missionStartDay + missionDays < dayNumber) {
                showMessage(getString(198, false), okButtons, false, Integer.MIN_VALUE);
                playMusic("/negative", 1);
                resumeMusic();
                missionActive = false;
            }
            // Monthly updates run only when the month changes. The new-year message needs a year
            // past 1512.
            if (!oldMonth.equals(this.monthCode)) {
                wearHull();
                randomizeOfficers();
                addDepositInterest();
                if (oldYear != this.year && this.year - 1512 > 0) {
                    showMessage(getString(321, false), okButtons, false, -2145976320);
                }
            }
        }
    }

    private static void wearHull() {
        if (shipType != -1) {
            // The step is 1% of stat 12, at least 1. It is skipped if stat 12 would drop below 10%
            // of stat 11. Example: 450 with stat 11 at 300 gives step 4 and floor 30.
            int step = Math.max(playerStats[12] * 256 / 25600, 1);
            if (playerStats[12] - step >= playerStats[11] * 10 / 100) {
                playerStats[12] -= step;
            }
        }
    }

    private static void addDepositInterest() {
        for (int i = 0, len = deposits.length; i < len; i++) {
            // Adds 5% with truncation, so a price under 20 never rises (19 * 5 / 100 = 0).
            deposits[i] += deposits[i] * 5 / 100;
        }
    }

    private void updateMarket() {
        for (int port = 0; port < 45; port++) {
            for (int good = 0; good < 12; good++) {
                int idx = port * 12 + good;
                // + binds tighter than >>, so the whole sum is halved: factor 0 gives 1 and 510
                // gives -4. Larger factors shift the random step down. The step is scaled by 15
                // and the stock is clamped to 15..450.
                int fluctuation = -8 + (10 - priceFactors[idx] * 10 / 510) >> 1;
                marketStock[idx] = (short) clamp(marketStock[idx] + randomRange(fluctuation, fluctuation + 8 + 1) * 15, 15, 450);
                // Only the current port's prices are recomputed.
                if (port == currentPort) {
                    updateMarketCell(port, good);
                }
            }
        }
    }

    private void updateMarketCell(int port, int good) {
        int index = port * 12 + good;
        // The price rises as stock falls below 150, scales by the price factor / 510, and stays
        // within half to double the base price. Example: base 100, stock 450, factor 510 gives 40,
        // clamped to 50.
        short value = (short) ((goodBasePrices[good] + goodBasePrices[good] * (150 - marketStock[index]) / 500) *
                priceFactors[index] / 510);
        marketPrices[index] = (short) clamp(value, goodBasePrices[good] >> 1, goodBasePrices[good] << 1);
    }

    private synchronized void updateMovement() {
        voyageTime += frameDelta;
        int velocityScale = computeMaxSpeed(playerStats);
        // Integer division comes before doubling, so index is always even and points at an x, y
        // byte pair in route. Example: voyageTime 1280, scale 5 gives 6400 / 640 = 10, index
        // 20.
        int index = voyageTime * velocityScale / 640 * 2;
        // Past the end of the path the ship snaps to the destination destX, destY.
        if (index >= route.length) {
            shipX = destX;
            shipY = destY;
        } else if (destX != shipX || destY != shipY) {
            shipX = cellToX(route[index]);
            shipY = cellToY(route[index + 1]);
        }
        // Landing on an encounter cell, or the tutorial's encounter step, hands over to
        // startEncounter and skips port discovery this frame.
        if (encounterCells[yToCell(shipY) * bufferWidth + xToCell(shipX)] ||
                tutorialMode && tutorialEncounter) {
            startEncounter();
            return;
        }
        String targetName = "";
        int count = 0;
        for (int p = 0; p < 45; p++) {
            // A port counts as found within 6 units (squared distance 36). knownPortMask keeps one
            // bit per port so each is announced once; a long has room for all 45.
            if ((knownPortMask & 1L << p) == 0L &&
                    (shipX - portPositions[p << 1]) * (shipX - portPositions[p << 1]) + (shipY - portPositions[p << 1 | 1]) * (shipY - portPositions[p << 1 | 1]) <= 36) {
                knownPortMask |= 1L << p;
                targetName = new StringBuffer().append(targetName).append(portNames[p]).append(", ").toString();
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
            changeScreen(33554436);
            showMessage(label, okButtons, false, Integer.MIN_VALUE);
        } else if (destX == shipX && destY == shipY) {
            voyageTime = 0;
            changeScreen(16777220);
            if (currentPort != -1) {
                int portOffset = currentPort << 1;
                if (portPositions[portOffset] == shipX && portPositions[portOffset | 1] == shipY) {
                    enterPort();
                }
            }
        }
    }

    private synchronized void movePointer() {
        // After reaching a port, movement is locked for 350 time units.
        if (elapsedTime - portSnapTime <= 350L) {
            return;
        }
        // Pointer coordinates are 8.8 fixed point. A normal step moves frameDelta * 12 / 256 units; a
        // boost is a one-shot 512, two whole units.
        int speedStep = (int) frameDelta * 12;
        if (keyJustPressed) {
            keyJustPressed = false;
            speedStep = 512;
        }
        // pressedKey is compared with single values 1, 2, 4 and 8, so a combined value moves nothing.
        if (pressedKey == 2) {
            pointerY += speedStep;
        } else if (pressedKey == 1) {
            pointerY -= speedStep;
        } else if (pressedKey == 8) {
            pointerX += speedStep;
        } else if (pressedKey == 4) {
            pointerX -= speedStep;
        }
        int currentX = pointerX >> 8;
        int currentY = pointerY >> 8;
        int portIndex = 0;
        // portPositions holds x, y pairs, so portIndex steps by 2 and the port number is portIndex >>
        // 1. Only ports in knownPortMask snap, within 2 units on each axis.
        for (; portIndex < portDataLength; portIndex += 2) {
            if ((knownPortMask & 1L << (portIndex >> 1)) != 0L &&
                    currentX > portPositions[portIndex] - 3 && currentX < portPositions[portIndex] + 3 && currentY > portPositions[portIndex + 1] - 3 && currentY < portPositions[portIndex + 1] + 3) {
                portSnapTime = elapsedTime;
                // Snaps to a newly reached port's exact spot. The current port is not re-snapped,
                // so the pointer can leave it.
                if (currentPort << 1 != portIndex) {
                    pointerX = portPositions[portIndex] << 8;
                    pointerY = portPositions[portIndex + 1] << 8;
                }
                break;
            }
        }
        if (portSnapTime != elapsedTime) {
            currentPort = -1;
        } else if (currentPort << 1 == portIndex) {
            portSnapTime -= 349L;
        } else if (pointerX >> 8 == portPositions[portIndex] && pointerY >> 8 == portPositions[portIndex + 1]) {
            currentPort = (byte) (portIndex >> 1);
        }
        // Shift binds looser than +, so the bounds are (baseX + mapWidth) << 8.
        pointerX = clamp(pointerX, baseX << 8, baseX + mapWidth << 8);
        pointerY = clamp(pointerY, baseY << 8, baseY + mapHeight << 8);
    }

    private synchronized void updateShipPhysics() {
        battleIdleTime = (int) (battleIdleTime + frameDelta);
        // speed is 8.8 fixed point, so the floor 512 is 2.0. moveDelta is frameDelta * speed >> 8.
        speed = clamp(speed, 512, computeMaxSpeed(playerStats) << 8);
        int moveDelta = (int) (frameDelta * speed >> 8);
        tick += frameDelta;
        playerReloadTimer += frameDelta;
        enemyReloadTimer += frameDelta;
        steeringHoldTimer += frameDelta;
        fireShot(false);
        boardingPossible = shipsTouch();
        if (enemyStats[12] >= playerStats[12] * 115 / 100) {
            boardEnemy(false);
        }
        int dirIndex = (heading >> 15) + 18;
        int angle = wrapAngle(dirIndex);
        // enemyX/Y and scrollX/Y carry 17 fraction bits: >> 9 >> 8 gives pixels, so one pixel is
        // 131072.
        enemyX += moveDelta * sinCosTable[angle + 1];
        enemyY += moveDelta * sinCosTable[angle];
        scrollX += moveDelta * sinCosTable[angle + 1];
        scrollY += moveDelta * sinCosTable[angle];
        // Scroll wraps around the map image edges in both directions.
        if (scrollX >> 9 >> 8 < 0) {
            scrollX = seaImage.getWidth() - 1 << 9 << 8;
        } else if (scrollX >> 9 >> 8 > seaImage.getWidth() - 1) {
            scrollX = 0;
        }
        if (scrollY >> 9 >> 8 < 0) {
            scrollY = seaImage.getHeight() - 1 << 9 << 8;
        } else if (scrollY >> 9 >> 8 > seaImage.getHeight() - 1) {
            scrollY = 0;
        }
        int dx = enemyX - (screenWidth << 9 << 8 >> 1);
        int dy = enemyY - (viewHeight << 9 << 8 >> 1);
        if (!steeringHeld || steeringHoldTimer >= 1000L) {
            steeringHoldTimer = 0L;
            if (dy >> 8 != 0) {
                // dx carries 17 fraction bits and dy >> 8 carries 9, so ratio is dx / dy scaled by
                // 256. tangentTable must hold slopes in that scale, in ascending order, for the
                // bracket search to work.
                int ratio = dx / (dy >> 8);
                // pick the angle whose slope is nearest to the ratio
                for (int midIndex = 1; midIndex < angleCount; midIndex++) {
                    if (ratio < tangentTable[midIndex - 1] || ratio > tangentTable[midIndex]) {
                        continue;
                    }
                    int nearest = midIndex - (Math.abs(ratio - tangentTable[midIndex - 1]) < Math.abs(ratio - tangentTable[midIndex]) ? 2 : 1);
                    // Angles here are degrees shifted left by 15, so 2949120 is 90, 5898240 is 180
                    // and 11796480 is 360. Each tangentTable step is 5 degrees.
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
            // The turn error is the target angle minus the course enemyHeading * 5. An error below -180
            // degrees gets 360 added.
            if (angle - enemyHeading * 5 < -5898240) {
                angle -= enemyHeading * 5 - 11796480;
            } else {
                angle -= enemyHeading * 5;
            }
            // lastTurnSign keeps the sign of the previous turn error. When the error changes
            // sign, steeringHeld holds the steering until steeringHoldTimer reaches 1000. This
            // stops the course from flipping back and forth every frame.
            if (angle == 0 || lastTurnSign != -angle / Math.abs(angle)) {
                steeringHeld = false;
                // At 50% or more of the player's stat 12 the turn follows the sign of the error;
                // below that it turns the opposite way.
                if (enemyStats[12] >= playerStats[12] * 50 / 100 && angle != 0) {
                    enemyHeading = (int) (enemyHeading + frameDelta * angle / Math.abs(angle) * computeTurnRate(enemyStats));
                } else if (angle != 0) {
                    enemyHeading = (int) (enemyHeading - frameDelta * angle / Math.abs(angle) * computeTurnRate(enemyStats));
                }
                // Keeps enemyHeading in 0 .. 2359296, which is 72 << 15, so enemyHeading * 5 covers a full 360
                // degrees. Each pass moves it by one full turn. Zero never enters the loop, so the
                // division never sees zero.
                while (enemyHeading < 0 || enemyHeading >= 2359296) {
                    enemyHeading -= enemyHeading / Math.abs(enemyHeading) * 2359296;
                }
            } else {
                steeringHeld = true;
                steeringHoldTimer = 0L;
            }
            if (angle >= 0) {
                lastTurnSign = 1;
            } else {
                lastTurnSign = -1;
            }
        }
        if (enemyStats[12] >= playerStats[12] * 50 / 100) {
            int distX = dx >> 9 >> 8;
            int distY = dy >> 9 >> 8;
            // When strong, slow down if within arcRadius times root 2 of the centre while
            // enemySpeed already exceeds 120% of speed, or if 45 degrees (1474560) or more of
            // turn remain. Otherwise accelerate. When weak it always accelerates.
            if (distX * distX + distY * distY <= 2 * arcRadius * arcRadius && speed * 120 / 100 < enemySpeed || Math.abs(angle) >= 1474560) {
                enemySpeed = (int) (enemySpeed - frameDelta);
            } else {
                enemySpeed = (int) (enemySpeed + frameDelta);
            }
        } else {
            enemySpeed = (int) (enemySpeed + frameDelta);
        }
        enemySpeed = clamp(enemySpeed, 512, computeMaxSpeed(enemyStats) << 8) * 100 / 100;
        moveDelta = (int) (frameDelta * enemySpeed >> 8);
        int turnDirIndex = (enemyHeading >> 15) - 18;
        int turnAngle = wrapAngle(turnDirIndex);
        enemyX += moveDelta * sinCosTable[turnAngle + 1];
        enemyY += moveDelta * sinCosTable[turnAngle];
        int offsetX = (enemyX >> 9 >> 8) - (screenWidth >> 1);
        int offsetY = (enemyY >> 9 >> 8) - (viewHeight >> 1);
        // Ends the chase once the distance from the screen centre passes escapeDistance, or after 60000
        // elapsed units.
        if (offsetX * offsetX + offsetY * offsetY > escapeDistance * escapeDistance || battleIdleTime > 60000) {
            showMessage(getString(230, false), okButtons, false, -2146304000);
        }
    }

    /**
     * Reads fields in exactly the order saveGame writes them. A change on one side must be
     * mirrored on the other, or every later field shifts. Returns false when the slot's store does
     * not exist or its data is short or unreadable.
     */
    private boolean loadGame( final byte sel ) {
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore( saveStoreNames[ sel ], false );
            final RecordEnumeration re = rs.enumerateRecords( null, null, false );
            // Only the first record is read; saveGame deletes the store before writing, so it
            // holds a single record. An empty store makes nextRecord throw, which ends in the
            // generic catch.
            final byte[] rec = re.nextRecord();
            final ByteArrayInputStream bais = new ByteArrayInputStream(rec);
            dis = new DataInputStream(bais);
            currentTime = dis.readLong();
            shipType = dis.readByte();
            for( int i = 0 ; i < 15 ; ++i )
                playerStats[i] = dis.readShort();

            for( int i = 0 ; i < 12 ; i++ )
                cargo[i] = dis.readShort();

            gold = dis.readInt();
            dis.read( officerBonuses, 0, 3 );
            for( int i = 0 ; i < 3 ; ++i ) {
                officerWages[ i ] = dis.readShort();
            }
            pointerX = dis.readInt();
            pointerY = dis.readInt();
            shipX = dis.readInt();
            shipY = dis.readInt();

            currentPort = dis.readByte();

            rankLevel = dis.readByte();

            for( int i = 0 ; i < 45 ; ++i ) {
                portEventActive[i] = dis.readBoolean();
                portEventTypes[i] = dis.readByte();
                portEventDays[i] = dis.readInt();
                portEventParams[i] = dis.readShort();
                deposits[i] = dis.readInt();
                loans[i] = dis.readInt();
                for( int j = 0 ; j < 12 ; j++ ) {
                    // marketStock holds 12 entries per good, 540 in all, indexed i*12+j.
                    marketStock[i*12+j] = dis.readShort();
                }
            }

            for( int i = 0 ; i < loanStartTimes.length ; i++ ) {
                loanStartTimes[i] = dis.readLong();
            }

            rumorCount = dis.readShort();
            missionType = dis.readByte();
            missionFrom = dis.readByte();
            missionTo = dis.readByte();
            missionReward = dis.readInt();
            missionStartDay = dis.readInt();
            missionDays = dis.readByte();
            missionGood = dis.readByte();
            missionAmount = dis.readShort();
            missionStageDone = dis.readBoolean();
            missionActive = dis.readBoolean();
            knownPortMask = dis.readLong();
            screenId = dis.readInt();

            // Board width and scroll are not saved and restart at zero. Nor is the path: a voyage
            // saved at sea ends where the ship stands, on an empty path.
            destX = shipX;
            destY = shipY;
            route = new byte[0];

            listIndex  = 0;
            listScroll  = 0;

            dayOfMonth = 1;
            overlayOpen = false;
            // game time runs at one day per 20000 time units
            int month = (int)(currentTime / 20000L + 1L);

            int dayCount = 0;
            year = 1512;
            monthCode = MONTH_CODES[ 0 ];

            int d = DAYS_PER_MONTH.length;
            // The day number drops 365 at a time from year 1512, so leap years never occur and
            // February always has 28 days.
            while( month > 365 ) {
                month -= 365;
                ++year;
            }

            for( int i2 = 0; i2 < d; ++i2 ) {
                dayCount += DAYS_PER_MONTH[ i2 ];
                if( month <= dayCount ) {
                    dayOfMonth = month - dayCount + DAYS_PER_MONTH[ i2 ];
                    monthCode = MONTH_CODES[ i2 ];
                    break;
                }
            }
            // Only the low byte is tested here, so any mode whose low byte is 9 goes to
            // enterPort whatever its upper bits. The later cases need exact low 16 bits:
            // 266 is 0x010A, 522 is 0x020A, and so on up to 2058, 0x080A.
            if( (screenId & 0xFF) == 9 )
                enterPort();
            else if( ( screenId & 0xFFFF ) == 266 )
                openMarket();
            else if( ( screenId & 0xffff ) == 522 )
                openTavern();
            else if( ( screenId & 0xffff ) == 778 )
                openOfficers();
            else if( ( screenId & 0xffff ) == 1034 )
                openOfficerList();
            else if( ( screenId & 0xffff ) == 1290 )
                openShipyard();
            else if( ( screenId & 0xffff ) == 1546 )
                openShipList();
            else if( ( screenId & 0xffff ) == 1802 )
                openRefit();
            else if( ( screenId & 0xffff ) == 2058 )
                openBank();
            else if( screenId == 33554436 )
                changeScreen( 33554436 );
            else if( screenId == 16777220 )
                changeScreen( 16777220 );
            else
                changeScreen( screenId );

            rs.closeRecordStore();
            dis.close();

            return true;
        } catch( final RecordStoreNotFoundException e ) {
            try {
                // rs is still null when the store could not be opened; the resulting exception is
                // absorbed by the inner catch.
                rs.closeRecordStore();
                dis.close();
            } catch( final Exception e2 ) {
            }
            return false;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dis.close();
            } catch( final Exception e2 ) {
            }
            return false;
        }
    }

    /**
     * The record is 1925 bytes plus 8 per entry of loanStartTimes: 94 bytes of leading fields, 40
     * per good for 45 goods, and 31 trailing bytes.
     */
    private boolean saveGame( final byte sel ) { // save game slot-record
        RecordStore rs = null;
        DataOutputStream dos = null;

        try {
            final String name = saveStoreNames[ sel ];
            try {
                // Deleting first keeps the slot at exactly one record; the exception thrown when
                // no store exists yet is ignored.
                RecordStore.deleteRecordStore( name );
            } catch( final Exception e ) {
            }

            rs = RecordStore.openRecordStore( name, true );

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeLong( currentTime );
            dos.writeByte( shipType );

            for( int i = 0 ; i < 15 ; ++i )
                dos.writeShort( playerStats[i] );

            for( int i = 0 ; i < 12 ; i++ )
                dos.writeShort( cargo[i] );

            dos.writeInt( gold );
            dos.write( officerBonuses, 0, 3 );
            for( int i = 0 ; i < 3 ; ++i ) {
                dos.writeShort( officerWages[ i ] );
            }

            dos.writeInt( pointerX );
            dos.writeInt( pointerY );
            dos.writeInt( shipX );
            dos.writeInt( shipY );

            // write(int) emits only the low byte, matching readByte in loadGame.
            dos.write( currentPort );
            dos.write( rankLevel );

            for( int i = 0 ; i < 45 ; ++i ) {
                dos.writeBoolean( portEventActive[i] );
                dos.write( portEventTypes[i] );
                dos.writeInt( portEventDays[i] );
                dos.writeShort( portEventParams[i] );
                dos.writeInt( deposits[i] );
                dos.writeInt( loans[i] );
                for( int j = 0 ; j < 12 ; j++ ) {
                    dos.writeShort( marketStock[i*12+j] );
                }
            }

            // The count is not stored, so loanStartTimes must have the same length when the slot
            // is loaded.
            for( int i = 0 ; i < loanStartTimes.length ; i++ ) {
                dos.writeLong( loanStartTimes[i] );
            }

            dos.writeShort( rumorCount );
            dos.writeByte( missionType );
            dos.writeByte( missionFrom );
            dos.writeByte( missionTo );
            dos.writeInt( missionReward );
            dos.writeInt( missionStartDay );
            dos.write( missionDays );
            dos.write( missionGood );
            dos.writeShort( missionAmount );
            dos.writeBoolean( missionStageDone );
            dos.writeBoolean( missionActive );
            dos.writeLong( knownPortMask );
            // The mask keeps bits 0-15 and 24-29 and clears bits 16-23 and the top two bits;
            // loadGame dispatches on these bits.
            dos.writeInt( returnScreen & 0x3f00ffff );

            final byte[] byteArray = baos.toByteArray();
            rs.addRecord( byteArray, 0, byteArray.length );

            rs.closeRecordStore();
            dos.close();

            return true;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dos.close();
            } catch( final Exception ex ) {
            }
            return false;
        }
    }

    /**
     * Row i uses three slots of highScores: i*3 is a char[] of at least 8 chars that must already
     * exist, i*3+1 a Byte and i*3+2 an Integer. A row is 21 bytes (16 of chars, 1, 4), 210 bytes
     * for all 10 rows.
     */
    private static boolean loadHighScores() {
        RecordStore rs = null;
        DataInputStream dis = null;

        final String recName = "traderhigh";
        try {
            rs = RecordStore.openRecordStore( recName, false );
            final RecordEnumeration re = rs.enumerateRecords( null, null, false );
            final byte[] rec = re.nextRecord();
            final ByteArrayInputStream bais = new ByteArrayInputStream(rec);
            dis = new DataInputStream(bais);

            for( int i = 0 ; i < 10 ; ++i ) {
                for( int j = 0 ; j < 8 ; ++j )
                    ((char[])highScores[ i*3 + 0 ])[ j ] = dis.readChar();
                highScores[ i*3 + 1 ] = new Byte(dis.readByte());
                highScores[ i*3 + 2 ] = new Integer(dis.readInt());
            }

            dis.close();
            rs.closeRecordStore();

            return true;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dis.close();
            } catch( final Exception e2 ) {
            }

            return false;
        }
    }

    /**
     * Every row must hold the types loadHighScores stores, or a cast throws and false is returned.
     */
    private static boolean saveHighScores() {
        RecordStore rs = null;
        DataOutputStream dos = null;

        String name;
        name = "traderhigh";
        try {
            try {
                RecordStore.deleteRecordStore( name );
            } catch( final Exception e ) {
            }

            rs = RecordStore.openRecordStore( name, true );
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for( int i = 0 ; i < 10 ; ++i ) {
                for( int j = 0 ; j < 8 ; ++j )
                    dos.writeChar( ((char[])highScores[ i*3 + 0 ])[ j ] );
                dos.writeByte( ((Byte)highScores[ i*3 + 1 ]).byteValue() );
                dos.writeInt( ((Integer)highScores[ i*3 + 2 ]).intValue() );
            }

            final byte[] byteArray = baos.toByteArray();
            rs.addRecord( byteArray, 0, byteArray.length );

            dos.close();
            rs.closeRecordStore();

            return true;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dos.close();
            } catch( final Exception e2 ) {
            }

            return false;
        }
    }

    /**
     * The upper bound is applied first, so when min exceeds max the result is min. clamp(5, 0, 3)
     * gives 3.
     */
    private static int clamp( int value, final int min, final int max ) {
        int result = value;
        if( value > max ) result = max;
        if( result < min ) result = min;

        return result;
    }

    static void initGame() {
        initScreenLayout();
    }

    private static void initScreenLayout() {
        screenWidth = 176;
        // Replaces the 208 set in the field initializer.
        screenHeight = 220;
        fullHeight = screenHeight;
        titleMenuY = 203;
        baseX = 6;
        // 168 - 6 = 162.
        mapWidth = (short)(168 - baseX);
        baseY = 17;
        // 172 - 17 = 155.
        mapHeight = (short)(172 - baseY);

        final short[] coords = buildingMarkers;
        coords[0] = 30;
        coords[1] = 82;
        coords[2] = 72;
        coords[3] = 128;
        coords[4] = 109;
        coords[5] = 92;
        coords[6] = 155;
        coords[7] = 114;
        coords[8] = 15;
        coords[9] = 55;
        coords[10] = 60;
        coords[11] = 158;
        coords[12] = 100;
        coords[13] = 70;
        coords[14] = 166;
        coords[15] = 137;
        coords[16] = 16;
        coords[17] = 93;
        coords[18] = 54;
        coords[19] = 155;
        coords[20] = 91;
        coords[21] = 69;
        coords[22] = 164;
        coords[23] = 126;
    }

    private static int loadTextSections( final String fileName ) {
        textChunks = new Hashtable();
        int sectCount = 0;

        try {
            // A name without a leading '/' would resolve against the java/lang package. A missing
            // resource is swallowed, so textChunks stays empty and 0 is returned.
            final Class objClass = Class.forName("java.lang.Object");
            final InputStream is = objClass.getResourceAsStream( fileName );
            sectCount = parseTextSections( readCp1251Text( is ) );
            is.close();
        } catch( final Exception e ) {
        }

        return sectCount;
    }

    private static char[] readCp1251Text( final InputStream is ) {
        final StringBuffer text = new StringBuffer();
        try {
            // Bytes 0xA0-0xBF, and 0x91-0x97 from index 0x20 on, are looked up in the table. All
            // other bytes below 0xC0 keep their value as a char.
            for( int b; -1 != ( b = is.read() ); ) {
                final char ch;
                // 0xC0-0xFF map in order onto U+0410-U+044F: 0xC0 gives U+0410 and 0xFF gives
                // U+044F.
                if( b >= 0xC0 )
                    ch = (char)( b - 0xC0 + 0x410 );
                else if( b >= 0xa0 )
                    ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt( b - 0xa0 );
                else if( b >= 0x91 && b <= 0x97 )
                    ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt( b - 0x91 + 0x20 );
                else
                    ch = (char)b;
                text.append( ch );
            }
        } catch( final IOException e ) {
        }
        return text.toString().toCharArray();
    }

    /**
     * Sections start at headers "[n]" with a decimal n and run to the next header. The character
     * right after ']' is kept, one trailing newline before the next header is dropped and '\r' is
     * removed. Text before the first header is never cleared, so it ends up at the start of the
     * first section.
     */
    private static int parseTextSections( final char[] text ) {
        int cnt = 0;
        Integer number = null;
        StringBuffer sb = new StringBuffer();
        try {
            for( int i = 0 ; i < text.length ; ++i ) {
                if( '[' == text[i] && '[' != text[i+1] ) { // section header [number]
                    if( null != number ) {
                        if( sb.charAt( sb.length() - 1 ) == '\n' )
                            sb.deleteCharAt( sb.length() - 1 );
                        textChunks.put( number, sb.toString().toCharArray() );
                        number = null;
                        sb = new StringBuffer();
                        ++cnt;
                    }

                    for( int j = i + 1 ; j < text.length ; j++ )
                        if( ']' == text[j] ) {
                            // A non-numeric header throws. Parsing stops and returns the count so
                            // far without storing the section in progress.
                            number = Integer.valueOf( new String( text, i + 1, j - i - 1 ) );
                            i = j + 1;
                            break;
                        }
                } else if( '[' == text[i] && '[' == text[i+1] ) ++i; // "[[" is a literal '['
                if( '\r' != text[ i ] ) sb.append( text[i] );
            }
            // With no header at all, number is null, put throws and the result is 0.
            textChunks.put( number, sb.toString().toCharArray() );
            ++cnt;
        } catch( final Exception e ) {
        }

        return cnt;
    }

    private static String getString( final int num, final boolean remove ) {
        final char[] tmp;
        if( null == ( tmp = getText( num, remove ) ) ) return null;
        return new String(tmp);
    }

    /**
     * With remove set, a section is handed out once; later calls for the same number return null.
     */
    private static char[] getText( final int num, final boolean remove ) {
        final Integer elt = new Integer( num );
        final char[] text = (char[]) textChunks.get( elt );
        if( remove ) textChunks.remove( elt );
        return text;
    }

    private static Image loadImage( final String fileName ) {
        Image image;
        // Cached by file name, so repeated calls return the same Image.
        if( null != ( image = (Image)imageCache.get( fileName ) ) ) return image;

        try {
            image = Image.createImage( fileName );
        } catch( final IOException e ) {
        }

        imageCache.put( fileName, image );

        return image;
    }

    /**
     * The file holds a length-prefixed header string, then an image count. Each image has a name,
     * an area count and five ints per area: index, x, y, width and height. All ints are
     * little-endian.
     */
    private static void loadSpriteSheets( final String fileName ) {
        try {
            final Object obj = new Object();
            final Class objClass = obj.getClass();
            final InputStream is = objClass.getResourceAsStream( fileName );
            final DataInputStream dis = new DataInputStream(is);
            readString( dis ); // skip header
            final int imageCnt = readLittleEndianInt( dis );
            for( int i = 0 ; i != imageCnt ; ++i ) {
                final Hashtable imageTable = new Hashtable();

                final String imgFileName = readString( dis );
                final int areaCnt = readLittleEndianInt( dis );
                for( int j = 0 ; j != areaCnt ; ++j ) {
                    final int index = readLittleEndianInt( dis );
                    final int x = readLittleEndianInt( dis );
                    final int y = readLittleEndianInt( dis );
                    final int width = readLittleEndianInt( dis );
                    final int height = readLittleEndianInt( dis );

                    imageTable.put( new Integer(index), new Slot( x, y, width, height ) );
                }

                // Replaces the last four characters with ".png" and adds a leading '/', so
                // "ingame.bmp" is keyed as "/ingame.png", the form loadSpriteImages uses.
                final String key = new StringBuffer("/").append( imgFileName.substring( 0, imgFileName.length() - 4 ) ).append( ".png" ).toString();
                spriteTables.put( key, imageTable );
            }
            dis.close();
        } catch( final IOException e ) {
            System.err.println( e.toString() );
        }
    }

    /**
     * glyphWidths[i] gets the width of the glyph for charset character i. A character with no glyph
     * takes fallbackChar's width, so fallbackChar must itself have a glyph or the index is
     * negative.
     */
    private static void setFontCharset( final String charset, final Slot[] charsetOffsets ) {

        glyphChars = charset;
        glyphWidths = new int[ glyphChars.length() ];

        for( int i = 0 ; i < glyphChars.length() ; ++i ) {
            char ch = glyphChars.charAt( i );

            if( charToGlyph( ch, true ) < 0 )
                ch = fallbackChar;
            glyphWidths[i] = charsetOffsets[ charToGlyph( ch, true ) ].third;
        }
    }

    private static void loadImages() {
        loadSpriteImages();
    }

    private static void loadSpriteImages() {

        ingameImage = loadImage( "/ingame.png" );
        interfaceImage = loadImage( "/interface.png" );
        shipImage = loadImage( "/ship.png" );
    }

    private static void drawSprite( final Graphics g, final int iconType, final int resourceType, final int x, final int y ) {
        Slot frame = null;
        Image sheet = null;
        if( 0 == resourceType ) {
            sheet = ingameImage;
            frame = ingameSprites[ iconType ];
        } else if( 1 == resourceType ) {
            sheet = interfaceImage;
            frame = interfaceSprites[ iconType ];
        } else if( 2 == resourceType ) {
            sheet = shipImage;
            frame = shipSprites[ iconType ];
        }
        // resourceType must be 0, 1 or 2; any other value leaves frame null and throws here.
        drawImageClipped( g, sheet, x, y, frame.first, frame.second, frame.third, frame.fourth );
    }

    /**
     * Draws the area at (srcX, srcY) of size width by height at (x, y). It clips to the target
     * rectangle and draws the whole image shifted by the area's origin.
     */
    private static void drawImageClipped( final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height ) {
        int clipY = y;
        int clipX = x;
        int clipHeight = height;
        int clipWidth = width;
        // A negative x shrinks the width by the overhang: x = -3 with width 10 gives a clip from
        // 0 of width 7. The draw still uses x, so the visible part stays aligned.
        if( x < 0 ) {
            if( ( clipWidth += x ) <= 0 ) return;
            clipX = 0;
        }
        if( clipY < 0 ) {
            if( ( clipHeight += clipY ) <= 0 ) return;
            clipY = 0;
        }
        if( clipHeight + clipY >= screenHeight ) clipHeight = screenHeight - clipY;
        if( clipWidth + clipX >= screenWidth ) clipWidth = screenWidth - clipX;
        if( clipX >= screenWidth ) return;
        if( clipY >= screenHeight ) return;
        final int oldClipY = graphics.getClipY();
        final int oldClipX = graphics.getClipX();
        final int oldClipWidth = graphics.getClipWidth();
        final int oldClipHeight = graphics.getClipHeight();
        // setClip replaces the caller's clip instead of intersecting it, so that clip is saved
        // above and restored below.
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
        graphics.drawImage( image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT );
        graphics.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
    }

    /**
     * The array is indexed by sprite number and sized to the highest number plus one; gaps stay
     * null. s must be a key stored by loadSpriteSheets.
     */
    private static Slot[] loadSprites( final String s ) {
        int max = 0;
        final Hashtable h;
        final Enumeration e = (h = (Hashtable)spriteTables.get( s )).keys();
        for( ; e.hasMoreElements() ; ) {
            final int k;
            if( ( k = ((Integer)e.nextElement()).intValue() ) > max ) max = k;
        }
        final Slot[] arr = new Slot[ max + 1 ];
        final Enumeration e2 = h.keys();
        for( ; e2.hasMoreElements() ; ) {
            Integer k;
            arr[ ( k = (Integer)e2.nextElement() ).intValue() ] = (Slot)h.get( k );
        }

        return arr;
    }

    // swaps the byte order of the stored int
    private static int readLittleEndianInt( final DataInputStream dis ) throws IOException {
        final int value = dis.readInt();
        // Bytes 01 00 00 00 read as 0x01000000 and come back as 1.
        return ( value & 0xFF ) << 24 | ( value >> 8 & 0xFF ) << 16 | ( value >> 16 & 0xFF ) << 8 | value >> 24 & 0xFF;
    }

    /**
     * Reads a little-endian length, then that many bytes decoded with the platform default
     * encoding.
     */
    private static String readString( final DataInputStream si ) throws IOException {
        final int stringSize = readLittleEndianInt( si );
        final byte[] array = new byte[ stringSize ];
        for( int i = 0 ; i != stringSize ; ++i )
            array[ i ] = si.readByte();

        return new String(array);
    }

    private static void drawText( final Graphics g, int x, int y, final Slot[] sprites, final String s, final boolean carefulWrap ) {
        // Nothing is drawn until setFontCharset has built glyphWidths.
        if( null == glyphWidths ) return;

        if( s.length() <= 0 ) {
            return;
        }
        final int initialX = x;

        // The fallback glyph's height is the baseline reference; shorter glyphs are pushed down by
        // the difference.
        final int s_y = sprites[ charToGlyph( fallbackChar, true ) ].fourth;

        for( int i = 0 ; i != s.length() ; i++ ) {
            int yOffset = 0;
            final char ch = s.charAt(i);
            if( '\n' == ch ) {
                x = initialX;
                y += lineHeight + 1;
                continue;
            }

            short glyph;
            Slot frame;
            if( -1 != ( glyph = charToGlyph( ch, carefulWrap ) ) && null != ( frame = sprites[ glyph ] ) ) {
                // align glyphs to a common baseline; some glyphs hang one pixel lower
                yOffset = s_y - frame.fourth;
                if( ch == 231 ) ++yOffset;
                if( ch == 199 ) ++yOffset;
                if( ch == 223 ) ++yOffset;
                if( ch == 44 ) ++yOffset;
                drawSprite( g, glyph, 0, x, y + yOffset - 1 );
            }
            // A character missing from the charset advances as fallbackChar would.
            if( glyphChars.indexOf(ch) != -1 )
                x += glyphWidth( glyphChars.indexOf( ch ) ) + 1;
            else
                x += glyphWidth( glyphChars.indexOf( fallbackChar ) ) + 1;
        }
    }

    /**
     * Splits txt into lines of at most width pixels, each character counting glyphWidth of its
     * charset index plus one. '\n' forces a break, a run of spaces or tabs is one token, and
     * whitespace at a line start is dropped. A word wider than width gets its own line unbroken.
     * An empty string gives no lines.
     */
    private static String[] wrapText( final String txt, final int width ) {
        final int len = txt.length();

        if( 0 == len ) return new String[ 0 ];
        final Vector lines = new Vector();
        final StringBuffer lineBld = new StringBuffer();
        final StringBuffer wordBld = new StringBuffer();

        int pos;
        for( int linec = 0 ; linec != len ; linec = pos ) {
            boolean lineEnded = false;
            int lineWidth = 0;
            pos = linec;
            int sidx = linec; // end of the last word that fit on the line
            lineBld.delete( 0, lineBld.toString().length() );
            while( !lineEnded && pos != len ) {
                int wordWidth = 0;
                wordBld.delete( 0, wordBld.toString().length() );
                if( txt.charAt( pos ) == ' ' || txt.charAt( pos ) == '\t' ) {
                    while( pos != len && ( txt.charAt( pos ) == ' ' || txt.charAt( pos ) == '\t' ) ) {
                        wordBld.append( ' ' );
                        wordWidth += glyphWidth( glyphChars.indexOf( txt.charAt( pos ) ) ) + 1;
                        ++pos;
                    }
                } else
                    while( pos != len && txt.charAt( pos ) != ' ' && txt.charAt( pos ) != '\n' && txt.charAt( pos ) != '\t' ) {
                        wordBld.append( txt.charAt( pos ) );
                        wordWidth += glyphWidth( glyphChars.indexOf( txt.charAt( pos ) ) ) + 1;
                        ++pos;
                    }
                if( lineWidth + wordWidth <= width ) {
                    if( lineBld.length() != 0 || wordBld.length() > 0 && ( wordBld.charAt( 0 ) != ' ' && wordBld.charAt( 0 ) != '\t' ) ) {
                        lineBld.append( wordBld );
                        lineWidth += wordWidth;
                        sidx = pos;
                    }
                    if( pos != len && txt.charAt( pos ) == '\n' ) {
                        ++pos;
                        lineEnded = true;
                    }
                } else if( lineBld.toString().length() == 0 && wordWidth > width ) {
                    lineBld.append( wordBld.toString() );
                    lineEnded = true;
                } else {
                    lineEnded = true;
                    // Rewinds to the end of the last token that fit, so the overflowing token
                    // starts the next line.
                    pos = sidx;
                }
            }
            lines.addElement( lineBld.toString().trim() );
        }

        final String[] ret = new String[ lines.size() ];
        for( int i = 0 ; i < lines.size() ; i++ )
            ret[ i ] = (String)lines.elementAt( i );

        return ret;
    }

    private static int textWidth( final String text ) {
        int root = 0;
        for( int i = 0, imax = text.length() ; i < imax ; ++i ) {
            root += glyphWidth( glyphChars.indexOf( text.charAt( i ) ) ) + 1;
        }
        // Drops the gap after the last character: if glyphWidth gives 4 and 5, the result is 5 +
        // 6 - 1 = 10. An empty string gives -1.
        --root;
        return root;
    }

	private static void initBuffer(int mode, int width, int height, int bpp, int extra, String label) {
		bufferMode = mode;
		bufferWidth = width;
		bufferHeight = height;
		bitsPerPixel = bpp;

		// Bytes are rounded up to whole pixels' worth of bits, e.g. 5x3 at 4 bits is 60 bits: 60
		// >> 3 gives 7 and the remainder of 4 bumps it to 8.
		int size = bufferWidth * bufferHeight * bitsPerPixel >> 3;

		if (0 != bufferWidth * bufferHeight * bitsPerPixel % 8) {
			size++;
		}
		// Only mode 0 allocates; any other mode keeps the previous pixelBuffer, and setPixel and
		// getPixel then do nothing and return 0.
		if (0 == bufferMode) {
			pixelBuffer = new byte[size];
		}
	}

	// At 4 bits per pixel two pixels share a byte, the even one in the high nibble.
	private static void setPixel(int x, int y, int value) {
		// Writes outside the buffer, negative values, and any depth other than 4 bits are silently
		// dropped.
		if (x >= 0 && x < bufferWidth && y >= 0 && y < bufferHeight
				&& value >= 0 && 0 == bufferMode) {
			int index = y * bufferWidth + x;
			int byteIndex = index * bitsPerPixel >> 3;

			if (4 == bitsPerPixel) {
				// 65295 is 0xFF0F, so the mask is 0x0F for an even index (high nibble cleared) and
				// 0xF0 for an odd one. The shift on the value is 4 or 0 to match, e.g. index 6
				// with value 9 writes 0x90 into the high half of byte 3.
				byte mask = (byte) (65295 >> ((index & 0x1) << 2) & 0xff);
				byte bits = (byte) ((value & 0xf) << (1 - (index & 0x1) << 2));

				byte buf = pixelBuffer[byteIndex];
				buf = (byte) (buf & mask | bits);
				pixelBuffer[byteIndex] = buf;
			}
		}
	}

	private static int getPixel(int x, int y) {
		// Reads outside the buffer return defaultPixel, not an exception.
		if (x < 0 || x >= bufferWidth || y < 0 || y >= bufferHeight) {
			return defaultPixel;
		}
		int value = 0;

		if (0 == bufferMode) {
			int index = y * bufferWidth + x;
			int byteIndex = index * bitsPerPixel >> 3;

			if (4 == bitsPerPixel) {
				// The byte is sign-extended before the shift, so the & 0xf is what keeps a stored
				// 0x9F reading back as 9 and not a negative number.
				value = pixelBuffer[byteIndex]
						>> ((1 - (index & 0x1)) << 2) & 0xf;
			}
		}
		return value;
	}

	// Reads a "psm" header followed by the raw pixel data.
	private static void loadPixelMap(InputStream inputStream) {
		try {
			// Each header field is a single byte, so width and height are at most 255; a stream
			// ending early yields -1 values.
			if (112 != inputStream.read() || 115 != inputStream.read()
					|| 109 != inputStream.read()) {
				throw new Exception("Invalid file!");
			}
			int mode = inputStream.read();
			int width = inputStream.read();
			int height = inputStream.read();
			int bpp = inputStream.read();
			int extra = inputStream.read();

			int labelLength = inputStream.read();
			String label = null;

			// A length of 0 leaves the label null.
			if (0 != labelLength) {
				byte[] labelBytes = new byte[labelLength];

				new DataInputStream(inputStream).readFully(labelBytes);
				label = new String(labelBytes);
			}
			initBuffer(mode, width, height, bpp, extra, label);
			new DataInputStream(inputStream).readFully(pixelBuffer);

			inputStream.close();
		} catch (Exception e) {
			return;
		}
	}

	private static void loadSettings() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("trader",
					true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			// The settings record is 3 bytes, of which only byte 0 is used: non-zero means sound
			// on.
			byte[] it = new byte[3];

			// An empty store is seeded with sound on, so the first run defaults to sound enabled.
			if (enumeration.numRecords() == 0) {
				it[0] = 1;

				soundOn = true;
				recordStore.addRecord(it, 0, it.length);
				recordStore.closeRecordStore();
			} else {
				it = enumeration.nextRecord();
				soundOn = it[0] != 0;
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void saveSettings() {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("trader", true);

			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			byte[] it = new byte[3];

			if (soundOn) {
				it[0] = 1;
			}
			if (enumeration.numRecords() == 0) {
				recordStore.addRecord(it, 0, it.length);
				recordStore.closeRecordStore();
			} else {
				recordStore.setRecord(enumeration.nextRecordId(), it, 0,
						it.length);
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		} finally {
			// The store may already be closed above, or null if opening failed; either way the
			// exception is absorbed here.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	// Sign of the cross product of (b - a) and (p - a).
	private static boolean isLeftOf(int px, int py, int ax, int ay, int bx,
			int by) {
		int cross = (bx - ax) * (py - ay) - (px - ax) * (by - ay);

		// Zero counts as left, so a point lying exactly on an edge counts as inside.
		if (cross >= 0) {
			return true;
		}
		return false;
	}

	// Tests the rotated rectangle against two quads of table points, then each of those points against the rectangle.
	private static boolean isInFiringArc(boolean flipped) {
		int targetHeading;
		int shooterHeading;
		// Enemy coordinates are shifted down 17 bits in total to reach screen pixels, measured
		// from the screen centre.
		int borderX = (screenWidth >> 1) - (enemyX >> 9 >> 8);
		int borderY = (viewHeight >> 1) - (enemyY >> 9 >> 8);

		// Flipping swaps which angle places the rectangle and which places the fan of points, and
		// mirrors the offset so the test runs from the other side.
		if (!flipped) {
			// The rectangle code indexes sinCosTable with targetHeading << 1 without wrapping, so
			// heading >> 15 must already lie in 0..71.
			targetHeading = heading >> 15;
			shooterHeading = enemyHeading >> 15;
		} else {
			targetHeading = enemyHeading >> 15;
			shooterHeading = heading >> 15;
			borderX *= -1;
			borderY *= -1;
		}
		// Each point is firingRange times a table entry divided by 256: the odd entry gives x, the
		// even entry y. With 72 steps to a turn, -9, 0 and +9 steps span a quarter turn in front,
		// and the origin closes the quad.
		boolean inBorder = isHullInQuad(borderX, borderY, firingRange
				* sinCosTable[wrapAngle(-9 + shooterHeading) + 1] >> 8, firingRange
				* sinCosTable[wrapAngle(-9 + shooterHeading)] >> 8, firingRange
				* sinCosTable[wrapAngle(shooterHeading) + 1] >> 8, firingRange
				* sinCosTable[wrapAngle(shooterHeading)] >> 8, firingRange
				* sinCosTable[wrapAngle(9 + shooterHeading) + 1] >> 8, firingRange
				* sinCosTable[wrapAngle(9 + shooterHeading)] >> 8, 0, 0, targetHeading);

		if (!inBorder) {
			// Second quad at -45, -36 and -27 steps, the fan on the far side, again closed through
			// the origin.
			inBorder = isHullInQuad(borderX, borderY, firingRange
					* sinCosTable[wrapAngle(-45 + shooterHeading) + 1] >> 8, firingRange
					* sinCosTable[wrapAngle(-45 + shooterHeading)] >> 8, firingRange
					* sinCosTable[wrapAngle(-36 + shooterHeading) + 1] >> 8, firingRange
					* sinCosTable[wrapAngle(-36 + shooterHeading)] >> 8, firingRange
					* sinCosTable[wrapAngle(-27 + shooterHeading) + 1] >> 8, firingRange
					* sinCosTable[wrapAngle(-27 + shooterHeading)] >> 8, 0, 0, targetHeading);
		}
		if (!inBorder) {
			// Corners run p1, p2, p3, p4 with x at minus or plus half of shipWidth and y at
			// modelData[35] or half of shipLength. (-shipWidth) >> 1 rounds down, so a width
			// of 7 gives -4 on the left and 3 on the right.
			int p1Y = modelData[35];

			int p1x = borderX
					+ ((-shipWidth >> 1) * sinCosTable[(targetHeading << 1) + 1] >> 8)
					- (p1Y * sinCosTable[targetHeading << 1] >> 8);
			int p1y = borderY + ((-shipWidth >> 1) * sinCosTable[targetHeading << 1]
					>> 8)
					+ (p1Y * sinCosTable[(targetHeading << 1) + 1] >> 8);
			int p2x = borderX + ((shipWidth >> 1)
					* sinCosTable[(targetHeading << 1) + 1] >> 8)
					- (p1Y * sinCosTable[targetHeading << 1] >> 8);
			int p2y = borderY + ((shipWidth >> 1) * sinCosTable[targetHeading << 1] >> 8)
					+ (p1Y * sinCosTable[(targetHeading << 1) + 1] >> 8);
			int p3x = borderX
					+ ((shipWidth >> 1) * sinCosTable[(targetHeading << 1) + 1] >> 8)
					- ((shipLength >> 1) * sinCosTable[targetHeading << 1] >> 8);
			int p3y = borderY + ((shipWidth >> 1) * sinCosTable[targetHeading << 1] >> 8)
					+ ((shipLength >> 1) * sinCosTable[(targetHeading << 1) + 1] >> 8);
			int p4x = borderX
					+ ((-shipWidth >> 1) * sinCosTable[(targetHeading << 1) + 1] >> 8)
					- ((shipLength >> 1) * sinCosTable[targetHeading << 1] >> 8);
			int p4y = borderY + ((-shipWidth >> 1) * sinCosTable[targetHeading << 1] >> 8)
					+ ((shipLength >> 1) * sinCosTable[(targetHeading << 1) + 1] >> 8);

			// && binds tighter than ||, so once inBorder is true the remaining point tests are
			// skipped.
			inBorder = inBorder
					|| isLeftOf(
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-9 + shooterHeading)] >> 8,
							p4x, p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							firingRange * sinCosTable[wrapAngle(shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(shooterHeading)] >> 8, p1x, p1y,
							p2x, p2y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(shooterHeading)] >> 8, p2x, p2y,
							p3x, p3y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(shooterHeading)] >> 8, p3x, p3y,
							p4x, p4y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(shooterHeading)] >> 8, p4x, p4y,
							p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading)] >> 8, p1x,
							p1y, p2x, p2y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading)] >> 8, p2x,
							p2y, p3x, p3y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading)] >> 8, p3x,
							p3y, p4x, p4y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(9 + shooterHeading)] >> 8, p4x,
							p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-45 + shooterHeading)] >> 8,
							p4x, p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-36 + shooterHeading)] >> 8,
							p4x, p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading) + 1] >> 8,
							firingRange * sinCosTable[wrapAngle(-27 + shooterHeading)] >> 8,
							p4x, p4y, p1x, p1y);
		}
		return inBorder;
	}

	// True if any corner of the rectangle rotated by heading lies inside the quad a-b-c-d.
	private static boolean isHullInQuad(int ox, int oy, int ax, int ay, int bx,
			int by, int cx, int cy, int dx, int dy, int heading) {
		boolean inBorder;

		int p1Y = modelData[35];
		// These corner formulas match the ones in isInFiringArc line for line; change both together.
		int p1x = ox
				+ ((-shipWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- (p1Y * sinCosTable[heading << 1] >> 8);
		int p1y = oy + ((-shipWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ (p1Y * sinCosTable[(heading << 1) + 1] >> 8);

		// && binds tighter than |, so this is false | isLeftOf(p1...) followed by the other three
		// tests, i.e. all four edges must hold. The quad a-b-c-d must be wound the same way as the
		// corners in isInFiringArc, or no point ever tests inside.
		inBorder = false | isLeftOf(p1x, p1y, ax, ay, bx, by)
				&& isLeftOf(p1x, p1y, bx, by, cx, cy)
				&& isLeftOf(p1x, p1y, cx, cy, dx, dy)
				&& isLeftOf(p1x, p1y, dx, dy, ax, ay);

		int p2x = ox
				+ ((shipWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- (p1Y * sinCosTable[heading << 1] >> 8);
		int p2y = oy + ((shipWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ (p1Y * sinCosTable[(heading << 1) + 1] >> 8);

		inBorder = inBorder || isLeftOf(p2x, p2y, ax, ay, bx, by)
				&& isLeftOf(p2x, p2y, bx, by, cx, cy)
				&& isLeftOf(p2x, p2y, cx, cy, dx, dy)
				&& isLeftOf(p2x, p2y, dx, dy, ax, ay);

		int p3x = ox
				+ ((shipWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- ((shipLength >> 1) * sinCosTable[heading << 1] >> 8);
		int p3y = oy + ((shipWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ ((shipLength >> 1) * sinCosTable[(heading << 1) + 1] >> 8);

		inBorder = inBorder || isLeftOf(p3x, p3y, ax, ay, bx, by)
				&& isLeftOf(p3x, p3y, bx, by, cx, cy)
				&& isLeftOf(p3x, p3y, cx, cy, dx, dy)
				&& isLeftOf(p3x, p3y, dx, dy, ax, ay);

		int p4x = ox
				+ ((-shipWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- ((shipLength >> 1) * sinCosTable[heading << 1] >> 8);
		int p4y = oy + ((-shipWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ ((shipLength >> 1) * sinCosTable[(heading << 1) + 1] >> 8);

		inBorder = inBorder || isLeftOf(p4x, p4y, ax, ay, bx, by)
				&& isLeftOf(p4x, p4y, bx, by, cx, cy)
				&& isLeftOf(p4x, p4y, cx, cy, dx, dy)
				&& isLeftOf(p4x, p4y, dx, dy, ax, ay);

		return inBorder;
	}

	// Wraps one step into 0..71 and returns its index into the paired trig table.
	private static int wrapAngle(int angle) {
		// Only one 72 is added or removed, so the input must lie in -72..143; for example -9
		// becomes 63 and returns 126.
		if (angle < 0) {
			angle += 72;
		} else if (angle >= 72) {
			angle -= 72;
		}
		return angle + angle;
	}

	private static void loadResources() {
		// Every getString call below depends on this having run first.
		loadTextSections("/config.dat");

		newGameLabel = getString(0, true);
		aboutLabel = getString(21 + 294, true);
		tutorialLabel = getString(254 + 21, true);
		exitGameLabel = getString(21 + 10, true);
		loadGameLabel = getString(21 + 220, true);
		offLabel = getString(21 + 14, true);
		onLabel = getString(21 + 13, true);
		// The on/off label reflects soundOn as it stands when this runs, so the saved flag has to
		// be loaded before this point.
		if (soundOn) {
			musicLabel = onLabel;
		} else {
			musicLabel = offLabel;
		}
		highScoresLabel = getString(295 + 21, true);
		yesNoButtons = new String[]{getString(40, true),
				getString(41, true)};
		okButtons = new String[]{getString(42, true)};
		refitLabel = getString(43, true);
		repairLabel = getString(44, false);
		buyShipLabel = getString(45, true);
		sellShipLabel = getString(46, true);
		shipyardMenuItems = new String[]{refitLabel, repairLabel, buyShipLabel,
				sellShipLabel};
		depositLabel = getString(47, true);
		withdrawLabel = getString(48, true);
		takeLoanLabel = getString(49, true);
		repayLoanLabel = getString(50, true);
		officersLabel = getString(57, false);
		newsLabel = getString(58, false);
		contractLabel = getString(59, false);
		tavernMenuItems = new String[]{newsLabel, contractLabel, officersLabel};
		officerTypeNames = new String[3];
		officerTypeNames[0] = getString(60, false);
		officerTypeNames[1] = getString(61, false);
		officerTypeNames[2] = getString(62, false);
		quantityLabel = getString(16, true);
		getString(17, true);
		portNames = new String[45];
		portNames[0] = getString(63 + 1, true);
		portNames[1] = getString(63 + 2, true);
		portNames[2] = getString(63 + 3, true);
		portNames[3] = getString(63 + 4, true);
		portNames[4] = getString(63 + 5, true);
		portNames[5] = getString(63 + 6, true);
		portNames[6] = getString(63 + 7, true);
		portNames[7] = getString(63 + 8, true);
		portNames[8] = getString(63 + 9, true);
		portNames[9] = getString(63 + 10, true);
		portNames[10] = getString(63 + 11, true);
		// String 76 is skipped, so from slot 11 on the slot is the string id minus 64.
		portNames[11] = getString(63 + 13, true);
		portNames[12] = getString(63 + 14, true);
		portNames[13] = getString(63 + 15, true);
		portNames[14] = getString(63 + 16, true);
		portNames[15] = getString(63 + 17, true);
		portNames[16] = getString(63 + 18, true);
		portNames[17] = getString(63 + 19, true);
		portNames[18] = getString(63 + 20, true);
		portNames[19] = getString(63 + 21, true);
		portNames[20] = getString(63 + 22, true);
		portNames[21] = getString(63 + 23, true);
		portNames[22] = getString(63 + 24, true);
		portNames[23] = getString(63 + 25, true);
		portNames[24] = getString(63 + 26, true);
		portNames[25] = getString(63 + 27, true);
		portNames[26] = getString(63 + 28, true);
		portNames[27] = getString(63 + 29, true);
		portNames[28] = getString(63 + 30, true);
		portNames[29] = getString(63 + 31, true);
		portNames[30] = getString(63 + 32, true);
		portNames[31] = getString(63 + 33, true);
		portNames[32] = getString(63 + 34, true);
		portNames[33] = getString(63 + 35, true);
		portNames[34] = getString(63 + 36, true);
		portNames[35] = getString(63 + 37, true);
		portNames[36] = getString(63 + 38, true);
		portNames[37] = getString(215, true);
		portNames[38] = getString(216, true);
		portNames[39] = getString(217, true);
		portNames[40] = getString(218, true);
		portNames[41] = getString(219, true);
		portNames[42] = getString(220, true);
		portNames[43] = getString(221, true);
		portNames[44] = getString(222, true);
		shipStatNames = new String[15];
		shipStatNames[0] = getString(102, true);
		shipStatNames[1] = getString(103, true);
		shipStatNames[2] = getString(104, true);
		shipStatNames[3] = getString(105, true);
		shipStatNames[4] = getString(106, true);
		shipStatNames[5] = getString(107, true);
		shipStatNames[6] = getString(108, true);
		shipStatNames[7] = getString(109, true);
		shipStatNames[8] = getString(110, false);
		shipStatNames[9] = getString(111, true);
		shipStatNames[10] = getString(112, true);
		shipStatNames[11] = getString(113, true);
		shipStatNames[12] = getString(114, true);
		shipStatNames[13] = getString(115, true);
		// Slot 14 reuses string 104, the same text as slot 2.
		shipStatNames[14] = getString(104, true);
		shipStatOrder = new byte[12];
		shipStatOrder[0] = 8;
		shipStatOrder[1] = 9;
		shipStatOrder[2] = 11;
		shipStatOrder[3] = 12;
		shipStatOrder[4] = 0;
		shipStatOrder[5] = 1;
		shipStatOrder[6] = 13;
		shipStatOrder[7] = 2;
		shipStatOrder[8] = 6;
		shipStatOrder[9] = 7;
		shipStatOrder[10] = 3;
		shipStatOrder[11] = 5;
		shipNames = new String[10];
		shipNames[1] = getString(116, true);
		// Slots are filled out of order; the slot number, not the string id order, is what the
		// arrays are indexed by.
		shipNames[0] = getString(117, true);
		shipNames[6] = getString(118, true);
		shipNames[2] = getString(119, true);
		shipNames[3] = getString(120, true);
		shipNames[4] = getString(121, true);
		shipNames[8] = getString(122, true);
		shipNames[5] = getString(123, true);
		shipNames[9] = getString(124, true);
		shipNames[7] = getString(125, true);
		goodNames = new String[12];
		goodPhrases = new String[12];
		goodNames[0] = getString(127, true);
		goodNames[4] = getString(128, true);
		goodNames[10] = getString(129, true);
		goodNames[6] = getString(130, true);
		goodNames[3] = getString(131, true);
		goodNames[8] = getString(132, true);
		goodNames[2] = getString(133, true);
		goodNames[9] = getString(134, true);
		goodNames[5] = getString(135, true);
		goodNames[7] = getString(136, true);
		goodNames[1] = getString(137, true);
		goodNames[11] = getString(138, true);
		goodPhrases[0] = getString(37 + 145, true);
		goodPhrases[4] = getString(37 + 146, true);
		goodPhrases[10] = getString(37 + 147, true);
		goodPhrases[6] = getString(37 + 148, true);
		// Slot 3 reuses the item title, so it must be set after goodNames[3].
		goodPhrases[3] = goodNames[3];
		goodPhrases[8] = getString(37 + 149, true);
		goodPhrases[2] = getString(187, true);
		goodPhrases[9] = getString(162, false);
		goodPhrases[5] = getString(188, true);
		goodPhrases[7] = getString(189, true);
		goodPhrases[1] = getString(191, true);
		goodPhrases[11] = getString(190, true);
		// shortageGoods and shortageGoodNames are filled together slot by slot; keep the two in
		// step when editing.
		shortageGoods[0] = 0;
		shortageGoodNames[0] = getString(145, true);
		shortageGoods[1] = 3;
		shortageGoodNames[1] = getString(146, true);
		shortageGoods[2] = 2;
		shortageGoodNames[2] = getString(147, true);
		shortageGoods[3] = 9;
		shortageGoodNames[3] = getString(148, true);
		shortageGoods[4] = 5;
		shortageGoodNames[4] = getString(149, true);
		shortageGoods[5] = 1;
		shortageGoodNames[5] = getString(150, true);
		fireGoods[0] = 0;
		fireGoods[1] = 1;
		fireGoods[2] = 8;
		fireGoods[3] = 5;
		fireGoods[4] = 9;
		fireGoods[5] = 3;
		// surplusGoods and surplusTexts pair up by slot in the same way.
		surplusGoods[0] = 1;
		surplusTexts[0] = getString(161, true);
		surplusGoods[1] = 3;
		surplusTexts[1] = getString(160, true);
		surplusGoods[2] = 9;
		surplusTexts[2] = getString(323, true);
		surplusGoods[3] = 5;
		surplusTexts[3] = getString(163, true);
		// These ids are only stored here; no text is loaded for them.
		occupierTextIds[0] = 134 + 22;
		occupierTextIds[1] = 134 + 23;
		occupierTextIds[2] = 134 + 24;
		rumorTextIds = new short[7];
		rumorTextIds[0] = 134 + 37;
		rumorTextIds[1] = 134 + 38;
		rumorTextIds[2] = 134 + 39;
		rumorTextIds[3] = 134 + 40;
		rumorTextIds[4] = 134 + 41;
		rumorTextIds[5] = 134 + 42;
		rumorTextIds[6] = 134 + 43;
		infoMenuItems = new String[7];
		infoMenuItems[0] = getString(53 + 6, true);
		infoMenuItems[1] = getString(56 + 2, true);
		infoMenuItems[2] = getString(56 + 2 + 244, true);
		infoMenuItems[3] = getString(56 + 2 + 184, true);
		infoMenuItems[4] = getString(57, false);
		infoMenuItems[5] = getString(56 + 2 + 185, true);
		infoMenuItems[6] = getString(56 + 2 + 186, false);
		// With music available, a fifth empty slot is added after the four labels set below.
		if (musicAvailable) {
			gameMenuItems = new String[5];
			gameMenuItems[4] = "";
		} else {
			gameMenuItems = new String[4];
		}
		gameMenuItems[0] = getString(56 + 2 + 188, true);
		gameMenuItems[1] = getString(56 + 2 + 187, true);
		gameMenuItems[2] = getString(37, false);
		gameMenuItems[3] = getString(56 + 2 + 186, true);
		autosaveLabel = getString(309, true);
		emptySlotLabel = getString(310, true);
		fontCharset = getString(311, true);
		nameChars = getString(312, true);
		// String 312 must be non-empty, or charAt throws here.
		fallbackChar = nameChars.charAt(0);
	}

   // Glyph index of a character in the bitmap font, or -1 when the font has none.
   // altFont selects the alternate glyphs for digits, '.' and '-'.
   private static short charToGlyph(char c, boolean altFont) {
      if (c != '\u0430' && c != '\u0410') {
         if (c != '\u0431' && c != '\u0411') {
            if (c != '\u0432' && c != '\u0412') {
               if (c != '\u0433' && c != '\u0413') {
                  if (c != '\u0434' && c != '\u0414') {
                     if (c != '\u0435' && c != '\u0415') {
                        if (c != '\u0451' && c != '\u0401') {
                           if (c != '\u0436' && c != '\u0416') {
                              if (c != '\u0437' && c != '\u0417') {
                                 if (c != '\u0438' && c != '\u0418') {
                                    if (c != '\u0439' && c != '\u0419') {
                                       if (c != '\u043a' && c != '\u041a') {
                                          if (c != '\u043b' && c != '\u041b') {
                                             if (c != '\u043c' && c != '\u041c') {
                                                if (c != '\u043d' && c != '\u041d') {
                                                   if (c != '\u043e' && c != '\u041e') {
                                                      if (c != '\u043f' && c != '\u041f') {
                                                         if (c != '\u0440' && c != '\u0420') {
                                                            if (c != '\u0441' && c != '\u0421') {
                                                               if (c != '\u0442' && c != '\u0422') {
                                                                  if (c != '\u0443' && c != '\u0423') {
                                                                     if (c != '\u0444' && c != '\u0424') {
                                                                     if (c != '\u0445' && c != '\u0425') {
                                                                     if (c != '\u0446' && c != '\u0426') {
                                                                     if (c != '\u0447' && c != '\u0427') {
                                                                     if (c != '\u0448' && c != '\u0428') {
                                                                     if (c != '\u0449' && c != '\u0429') {
                                                                     if (c != '\u044b' && c != '\u042b') {
                                                                     if (c != '\u044a' && c != '\u042a') {
                                                                     if (c != '\u044c' && c != '\u042c') {
                                                                     if (c != '\u044d' && c != '\u042d') {
                                                                     if (c != '\u044e' && c != '\u042e') {
                                                                     if (c != '\u044f' && c != '\u042f') {
                                                                     // Basic Latin letters, again with both cases sharing
                                                                     // a glyph.
                                                                     if (c != 'a' && c != 'A') {
                                                                     if (c != 'b' && c != 'B') {
                                                                     if (c != 'c' && c != 'C') {
                                                                     if (c != 'd' && c != 'D') {
                                                                     if (c != 'e' && c != 'E') {
                                                                     if (c != 'f' && c != 'F') {
                                                                     if (c != 'g' && c != 'G') {
                                                                     if (c != 'h' && c != 'H') {
                                                                     if (c != 'i' && c != 'I') {
                                                                     if (c != 'j' && c != 'J') {
                                                                     if (c != 'k' && c != 'K') {
                                                                     if (c != 'l' && c != 'L') {
                                                                     if (c != 'm' && c != 'M') {
                                                                     if (c != 'n' && c != 'N') {
                                                                     if (c != 'o' && c != 'O') {
                                                                     if (c != 'p' && c != 'P') {
                                                                     if (c != 'q' && c != 'Q') {
                                                                     if (c != 'r' && c != 'R') {
                                                                     if (c != 's' && c != 'S') {
                                                                     if (c != 't' && c != 'T') {
                                                                     if (c != 'u' && c != 'U') {
                                                                     if (c != 'v' && c != 'V') {
                                                                     if (c != 'w' && c != 'W') {
                                                                     if (c != 'x' && c != 'X') {
                                                                     if (c != 'y' && c != 'Y') {
                                                                     if (c != 'z' && c != 'Z') {
                                                                     // Accented Latin letters, each pair again sharing
                                                                     // one glyph.
                                                                     if (c != '\u00e1' && c != '\u00c1') {
                                                                     if (c != '\u00e0' && c != '\u00c0') {
                                                                     if (c != '\u00e2' && c != '\u00c2') {
                                                                     if (c != '\u0113' && c != '\u0112') {
                                                                     if (c != '\u00e9' && c != '\u00c9') {
                                                                     if (c != '\u00e8' && c != '\u00c8') {
                                                                     if (c != '\u00ea' && c != '\u00ca') {
                                                                     if (c != '\u011b' && c != '\u011a') {
                                                                     if (c != '\u00ee' && c != '\u00ce') {
                                                                     if (c != '\u00ef' && c != '\u00cf') {
                                                                     if (c != '\u00ed' && c != '\u00cd') {
                                                                     if (c != '\u00ec' && c != '\u00cc') {
                                                                     if (c != '\u00f3' && c != '\u00d3') {
                                                                     if (c != '\u00f2' && c != '\u00d2') {
                                                                     if (c != '\u00f4' && c != '\u00d4') {
                                                                     if (c != '\u00fa' && c != '\u00da') {
                                                                     if (c != '\u00f9' && c != '\u00d9') {
                                                                     if (c != '\u00fb' && c != '\u00db') {
                                                                     if (c != '\u016b' && c != '\u016a') {
                                                                     if (c != '\u0148' && c != '\u0147') {
                                                                     if (c != '\u00f1' && c != '\u00d1') {
                                                                     if (c != '\u010d' && c != '\u010c') {
                                                                     if (c != '\u010f' && c != '\u010e') {
                                                                     if (c != '\u0165' && c != '\u0164') {
                                                                     if (c != '\u0159' && c != '\u0158') {
                                                                     if (c != '\u0161' && c != '\u0160') {
                                                                     if (c != '\u00fd' && c != '\u00dd') {
                                                                     if (c != '\u017e' && c != '\u017d') {
                                                                     if (c != '\u00e7' && c != '\u00c7') {
                                                                     if (c != '\u0153' && c != '\u0152') {
                                                                     if (c != '\u00e4' && c != '\u00c4') {
                                                                     if (c != '\u00f6' && c != '\u00d6') {
                                                                     if (c != '\u00fc' && c != '\u00dc') {
                                                                     if (c == '\u00df') {
                                                                        return '\u00a6';
                                                                     } else if (c == ':') {
                                                                        return '3';
                                                                     } else if (altFont && c == '.') {
                                                                        return '1';
                                                                     } else if (c == '.') {
                                                                        return '%';
                                                                     } else if (c == '?') {
                                                                        return '5';
                                                                     } else if (c == '!') {
                                                                        return '4';
                                                                     } else if (c == ',') {
                                                                        return '2';
                                                                     } else if (c == '\'') {
                                                                        return '0';
                                                                     } else if (c == '"') {
                                                                        return '0';
                                                                     } else if (c == '-' && altFont) {
                                                                        return '9';
                                                                     } else if (c == '-') {
                                                                        return 'c';
                                                                     } else if (c == '#') {
                                                                        return '6';
                                                                     } else if (c == '*') {
                                                                        return '7';
                                                                     } else if (c == '%') {
                                                                        return '8';
                                                                     } else if (c == '/') {
                                                                        return ':';
                                                                     } else if (c == '\\') {
                                                                        return ':';
                                                                     } else if (c == '+') {
                                                                        return 'e';
                                                                     } else if (c == ';') {
                                                                        return 'f';
                                                                     } else if (altFont && c == '1') {
                                                                        return '&';
                                                                     } else if (altFont && c == '2') {
                                                                        return '\'';
                                                                     } else if (altFont && c == '3') {
                                                                        return '(';
                                                                     } else if (altFont && c == '4') {
                                                                        return ')';
                                                                     } else if (altFont && c == '5') {
                                                                        return '*';
                                                                     } else if (altFont && c == '6') {
                                                                        return '+';
                                                                     } else if (altFont && c == '7') {
                                                                        return ',';
                                                                     } else if (altFont && c == '8') {
                                                                        return '-';
                                                                     } else if (altFont && c == '9') {
                                                                        return '.';
                                                                     } else if (altFont && c == '0') {
                                                                        return '/';
                                                                     } else if (c == '1') {
                                                                        return '\u001b';
                                                                     } else if (c == '2') {
                                                                        return '\u001c';
                                                                     } else if (c == '3') {
                                                                        return '\u001d';
                                                                     } else if (c == '4') {
                                                                        return '\u001e';
                                                                     } else if (c == '5') {
                                                                        return '\u001f';
                                                                     } else if (c == '6') {
                                                                        return ' ';
                                                                     } else if (c == '7') {
                                                                        return '!';
                                                                     } else if (c == '8') {
                                                                        return '\"';
                                                                     } else if (c == '9') {
                                                                        return '#';
                                                                     } else if (c == '0') {
                                                                        return '$';
                                                                     } else {
                                                                        // Space and every character not listed above end
                                                                        // here. The char literals in this method widen to
                                                                        // their code values, and -1 is outside them.
                                                                        return -1;
                                                                     }
                                                                     } else {
                                                                     return '\u0087';
                                                                     }
                                                                     } else {
                                                                     return '\u0086';
                                                                     }
                                                                     } else {
                                                                     return '\u0085';
                                                                     }
                                                                     } else {
                                                                     return '\u009c';
                                                                     }
                                                                     } else {
                                                                     return '\u009b';
                                                                     }
                                                                     } else {
                                                                     return '\u00a5';
                                                                     }
                                                                     } else {
                                                                     return '\u00a4';
                                                                     }
                                                                     } else {
                                                                     return '\u00a2';
                                                                     }
                                                                     } else {
                                                                     return '\u00a1';
                                                                     }
                                                                     } else {
                                                                     return '\u00a3';
                                                                     }
                                                                     } else {
                                                                     return '\u009f';
                                                                     }
                                                                     } else {
                                                                     return '\u009e';
                                                                     }
                                                                     } else {
                                                                     return '\u009d';
                                                                     }
                                                                     } else {
                                                                     return '\u00a0';
                                                                     }
                                                                     } else {
                                                                     return '\u0099';
                                                                     }
                                                                     } else {
                                                                     return '\u009a';
                                                                     }
                                                                     } else {
                                                                     return '\u0098';
                                                                     }
                                                                     } else {
                                                                     return '\u0097';
                                                                     }
                                                                     } else {
                                                                     return '\u0094';
                                                                     }
                                                                     } else {
                                                                     return '\u0096';
                                                                     }
                                                                     } else {
                                                                     return '\u0095';
                                                                     }
                                                                     } else {
                                                                     return '\u0093';
                                                                     }
                                                                     } else {
                                                                     return '\u0092';
                                                                     }
                                                                     } else {
                                                                     return '\u0091';
                                                                     }
                                                                     } else {
                                                                     return '\u0090';
                                                                     }
                                                                     } else {
                                                                     return '\u008f';
                                                                     }
                                                                     } else {
                                                                     return '\u008c';
                                                                     }
                                                                     } else {
                                                                     return '\u008e';
                                                                     }
                                                                     } else {
                                                                     return '\u008d';
                                                                     }
                                                                     } else {
                                                                     return '\u008b';
                                                                     }
                                                                     } else {
                                                                     return '\u0089';
                                                                     }
                                                                     } else {
                                                                     return '\u0088';
                                                                     }
                                                                     } else {
                                                                     return '\u008a';
                                                                     }
                                                                     } else {
                                                                     return '\u0084';
                                                                     }
                                                                     } else {
                                                                     return '\u0083';
                                                                     }
                                                                     } else {
                                                                     return '\u0082';
                                                                     }
                                                                     } else {
                                                                     return '\u0081';
                                                                     }
                                                                     } else {
                                                                     return '\u0080';
                                                                     }
                                                                     } else {
                                                                     return '\u007f';
                                                                     }
                                                                     } else {
                                                                     return '~';
                                                                     }
                                                                     } else {
                                                                     return '}';
                                                                     }
                                                                     } else {
                                                                     return '|';
                                                                     }
                                                                     } else {
                                                                     return '{';
                                                                     }
                                                                     } else {
                                                                     return 'z';
                                                                     }
                                                                     } else {
                                                                     return 'y';
                                                                     }
                                                                     } else {
                                                                     return 'x';
                                                                     }
                                                                     } else {
                                                                     return 'w';
                                                                     }
                                                                     } else {
                                                                     return 'v';
                                                                     }
                                                                     } else {
                                                                     return 'u';
                                                                     }
                                                                     } else {
                                                                     return 't';
                                                                     }
                                                                     } else {
                                                                     return 's';
                                                                     }
                                                                     } else {
                                                                     return 'r';
                                                                     }
                                                                     } else {
                                                                     return 'q';
                                                                     }
                                                                     } else {
                                                                     return 'p';
                                                                     }
                                                                     } else {
                                                                     return 'o';
                                                                     }
                                                                     } else {
                                                                     return 'n';
                                                                     }
                                                                     } else {
                                                                     return 'm';
                                                                     }
                                                                     } else {
                                                                     return 'l';
                                                                     }
                                                                     } else {
                                                                     return 'k';
                                                                     }
                                                                     } else {
                                                                     return 'Z';
                                                                     }
                                                                     } else {
                                                                     return 'Y';
                                                                     }
                                                                     } else {
                                                                     return 'X';
                                                                     }
                                                                     } else {
                                                                     return 'W';
                                                                     }
                                                                     } else {
                                                                     return 'U';
                                                                     }
                                                                     } else {
                                                                     return 'V';
                                                                     }
                                                                     } else {
                                                                     return 'T';
                                                                     }
                                                                     } else {
                                                                     return 'S';
                                                                     }
                                                                     } else {
                                                                     return 'R';
                                                                     }
                                                                     } else {
                                                                     return 'Q';
                                                                     }
                                                                     } else {
                                                                     return '\u0082';
                                                                     }
                                                                     } else {
                                                                     return 'O';
                                                                     }
                                                                  } else {
                                                                     return 'N';
                                                                  }
                                                               } else {
                                                                  return '~';
                                                               }
                                                            } else {
                                                               return 'm';
                                                            }
                                                         } else {
                                                            return 'z';
                                                         }
                                                      } else {
                                                         return 'J';
                                                      }
                                                   } else {
                                                      return 'y';
                                                   }
                                                } else {
                                                   return 'r';
                                                }
                                             } else {
                                                return 'w';
                                             }
                                          } else {
                                             return 'F';
                                          }
                                       } else {
                                          return 'u';
                                       }
                                    } else {
                                       return 'D';
                                    }
                                 } else {
                                    return 'C';
                                 }
                              } else {
                                 return 'B';
                              }
                           } else {
                              return 'A';
                           }
                        } else {
                           return 'o';
                        }
                     } else {
                        return 'o';
                     }
                  } else {
                     return '?';
                  }
               } else {
                  return '>';
               }
            } else {
               return 'l';
            }
         } else {
            return '<';
         }
      } else {
         return 'k';
      }
   }

   private static int glyphWidth(int index) {
      // Any index outside 1..length - 1 reads entry 0, including the -1 that charToGlyph gives for
      // an unknown character.
      return index < glyphWidths.length && index > 0?glyphWidths[index]:glyphWidths[0];
   }

   // Builds the walkable grid from the map image, surrounded by a one-cell wall border.
   private static void loadMap() {
      // bufferWidth and bufferHeight are read only after loadPixelMap returns, so the grid is sized
      // from them at that point.
      loadPixelMap((new Object()).getClass().getResourceAsStream("/map.psm"));
      // Two extra columns and rows hold the wall border. A 10 x 8 map gives a 12 x 10 grid, with
      // map pixel (x, y) at index (y + 1) * 12 + x + 1.
      pathGridWidth = bufferWidth + 2;
      pathGridHeight = bufferHeight + 2;
      cellGrid = new short[pathGridWidth * pathGridHeight];

      for(int y = 0; y < bufferHeight; ++y) {
         for(int x = 0; x < bufferWidth; ++x) {
            // A pixel with an even value is a wall. Odd pixels keep the array default 0 until
            // resetGrid marks them -2.
            if((getPixel(x, y) & 1) == 0) {
               cellGrid[(y + 1) * pathGridWidth + x + 1] = -1;
            }
         }
      }

      // Every edge cell becomes -1, whatever the image held there, so neighbour lookups from
      // interior cells never leave the array.
      for(int i = 0; i < pathGridWidth; ++i) {
         cellGrid[i] = -1;
         cellGrid[(pathGridHeight - 1) * pathGridWidth + i] = -1;
      }

      for(int i = 0; i < pathGridHeight; ++i) {
         cellGrid[i * pathGridWidth] = -1;
         cellGrid[i * pathGridWidth + pathGridWidth - 1] = -1;
      }

   }

   /**
    * Same low-bit rule as loadMap, on map coordinates without the border. The byte parameters
    * limit x and y to 0..127.
    */
   private static boolean isPassable(byte x, byte y) {
      return (getPixel(x, y) & 1) == 1;
   }

   // Breadth-first search from the end cell until the start cell is reached, then walks
   // down the stored costs from the start to build the path as x,y byte pairs.
   private static byte[] findPath(short[] grid, int startX, int startY, int endX, int endY) {
      // Same cell: one entry in map coordinates, with no border shift applied.
      if(startX == endX && startY == endY) {
         return new byte[]{(byte)startX, (byte)startY};
      } else {
         // Each buffer has room for every cell of the grid as an x,y byte pair, since a layer of an
         // open sea can hold more cells than the map's width plus height.
         byte[] frontier = new byte[grid.length << 1];
         byte[] nextFrontier = new byte[grid.length << 1];
         int cost = 2;
         boolean found = false;
         // Clears costs and any -3 start mark left in the grid by an earlier search; without it
         // old values would block or misdirect this one.
         resetGrid(grid);
         // coordinates inside the bordered grid
         ++startX;
         ++startY;
         ++endX;
         ++endY;
         int x = endX;
         int y = endY;
         int frontierSize = 1;
         // The end is the only cell with cost 0; the walk back stops when it reaches it.
         grid[endY * pathGridWidth + endX] = 0;
         // The start is marked -3 so expandCell reports reaching it instead of claiming it. The
         // search runs from the end, so the walk back can go from the start toward the end.
         grid[startY * pathGridWidth + startX] = -3;
         // Coordinates pass through signed bytes here and in the path, so bordered x and y must
         // stay below 128. That allows a map of at most 126 cells in each direction.
         frontier[0] = (byte)x;
         frontier[1] = (byte)y;

         // The loop ends when the start is found, or with null when nothing is left to expand: land
         // separates the start from the end.
         while(!found) {
            int nextSize = 0;

            for(int i = 0; i < frontierSize; ++i) {
               x = frontier[i << 1];
               y = frontier[(i << 1) + 1];
               // Straight neighbours get this cell's cost plus 2 and diagonal ones plus 3. A cell
               // keeps the first cost written to it, because expandCell only claims cells still at
               // -2.
               cost = grid[y * pathGridWidth + x] + 2;
               byte step;
               if((step = expandCell(grid, nextFrontier, x + 1, y, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  // On a hit, x and y stay on the cell being expanded, which touches the start,
                  // and cost is its value plus 2. The break only leaves the inner loop; the outer
                  // one then stops on found.
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x - 1, y, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x, y + 1, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x, y - 1, cost, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x + 1, y + 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x + 1, y - 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x - 1, y + 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }

               if((step = expandCell(grid, nextFrontier, x - 1, y - 1, cost + 1, nextSize, (short)-2)) == 0) {
                  ++nextSize;
               } else if(step == 1) {
                  found = true;
                  break;
               }
            }

            frontierSize = nextSize;
            if(!found && frontierSize == 0) {
               return null;
            }
            // The buffers swap instead of being reallocated. The next layer writes from index 0
            // over whatever the old frontier held.
            byte[] swap = frontier;
            frontier = nextFrontier;
            nextFrontier = swap;
         }

         // cost now equals the stored value of x,y, the cell that touched the start. Example:
         // start (0,0) and end (2,0) on an open row become (1,1) and (3,1). (2,1) gets cost 2, and
         // expanding it finds the start, so cost is 4 here and 2 after this line. The walk adds
         // (3,1), and the result is (0,0), (1,0), (2,0).
         cost -= 2;
         // every second diagonal step is stored twice
         boolean repeatDiagonal = false;
         int pathIndex = 1;
         // Room for cost + 2 entries: the start, the first cell and the walk. Every walked step
         // lowers cost by at least 2, and two diagonals lower it by 6 for three entries, so the
         // walk stays within cost / 2 entries. Only pathLength bytes are copied out.
         byte[] path = new byte[cost + 2 << 1];
         path[0] = (byte)startX;
         path[1] = (byte)startY;
         path[2] = (byte)x;
         // Entry 1 is the cell that touched the start, the first step away from it.
         path[3] = (byte)y;

         // Walks downhill from the first cell to the end, the only cell with cost 0. Every reached
         // cell took its cost from a neighbour holding cost - 2 or cost - 3, and that neighbour
         // keeps its value, so one of the eight tests below matches.
         while(cost > 0) {
            ++pathIndex;
            // Diagonals are tried before straight moves, and only while cost > 2, so cost - 3 is
            // never negative. Expected and written values are the same, so the grid is left
            // unchanged.
            if(cost > 2 && expandCell(grid, path, x + 1, y + 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               // The second call hits the same cell, which still holds the expected value, so it
               // writes the same coordinates into the next entry. Two diagonal steps take three
               // entries, the same 3:2 ratio their costs have to straight steps.
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x + 1, y + 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               ++x;
               ++y;
               cost -= 3;
            } else if(cost > 2 && expandCell(grid, path, x + 1, y - 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x + 1, y - 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               ++x;
               --y;
               cost -= 3;
            } else if(cost > 2 && expandCell(grid, path, x - 1, y + 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x - 1, y + 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               --x;
               ++y;
               cost -= 3;
            } else if(cost > 2 && expandCell(grid, path, x - 1, y - 1, cost - 3, pathIndex, (short)(cost - 3)) == 0) {
               if(repeatDiagonal) {
                  ++pathIndex;
                  expandCell(grid, path, x - 1, y - 1, cost - 3, pathIndex, (short)(cost - 3));
               }

               repeatDiagonal = !repeatDiagonal;
               --x;
               --y;
               cost -= 3;
            } else if(expandCell(grid, path, x + 1, y, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               ++x;
               cost -= 2;
            } else if(expandCell(grid, path, x - 1, y, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               --x;
               cost -= 2;
            } else if(expandCell(grid, path, x, y + 1, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               ++y;
               cost -= 2;
            } else if(expandCell(grid, path, x, y - 1, cost - 2, pathIndex, (short)(cost - 2)) == 0) {
               --y;
               cost -= 2;
            }
         }

         // The last entry written already holds the end cell. Rewriting the end coordinates there
         // keeps it last even when the walk never ran, as when start and end are neighbours.
         // pathLength covers entries 0 to pathIndex - 1, two bytes each.
         ++pathIndex;
         int pathLength;
         path[(pathLength = pathIndex << 1) - 2] = (byte)endX;
         path[pathLength - 1] = (byte)endY;
         byte[] trimmed = new byte[pathLength];
         System.arraycopy(path, 0, trimmed, 0, pathLength);

         // back to map coordinates without the border
         for(int i = 0; i < pathLength; ++i) {
            --trimmed[i];
         }

         return trimmed;
      }
   }

   // Marks every non-wall cell (wall = -1) as unvisited (-2).
   private static void resetGrid(short[] grid) {
      int length = grid.length;

      // The first and last rows are border walls and are skipped. The left and right border cells
      // are -1, so the test leaves them too. A 12-wide grid of 10 rows visits indices 12 to 107.
      for(int i = pathGridWidth; i < length - pathGridWidth; ++i) {
         if(grid[i] != -1) {
            grid[i] = -2;
         }
      }

   }

   // Returns 0 when the cell held the expected value and was recorded, 1 when it is the
   // start cell (-3), otherwise -1.
   private static byte expandCell(short[] grid, byte[] out, int x, int y, int cost, int index, short expected) {
      // No bounds check: any cell inside the border has all eight neighbours in the array because
      // edge cells are walls. out receives entry index as two bytes at 2 * index and 2 * index +
      // 1.
      if(grid[y * pathGridWidth + x] == expected) {
         out[index << 1] = (byte)x;
         out[(index << 1) + 1] = (byte)y;
         grid[y * pathGridWidth + x] = (short)cost;
         return 0;
      } else {
         // A wall, or a cell that already holds another value, gives -1.
         return (byte)(grid[y * pathGridWidth + x] == -3?1:-1);
      }
   }
}
