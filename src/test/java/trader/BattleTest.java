package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Encounters, the sea battle (screen 5) and losing the ship. */
public class BattleTest {
    /**
     * The screen value of the map, as a new game leaves it.
     */
    private static final int MAP = 0x1000004;
    private short[] own;
    private short[] enemy;

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** A new game (ship type 0: hull 60, 20000 cash) on the map at port 4. */
    @Before
    public void newGameOnTheMap() {
        restart();
        newGame(false);
        own = (short[]) get("playerStats");
    }

    @After
    public void noExceptions() {
        assertNoErrors();
    }

    /** Returns once updateShipPhysics (or handleKeys), which holds the canvas's lock, is done. */
    private static void settle() {
        synchronized (canvas) {
            // entering is the wait
        }
    }

    private static int dialogId() {
        // The dialog id sits in bits 16 to 20 of the screen value; 0x000B0005 gives 11. Without a
        // dialog the result is -1.
        return dialogOpen() ? getInt(SCREEN) >> 16 & 0x1f : -1;
    }

    /** Pirates hold port 4: select on it starts the battle with question 11 (Yes fights). */
    private void pirateBattle() {
        ((byte[]) get("portEventTypes"))[4] = 33;
        ((short[]) get("portEventParams"))[4] = 33;
        ((boolean[]) get("portEventActive"))[4] = true;
        press("fire");
        waitUntil(() -> dialogId() == 11, 3000, "the pirates' question");
        assertEquals(5, screenKind());
        enemy = (short[]) get("enemyStats");
    }

    /**
     * Puts the enemy dx, dy px from the own ship, headings in 5-degree steps, own speed lowest,
     * guns loaded. At (20, 0) with headings 0 and 18 only the own broadside reaches the enemy;
     * with 18 and 0 at (-20, 0) only the enemy's; at (0, 2) with 0 and 0 the ships touch.
     */
    private static void place(int dx, int dy, int ownHeading, int enemyHeading) {
        set("heading", ownHeading << 15);
        set("enemyHeading", enemyHeading << 15);
        set("speed", 512);
        set("playerReloadTimer", 501L); // reloaded
        set("enemyX", ((getInt("screenWidth") >> 1) + dx) << 17);
        set("enemyY", ((getInt("viewHeight") >> 1) + dy) << 17);
    }

    /** Waits for dialog id, and for the method that opened it to return. */
    private static void awaitDialog(int id, String what) {
        waitUntil(() -> dialogId() == id, 3000, what);
        // Waiting on the lock keeps the test from reading state while the opening method is still
        // changing it.
        settle();
    }

    /** A much stronger enemy touches the own ship; answering the battle's question lets it board. */
    private void boardedByAStrongerEnemy() {
        // A hull of 10 against the enemy's 200 makes the enemy the far stronger side.
        own[12] = 10;
        enemy[12] = 200;
        place(0, 2, 0, 0);
        answer("fire");
    }

    /**
     * Only nextInt() is fixed. Other Random methods still give random values.
     */
    private static void fixRandom(final int value) {
        set("random", new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        });
    }

    @Test
    public void aDangerCellStartsAnEncounterThatAsksOrWarns() {
        boolean[] danger = (boolean[]) get("encounterCells");
        // The ship's cell index is row * bufferWidth + column, the layout of encounterCells.
        int cell = (Byte) call("yToCell", getInt("shipY")) * getInt("bufferWidth")
                + (Byte) call("xToCell", getInt("shipX"));
        Object random = get("random");
        // rolls of 1: no near-level notice, enemy type 1
        fixRandom(1);
        danger[cell] = true;
        press("fire");
        waitUntil(GameHarness::dialogOpen, 3000, "the encounter");
        set("random", random);
        assertEquals(19, dialogId());
        assertEquals(5, screenKind());
        assertEquals("/beforeBattle", get("currentPath"));
        assertEquals(1, getInt("enemyShipType"));
        assertTrue(message(), showing(232) && message().contains(((String[]) get("shipNames"))[1]));
        assertFalse(danger[cell]);
        enemy = (short[]) get("enemyStats");
        // The enemy's first five stats match shipSpecs 15 to 19, the block this test ties to type
        // 1.
        assertArrayEquals(Arrays.copyOfRange((short[]) get("shipSpecs"), 15, 20), Arrays.copyOf(enemy, 5));
        answer("right");
        answer("fire"); // No
        assertEquals(MAP, getInt(SCREEN));
        // rolls of 0: an enemy of the own level (0) attacks, with a notice only
        fixRandom(0);
        danger[cell] = true;
        press("fire");
        waitUntil(GameHarness::dialogOpen, 3000, "the encounter");
        set("random", random);
        assertEquals(20, dialogId());
        assertTrue(message(), showing(231) && message().contains(((String[]) get("shipNames"))[0]));
        answer("fire");
        assertEquals(5, getInt(SCREEN));
    }

    @Test
    public void sinkingTheEnemyWinsAndClearsThePortsPirates() {
        pirateBattle();
        enemy[12] = 1;
        place(20, 0, 0, 18);
        answer("fire");
        press("fire");
        assertEquals(13, dialogId());
        assertTrue(message(), showing(223));
        assertFalse(((boolean[]) get("portEventActive"))[4]);
        assertEquals(-1, ((byte[]) get("portEventTypes"))[4]);
        closeDialog();
        assertEquals(MAP, getInt(SCREEN));
        press("fire");
        waitUntil(() -> getInt(SCREEN) == (9 | 0x80000000), 3000, "the port with the bonus");
        assertTrue(message(), showing(211));
        int bonus = getInt("gold") - 20000;
        assertTrue("bonus " + bonus, bonus >= 4050 && bonus <= 4950);
    }

    @Test
    public void winningABoardingTakesTheEnemyShipAndItsLoot() {
        pirateBattle();
        enemy[12] = 40; // 60 * 85 > 40 * 114: the boarding is won for any roll
        place(0, 2, 0, 0);
        answer("fire");
        int type = getInt("enemyShipType");
        press("softLeft");
        assertEquals(17, dialogId());
        assertTrue(message(), showing(223) && showing(229) && showing(228));
        int loot = getInt("gold") - 20000;
        // Any cash loot counts, as long as it is at least 50 and less than 50 + enemy[8] * 200.
        assertTrue("cash loot " + loot, loot >= 50 && loot < 50 + enemy[8] * 200);
        short[] cargo = (short[]) get("cargo");
        int goods = 0;
        for (short g : cargo) {
            goods += g;
        }
        // The load stat has to match the cargo actually taken.
        assertTrue("goods " + goods, goods >= 1 && goods == own[10]);
        answer("left"); // Yes
        press("fire");
        assertEquals(MAP, getInt(SCREEN));
        assertEquals(type, getInt("shipType"));
        // The captured ship takes every enemy stat except the load, which is the loot just taken.
        short[] want = enemy.clone();
        want[10] = (short) goods;
        assertArrayEquals(want, own);
    }

    @Test
    public void aSunkShipIsReplacedAtThePortWithTheLargestDeposit() {
        ((int[]) get("deposits"))[7] = 6000;
        set("gold", 5000);
        ((short[]) get("cargo"))[3] = 5;
        own[10] = 5;
        pirateBattle();
        own[12] = 1;
        place(-20, 0, 18, 0);
        answer("fire");
        awaitDialog(14, "the ship lost");
        assertTrue(message(), showing(224) && message().contains(((String[]) get("portNames"))[7]));
        assertEquals(4000, getInt("gold"));
        assertEquals(-1, getInt("shipType"));
        assertEquals(0, ((short[]) get("cargo"))[3]);
        assertEquals(0, own[10]);
        answer("fire");
        waitUntil(() -> screenKind() == 9, 3000, "the rescue port");
        assertEquals(7, getInt("currentPort"));
    }

    @Test
    public void battleKeysKeepTheLimitsAndNeedTheArcTheReloadAndContact() {
        pirateBattle();
        enemy[7] = 0; // its shots take 1
        enemy[12] = 20;
        place(0, 100, 10, 18);
        answer("fire");
        press("right");
        int heading = getInt("heading");
        assertTrue(heading > 10 << 15);
        press("left");
        assertTrue(getInt("heading") < heading);
        set("speed", 2048); // 8 << 8, the top for type 0 with a full hull
        press("up");
        waitUntil(() -> getInt("speed") == 2048, 1000, "the top speed");
        set("speed", 512);
        press("down");
        waitUntil(() -> getInt("speed") == 512, 1000, "the lowest speed");
        press("fire"); // out of the arc
        assertEquals(20, enemy[12]);
        press("softLeft"); // not touching
        assertEquals(5, getInt(SCREEN));
        place(20, 0, 0, 18);
        set("playerReloadTimer", 0L);
        press("fire"); // reloading
        assertEquals(20, enemy[12]);
        waitUntil(() -> (Long) get("playerReloadTimer") > 500, 2000, "the reload");
        press("fire");
        assertTrue("hit: " + enemy[12], enemy[12] < 20);
        // drifting beyond the escape radius
        place(0, getInt("escapeDistance") + 10, 0, 18);
        awaitDialog(18, "the escape");
        assertTrue(message(), showing(230));
        closeDialog();
        assertEquals(MAP, getInt(SCREEN));
        // the pirates stay: the next try ends at the time limit
        pirateBattle();
        place(0, 60, 0, 18);
        answer("fire");
        set("battleIdleTime", 60001);
        awaitDialog(18, "the time limit");
        closeDialog();
        assertEquals(MAP, getInt(SCREEN));
        // No to the pirates keeps the ship on the map
        pirateBattle();
        answer("right");
        answer("fire");
        assertEquals(MAP, getInt(SCREEN));
    }

    @Test
    public void aPirateHuntVictoryIsPaidAtTheNextArrival() {
        set("missionType", 2);
        set("missionTo", 4);
        set("missionReward", 5000);
        set("missionDays", 10);
        set("missionActive", true);
        press("fire");
        waitUntil(() -> dialogId() == 11, 3000, "the hunted pirates");
        enemy = (short[]) get("enemyStats");
        enemy[12] = 1;
        place(20, 0, 0, 18);
        answer("fire");
        press("fire");
        assertEquals(13, dialogId());
        assertTrue((Boolean) get("missionStageDone"));
        closeDialog();
        press("fire");
        waitUntil(() -> screenKind() == 9, 3000, "the port");
        assertEquals(25000, getInt("gold"));
        assertFalse((Boolean) get("missionActive"));
        assertEquals(-1, getInt("missionType"));
    }

    @Test
    public void aLostBoardingEndsTheGameOrRescuesOutsideOverdueAndClosedPorts() {
        // the enemy boards a much weaker ship; cash and deposits cannot buy type 0 (10000)
        set("gold", 1000);
        pirateBattle();
        boardedByAStrongerEnemy();
        awaitDialog(16, "the game over");
        assertTrue(message(), showing(227) && showing(226));
        answer("fire");
        assertEquals(11, getInt(SCREEN));
        // the largest deposit lies in a region with an overdue loan, the next at a closed port
        newGameOnTheMap();
        byte[] region = (byte[]) get("portRegions");
        int a = 5, b = 6;
        // Neither loop has a bound. Both need ports outside a's region after a; c may share b's
        // region.
        while (region[b] == region[a]) {
            b++;
        }
        int c = b + 1;
        while (region[c] == region[a]) {
            c++;
        }
        int[] deposits = (int[]) get("deposits");
        deposits[a] = 9000;
        deposits[b] = 8000;
        deposits[c] = 3000;
        ((byte[]) get("portEventTypes"))[b] = 17;
        ((int[]) get("loans"))[a] = 1000;
        ((long[]) get("loanStartTimes"))[region[a]] = 1;
        pirateBattle();
        set("currentTime", 400002L); // the clock stands still in battle
        set("gold", 8000);
        boardedByAStrongerEnemy();
        awaitDialog(14, "the rescue");
        assertEquals(c, getInt("currentPort"));
        assertEquals(7000, getInt("gold"));
        // no deposit at all: the cash is set to the price, whatever it was
        newGameOnTheMap();
        set("gold", 50000);
        pirateBattle();
        boardedByAStrongerEnemy();
        awaitDialog(14, "the rescue");
        assertTrue(message(), showing(224) && showing(225));
        assertEquals(10000, getInt("gold"));
    }
}
