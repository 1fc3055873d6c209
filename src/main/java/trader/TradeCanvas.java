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
    private String oldPath;
    static boolean musicAvailable = true;
    static Player player;
    private static Image splashImage;
    private static Image backgroundImage;
    private static String statusMessage = "";
    static int textLine;
    volatile Thread thread = null;
    boolean active;
    static long startTime = 0L;
    static long frameTime;
    private int screenId;
    private boolean stateChanged;
    static Offset[] ingameSprites;
    static Offset[] interfaceSprites;
    static Offset[] shipSprites;
    private static Image deskImage;
    private static int deskHeight;
    private static int deskWidth;
    static Hashtable imageTable;
    static long gameTime;
    private boolean repaintPending = false;
    static Hashtable regionTable;
    /**
     * Fixed defaults. baseX, baseY and the values in initMetrics are all computed from these.
     */
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short fullHeight = 208;
    static short viewHeight;
    short selectedIndex = 0;
    long lastKeyTime = 0L;
    private static short listHeight;
    private static byte charWidth;
    private static byte listLines;
    private static byte lineGap;
    private static byte barHeight;
    private byte menuIndex;
    private short scrollOffset;
    private short scrollMax;
    private short scrollStep;
    private byte cursorRow;
    private byte cursorColumn;
    private byte pageIndex;
    private byte pageCount;
    private byte optionIndex;
    private byte optionCount;
    private byte dialogType;
    private byte dialogResult;
    private byte portIndex;
    private byte targetPort;
    private byte goodIndex;
    private String[] menuItems;
    private String[] dialogLines;
    private byte tabIndex;
    private byte subMenuIndex;
    private byte confirmIndex;
    static String[] portNames;
    static String[] goodsNames;
    private long messageTime;
    private boolean messageShown;
    private static byte visibleRows;
    private static byte rowBlockHeight;
    private boolean dialogOpen;
    private byte dialogIndex;
    static String[] saveSlotNames;
    static String[] shipNames;
    static String[] cityNames;
    byte difficulty;
    static String[] helpPages;
    static String[] newsLines;
    private static String titleText;
    private static String subtitleText;
    private boolean typing;
    private int cursorX;
    private int cursorY;
    private int cursorBlink;
    private boolean[] keyFlags;
    static String[] optionLabels;
    static String okLabel;
    static String backLabel;
    static String yesLabel;
    static String noLabel;
    static boolean continueAvailable;
    static String[] rankNames;
    static String playerName;
    static String captainTitle;
    static String companyName;
    static byte[] amounts;
    static short[] cargoWeights;
    static byte[] modeCodes;
    static short[] modeValues;
    static short[] allocated;
    static String[] loanNames;
    static byte[] thresholds;
    byte currentSlot;
    private static byte[] pattern;
    static final boolean[] portVisited = new boolean[45];
    static final int[] portValues = new int[45];
    static final byte[] portOwners = new byte[45];
    static final short[] portSizes = new short[45];
    static final short[] fleetCounts = new short[3];
    static final byte[] crewTypes = new byte[6];
    static final String[] crewNames = new String[6];
    static final byte[] crewLevels = new byte[6];
    static final byte[] slotStates = new byte[4];
    static final String[] slotLabels = new String[4];
    static short currentPort;
    static short[] routeLengths;
    static String[] routeNames;
    static String eventTitle;
    static String eventText;
    static String acceptText;
    static String declineText;
    private byte eventType;
    static boolean soundOn;
    static boolean autoRepeat;
    private String[] eventLines;
    static String moneyLabel;
    static String cargoLabel;
    static String crewLabel;
    static String shipLabel;
    static String dayLabel;
    static String priceLabel;
    static String buyLabel;
    static String sellLabel;
    static String totalLabel;
    static int money;
    private int baseY;
    private int baseX;
    private int headerHeight;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private static byte visibleLines;
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int travelDistance;
    static String[] shipTypeNames;
    static byte[] shipTypeIds;
    static short[] playerShipStats;
    static short[] enemyShipStats;
    static short[] shipSpecs;
    static byte shipType;
    static byte enemyShipType;
    static byte battleRound;
    static String[] goodsUnits;
    static short[] shipOrder;
    static short[] monthStats;
    static int debt;
    static int[] stockPrices;
    static int[] stockAmounts;
    static int[] stockTrends;
    static byte[] stockFlags;
    static long[] stockTimes;
    private byte battleState;
    private byte battleTurn;
    private byte battleAction;
    private int enemyDamage;
    private int playerDamage;
    private byte enemyMove;
    private byte playerMove;
    private short battleDistance;
    private boolean battleWon;
    private boolean keysLocked;
    private boolean battleLost;
    private static final byte[] keyCodes = new byte[4];
    static byte windDirection;
    static byte windStrength;
    static int mapX;
    static int mapY;
    static int mapWidth;
    static int mapHeight;
    static int shipX;
    static int shipY;
    static int destX;
    static int destY;
    static Image mapImage;
    static Graphics mapGraphics;
    static byte mapColumns;
    static byte mapRows;
    static byte tileSize;
    static byte tileCount;
    static byte[] mapTiles;
    private short voyageDays;
    private long voyageStart;
    private long voyageEnd;
    private long lastStep;
    private byte voyageEvent;
    private boolean atSea;
    private boolean arrived;
    static int stepX;
    static int stepY;
    // Tangent of 5-degree steps, scaled by 256
    private static int[] tangentTable = {Integer.MIN_VALUE, Integer.MIN_VALUE, -2926, -1451, -955, -703, -548, -443, -365, -305,
            -255, -214, -179, -147, -119, -93, -68, -45, -22, 0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443,
            548, 703, 955, 1451, 2926, Integer.MAX_VALUE};
    /**
     * 38 entries. Index 19 is 0 degrees and each step is 5 degrees, so index 28 (45 degrees) holds
     * 255. The ends hold the int limits from 90 degrees outward.
     */
    private static int tangentCount = tangentTable.length;
    private boolean steering;
    private byte iconGap;
    static short[] courseHistory;
    static int courseLength;
    static long courseTime;
    static byte gridLeft;
    static short gridWidth;
    static byte gridTop;
    static short gridHeight;
    private boolean[] shownHints;
    static String[] hintTexts;
    static byte[] hintIds;
    private byte[] hintOrder;
    static Image portImage;
    private int portCursorX;
    private int portCursorY;
    private long portEnterTime;
    private byte portMenu;
    private long tradeTime;
    private boolean tradeDone;
    private boolean tradeFailed;
    static String[] storyTitles;
    static String[] storyTexts;
    static short[] storyValues;
    static byte[] storyFlags;
    static short[] hourlyValues = new short[24];
    private byte storyIndex;
    static short[] chartValues;
    static short[] chartMinimums;
    static short[] chartMaximums;
    private Hashtable textCache = new Hashtable<>();
    private byte day;
    private byte month;
    private long dateMillis;
    private String dateText;
    private int year;
    private int dayOfYear;
    /**
     * February is always 28 days here; the table has no leap day.
     */
    private static final byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    static byte language;
    static String[] texts;
    static int[] textOffsets;
    static byte[] textData;
    static byte[] fontData;
    private static Random random;
    private long seed;
    private boolean paused;
    private boolean restarting;
    private boolean loading;
    private boolean quitting;
    private byte loadStep;
    private int[] colors;
    static String version;
    static int highScore;
    static String infoText;
    static String aboutText;
    static String fontChars;
    static byte colWidth;
    static byte gridRow;
    static byte gridColumn;
    static byte gridStartX;
    static byte cellWidth;
    static byte rowHeight;
    static byte gridState;
    static boolean nameEntered;
    static String enteredName;
    static String letterChars;
    static short[][] letterGrid;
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
    private static Hashtable glyphIndex;
    static char measureChar;
    private static int[] glyphOffsets;
    private static String glyphChars;
    private static Image fontImage;
    private static Image smallFontImage;
    private static Image numberImage;
    static short[] glyphWidths;
    private static int glyphHeight;
    private static int glyphSpacing;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static byte[] clipStack;
    static int clipDepth = 0;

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
                        // oldPath is set only for the main and port themes, never for battle music
                        // or the short effects. It keeps the last background track while an effect
                        // plays.
                        oldPath = path;
                    } else if (path.equals("/portAsia")) {
                        track = asiaMusic;
                        oldPath = path;
                    } else if (path.equals("/portAfrica")) {
                        track = africaMusic;
                        oldPath = path;
                    } else if (path.equals("/portEurope")) {
                        track = europeMusic;
                        oldPath = path;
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
                    // State 400 is Player.STARTED, and media time is in microseconds. A track
                    // other than the main theme that is still marked started and has run past 0.4
                    // s is stopped and rewound before it starts again. The main theme carries on
                    // from where it was.
                    if (player.getState() == 400 && player.getMediaTime() > 400000L && !currentPath.equals("/main")) {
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
                playMusic(currentPath, currentLoopCount);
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
                playMusic(currentPath, currentLoopCount);
            }
        }
    }

    private static short cellToX(byte cell) {
        // Cell 5 with gridLeft 10 lands at x 20.
        return (short) ((cell << 1) + gridLeft);
    }

    private static short cellToY(byte cell) {
        return (short) ((cell << 1) + gridTop);
    }

    private static byte xToCell(int screenX) {
        // Each cell is two pixels wide, so with gridLeft 10, x 20 and x 21 both map to cell 5. The
        // subtraction happens before the shift. Pixels left of gridLeft give negative cells, and
        // the byte cast wraps cells above 127.
        return (byte) (screenX - gridLeft >> 1);
    }

    private static byte yToCell(int screenY) {
        return (byte) (screenY - gridTop >> 1);
    }

    private void initMetrics() {
        // Reads the sprite sheets, deskHeight, the glyph of measureChar and baseY, so init calls
        // it only after these are loaded and baseY is set.
        viewHeight = (short) (screenHeight - deskHeight);
        textLine = ingameSprites[charToGlyph(measureChar, true)].height;
        barHeight = (byte) (screenHeight / 7);
        listHeight = (short) (screenHeight - barHeight - 6);
        lineGap = (byte) textLine;
        // With the default height 208 and textLine 10, barHeight is 29 and listHeight is 173.
        // listLines is then (173 - 20 - 40) / 11 = 10.
        listLines = (byte) ((listHeight - lineGap * 2 - textLine * 4) / (textLine + 1));
        charWidth = (byte) textWidth(String.valueOf(measureChar));
        rowBlockHeight = (byte) (textLine * 3);
        visibleRows = (byte) ((viewHeight - 3) / (rowBlockHeight + 3));
        headerHeight = shipSprites[0].height + textLine;
        visibleLines = (byte) ((screenHeight - baseY - headerHeight - deskHeight - 6) / (textLine + 3) - 1);
        // The width is split into sevenths, less the width of interface sprite 1. On a 176-pixel
        // screen that is 25 minus the sprite width.
        iconGap = (byte) (screenWidth / 7 - interfaceSprites[1].width);
    }

    private static void initPattern() {
        pattern = new byte[12];
        for (int i = 0; i < 3; i++) {
            pattern[i] = 16;
            pattern[i + 3] = 32;
            pattern[i + 6] = 48;
        }
        for (int i = 0; i < 1; i++) {
            pattern[9 + i] = 49;
            pattern[9 + i + 1] = 33;
            pattern[9 + i + 2] = 17;
        }
    }

    private void initKeys() {
        keysLocked = false;
        keyCodes[0] = 17;
        keyCodes[1] = 33;
        keyCodes[2] = 49;
        keyCodes[3] = 2;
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
        // colWidth is twice the width of measureChar followed by "1".
        colWidth = (byte) (textWidth(new StringBuffer().append(String.valueOf(measureChar)).append(1).toString()) * 2);
        gridStartX = (byte) (baseX + 3 + textWidth(String.valueOf(measureChar)));
        // At most five columns, fewer when the width between the two gridStartX margins cannot
        // hold five colWidth units.
        int nmax = Math.min(5, (screenWidth - gridStartX * 2) / colWidth);
        // This is the number of rows needed at nmax letters per row, rounded up. 26 letters with
        // nmax 5 give 25 / 5 + 1 = 6 rows. Only the last row is shorter; here it holds 26 - 25 = 1
        // letter.
        letterGrid = new short[(letterChars.length() - 1) / nmax + 1][];
        cellWidth = (byte) ((screenWidth - gridStartX * 2) / nmax);
        // Rows share the height left under the header and above the desk, but are never shorter
        // than one text line plus a pixel.
        rowHeight = (byte) Math.max(textLine + 1, (screenHeight - headerHeight - baseY - deskHeight - 3) / letterGrid.length);
        for (int i = 0; i < letterGrid.length; i++) {
            if (i < letterGrid.length - 1) {
                letterGrid[i] = new short[nmax];
            } else {
                letterGrid[i] = new short[letterChars.length() - i * nmax];
            }
            for (int j = 0; j < letterGrid[i].length; j++) {
                // Cells hold the glyph indices returned by charToGlyph, not characters.
                letterGrid[i][j] = charToGlyph(letterChars.charAt(i * nmax + j), true);
            }
        }
    }

    final void init() {
        random = new Random();
        splashImage = null;
        regionTable = new Hashtable<>();
        imageTable = new Hashtable<>();
        loadSpriteSheets("/gfx.obj");
        ingameSprites = loadSprites("/ingame.png");
        interfaceSprites = loadSprites("/interface.png");
        shipSprites = loadSprites("/ship.png");
        loadImages();
        // The lookup tables are dropped once the sprite sheets and images are loaded. A later
        // loadSprites or loadImages call would find them null.
        imageTable = null;
        regionTable = null;
        try {
            deskImage = Image.createImage("/desk.png");
            deskHeight = deskImage.getHeight();
            deskWidth = deskImage.getWidth();
        } catch (Exception e) {
        }
        loadSaveFlag();
        loadMusic();
        loadResources();
        setFontCharset(fontChars, ingameSprites);
        initPattern();
        // baseX is 7.3% of the width plus 3, and integer division truncates: 176 * 73 / 1000 = 12,
        // so baseX is 15. baseY is 208 * 38 / 1000 = 7 plus 3, so 10.
        baseX = screenWidth * 73 / 1000 + 3;
        baseY = screenHeight * 38 / 1000 + 3;
        loadMap();
        keyFlags = new boolean[13];
        for (int i = 0; i < 13; i++) {
            keyFlags[i] = false;
        }
        autoRepeat = false;
        paused = false;
        initSaveSlots();
        initMetrics();
        initTables();
        loadPrices();
        initStats();
        initKeys();
        initRanks();
        // Uses textLine, headerHeight, baseX and measureChar, so it runs after initMetrics and
        // after baseX is set.
        initTextGrid();
        initLayout();
        buildMap();
        resetState();
    }

    // Ten ship types with 15 values each.

    private static void initStats() {
        playerShipStats = new short[15];
        monthStats = new short[12];
        enemyShipStats = new short[15];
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

        shipOrder = new short[10];

        // A permutation of 0 to 9 that swaps 4 and 5. Position 7 holds 9, position 8 holds 7 and
        // position 9 holds 8; every other position holds its own index.
        shipOrder[1] = 1;
        shipOrder[0] = 0;
        shipOrder[6] = 6;
        shipOrder[2] = 2;
        shipOrder[3] = 3;
        shipOrder[4] = 5;
        shipOrder[8] = 7;
        shipOrder[5] = 4;
        shipOrder[9] = 8;
        shipOrder[7] = 9;

        amounts = new byte[405];
        cargoWeights = new short[405];

        allocated = new short[3];
        allocated[0] = 5;
        allocated[1] = 5;
        allocated[2] = 5;

        // On the first call thresholds, modeCodes and modeValues are still null here. They are
        // created only after randomizeTables returns.
        randomizeTables();

        thresholds = new byte[3];
        thresholds[2] = 24;
        thresholds[1] = 98;
        thresholds[0] = 23;

        modeCodes = new byte[3];
        modeValues = new short[3];
    }

    private static void initSaveSlots() {
        saveSlotNames = new String[5];
        saveSlotNames[0] = "trader0";
        saveSlotNames[1] = "trader1";
        saveSlotNames[2] = "trader2";
        saveSlotNames[3] = "trader3";
        // Index 4 is the automatic slot. slotStates and slotLabels have four entries, one fewer
        // than these names.
        saveSlotNames[4] = "traderauto";
    }

}
