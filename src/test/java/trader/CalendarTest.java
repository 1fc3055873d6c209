/*
 * Drives the game clock across day and month boundaries and checks what happens at each: daily
 * upkeep, stock moves, danger cells and loan reminders, monthly hull wear, deposit interest and
 * officer candidates, port events, and the rank raised on arrival or when leaving the bank. Each
 * test starts from a new game on the map. crossInto sets currentTime just short of a boundary and
 * waits for the game thread to pass it. fixRandom swaps the game's generator for a constant one so
 * rolls become predictable, and @After puts the real generator back before the error check.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new day, a new month, port events and rank. One game day is 20000 ms of currentTime. */
public class CalendarTest {
    private static final int DAY = 20000;
    private static final int START_PORT = 4;
    /**
     * The game's own generator, kept so that tests which replace "random" with a constant one can
     * put it back.
     */
    private static Random realRandom;

    @BeforeClass
    public static void startGame() {
        start();
        realRandom = (Random) get("random");
    }

    @Before
    public void newGameOnTheMap() {
        if (screenKind() != 2) {
            restart();
            realRandom = (Random) get("random");
        }
        newGame(false);
    }

    /**
     * The real generator goes back before the error check, so a constant one set by a failing test
     * cannot carry into the next test.
     */
    @After
    public void noExceptions() {
        set("random", realRandom);
        assertNoErrors();
    }

    /** Sets the clock 100 ms before the start of day index `day` (0 = 1 January) and lets it tick over. */
    private static void crossInto(int day) {
        // The write happens under the canvas's lock so the game thread's own tick cannot overwrite
        // it in the middle of an update.
        synchronized (canvas) {
            set("currentTime", (long) day * DAY - 100);
        }
        // Starting 100 ms before the boundary leaves the step itself to the game thread, so its
        // day or month change runs as in play; the sleep then gives that handling time before the
        // test asserts.
        waitUntil(() -> ((Number) get("currentTime")).longValue() >= (long) day * DAY, 3000, "the clock");
        sleep(100);
    }

    /** A Random whose nextInt() is always v: randomRange(lo, hi) is then lo + v % (hi - lo). */
    private static void fixRandom(final int v) {
        set("random", new Random() {
            @Override
            public int nextInt() {
                return v;
            }
        });
    }

    /**
     * The daily cost checked on a new day: stats[9] plus the three entries of officerWages.
     */
    private static int upkeep() {
        short[] stats = (short[]) get("playerStats");
        short[] salaries = (short[]) get("officerWages");
        return stats[9] + salaries[0] + salaries[1] + salaries[2];
    }

    @Test
    public void newDayPaysUpkeepMovesStocksAndRerollsDangerCells() {
        short[] stock = (short[]) get("marketStock");
        short[] price = (short[]) get("marketPrices");
        // Stocks at 200 and prices at 0 make any change visible: a stock above 200 has moved, and
        // a price above 0 was recomputed.
        Arrays.fill(stock, (short) 200);
        Arrays.fill(price, (short) 0);
        Object dangerBefore = get("encounterCells");
        int cash = getInt("gold");
        fixRandom(809); // every stock step is the top one; 809 % 25600 marks no danger cell
        crossInto(1);
        assertEquals(2, getInt("dayOfMonth"));
        assertEquals("upkeep and three salaries", cash - upkeep(), getInt("gold"));
        for (int i = 0; i < stock.length; i++) {
            assertTrue("stock " + i + " moved up", stock[i] > 200);
            // Goods are stored 12 per port, so cell i belongs to port i / 12; only port 4's twelve
            // cells may get a price.
            assertEquals("only the current port is repriced", i / 12 == START_PORT, price[i] > 0);
        }
        boolean[] danger = (boolean[]) get("encounterCells");
        // The danger cells come back as a new array rather than being cleared in place, and with
        // 809 none of them is marked.
        assertNotSame(dangerBefore, danger);
        for (boolean cell : danger) {
            assertFalse(cell);
        }
    }

    @Test
    public void loanRemindersComeOnlyOnTheLastTwoDays() {
        int region = ((byte[]) get("portRegions"))[START_PORT];
        ((int[]) get("loans"))[START_PORT] = 5000;
        ((long[]) get("loanStartTimes"))[region] = DAY; // taken on day 0: due 20 days after day 1
        // Both reminders begin with text 26 and the port's name; only the ending differs between
        // day indexes 19 and 20.
        String reminder = text(26) + " " + ((String[]) get("portNames"))[START_PORT];
        crossInto(18);
        assertFalse("day 19: no reminder yet", dialogOpen());
        crossInto(19);
        assertTrue(message().startsWith(reminder));
        assertTrue(message().endsWith(text(28) + "!"));
        answer("fire");
        crossInto(20);
        assertTrue(message().endsWith(text(27) + "!"));
        answer("fire");
        crossInto(21);
        assertFalse("past the due day: no reminder", dialogOpen());
    }

    @Test
    public void newMonthWearsTheHullGrowsDepositsAndRerollsOfficers() {
        short[] stats = (short[]) get("playerStats");
        int hull = stats[12];
        int[] deposits = (int[]) get("deposits");
        deposits[7] = 1000;
        // A copy is taken because the array may be changed in place; comparing against the copy
        // catches both a new array and new contents.
        byte[] candidates = ((byte[]) get("candidateBonuses")).clone();
        crossInto(30);
        // Day index 30 is 31 January, still month "01", so neither wear nor interest has been
        // applied yet.
        assertEquals("01", get("monthCode"));
        assertEquals("no monthly change within January", hull, stats[12]);
        assertEquals(1000, deposits[7]);
        crossInto(31);
        assertEquals("02", get("monthCode"));
        assertEquals(1, getInt("dayOfMonth"));
        // Wear is 1 % of the hull but at least 1: a hull of 60 gives 60 / 100 = 0, so it drops by
        // 1 to 59.
        assertEquals("1 % wear", hull - Math.max(hull / 100, 1), stats[12]);
        assertEquals("5 % interest", 1050, deposits[7]);
        assertFalse("candidates re-rolled", Arrays.equals(candidates, (byte[]) get("candidateBonuses")));
    }

    @Test
    public void noShipNoUpkeepAndTheHullWearsNoFurtherThanTenPercent() {
        set("shipType", -1);
        int cash = getInt("gold");
        crossInto(1);
        assertEquals("no ship, no upkeep", cash, getInt("gold"));
        set("shipType", 0);
        short[] stats = (short[]) get("playerStats");
        // The hull starts at a tenth of stats[11]; the month's wear must not take it below that
        // floor.
        stats[12] = (short) (stats[11] / 10);
        crossInto(31);
        assertEquals("the hull stays at 10 %", stats[11] / 10, stats[12]);
    }

    @Test
    public void portEventStartsChangesStocksAndLapsesAfterThreeDays() {
        boolean[] active = (boolean[]) get("portEventActive");
        byte[] type = (byte[]) get("portEventTypes");
        fixRandom(1200); // the 10 % roll, pattern entry 0 (shortage, 16), the activation roll
        crossInto(1);
        int port = -1;
        for (int p = 0; p < 45; p++) {
            if (active[p]) {
                assertEquals("one event", -1, port);
                port = p;
            }
        }
        assertTrue("an event started", port >= 0);
        assertEquals(16, type[port]);
        // The start day is stored as 2, the day index 1 just crossed counted from 1. On day 5 the
        // event is still active; by day 6 it has lapsed.
        assertEquals("start day", 2, ((int[]) get("portEventDays"))[port]);
        // The parameter selects an entry of shortageGoods, which names the good whose stock at
        // that port is set to 15.
        int good = ((byte[]) get("shortageGoods"))[((short[]) get("portEventParams"))[port]];
        assertEquals("shortage", 15, ((short[]) get("marketStock"))[port * 12 + good]);
        fixRandom(809); // no new event
        crossInto(4);
        assertTrue("still on day 5", active[port]);
        crossInto(5);
        assertFalse("lapsed on day 6", active[port]);
        assertEquals(-1, type[port]);
    }

    @Test
    public void closedPortRefusesArrivalUntilItTurnsIntoARumour() {
        boolean[] active = (boolean[]) get("portEventActive");
        byte[] type = (byte[]) get("portEventTypes");
        active[START_PORT] = true;
        type[START_PORT] = 17;
        ((int[]) get("portEventDays"))[START_PORT] = 0;
        fixRandom(809); // 809 % 20 != 0: no rumour yet
        crossInto(4);
        // Lapsing clears the active flag but keeps type 17, and that type still turns arrivals
        // away.
        assertFalse("lapsed", active[START_PORT]);
        assertEquals("a closed port keeps its type", 17, type[START_PORT]);
        set("random", realRandom);
        press("fire"); // sail to the own port: arrive again
        waitUntil(GameHarness::dialogOpen, 3000, "the arrival message");
        assertTrue(showing(152));
        // The top bit of the screen code is masked off; the rest is the map's code, so the ship
        // was not let into the port.
        assertEquals("stays on the map", 0x1000004, getInt(SCREEN) & 0x7fffffff);
        answer("fire");
        fixRandom(1200); // 1200 % 20 == 0: the 5 % roll
        crossInto(5);
        assertTrue(active[START_PORT]);
        // The 5 % roll turns the lapsed closed port into a rumour of type 3 and moves the old type
        // into its parameter.
        assertEquals("rumour", 3, type[START_PORT]);
        assertEquals("the old type is kept as parameter", 17, ((short[]) get("portEventParams"))[START_PORT]);
    }

    @Test
    public void arrivalWithEnoughCashRaisesTheRank() {
        set("gold", 75000);
        // Sailing to the port with 75000 cash lifts rank 0 to 1 on arrival, with text 239 followed
        // by the rank's name.
        press("fire");
        waitUntil(() -> screenKind() == 9 && dialogOpen(), 3000, "arrival with a message");
        assertEquals(1, getInt("rankLevel"));
        assertEquals(text(239) + " " + ((String[]) get("rankNames"))[1], message());
    }

    @Test
    public void rankCountsDepositsNotLoansJumpsToTheTopAndRaisesTheLoanShare() {
        press("fire");
        waitUntil(() -> screenKind() == 9, 3000, "the port");
        if (dialogOpen()) {
            answer("fire");
        }
        int[] loans = (int[]) get("loans");
        int[] deposits = (int[]) get("deposits");
        set("gold", 60000);
        loans[7] = 50000;
        // Only deposits add to the rank: 60000 cash with a 50000 loan leaves rank 0, while a
        // deposit of 440000 jumps straight from rank 0 to 5 in one visit.
        bankAndBack();
        assertFalse("loans do not count", dialogOpen());
        assertEquals(0, getInt("rankLevel"));
        loans[7] = 0;
        deposits[7] = 440000;
        bankAndBack();
        waitUntil(GameHarness::dialogOpen, 3000, "the rank message");
        assertEquals(5, getInt("rankLevel"));
        assertTrue(message(), showing(239) && showing(240));
        answer("fire");
        set("gold", 0);
        deposits[7] = 0;
        bankAndBack();
        // With cash and deposits back to zero, the rank stays at 5 and no message comes.
        assertEquals("rank never drops", 5, getInt("rankLevel"));
        assertFalse(dialogOpen());
        // the bank lends up to the ship's value at rank 5 (100 %), not 50 % as at rank 0
        press("fire");
        press("down", 2);
        press("fire");
        waitUntil(() -> getInt(SCREEN) == 0x1000080a, 3000, "the loan amount");
        // Nine steps to the right push the loan amount to its cap; at rank 5 with no deposits,
        // that cap equals the ship's value.
        press("right", 9);
        assertEquals(call("computeShipValue"), ((int[]) get("bankAmounts"))[2]);
    }

    /** From the port view: into the bank and back with *, which checks the rank. */
    private static void bankAndBack() {
        press("fire");
        waitUntil(() -> getInt(SCREEN) == 2058, 3000, "the bank");
        press("softLeft");
        waitUntil(() -> screenKind() == 9, 3000, "the port view");
    }
}
