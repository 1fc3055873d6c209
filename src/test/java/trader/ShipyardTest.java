/*
 * Checks the shipyard's four rows (refit, repair, buy and sell) by pressing keys in a freshly
 * started game and reading the game's own state. Before each test a new game starts and the game's
 * playerStats and cargo arrays are cached. Writing them before openShipyard sets up a case, and
 * reading them after a key press shows what the shipyard changed. openShipyard walks from the map
 * into the port view and over to the shipyard, screen 1290. Rows are then chosen with up, down and
 * fire, and the harness answers dialogs.
 */
package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipyard (1290) at the start port 4 with its rows refit, repair, buy and sell. */
public class ShipyardTest {
    /**
     * The game's own playerStats array, as the assertions read it: slot 5 is rigging, 6 the cannon
     * limit, 7 cannons, 10 the load that the tests keep equal to the cargo total, 12 hull and 13
     * speed.
     */
    private short[] stats;
    private short[] cargo;

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** A new game (ship type 0, 20000 cash) on the map at port 4. */
    @Before
    public void newGameInTheShipyard() {
        // Each test gets a fresh game, so changes to gold, ship type or the arrays do not reach
        // the next test.
        restart();
        newGame(false);
        stats = (short[]) get("playerStats");
        cargo = (short[]) get("cargo");
    }

    @After
    public void noExceptions() {
        assertNoErrors();
    }

    private static void openShipyard() {
        press("fire");
        // The port view must be up before the arrows are pressed, since on the map the same
        // presses move the cursor.
        waitUntil(() -> getInt(SCREEN) == 9, 3000, "the port view");
        // Three presses move the building cursor from index 0 to 3, the shipyard.
        press("right", 3);
        press("fire");
        waitUntil(() -> (getInt(SCREEN) & 0xffff) == 1290, 3000, "the shipyard");
    }

    /** Makes the own ship a fresh one of this type, as buying it would. */
    private void ownShip(int type) {
        // Each type's specs are 15 shorts in a row, so type 3 starts at 45; copying into the
        // cached array changes the game's own stats.
        System.arraycopy((short[]) get("shipSpecs"), 15 * type, stats, 0, 15);
        set("shipType", type);
    }

    private short spec(int type, int stat) {
        return ((short[]) get("shipSpecs"))[15 * type + stat];
    }

    @Test
    public void upgradesAddAndRemoveRiggingAndCannons() {
        ownShip(3); // rigging 3 of 2..5, cannons 15 of 25, speed 8
        openShipyard();
        press("fire");
        assertEquals(1802, getInt(SCREEN));
        // One more rigging costs 200 and adds one speed: rigging 3 to 4, gold 20000 to 19800,
        // speed 8 to 9.
        press("right");
        assertEquals(4, stats[5]);
        assertEquals(19800, getInt("gold"));
        assertEquals(9, stats[13]);
        // Each removal refunds 150, so two take gold from 19800 to 20100, and speed falls with the
        // rigging to 7.
        press("left", 2);
        assertEquals(2, stats[5]);
        assertEquals(20100, getInt("gold"));
        assertEquals(7, stats[13]);
        press("down");
        // On the cannon row one cannon costs 100 (20100 to 20000), and selling it back refunds 75.
        press("right");
        assertEquals(16, stats[7]);
        assertEquals(20000, getInt("gold"));
        press("left");
        assertEquals(15, stats[7]);
        assertEquals(20075, getInt("gold"));
        press("softLeft");
        assertEquals(1290, getInt(SCREEN));
    }

    @Test
    public void repairPaysForTheDamageAndRestoresTheHull() {
        stats[12] = 30; // half of 60: 10 * 1000 * 30 * 2 / 60 / 3 = 3333
        openShipyard();
        press("down");
        press("fire");
        assertTrue(message(), showing(7) && message().contains("3333"));
        answer("fire");
        // Exactly the quoted 3333 is paid, and the hull is back at its full 60.
        assertEquals(20000 - 3333, getInt("gold"));
        assertEquals(60, stats[12]);
        assertTrue("the result is shown: " + message(), showing(14));
        closeDialog();
        assertEquals(1290, getInt(SCREEN));
    }

    @Test
    public void buyingAShipPaysCopiesItsSpecsAndKeepsTheCargo() {
        set("shipType", -1);
        set("gold", 40000);
        // No ship, 40000 cash and 10 units aboard, with the load in slot 10 matching the cargo.
        cargo[2] = 10;
        stats[10] = 10;
        openShipyard();
        // The third row opens the ship catalogue, screen 1546.
        press("down", 2);
        press("fire");
        assertEquals(1546, getInt(SCREEN));
        press("right", 3);
        assertEquals(3, getInt("shipyardIndex"));
        press("fire");
        // The cargo fits the new hold, so the plain purchase question (text 11) comes, not the
        // text 9 seen when cargo must be cut.
        assertTrue(message(), showing(11));
        answer("fire");
        // Type 3 costs 30000 (40000 down to 10000), which is its spec 8 times 1000, as the
        // catalogue test also shows.
        assertEquals(10000, getInt("gold"));
        assertEquals(3, getInt("shipType"));
        // The new stats are type 3's specs except slot 10, which keeps the 10 units already
        // loaded.
        short[] want = Arrays.copyOfRange((short[]) get("shipSpecs"), 45, 60);
        want[10] = 10;
        assertArrayEquals(want, stats);
        assertEquals(10, cargo[2]);
        assertTrue(message(), showing(12));
        // The screen is masked to its low 16 bits because the result dialog (text 12) is still
        // open and sets the high bit.
        assertEquals(1290, getInt(SCREEN) & 0xffff);
    }

    @Test
    public void sellingTheShipPaysItsValueAndKeepsTheCargo() {
        cargo[1] = 5;
        stats[10] = 5;
        openShipyard();
        press("up"); // wraps to the last row, sell
        press("fire");
        assertTrue(message(), showing(2) && message().contains("7500"));
        answer("fire");
        // Type 0 sells for 7500 (20000 to 27500). The ship type becomes -1, while cargo and load
        // stay.
        assertEquals(27500, getInt("gold"));
        assertEquals(-1, getInt("shipType"));
        assertEquals(5, cargo[1]);
        assertEquals(5, stats[10]);
        assertTrue("the result is shown: " + message(), showing(13));
        closeDialog();
        assertEquals(1290, getInt(SCREEN));
    }

    @Test
    public void upgradesStopAtTheLimitsAndTheCash() {
        openShipyard();
        press("fire");
        // type 0 has rigging 2 with minimum and maximum 2
        press("right");
        press("left");
        assertEquals(2, stats[5]);
        assertEquals(20000, getInt("gold"));
        press("down");
        // With the cannons put at their limit in slot 6, another right press leaves them there.
        stats[7] = stats[6];
        press("right");
        assertEquals(stats[6], stats[7]);
        // At zero cannons, left takes nothing away and refunds nothing.
        stats[7] = 0;
        press("left");
        assertEquals(0, stats[7]);
        assertEquals(20000, getInt("gold"));
        set("gold", 99);
        // With 99 cash, a cannon that costs 100 is not bought.
        press("right");
        assertEquals(0, stats[7]);
        assertEquals(99, getInt("gold"));
        // without a ship the refit row is refused
        press("softLeft");
        set("shipType", -1);
        // The cursor is still on the refit row, so fire there without a ship shows text 56.
        press("fire");
        assertTrue(message(), showing(56));
        assertEquals(1290, getInt(SCREEN) & 0xffff);
    }

    @Test
    public void repairIsRefusedWithAFullHullTooLittleCashOrNoShip() {
        openShipyard();
        press("down");
        press("fire");
        // The hull is full after a new game, so text 5 refuses the repair.
        assertTrue(message(), showing(5));
        closeDialog();
        stats[12] = 30;
        set("gold", 3000);
        press("fire");
        // Hull 30 of 60 costs 3333, and 3000 is short, so texts 6 and 10 quote the amount.
        assertTrue(message(), showing(6) && showing(10) && message().contains("3333"));
        closeDialog();
        set("gold", 20000);
        press("fire");
        // Right moves the question's choice to No, so the repair is declined and cash and hull
        // stay as they were.
        answer("right");
        answer("fire"); // No
        assertEquals(20000, getInt("gold"));
        assertEquals(30, stats[12]);
        assertFalse(dialogOpen());
        // the row's own check answers before the repair's "no ship" text 4 can
        set("shipType", -1);
        press("fire");
        assertTrue(message(), showing(56));
    }

    @Test
    public void catalogueCyclesTypesAndRefusesAnOwnedShipShortCashOrTrimsTheCargo() {
        openShipyard();
        press("down", 2);
        press("fire");
        // Left from type 0 wraps to 9 and right wraps back, so the catalogue cycles through ten
        // types.
        press("left");
        assertEquals(9, getInt("shipyardIndex"));
        press("right");
        assertEquals(0, getInt("shipyardIndex"));
        press("down"); // scrolls the stats only where the 12 rows do not fit
        // The stats scroll by at most one row, and only when the 12 rows exceed maxStatRows: with
        // 10 rows that is min(1, 2) = 1, with 12 or more it is 0.
        assertEquals(Math.max(0, Math.min(1, 12 - getInt("maxStatRows"))), getInt("listIndex"));
        press("fire");
        // Type 0 is the ship already owned, so buying it is refused with text 8.
        assertTrue(message(), showing(8));
        closeDialog();
        // without a ship: 60 goods do not fit type 2 (hold 50), and too little cash is refused first
        set("shipType", -1);
        cargo[0] = 20;
        cargo[1] = 40;
        stats[10] = 60;
        set("gold", 100);
        press("right", 2);
        // Type 2 with 100 cash is refused with text 10; nothing is bought and the 100 stay.
        press("fire");
        assertTrue(message(), showing(10));
        closeDialog();
        assertEquals(-1, getInt("shipType"));
        assertEquals(100, getInt("gold"));
        // a buyer who can pay is asked with text 9
        set("gold", spec(2, 8) * 1000 + 1000);
        press("fire");
        assertTrue(message(), showing(9));
        answer("fire");
        // The price of spec 8 times 1000 leaves the extra 1000. The 60 units are cut to the hold
        // of 50 by taking 10 from good 0, so good 1 keeps its 40.
        assertEquals(2, getInt("shipType"));
        assertEquals(1000, getInt("gold"));
        assertEquals(10, cargo[0]);
        assertEquals(40, cargo[1]);
        assertEquals(50, stats[10]);
    }

    @Test
    public void sellingIsRefusedWithoutAShipAndIsTheOnlyRowWhileTheLoanIsOverdue() {
        openShipyard();
        // Up wraps to the sell row; answering No keeps both ship and cash.
        press("up");
        press("fire");
        answer("right");
        answer("fire"); // No
        assertEquals(0, getInt("shipType"));
        assertEquals(20000, getInt("gold"));
        set("shipType", -1);
        press("fire");
        // Selling with no ship is refused with text 1.
        assertTrue(message(), showing(1));
        closeDialog();
        set("shipType", 0);
        // The ship is restored and the view goes back to the port, with the cursor still on the
        // shipyard.
        press("softLeft");
        ((int[]) get("loans"))[4] = 5000;
        ((long[]) get("loanStartTimes"))[((byte[]) get("portRegions"))[4]] = ((Long) get("currentTime")) - 400001;
        // Port 4's loan has its start time, kept per region, set 400001 before now, one more than
        // 20 days of 20000. Right leaves the cursor on the shipyard, the last building.
        press("right");
        press("fire");
        // The overdue loan is announced with text 75, and the shipyard opens with the cursor on
        // row 3, sell.
        assertTrue(message(), showing(75));
        closeDialog();
        assertEquals(3, getInt("listIndex"));
        press("up");
        // While the loan is overdue, up cannot leave the sell row, and fire there still asks the
        // sale question, text 2.
        assertEquals(3, getInt("listIndex"));
        press("fire");
        assertTrue(message(), showing(2));
    }
}
