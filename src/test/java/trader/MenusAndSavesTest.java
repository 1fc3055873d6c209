/*
 * Drives the game's info menu, game menu, pause handling and save slots end to end through
 * GameHarness, pressing keys on the headless canvas and reading or planting game state by field
 * name. Every test starts from a new game on the sea map with hints off. Screens are checked by
 * their full screen id, whose high bits mark an overlay open over the screen beneath. Saves live
 * in the emulator's memory record store, so each save test writes a slot, leaves for the title and
 * reads the slot back in the same run.
 */
package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The info menu (#), the game menu (0) and pause, saving and loading. */
public class MenusAndSavesTest {
    /**
     * Overlay ids keep the screen below in their low bits: INFO is 0x40400000 | 0x1000004 =
     * 0x41400004, low byte 4 for the map; SLOTS, 2314 = 0x90A, has low byte 10, a port sub-screen.
     */
    private static final int MAP = 0x1000004, INFO = 0x40400000 | MAP, GAME_MENU = 0x40200000 | MAP, SLOTS = 2314;
    /**
     * One day of the game clock, the same 20000 that holdDay rounds to; day 6 spans 5 * DAY up to
     * 6 * DAY, as the load test checks.
     */
    private static final int DAY = 20000;

    /**
     * One launch serves the whole class; later resets go through restart.
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Before
    public void newGameOnTheMap() {
        // A test that ends away from the title gets a new launch in a new class loader, dropping
        // its screens, fields and memory saves; one that ends on the title keeps them.
        if (screenKind() != 2) {
            restart();
        }
        newGame(false);
    }

    /**
     * The harness's error list is not cleared between tests, so an exception the emulator logged
     * fails this check for every later test as well.
     */
    @After
    public void noExceptions() {
        assertNoErrors();
    }

    private static long clock() {
        return ((Number) get("currentTime")).longValue();
    }

    /**
     * Compares the whole id, not screenKind, so a set dialog bit or overlay bits keep the wait
     * going.
     */
    private static void expectScreen(final int id) {
        waitUntil(() -> getInt(SCREEN) == id, 3000, "screen 0x" + Integer.toHexString(id));
    }

    /** Select, expecting a message. */
    private static String fireForMessage() {
        press("fire");
        waitUntil(GameHarness::dialogOpen, 3000, "a message");
        return message();
    }

    /**
     * Only STARTED counts as playing, so a paused or stopped theme reads false.
     */
    private static boolean musicPlaying() {
        return ((Player) get("player")).getState() == Player.STARTED;
    }

    /** Opens the game menu with 0 and selects row `row`. */
    private static void gameMenu(int row) {
        // The menu's id is its overlay bits OR'd with the screen it opens over, read before the
        // key: on the map 0x1000004 becomes 0x41200004, GAME_MENU.
        int under = getInt(SCREEN);
        press("menu");
        expectScreen(0x40200000 | under);
        // Rows count from the top, as these tests use them: 0 help, 1 save, 2 quit, 3 continue, 4
        // sound.
        press("down", row);
        press("fire");
    }

    /** Game menu, Save, slot `slot`: checks the result message, then closes it and the menu. */
    private static void saveInSlot(int slot) {
        gameMenu(1);
        expectScreen(SLOTS);
        // The cursor starts on slot 0, so `slot` downs reach that slot; text section 272 is the
        // message a successful save shows.
        press("down", slot);
        assertTrue(fireForMessage(), showing(272));
        answer("fire");
        // After the save message, one soft-left from here brings back the map.
        press("softLeft");
        expectScreen(MAP);
    }

    /** Quitting restarts the title music on the game thread, which can hold the next key: let it settle. */
    private static void onTheTitle() {
        expectScreen(2);
        sleep(300);
    }

    /** The phone pauses the MIDlet between two frames (the game draws holding the canvas's lock). */
    private static void pauseTheMidlet() {
        synchronized (canvas) {
            // Calls pauseApp directly through the bridge, as the phone would on an interruption.
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
        }
    }

    private static void dayOfMonthBecomes(final int day, long time) {
        // Set under the canvas's lock so the game thread is not mid-frame when the clock jumps.
        synchronized (canvas) {
            set("currentTime", time);
        }
        // For 5 * DAY - 100 the clock sits 100 units before day 6 begins, so the wait sees the
        // game's own day change; the sleep lets the frames after it finish.
        waitUntil(() -> getInt("dayOfMonth") == day, 3000, "day " + day);
        sleep(100);
    }

    @Test
    public void infoMenuShowsTheLogsAndOfficersWhileTheClockStands() {
        press("softRight");
        expectScreen(INFO);
        // The clock must stand while the overlay is open: 300 ms is some fifteen frames at 50 per
        // second.
        long t = clock();
        sleep(300);
        assertEquals("the clock stands", t, clock());
        assertTrue(fireForMessage(), showing(247) && showing(195));
        answer("fire");
        press("down");
        assertTrue(fireForMessage(), showing(165));
        answer("fire");
        // From row 1, three downs reach row 4, the officers.
        press("down", 3);
        String officers = fireForMessage();
        assertTrue(officers, showing(57));
        // The player's entry shows the first rank name after text section 250.
        assertTrue(officers, officers.contains(text(250) + " " + ((String[]) get("rankNames"))[0]));
        String[] kinds = (String[]) get("officerTypeNames");
        for (int i = 0; i < 3; i++) { // turn, damage, speed: as on the officers' screen
            assertTrue(officers, officers.contains(kinds[i] + ": +1% " + text(23 + i) + " " + text(110) + " "
                    + ((short[]) get("officerWages"))[i]));
        }
        answer("fire");
        expectScreen(INFO);
        press("down", 2); // the last row closes
        press("fire");
        expectScreen(MAP);
        assertFalse((Boolean) get("overlayOpen"));
    }

    @Test
    public void infoMenuRowsFollowTheGameState() {
        ((int[]) get("loans"))[4] = 3000;
        ((int[]) get("deposits"))[7] = 2000;
        ((short[]) get("cargo"))[2] = 10;
        ((short[]) get("playerStats"))[10] = 10;
        String[] ports = (String[]) get("portNames");
        press("softRight");
        expectScreen(INFO);
        set("listIndex", 2);
        // listIndex 2 was set straight, skipping the key gap; the finances row lists loans and
        // deposits by port, e.g. portNames[4] + ":3000".
        String finances = fireForMessage();
        assertTrue(finances, showing(305) && showing(306) && finances.contains(ports[4] + ":3000")
                && finances.contains(ports[7] + ":2000"));
        answer("fire");
        press("down");
        press("fire"); // own ship: the catalogue page of its type, over the menu
        // The ship page sits over the menu with overlay bits set, so only the low 16 bits, 1546 =
        // 0x60A, are compared.
        waitUntil(() -> (getInt(SCREEN) & 0xffff) == 1546, 3000, "the ship page");
        assertEquals(get("shipType"), get("shipyardIndex"));
        press("fire");
        expectScreen(INFO);
        // From row 3 two downs reach row 5, the cargo, which lists good 2 with its 10 units.
        press("down", 2);
        String cargo = fireForMessage();
        assertTrue(cargo, showing(248) && cargo.contains(((String[]) get("goodNames"))[2] + " - 10"));
        answer("fire");
        set("shipType", -1);
        // With shipType -1 the ship row shows only text section 56.
        assertTrue("no ship", fireForMessage().equals(text(56)));
        answer("fire");
        press("softLeft");
        expectScreen(MAP);
    }

    @Test
    public void gameMenuStopsMusicAndClockGivesHelpAndContinues() {
        assertTrue(musicPlaying());
        press("menu");
        expectScreen(GAME_MENU);
        // The overlay's first row joins the game menu's first label with text section 252.
        assertEquals(((String[]) get("gameMenuItems"))[0] + " " + text(252), ((String[]) get("overlayMenuItems"))[0]);
        assertFalse("music stopped", musicPlaying());
        long t = clock();
        sleep(300);
        assertEquals("the clock stands", t, clock());
        // Help depends on the screen beneath: over the map it is text section 259 alone.
        assertTrue("help for the map", fireForMessage().equals(text(259)));
        answer("fire");
        press("down", 3); // continue
        press("fire");
        expectScreen(MAP);
        assertTrue("the theme resumes", musicPlaying());
    }

    @Test
    public void pauseOpensTheGameMenuAndQuitGoesToTheTitle() {
        press("softLeft"); // * on the map asks to quit; No stays
        waitUntil(GameHarness::dialogOpen, 3000, "the question");
        assertTrue(showing(37));
        // Right moves the answer to No before the dialog's wait and select.
        press("right");
        answer("fire");
        expectScreen(MAP);
        pauseTheMidlet();
        // Pausing the MIDlet on the map opens the game menu by itself.
        expectScreen(GAME_MENU);
        press("softRight"); // no info menu over the game menu
        assertEquals(GAME_MENU, getInt(SCREEN));
        set("listIndex", 4); // sound
        press("fire");
        waitUntil(() -> !(Boolean) get("soundOn"), 2000, "sound off");
        // While sound is off the fifth row reads the game's offLabel; a second select turns sound
        // back on.
        assertEquals(get("offLabel"), ((String[]) get("overlayMenuItems"))[4]);
        press("fire");
        waitUntil(() -> (Boolean) get("soundOn"), 2000, "sound on");
        // From row 4 two ups reach row 2, quit, whose question is text section 37 again.
        press("up", 2);
        assertTrue(fireForMessage(), showing(37));
        answer("fire");
        onTheTitle();
        pauseTheMidlet();
        sleep(100);
        assertEquals("no game menu on the title", 2, getInt(SCREEN));
        set(MENU_CURSOR, 1);
        // Title entry 1 opens the load list.
        press("fire");
        expectScreen(SLOTS);
        press("menu"); // nor on its load list (its Help would have no text)
        pauseTheMidlet();
        sleep(100);
        assertEquals(SLOTS, getInt(SCREEN));
        press("softLeft");
        onTheTitle();
        set(MENU_CURSOR, 4);
        press("fire");
        expectScreen(12);
        press("menu"); // nor on the high scores
        assertEquals(12, getInt(SCREEN));
    }

    @Test
    public void saveWritesTheSlotAndTheListShowsItsDate() {
        saveInSlot(1);
        dayOfMonthBecomes(6, 5 * DAY - 100); // the listing below must not disturb the calendar
        // Cash is read after day 6 has come, so a second day tick caused by the listing would
        // change it.
        int cash = getInt("gold");
        gameMenu(1);
        expectScreen(SLOTS);
        String empty = (String) get("emptySlotLabel");
        // The save list has four rows: slot 1 carries the date of the save, the others the empty
        // label.
        assertArrayEquals(new String[] {empty, "01.01.1512", empty, empty}, (String[]) get("slotLabels"));
        press("softLeft");
        expectScreen(GAME_MENU);
        press("softLeft");
        expectScreen(MAP);
        sleep(200);
        assertEquals(6, getInt("dayOfMonth"));
        assertEquals("no extra day tick", cash, getInt("gold"));
    }

    @Test
    public void saveIsRefusedInBattleAndInTheTutorial() {
        ((byte[]) get("portEventTypes"))[4] = 33; // pirates in the own port
        // Select on the own port meets the planted pirates; answering the first dialog fights,
        // opening battle, screen 5.
        press("fire");
        answer("fire"); // fight
        expectScreen(5);
        gameMenu(1);
        waitUntil(GameHarness::dialogOpen, 3000, "a message");
        // In battle the save row gives text section 251 instead of the slot list.
        assertTrue(message(), showing(251));
        answer("fire");
        // One down from the save row is quit.
        press("down"); // quit
        fireForMessage();
        answer("fire");
        onTheTitle();
        set(MENU_CURSOR, 2); // tutorial
        press("fire");
        // The tutorial opens with a dialog; after it, save gives text section 300.
        answer("fire");
        gameMenu(1);
        waitUntil(GameHarness::dialogOpen, 3000, "a message");
        assertTrue(message(), showing(300));
        answer("fire");
    }

    @Test
    public void loadRestoresTheGameSavedInASlot() {
        // The values set next are the ones the slot must give back.
        dayOfMonthBecomes(6, 5 * DAY + 1234);
        set("gold", 34567);
        ((int[]) get("deposits"))[7] = 2000;
        ((int[]) get("loans"))[4] = 1000;
        ((short[]) get("cargo"))[3] = 5;
        ((short[]) get("playerStats"))[12] = 50;
        set("missionType", 33);
        set("missionTo", 10);
        set("missionReward", 2500);
        set("missionActive", true);
        // Kept to check that the load puts the ship back after it is moved by 40 below.
        int shipX = getInt("shipX");
        saveInSlot(2);
        set("gold", 1);
        ((int[]) get("deposits"))[7] = 0;
        ((int[]) get("loans"))[4] = 0;
        ((short[]) get("cargo"))[3] = 0;
        ((short[]) get("playerStats"))[12] = 1;
        set("missionActive", false);
        set("shipX", shipX + 40);
        gameMenu(2);
        answer("fire");
        onTheTitle();
        set(MENU_CURSOR, 1); // load
        press("fire");
        expectScreen(SLOTS);
        String[] labels = (String[]) get("slotLabels");
        // The load list has one row more than the save list: the autosave, last.
        assertEquals("four slots and the autosave", 5, labels.length);
        assertEquals("06.01.1512", labels[2]);
        assertTrue(labels[4].startsWith((String) get("autosaveLabel")));
        // The cursor starts on slot 0, left empty, so select there keeps the list.
        press("fire"); // an empty slot does nothing
        assertEquals(SLOTS, getInt(SCREEN));
        press("down", 2);
        press("fire");
        expectScreen(MAP);
        assertEquals(34567, getInt("gold"));
        assertEquals(2000, ((int[]) get("deposits"))[7]);
        assertEquals(1000, ((int[]) get("loans"))[4]);
        assertEquals(5, ((short[]) get("cargo"))[3]);
        assertEquals(50, ((short[]) get("playerStats"))[12]);
        assertEquals(0, getInt("shipType"));
        assertEquals(shipX, getInt("shipX"));
        assertEquals(6, getInt("dayOfMonth"));
        // The clock kept running until the save, so the loaded time is at or past 5 * DAY + 1234
        // but still inside day 6.
        assertTrue(clock() >= 5 * DAY + 1234 && clock() < 6 * DAY);
        assertTrue((Boolean) get("missionActive"));
        assertEquals(10, getInt("missionTo"));
        assertEquals(2500, getInt("missionReward"));
    }

    @Test
    public void aGameSavedAtSeaLoadsOntoTheMapWhereTheShipStood() {
        set("knownPortMask", -1L); // no new-port notes on the way
        set("pointerX", 40 << 8); // the cursor on the open sea east of Bergen
        set("pointerY", 45 << 8);
        // The pointer is fixed point with 8 fraction bits (40 << 8 = 10240); select sends the ship
        // there, and 0x2000004 is the map while sailing.
        press("fire");
        expectScreen(0x2000004);
        gameMenu(1);
        expectScreen(SLOTS);
        int x = getInt("shipX"), y = getInt("shipY");
        assertTrue(fireForMessage(), showing(272));
        answer("fire");
        set("listIndex", 2); // quit
        // After the save the game menu is back, where row 2 quits.
        assertTrue(fireForMessage(), showing(37));
        answer("fire");
        onTheTitle();
        set("route", null); // as after a new start of the application: not sailed yet
        set(MENU_CURSOR, 1);
        press("fire");
        expectScreen(SLOTS);
        // Danger cells are cleared again so no battle starts where the ship stands after loading.
        java.util.Arrays.fill((boolean[]) get("encounterCells"), false);
        press("fire");
        expectScreen(MAP);
        sleep(200);
        assertEquals(MAP, getInt(SCREEN));
        // After 200 ms the ship must still stand on the plain map id: same place, with its
        // destination x equal to its x.
        assertEquals(x, getInt("shipX"));
        assertEquals(y, getInt("shipY"));
        assertEquals(x, getInt("destX"));
        press("softLeft"); // the game still answers keys: the quit question
        waitUntil(GameHarness::dialogOpen, 3000, "the question");
        assertTrue(message(), showing(37));
    }

    @Test
    public void aGameSavedInTheBankLoadsIntoAWorkingBank() {
        // Select on the own port enters the port, screen 9; select again opens 2058 = 0x80A, the
        // bank.
        press("fire");
        expectScreen(9);
        press("fire");
        expectScreen(2058);
        gameMenu(1);
        expectScreen(SLOTS);
        press("down");
        assertTrue(fireForMessage(), showing(272));
        answer("fire");
        press("softLeft");
        // Leaving the slot list returns to the bank itself.
        expectScreen(2058);
        gameMenu(2);
        answer("fire");
        onTheTitle();
        // as after a new start of the application: no bank rows until the bank is opened
        set("bankMenuItems", null);
        set("bankAmounts", null);
        set(MENU_CURSOR, 1);
        press("fire");
        expectScreen(SLOTS);
        press("down");
        press("fire");
        expectScreen(2058);
        // Loading into the bank rebuilds its three rows, and the down key moves its cursor.
        assertEquals(3, ((String[]) get("bankMenuItems")).length);
        press("down");
        assertEquals("the bank takes keys", 1, getInt("listIndex"));
    }
}
