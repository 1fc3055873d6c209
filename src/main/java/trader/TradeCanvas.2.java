package trader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

final class TradeCanvas extends Canvas implements Runnable {
    private static final String[] MONTH_CODES = new String[]{"01","02","03","04","05","06","07","08","09","10","11","12"};
    static boolean running = true;
    static Player player;
    boolean dirty2;
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short panelHeight = 208;
    static short screenHeight2;
    short cursor = 0;
    long idleTime2 = 0;
    static String[] dialogButtons;
    private boolean loaded;
    static byte[] activeFlags;
    static short[] costs;
    static short[] baseRates;
    static final boolean[] unlocked = new boolean[45];
    static final int[] amounts = new int[45];
    static final byte[] bondLevels = new byte[45];
    static final short[] cargoWeights = new short[45];
    static short cash;
    static boolean soundOn2;
    private int cursorX2;
    private int cursorY;
    private int curX;
    private int curY;
    private int cursorIndex;
    static short[] playerStats;
    static short[] bonusStats;
    static byte currentCity;
    static short[] allocated;
    static int gold;
    static int[] prices;
    static int[] goodsOwned;
    static byte[] interestRates;
    static long[] eventStartTimes;
    private byte crew;
    private byte destPort;
    private byte cargoHold;
    private int cursorX;
    private int eventDay;
    private byte cargoType;
    private byte cargoLevel;
    private short choice;
    private boolean eventCompleted;
    private boolean eventPending;
    static byte cameraWidth;
    static byte barThickness;
    static byte arcRadius;
    static byte rowStep;
    static byte originX;
    static byte originY;
    static byte[] modelData;
    static int mapPixels;
    static short[] hotspots;
    static int portDataLength;
    static long visitedMask;
    private boolean[] cellMarked;
    static byte[] goodPorts;
    private int shipX;
    private int shipY;
    private byte currentPort;
    static short[] baseRates2;
    static byte[] goodIndices;
    static short[] distances;
    static short[] durability;
    static short[] cargoQuantities;
    private Hashtable resultCache = new Hashtable();
    private byte boardWidth;
    private byte scrollOffset2;
    private long currentTime;
    private String monthName;
    private int dayOfMonth;
    private int year;
    static byte rankLevel;
    static String[] rankNames;
    static int[] rankScores;
    static byte[] marketMultipliers;
    static byte[] rankBonus;
    private boolean compactMode;
    private boolean gameOver;
    private boolean docked;
    private boolean flagB;
    private byte lastKey;
    private int[] codeTable;
    static int tileOffset;
    static int bufferWidth;
    static int bufferHeight;

    /**
     * This builds the port tables for 45 ports, indexed 0 to 44.
     */
    private static void initTables() {
        // port positions as x/y pairs
        portDataLength = 90;
        // hotspots holds x/y pairs, so port p sits at indices 2p and 2p + 1, and the length 90 is
        // 45 * 2.
        hotspots = new short[portDataLength];
        hotspots[0] = toPixelX((byte)39);
        hotspots[1] = toPixelY((byte)14);
        hotspots[2] = toPixelX((byte)26);
        hotspots[3] = toPixelY((byte)16);
        hotspots[4] = toPixelX((byte)26);
        hotspots[5] = toPixelY((byte)20);
        hotspots[6] = toPixelX((byte)17);
        hotspots[7] = toPixelY((byte)19);
        hotspots[8] = toPixelX((byte)10);
        hotspots[9] = toPixelY((byte)16);
        hotspots[10] = toPixelX((byte)13);
        hotspots[11] = toPixelY((byte)14);
        hotspots[12] = toPixelX((byte)9);
        hotspots[13] = toPixelY((byte)23);
        hotspots[14] = toPixelX((byte)10);
        hotspots[15] = toPixelY((byte)26);
        hotspots[16] = toPixelX((byte)8);
        hotspots[17] = toPixelY((byte)28);
        hotspots[18] = toPixelX((byte)1);
        hotspots[19] = toPixelY((byte)33);
        hotspots[20] = toPixelX((byte)1);
        hotspots[21] = toPixelY((byte)38);
        hotspots[22] = toPixelX((byte)9);
        hotspots[23] = toPixelY((byte)37);
        hotspots[24] = toPixelX((byte)12);
        hotspots[25] = toPixelY((byte)33);
        hotspots[26] = toPixelX((byte)16);
        hotspots[27] = toPixelY((byte)33);
        hotspots[28] = toPixelX((byte)18);
        hotspots[29] = toPixelY((byte)34);
        hotspots[30] = toPixelX((byte)30);
        hotspots[31] = toPixelY((byte)30);
        hotspots[32] = toPixelX((byte)27);
        hotspots[33] = toPixelY((byte)33);
        hotspots[34] = toPixelX((byte)23);
        hotspots[35] = toPixelY((byte)36);
        hotspots[36] = toPixelX((byte)29);
        hotspots[37] = toPixelY((byte)39);
        hotspots[38] = toPixelX((byte)27);
        hotspots[39] = toPixelY((byte)43);
        hotspots[40] = toPixelX((byte)18);
        hotspots[41] = toPixelY((byte)41);
        hotspots[42] = toPixelX((byte)11);
        hotspots[43] = toPixelY((byte)42);
        hotspots[44] = toPixelX((byte)6);
        hotspots[45] = toPixelY((byte)44);
        hotspots[46] = toPixelX((byte)6);
        hotspots[47] = toPixelY((byte)50);
        hotspots[48] = toPixelX((byte)8);
        hotspots[49] = toPixelY((byte)53);
        hotspots[50] = toPixelX((byte)13);
        hotspots[51] = toPixelY((byte)54);
        hotspots[52] = toPixelX((byte)16);
        hotspots[53] = toPixelY((byte)62);
        hotspots[54] = toPixelX((byte)28);
        hotspots[55] = toPixelY((byte)65);
        hotspots[56] = toPixelX((byte)32);
        hotspots[57] = toPixelY((byte)61);
        hotspots[58] = toPixelX((byte)33);
        hotspots[59] = toPixelY((byte)56);
        hotspots[60] = toPixelX((byte)35);
        hotspots[61] = toPixelY((byte)52);
        hotspots[62] = toPixelX((byte)37);
        hotspots[63] = toPixelY((byte)47);
        hotspots[64] = toPixelX((byte)36);
        hotspots[65] = toPixelY((byte)40);
        hotspots[66] = toPixelX((byte)50);
        hotspots[67] = toPixelY((byte)49);
        hotspots[68] = toPixelX((byte)52);
        hotspots[69] = toPixelY((byte)56);
        hotspots[70] = toPixelX((byte)51);
        hotspots[71] = toPixelY((byte)52);
        hotspots[72] = toPixelX((byte)51);
        hotspots[73] = toPixelY((byte)60);
        hotspots[74] = toPixelX((byte)56);
        hotspots[75] = toPixelY((byte)56);
        hotspots[76] = toPixelX((byte)56);
        hotspots[77] = toPixelY((byte)53);
        hotspots[78] = toPixelX((byte)62);
        hotspots[79] = toPixelY((byte)47);
        hotspots[80] = toPixelX((byte)61);
        hotspots[81] = toPixelY((byte)43);
        hotspots[82] = toPixelX((byte)63);
        hotspots[83] = toPixelY((byte)42);
        hotspots[84] = toPixelX((byte)72);
        hotspots[85] = toPixelY((byte)46);
        hotspots[86] = toPixelX((byte)74);
        hotspots[87] = toPixelY((byte)49);
        hotspots[88] = toPixelX((byte)79);
        hotspots[89] = toPixelY((byte)52);
        // These tile coordinates repeat those given to toPixelX and toPixelY above, in the same
        // port order, so the two lists must be changed together.
        setMapTile(39, 14, 1);
        setMapTile(26, 16, 1);
        setMapTile(26, 20, 1);
        setMapTile(17, 19, 1);
        setMapTile(10, 16, 1);
        setMapTile(13, 14, 1);
        setMapTile(9, 23, 1);
        setMapTile(10, 26, 1);
        setMapTile(8, 28, 1);
        setMapTile(1, 33, 1);
        setMapTile(1, 38, 1);
        setMapTile(9, 37, 1);
        setMapTile(12, 33, 1);
        setMapTile(16, 33, 1);
        setMapTile(18, 34, 1);
        setMapTile(30, 30, 1);
        setMapTile(27, 33, 1);
        setMapTile(23, 36, 1);
        setMapTile(29, 39, 1);
        setMapTile(27, 43, 1);
        setMapTile(18, 41, 1);
        setMapTile(11, 42, 1);
        setMapTile(6, 44, 1);
        setMapTile(6, 50, 1);
        setMapTile(8, 53, 1);
        setMapTile(13, 54, 1);
        setMapTile(16, 62, 1);
        setMapTile(28, 65, 1);
        setMapTile(32, 61, 1);
        setMapTile(33, 56, 1);
        setMapTile(35, 52, 1);
        setMapTile(37, 47, 1);
        setMapTile(36, 40, 1);
        setMapTile(50, 49, 1);
        setMapTile(52, 56, 1);
        setMapTile(51, 52, 1);
        setMapTile(51, 60, 1);
        setMapTile(56, 56, 1);
        setMapTile(56, 53, 1);
        setMapTile(62, 47, 1);
        setMapTile(61, 43, 1);
        setMapTile(63, 42, 1);
        setMapTile(72, 46, 1);
        setMapTile(74, 49, 1);
        setMapTile(79, 52, 1);
        // Ports 0 to 17 get 0, port 18 gets 2, ports 19 to 30 get 1, and ports 31 to 44 get 2.
        goodPorts = new byte[45];
        goodPorts[0] = (byte)0;
        goodPorts[1] = (byte)0;
        goodPorts[2] = (byte)0;
        goodPorts[3] = (byte)0;
        goodPorts[4] = (byte)0;
        goodPorts[5] = (byte)0;
        goodPorts[6] = (byte)0;
        goodPorts[7] = (byte)0;
        goodPorts[8] = (byte)0;
        goodPorts[9] = (byte)0;
        goodPorts[10] = (byte)0;
        goodPorts[11] = (byte)0;
        goodPorts[12] = (byte)0;
        goodPorts[13] = (byte)0;
        goodPorts[14] = (byte)0;
        goodPorts[15] = (byte)0;
        goodPorts[16] = (byte)0;
        goodPorts[17] = (byte)0;
        goodPorts[18] = (byte)2;
        goodPorts[19] = (byte)1;
        goodPorts[20] = (byte)1;
        goodPorts[21] = (byte)1;
        goodPorts[22] = (byte)1;
        goodPorts[23] = (byte)1;
        goodPorts[24] = (byte)1;
        goodPorts[25] = (byte)1;
        goodPorts[26] = (byte)1;
        goodPorts[27] = (byte)1;
        goodPorts[28] = (byte)1;
        goodPorts[29] = (byte)1;
        goodPorts[30] = (byte)1;
        goodPorts[31] = (byte)2;
        goodPorts[32] = (byte)2;
        goodPorts[33] = (byte)2;
        goodPorts[34] = (byte)2;
        goodPorts[35] = (byte)2;
        goodPorts[36] = (byte)2;
        goodPorts[37] = (byte)2;
        goodPorts[38] = (byte)2;
        goodPorts[39] = (byte)2;
        goodPorts[40] = (byte)2;
        goodPorts[41] = (byte)2;
        goodPorts[42] = (byte)2;
        goodPorts[43] = (byte)2;
        goodPorts[44] = (byte)2;
        prices = new int[45];
        goodsOwned = new int[45];
        // There are three event slots, one per interest rate. The rates are assigned out of index
        // order, giving 15, 25 and 20 for indices 0, 1 and 2.
        eventStartTimes = new long[3];
        interestRates = new byte[3];
        interestRates[0] = (byte)15;
        interestRates[2] = (byte)20;
        interestRates[1] = (byte)25;
    }

    private static void initLayout() {
        cameraWidth = (byte)(screenWidth / 22);
        // tileOffset is taken from the even width before the bump below, so this order matters.
        // With the default 176-pixel screen, cameraWidth is 176 / 22 = 8, tileOffset is (8 - 2) /
        // 3 = 2, and cameraWidth then becomes 9. Swapping the two steps would give tileOffset (9 -
        // 2) / 3 = 2 here, but the results differ for other widths.
        tileOffset = (cameraWidth - 2) / 3;
        if(cameraWidth % 2 == 0)
            ++cameraWidth;
        barThickness = (byte)(screenWidth / 8);
        // The byte casts cap the screen size. arcRadius stays within 127 only while barThickness
        // is at most 91, that is, while screenWidth is below 736. At 176 the values are
        // barThickness 22 and arcRadius 22 * 7 / 5 = 30.
        arcRadius = (byte)(barThickness * 7 / 5);
        // fixedPointTable entries are used with a shift of 8 here and below, so shifting arcRadius
        // left by 8 before the divide keeps the quotient in whole pixels.
        rowStep = (byte)((arcRadius << 8) / fixedPointTable[11]);
        originX = (byte)0;
        // At barThickness 22, this gives (22 - 2 - 7 >> 1) + 7 - 11 = 2.
        originY = (byte)((barThickness - 2 - barThickness / 3 >> 1) + barThickness / 3 - barThickness / 2);
        // This is 1.5 times the screen width, so 176 gives 176 * 384 >> 8 = 264.
        mapPixels = screenWidth * 384 >> 8;
        // modelData holds 58 x/y pairs. Each x is shifted by cameraWidth / 2 and each y by
        // barThickness / 2, so the shape is centred on (0, 0). Every entry is cast to a byte and
        // must stay within -128 to 127.
        modelData = new byte[116];
        modelData[0] = (byte)(0 - cameraWidth / 2);
        modelData[1] = (byte)(barThickness / 3 - barThickness / 2);
        modelData[2] = (byte)(0 - cameraWidth / 2);
        modelData[3] = (byte)(barThickness - 2 - barThickness / 2);
        modelData[4] = (byte)(cameraWidth - 1 - cameraWidth / 2);
        modelData[5] = (byte)(barThickness / 3 - barThickness / 2);
        modelData[6] = (byte)(cameraWidth - 1 - cameraWidth / 2);
        modelData[7] = (byte)(barThickness - 2 - barThickness / 2);
        modelData[8] = (byte)(1 - cameraWidth / 2);
        modelData[9] = (byte)(barThickness / 3 - 1 - barThickness / 2);
        modelData[10] = (byte)(1 + tileOffset - 1 - cameraWidth / 2);
        modelData[11] = (byte)(barThickness / 3 - 1 - barThickness / 2);
        modelData[12] = (byte)(cameraWidth - 2 - cameraWidth / 2);
        modelData[13] = (byte)(barThickness / 3 - 1 - barThickness / 2);
        modelData[14] = (byte)(cameraWidth - 2 - tileOffset + 1 - cameraWidth / 2);
        modelData[15] = (byte)(barThickness / 3 - 1 - barThickness / 2);
        modelData[16] = (byte)(1 + tileOffset - cameraWidth / 2);
        modelData[17] = (byte)(barThickness / 3 - 2 - barThickness / 2);
        modelData[18] = (byte)(1 + tileOffset + (cameraWidth - tileOffset * 2 - 2 - 1) - cameraWidth / 2);
        modelData[19] = (byte)(barThickness / 3 - 2 - barThickness / 2);
        modelData[20] = (byte)(1 - cameraWidth / 2);
        modelData[21] = (byte)(barThickness - 2 + 1 - barThickness / 2);
        modelData[22] = (byte)(1 + tileOffset - 1 - cameraWidth / 2);
        modelData[23] = (byte)(barThickness - 2 + 1 - barThickness / 2);
        modelData[24] = (byte)(cameraWidth - 2 - cameraWidth / 2);
        modelData[25] = (byte)(barThickness - 2 + 1 - barThickness / 2);
        modelData[26] = (byte)(cameraWidth - 2 - tileOffset + 1 - cameraWidth / 2);
        modelData[27] = (byte)(barThickness - 2 + 1 - barThickness / 2);
        modelData[28] = (byte)(1 + tileOffset - cameraWidth / 2);
        modelData[29] = (byte)(barThickness - 2 + 2 - barThickness / 2);
        modelData[30] = (byte)(1 + tileOffset + (cameraWidth - tileOffset * 2 - 2 - 1) - cameraWidth / 2);
        modelData[31] = (byte)(barThickness - 2 + 2 - barThickness / 2);
        modelData[32] = 0;
        modelData[33] = (byte)(-barThickness >> 1);
        modelData[34] = 0;
        modelData[35] = (byte)(barThickness / 3 - 2 - 1 - barThickness / 2);
        modelData[36] = (byte)(1 - cameraWidth / 2);
        modelData[37] = (byte)(barThickness / 3 + 2 - 1 - barThickness / 2);
        modelData[38] = (byte)(cameraWidth - 2 - cameraWidth / 2);
        modelData[39] = (byte)(barThickness / 3 + 2 - 1 - barThickness / 2);
        modelData[40] = (byte)(-1 - cameraWidth / 2);
        modelData[41] = (byte)(barThickness / 3 + 2 - barThickness / 2);
        modelData[42] = (byte)(cameraWidth - cameraWidth / 2);
        modelData[43] = (byte)(barThickness / 3 + 2 - barThickness / 2);
        modelData[44] = (byte)(0 - cameraWidth / 2);
        modelData[45] = (byte)(barThickness / 2 + 2 - barThickness / 2);
        modelData[46] = (byte)(cameraWidth - 1 - cameraWidth / 2);
        modelData[47] = (byte)(barThickness / 2 + 2 - barThickness / 2);
        modelData[48] = (byte)(-2 - cameraWidth / 2);
        modelData[49] = (byte)(barThickness / 2 + 2 + 1 - barThickness / 2);
        modelData[50] = (byte)(cameraWidth + 1 - cameraWidth / 2);
        modelData[51] = (byte)(barThickness / 2 + 2 + 1 - barThickness / 2);
        modelData[52] = (byte)(1 - cameraWidth / 2);
        modelData[53] = (byte)(barThickness - 2 - 2 - barThickness / 2);
        modelData[54] = (byte)(cameraWidth - 2 - cameraWidth / 2);
        // Entries 60 to 75 are four segments from (originX, originY), each ending at the same
        // diagonal offset of arcRadius scaled by fixedPointTable[18].
        modelData[55] = (byte)(barThickness - 2 - 2 - barThickness / 2);
        modelData[56] = (byte)(-1 - cameraWidth / 2);
        modelData[57] = (byte)(barThickness - 2 - 2 + 1 - barThickness / 2);
        modelData[58] = (byte)(cameraWidth - cameraWidth / 2);
        modelData[59] = (byte)(barThickness - 2 - 2 + 1 - barThickness / 2);
        modelData[60] = originX;
        modelData[61] = originY;
        modelData[62] = (byte)(originX + (arcRadius * fixedPointTable[18] >> 8));
        modelData[63] = (byte)(originY - (arcRadius * fixedPointTable[18] >> 8));
        modelData[64] = originX;
        modelData[65] = originY;
        modelData[66] = (byte)(originX + (arcRadius * fixedPointTable[18] >> 8));
        modelData[67] = (byte)(originY + (arcRadius * fixedPointTable[18] >> 8));
        modelData[68] = originX;
        modelData[69] = originY;
        modelData[70] = (byte)(originX - (arcRadius * fixedPointTable[18] >> 8));
        modelData[71] = (byte)(originY - (arcRadius * fixedPointTable[18] >> 8));
        modelData[72] = originX;
        modelData[73] = originY;
        modelData[74] = (byte)(originX - (arcRadius * fixedPointTable[18] >> 8));
        modelData[75] = (byte)(originY + (arcRadius * fixedPointTable[18] >> 8));
        modelData[76] = (byte)(-(cameraWidth >> 1) + 1);
        modelData[77] = (byte)((barThickness >> 1) + 1);
        modelData[78] = (byte)(-(cameraWidth >> 1) + 2);
        modelData[79] = (byte)((barThickness >> 1) + 1);
        modelData[80] = (byte)((cameraWidth >> 1) - 3);
        modelData[81] = (byte)((barThickness >> 1) + 1);
        modelData[82] = (byte)((cameraWidth >> 1) - 3);
        modelData[83] = (byte)((barThickness >> 1) + 1);
        modelData[84] = (byte)((cameraWidth >> 1) - 1);
        modelData[85] = (byte)((barThickness >> 1) + 1);
        modelData[86] = (byte)((cameraWidth >> 1) - 1);
        modelData[87] = (byte)((barThickness >> 1) + 1);
        modelData[88] = (byte)((cameraWidth >> 1) - 2);
        modelData[89] = (byte)((barThickness >> 1) + 2);
        modelData[90] = (byte)((cameraWidth >> 1) - 2);
        modelData[91] = (byte)((barThickness >> 1) + 2);
        modelData[92] = (byte)((cameraWidth >> 1) - 4);
        modelData[93] = (byte)((barThickness >> 1) + 2);
        modelData[94] = (byte)((cameraWidth >> 1) - 4);
        modelData[95] = (byte)((barThickness >> 1) + 2);
        modelData[96] = (byte)((cameraWidth >> 1) - 3);
        modelData[97] = (byte)((barThickness >> 1) + 3);
        modelData[98] = (byte)((cameraWidth >> 1) - 3);
        modelData[99] = (byte)((barThickness >> 1) + 4);
        modelData[100] = (byte)(-(cameraWidth >> 1) + 2);
        modelData[101] = (byte)((barThickness >> 1) + 4);
        modelData[102] = (byte)(-(cameraWidth >> 1) + 2);
        modelData[103] = (byte)((barThickness >> 1) + 4);
        modelData[104] = (byte)(-(cameraWidth >> 1) + 2);
        modelData[105] = (byte)((barThickness >> 1) + 6);
        modelData[106] = (byte)(-(cameraWidth >> 1) + 2);
        modelData[107] = (byte)((barThickness >> 1) + 6);
        modelData[108] = (byte)0;
        modelData[109] = (byte)((barThickness >> 1) + 8);
        modelData[110] = (byte)0;
        modelData[111] = (byte)((barThickness >> 1) + 8);
        modelData[112] = (byte)2;
        modelData[113] = (byte)((barThickness >> 1) + 7);
        modelData[114] = (byte)2;
        modelData[115] = (byte)((barThickness >> 1) + 7);
    }

    /**
     * This fills six parallel arrays indexed by rankLevel. rankScores must stay ascending,
     * starting from 0.
     */
    private static void initRanks() {
        rankBonus = new byte[6];
        rankBonus[0] = (byte)15;
        rankBonus[1] = (byte)30;
        rankBonus[2] = (byte)60;
        rankBonus[3] = (byte)80;
        rankBonus[4] = (byte)100;
        rankBonus[5] = (byte)100;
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
        marketMultipliers = new byte[6];
        marketMultipliers[0] = (byte)50;
        marketMultipliers[1] = (byte)60;
        marketMultipliers[2] = (byte)80;
        marketMultipliers[3] = (byte)90;
        marketMultipliers[4] = (byte)100;
        marketMultipliers[5] = (byte)100;
    }

    private static void loadTownPrices() {
        // The array holds 45 towns times 12 goods, stored town-major: the entry for town t and
        // good g is at t * 12 + g.
        byte[] priceData = new byte[540];
        distances = new short[540];
        durability = new short[540];
        cargoQuantities = new short[540];
        // Calling getClass on a new Object yields Object.class, so the leading slash is needed for
        // the name to resolve from the resource root.
        InputStream stream = (new Object()).getClass().getResourceAsStream("/townPrice.dat");

        try {
            // An IOException is ignored. Any byte not filled stays 0, so that good's distance
            // becomes the minimum of 382.
            stream.read(priceData);
            stream.close();
        } catch (IOException e) {
        }

        // The entries are assigned out of index order, but all 12 goods get a value. goodIndices
        // below follows the same pattern.
        baseRates2 = new short[12];
        baseRates2[0] = (short)40;
        baseRates2[4] = (short)120;
        baseRates2[10] = (short)200;
        baseRates2[6] = (short)250;
        baseRates2[3] = (short)150;
        baseRates2[8] = (short)100;
        baseRates2[2] = (short)30;
        baseRates2[9] = (short)270;
        baseRates2[5] = (short)80;
        baseRates2[7] = (short)100;
        baseRates2[1] = (short)60;
        baseRates2[11] = (short)300;

        for(int town = 0; town < 45; ++town) {
            for(int good = 0; good < 12; ++good) {
                // The & 255 reads each stored byte as 0 to 255, so a distance is always between
                // 382 and 637. For example, a stored byte of -1 gives 255 + 382 = 637.
                distances[town * 12 + good] = (short)((priceData[town * 12 + good] & 255) + 382);
                // The quantity falls as distance rises. It ranges from 76500 / 382 = 200 down to
                // 76500 / 637 = 120.
                cargoQuantities[town * 12 + good] = (short)(76500 / distances[town * 12 + good]);
            }
        }

        goodIndices = new byte[12];
        goodIndices[0] = (byte)0;
        goodIndices[4] = (byte)1;
        goodIndices[10] = (byte)2;
        goodIndices[6] = (byte)3;
        goodIndices[3] = (byte)5;
        goodIndices[8] = (byte)7;
        goodIndices[2] = (byte)8;
        goodIndices[9] = (byte)9;
        goodIndices[5] = (byte)12;
        goodIndices[7] = (byte)6;
        goodIndices[1] = (byte)13;
        goodIndices[11] = (byte)19;
    }

    private void startGame() {
        // compactMode must be set before resetGame, because resetGame reads it to choose the
        // starting gold and visitedMask.
        this.compactMode = true;
        soundOn2 = false;
        this.docked = false;
        this.flagB = false;
        this.gameOver = false;
        this.lastKey = (byte)-1;
        this.codeTable = new int[27];
        this.codeTable[0] = 4;
        this.codeTable[1] = 9;
        this.codeTable[2] = 1290;
        this.codeTable[3] = -2147221504;
        this.codeTable[4] = 1546;
        this.codeTable[5] = 1290;
        this.codeTable[6] = 1802;
        this.codeTable[7] = 1290;
        this.codeTable[8] = 9;
        this.codeTable[9] = 522;
        this.codeTable[10] = 778;
        this.codeTable[11] = 522;
        this.codeTable[12] = 9;
        this.codeTable[13] = 2058;
        this.codeTable[14] = 9;
        this.codeTable[15] = 266;
        this.codeTable[16] = 9;
        this.codeTable[17] = 16777220;
        this.codeTable[18] = 33554436;
        this.codeTable[19] = 5;
        this.codeTable[20] = 16777220;
        this.codeTable[21] = 33554436;
        this.codeTable[22] = 9;
        this.codeTable[23] = 266;
        this.codeTable[24] = 9;
        this.codeTable[25] = 1290;
        this.codeTable[26] = 9;
        this.resetGame();
        // This runs after resetGame and overrides the port-4 start that resetGame sets. The ship
        // begins at port 0, its position held with 8 fractional bits, while the cursor fields hold
        // whole pixels.
        this.shipX = hotspots[0] << 8;
        this.shipY = hotspots[1] << 8;
        this.cursorX2 = hotspots[0];
        this.cursorY = hotspots[1];
        this.curX = this.cursorX2;
        this.curY = this.cursorY;
        this.currentPort = 0;
        // This repeats the value resetGame chose for compact mode, so the start stays at 69000
        // even if that branch changes.
        gold = 69000;
    }

    /**
     * This relies on bonusStats, playerStats, activeFlags, costs and baseRates being allocated
     * elsewhere, and on initTables and loadTownPrices having run. playerStats needs at least 15
     * slots, and bonusStats needs 15 per city.
     */
    private void resetGame() {
        this.loaded = false;
        this.resultCache.clear();
        this.boardWidth = 0;
        this.scrollOffset2 = 0;
        currentCity = 0;
        System.arraycopy(bonusStats, 15 * currentCity, playerStats, 0, 15);
        allocated = new short[12];
        activeFlags[0] = 1;
        activeFlags[1] = 1;
        activeFlags[2] = 1;
        // The cost is the base plus one sixth, rounded down, so a base of 60 gives 70.
        costs[0] = (short)(baseRates[0] + baseRates[0] / 6);
        costs[1] = (short)(baseRates[1] + baseRates[1] / 6);
        costs[2] = (short)(baseRates[2] + baseRates[2] / 6);
        this.shipX = hotspots[8] << 8;
        this.shipY = hotspots[9] << 8;
        this.cursorX2 = hotspots[8];
        this.cursorY = hotspots[9];
        this.curX = this.cursorX2;
        this.curY = this.cursorY;
        this.currentPort = 4;
        this.cursorIndex = 0;
        rankLevel = (byte)0;

        int town;
        // For each port, -1 marks an empty slot in the byte, int and short tables, and 0 clears
        // the price and the goods owned.
        for(town = 0; town < 45; ++town) {
            unlocked[town] = false;
            bondLevels[town] = (byte)-1;
            amounts[town] = -1;
            cargoWeights[town] = (short)-1;
            prices[town] = 0;
            goodsOwned[town] = 0;

            for(int good = 0; good < 12; ++good) {
                // This must match the formula in loadTownPrices, so a reset restores each town's
                // starting quantity.
                cargoQuantities[town * 12 + good] = (short)(76500 / distances[town * 12 + good]);
            }
        }

        // The loop variable town is reused here to walk the event slots.
        for(town = 0; town < eventStartTimes.length; ++town) {
            eventStartTimes[town] = 0L;
        }

        cash = 0;
        this.cargoHold = (byte)-1;
        this.crew = (byte)-1;
        this.destPort = (byte)-1;
        this.cursorX = -1;
        this.eventDay = -1;
        this.cargoType = (byte)-1;
        this.cargoLevel = (byte)-1;
        this.choice = (short)-1;
        this.eventCompleted = false;
        this.eventPending = false;
        this.currentTime = 0L;
        this.dayOfMonth = 1;
        this.monthName = MONTH_CODES[0];
        this.year = 1512;
        // The set bit in visitedMask matches the start port: bit 0 for port 0, which startGame
        // uses in compact mode, and bit 4 for port 4, which resetGame uses otherwise. A long has
        // room for all 45 ports.
        if(this.compactMode) {
            gold = 69000;
            visitedMask = 1L;
        } else {
            gold = 20000;
            visitedMask = 16L;
        }

        // The state is set last, so that everything it reads has already been reset.
        this.setState(16777220);
    }

    /**
     * cellMarked is stored row-major with one flag per buffer cell. In compact mode it stays all
     * false.
     */
    private void buildMap() {
        int width = bufferWidth;
        this.cellMarked = new boolean[width * bufferHeight];
        if(!this.compactMode) {
            // randomly mark cells; the chance depends on the cell's type bits
            for(int row = 0; row < bufferHeight; ++row) {
                for(int col = 0; col < width; ++col) {
                    int cell;
                    // Only cells with bit 0 set can be marked. If both bit 1 and bit 2 are set,
                    // the bit-1 test wins, giving the first argument 768; bit 2 alone gives 512,
                    // and neither gives 256, all against the same 25600.
                    if(((cell = getPixel(col, row)) & 1) != 0) {
                        if((cell & 3) == 3) {
                            this.cellMarked[row * width + col] = randomChance(768, 25600);
                        } else if((cell & 5) == 5) {
                            this.cellMarked[row * width + col] = randomChance(512, 25600);
                        } else {
                            this.cellMarked[row * width + col] = randomChance(256, 25600);
                        }
                    }
                }
            }
        }
    }
}
