package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game, sailing, arriving in port, the port view and leaving. */
public class NewGameAndSailingTest {
    private static final int MAP = 0x1000004, SAILING = 0x2000004, PORT = 9;
    private static final int LONDON = 4, BERGEN = 5;

    @BeforeClass
    public static void startGame() {
        start();
    }

    @After
    public void noExceptions() {
        assertNoErrors();
    }

    @Test
    public void newGameWithHintsStartsInLondonOnTheMap() {
        // The values set below differ from a new game's, so the assertions show that starting a
        // game resets them.
        toTitle();
        set("gold", 1);
        set("rankLevel", 3);
        ((short[]) get("cargo"))[0] = 5;
        set("hintShown", new boolean[13]);
        set(MENU_CURSOR, 0);
        press("fire");
        waitUntil(GameHarness::dialogOpen, 5000, "the hints question");
        assertTrue(showing(274));
        answer("fire");
        // The top bit is masked off because the map hint is already open over the map at this
        // point.
        waitUntil(() -> (screen() & 0x7fffffff) == MAP, 5000, "the sea map");

        assertTrue("hints on", (Boolean) get("hintsEnabled"));
        assertTrue("map hint shown at once", showing(259));
        assertEquals(0, getInt("shipType"));
        // A new ship of type 0 takes the first 15 entries of the spec table as its stats.
        assertArrayEquals(Arrays.copyOfRange((short[]) get("shipSpecs"), 0, 15), (short[]) get("playerStats"));
        assertArrayEquals(new short[12], (short[]) get("cargo"));
        assertEquals(20000, getInt("gold"));
        assertEquals(0, getInt("rankLevel"));
        assertEquals("01.01.1512", String.format("%02d.", getInt("dayOfMonth")) + get("monthCode") + "." + get("year"));
        assertEquals(LONDON, getInt("currentPort"));
        assertEquals(1L << LONDON, ((Number) get("knownPortMask")).longValue());
        // The pointer keeps its pixel shifted left by 8, while the ship's coordinates are whole
        // pixels.
        assertEquals(hotspot(LONDON, 0), getInt("pointerX") >> 8);
        assertEquals(hotspot(LONDON, 1), getInt("shipY"));
        assertEquals(-1, getInt("missionType"));
        answer("fire");
        waitUntil(() -> screen() == MAP, 3000, "the hint closed");
    }

    @Test
    public void hintsAnswerDecidesFirstVisitHints() {
        // No: no hints, and the shown-flags are left as they were
        toTitle();
        set("hintShown", new boolean[13]);
        newGame(false);
        assertFalse((Boolean) get("hintsEnabled"));
        assertEquals("no hint on the map", MAP, screen());
        enterOwnPort();
        assertEquals("no hint in port", PORT, screen());
        // Answering No leaves this flag as it was, so the port hint stays unshown.
        assertFalse(((boolean[]) get("hintShown"))[11]);
        // Yes clears every shown-flag, so the map hint comes again; the port hint shows once
        toTitle();
        boolean[] all = new boolean[13];
        Arrays.fill(all, true);
        set("hintShown", all);
        newGame(true);
        assertTrue(showing(259));
        answer("fire");
        enterOwnPort();
        // The top bit is set because the port hint is open over the port view.
        assertEquals(PORT | 0x80000000, screen());
        assertTrue(showing(260));
        answer("fire");
        // Back to the map, so that a second entry shows whether the port hint comes again.
        press("softLeft");
        enterOwnPort();
        assertEquals("the port hint only once", PORT, screen());
    }

    @Test
    public void selectSailsThePathAndFindsPortsOnTheWay() {
        toTitle();
        newGame(false);
        noDangerCells();
        cursorFree();
        int x0 = getInt("pointerX");
        press("right");
        assertTrue("right moves the cursor", getInt("pointerX") > x0);
        // step the cursor to the open sea east of Bergen
        while ((getInt("pointerX") >> 8) < 40) {
            press("right");
        }
        while ((getInt("pointerY") >> 8) > 45) {
            press("up");
        }
        int tx = getInt("pointerX") >> 8, ty = getInt("pointerY") >> 8;
        // The cursor is on open sea, so no port is selected.
        assertEquals(-1, getInt("currentPort"));
        press("fire");
        assertEquals(SAILING, screen() & 0x7fffffff);
        waitUntil(GameHarness::dialogOpen, 5000, "the new-port message");
        assertEquals(text(38) + " " + name(BERGEN) + "!", message());
        assertTrue("Bergen discovered", (((Number) get("knownPortMask")).longValue() & 1L << BERGEN) != 0);
        answer("fire");
        waitUntil(() -> screen() == MAP, 5000, "the end of the voyage");
        // The ship ends on the 2-pixel grid whose origin is (6, 17): tx 41 gives ((41 - 6) & ~1) +
        // 6 = 40.
        assertEquals(((tx - 6) & ~1) + 6, getInt("shipX"));
        assertEquals(((ty - 17) & ~1) + 17, getInt("shipY"));
    }

    @Test(timeout = 60000)
    public void selectOnSeaCutOffByLandDoesNothingAndAnOpenSeaIsCrossed() {
        toTitle();
        newGame(false);
        noDangerCells();
        set("knownPortMask", -1L);
        // The live grid is edited in place; the copy lets the finally block put the map back for
        // the tests that follow.
        short[] grid = (short[]) get("cellGrid");
        short[] map = grid.clone();
        int width = getInt("pathGridWidth");
        // sea cell (37, 42), far from London, at (y + 1) * width + x + 1 in the bordered grid
        int target = 43 * width + 38;
        try {
            // Land on all eight neighbours seals the cell off from the rest of the sea.
            for (int side : new int[] {-width - 1, -width, -width + 1, -1, 1, width - 1, width, width + 1}) {
                grid[target + side] = -1;
            }
            set("pointerX", (6 + 2 * 37) << 8);
            set("pointerY", (17 + 2 * 42) << 8);
            // The pointer is on cell (37, 42): origin (6, 17) plus 2 pixels per cell, shifted left
            // 8 as the pointer keeps it.
            press("fire");
            assertEquals("a lake: select does nothing", MAP, screen());
            assertEquals(hotspot(LONDON, 0), getInt("shipX"));
            // no land at all: a layer of the search holds more cells than the map's width plus height
            for (int i = width; i < grid.length - width; i++) {
                // The first and last row and column are skipped, so the grid's border stays as it
                // is.
                if (i % width != 0 && i % width != width - 1) {
                    grid[i] = 0;
                }
            }
            press("fire");
            // A search over the whole sea is slow, hence the long wait inside the test's 60 second
            // limit.
            waitUntil(() -> screen() == MAP && getInt("shipX") == 6 + 2 * 37, 20000, "the ship at the chosen cell");
        } finally {
            System.arraycopy(map, 0, grid, 0, grid.length);
        }
    }

    @Test
    public void arrivingAtADiscoveredPortOpensItsPortView() {
        toTitle();
        newGame(false);
        noDangerCells();
        set("knownPortMask", (1L << LONDON) | (1L << BERGEN));
        // Bergen's stock set low: arrival reprices its goods from it
        short[] stock = (short[]) get("marketStock");
        // Each port has 12 goods, so Bergen's stock runs 12 entries from BERGEN * 12.
        Arrays.fill(stock, BERGEN * 12, BERGEN * 12 + 12, (short) 15);
        // each press moves the cursor one step of 2 px; it snaps within 2 px of a known port
        set("pointerX", (hotspot(BERGEN, 0) - 4) << 8);
        set("pointerY", hotspot(BERGEN, 1) << 8);
        cursorFree();
        press("right");
        assertEquals("the cursor snaps to Bergen", BERGEN, getInt("currentPort"));
        assertEquals(hotspot(BERGEN, 0) << 8, getInt("pointerX"));
        press("fire");
        waitUntil(() -> (screen() & 0xff) == PORT, 5000, "Bergen's port view");
        assertEquals(hotspot(BERGEN, 0), getInt("shipX"));
        assertEquals(0, getInt("buildingIndex"));
        assertEquals("/port1.png", get("currentImagePath"));
        assertEquals("/portEurope", get("currentPath"));
        short[] price = (short[]) get("marketPrices");
        short[] base = (short[]) get("goodBasePrices");
        short[] dist = (short[]) get("priceFactors");
        for (int g = 0; g < 12; g++) {
            int i = BERGEN * 12 + g;
            // Worked: base 100 and stock 15 give 100 + 100 * 135 / 500 = 127 before the factor;
            // the result is then held between half and twice the base price.
            int p = (base[g] + base[g] * (150 - 15) / 500) * dist[i] / 510;
            assertEquals(Math.max(base[g] >> 1, Math.min(base[g] << 1, p)), price[i]);
        }
    }

    @Test
    public void arrivalShowsLoanNewsAndPortEvents() {
        toTitle();
        newGame(false);
        // a loan in Danzig, same region as London, older than 20 days
        ((int[]) get("loans"))[0] = 5000;
        ((long[]) get("loanStartTimes"))[0] = 20000L;
        set("currentTime", 500000L);
        // The loan started at 20000 and the clock is now 500000. The test waits for the game to
        // carry the new time into the date.
        waitUntil(() -> getInt("dayOfMonth") != 1, 3000, "the day to change");
        noDangerCells();
        byte[] event = (byte[]) get("portEventTypes");
        // London has no event of its own, so the only note on arrival is the loan's.
        event[LONDON] = -1;
        enterOwnPort();
        assertEquals(PORT | 0x80000000, screen());
        assertEquals(text(55) + " " + name(0), message());
        answer("fire");
        assertEquals(PORT, screen());
        // Back to the map with the loan cleared, so the later arrivals show only the port events.
        press("softLeft");
        ((int[]) get("loans"))[0] = 0;
        // closed by plague: stays on the map
        event[LONDON] = 17;
        enterOwnPort();
        assertEquals(MAP | 0x80000000, screen());
        assertTrue(message().startsWith(text(143)) && showing(152) && showing(159));
        answer("fire");
        // occupied by a fleet: stays on the map too
        event[LONDON] = 49;
        ((short[]) get("portEventParams"))[LONDON] = 49;
        enterOwnPort();
        assertEquals(MAP | 0x80000000, screen());
        assertTrue(showing(155));
        answer("fire");
        // pirates: a battle is offered; No returns to the map
        event[LONDON] = 33;
        enterOwnPort();
        assertEquals(5 | 0x800B0000, screen());
        assertTrue(showing(153));
        // Right moves the choice to No before it is answered.
        press("right");
        answer("fire");
        waitUntil(() -> screen() == MAP, 3000, "the map after declining");
    }

    @Test
    public void portViewBuildingsAndLeavingWritesTheAutosave() throws Exception {
        toTitle();
        newGame(false);
        enterOwnPort();
        int[] rooms = {2058, 266, 522, 1290};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, getInt("buildingIndex"));
            press("fire");
            assertEquals(rooms[i], screen() & 0xffff);
            press("softLeft");
            assertEquals(PORT, screen());
            // Right on the last building leaves the cursor on the shipyard.
            press("right");
        }
        assertEquals("the cursor stops at the shipyard", 3, getInt("buildingIndex"));
        set("gold", 12345); // found in the autosave only if leaving wrote it
        press("softLeft");
        assertEquals(MAP, screen());
        RecordStore rs = RecordStore.openRecordStore("traderauto", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Gold is an int after 63 bytes of other fields; this sum has to follow the autosave's
        // layout.
        in.skipBytes(8 + 1 + 30 + 24);
        assertEquals(12345, in.readInt());
    }

    @Test
    public void withoutAShipMarketTavernAndLeavingAreRefused() {
        toTitle();
        newGame(false);
        enterOwnPort();
        set("shipType", -1);
        // Building 1 needs a ship, so a dialog opens instead of the room.
        press("right");
        press("fire");
        assertEquals(PORT | 0x80000000, screen());
        assertTrue(showing(56));
        answer("fire");
        // Building 2 is refused the same way.
        press("right");
        press("fire");
        assertTrue(showing(56));
        answer("fire");
        press("softLeft");
        assertTrue("leaving refused", showing(56));
        answer("fire");
        assertEquals(PORT, screen());
        // Building 3, the shipyard, opens without a ship.
        press("right");
        press("fire");
        assertEquals("the shipyard needs no ship", 1290, screen() & 0xffff);
    }

    @Test
    public void selectOnLandDoesNothingAndUnknownPortsDoNotSnap() {
        toTitle();
        newGame(false);
        // Antwerp is not yet discovered: the cursor passes over it without taking it as a port
        set("pointerX", (hotspot(3, 0) - 4) << 8);
        set("pointerY", hotspot(3, 1) << 8);
        cursorFree();
        press("right");
        press("right");
        // Two 2-pixel steps from 4 pixels west reach the hotspot exactly, yet no port is taken.
        assertEquals(hotspot(3, 0), getInt("pointerX") >> 8);
        assertEquals(-1, getInt("currentPort"));
        // land north-east of London (cell 30,5)
        set("pointerX", (6 + 60) << 8);
        set("pointerY", (17 + 10) << 8);
        // The pointer is on cell (30, 5): origin (6, 17) plus 2 pixels per cell.
        press("fire");
        // This gives the game time to act, and nothing may change.
        sleep(100);
        assertEquals(MAP, screen());
        assertEquals(hotspot(LONDON, 0), getInt("shipX"));
        // No voyage was set, so the destination stays at London.
        assertEquals(hotspot(LONDON, 0), getInt("destX"));
    }

    // ---- helpers

    /** Read under the canvas lock: never halfway through a key's or a frame's work. */
    private static int screen() {
        synchronized (canvas) {
            return getInt(SCREEN);
        }
    }

    private static int hotspot(int port, int axis) {
        // Positions are stored as x, y pairs, two entries per port.
        return ((short[]) get("portPositions"))[port * 2 + axis];
    }

    private static String name(int port) {
        return ((String[]) get("portNames"))[port];
    }

    /** Danger cells start encounters at random; a test that sails clears them. */
    private static void noDangerCells() {
        Arrays.fill((boolean[]) get("encounterCells"), false);
    }

    /** The arrows move nothing for 350 ms of game time after the cursor reached a port or a game began. */
    private static void cursorFree() {
        waitUntil(() -> ((Number) get("elapsedTime")).longValue() - ((Number) get("portSnapTime")).longValue() > 350,
                3000, "the map cursor to be free");
    }

    /** From the map with the cursor on London: select sails there and re-enters the port. */
    private static void enterOwnPort() {
        noDangerCells();
        press("fire");
        waitUntil(() -> (screen() & 0x7fffffff) != SAILING, 3000, "the arrival");
    }

    /** Back to the title the way a player goes: close notes, leave the port, quit from the map. */
    private static void toTitle() {
        while (screen() != 2) {
            if (dialogOpen()) {
                answer("fire");
            } else if ((screen() & 0xff) == 4) {
                press("softLeft"); // the quit question, answered Yes on the next round
            } else {
                set("shipType", 0);
                // Leaving a port is refused without a ship, which is why a ship is put back first.
                press("softLeft");
            }
        }
    }
}
