/*
 * Drives the title menu of the running game through GameHarness, which starts one MIDlet for the
 * whole class and lets each test press keys, answer dialogs and read or set game fields by name.
 * Tests share that game and its record store, so a test that leaves the title returns to it by
 * keys, or by restarting in a finally block as the exit test does, because select asserts the
 * title before pressing anything. The sound tests compare the first byte of the "trader" record,
 * read back with the record helper, with the soundOn flag. The harness error check runs after
 * every test.
 */
package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleScreenTest {
    /** Title menu entries, in order, when music is available. */
    private static final int SOUND = 3, HIGH_SCORES = 4, ABOUT = 5, EXIT = 6;

    @BeforeClass
    public static void startGame() {
        // Runs once for the class, so every test starts from whatever state the one shared game
        // was left in by the test before.
        GameHarness.start();
    }

    @After
    public void noExceptions() {
        GameHarness.assertNoErrors();
    }

    @Test
    public void titleShowsTheMenuFromConfig() throws Exception {
        // config.dat is read from the compiled classes directory, which the trader.classes system
        // property can override, and decoded as windows-1251 so each menu string can be searched
        // for as text in it.
        String config = new String(Files.readAllBytes(Paths.get(
                System.getProperty("trader.classes", "target/classes"), "config.dat")), Charset.forName("windows-1251"));
        assertEquals(2, GameHarness.screenKind());
        String[] entries = (String[]) GameHarness.get(GameHarness.MENU_ENTRIES);
        assertNotNull(entries);
        assertTrue("at least two menu entries", entries.length >= 2);
        for (String entry : entries) {
            assertNotNull(entry);
            assertTrue("menu entry text", entry.trim().length() > 0);
            // Each entry must appear verbatim in the config text, so the check fails for any entry
            // whose text is not found in the file.
            assertTrue("'" + entry + "' is in config.dat", config.contains(entry));
        }
    }

    @Test
    public void rightMovesTheMenuSelection() {
        // The cursor is reset first because an earlier test may have left it elsewhere; right then
        // left must give 0, then 1, then 0 again without leaving the title.
        GameHarness.set(GameHarness.MENU_CURSOR, 0);
        GameHarness.press("right");
        assertEquals(1, GameHarness.getInt(GameHarness.MENU_CURSOR));
        GameHarness.press("left");
        assertEquals(0, GameHarness.getInt(GameHarness.MENU_CURSOR));
        assertEquals(2, GameHarness.screenKind());
    }

    // ---- the jobs, played with keys from the title

    @Test
    public void soundEntrySwitchesTheMusicOffAndOnAndStoresIt() throws Exception {
        // The test expects the shared store to start with sound on and the player playing, and the
        // sound entry to show the on label rather than a fixed name.
        assertTrue("music is available", (Boolean) GameHarness.get("musicAvailable"));
        assertTrue("music is on at the first start", (Boolean) GameHarness.get("soundOn"));
        String on = (String) GameHarness.get("onLabel"), off = (String) GameHarness.get("offLabel");
        assertNotEquals(on, off);
        assertEquals(on, entries()[SOUND]);
        assertEquals(Player.STARTED, player().getState());

        // Selecting flips soundOn, relabels the entry, keeps the cursor on it, stops the player
        // and writes 0 into the record's first byte, all without leaving the title.
        select(SOUND);
        assertFalse((Boolean) GameHarness.get("soundOn"));
        assertEquals(off, entries()[SOUND]);
        assertEquals(SOUND, GameHarness.getInt(GameHarness.MENU_CURSOR));
        assertNotEquals("the music stops", Player.STARTED, player().getState());
        assertEquals(0, record("trader")[0]);
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));

        // Fire acts on the same entry again because the cursor stayed on SOUND; the whole
        // three-byte record is compared, so a change to its other two bytes would also fail.
        GameHarness.press("fire");
        assertTrue((Boolean) GameHarness.get("soundOn"));
        assertEquals(on, entries()[SOUND]);
        assertEquals("the music starts", Player.STARTED, player().getState());
        assertArrayEquals(new byte[] {1, 0, 0}, record("trader"));
    }

    @Test
    public void aboutShowsItsTextAndSelectClosesIt() {
        // About opens a dialog with its own SCREEN value; showing checks for text id 314, with the
        // message as the failure text, and answering returns to the title with the cursor still on
        // About.
        select(ABOUT);
        assertEquals(0x80000002, GameHarness.getInt(GameHarness.SCREEN));
        assertTrue(GameHarness.message(), GameHarness.showing(314));
        GameHarness.answer("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
        assertEquals(ABOUT, GameHarness.getInt(GameHarness.MENU_CURSOR));
    }

    @Test
    public void highScoreEntryShowsTheTableWhichScrollsAndReturns() {
        // The table opens as screen 12 with no player row being entered; highScores holds three
        // objects per row for ten rows, and every name is expected to be the dash placeholder, so
        // no score may have been saved before this test.
        select(HIGH_SCORES);
        assertEquals(12, GameHarness.getInt(GameHarness.SCREEN));
        assertFalse("no player row", (Boolean) GameHarness.get("scoreEntryMode"));
        assertEquals(0, GameHarness.getInt("firstRow"));
        Object[] rows = (Object[]) GameHarness.get("highScores");
        assertEquals(30, rows.length);
        for (int i = 0; i < 10; i++) {
            assertEquals("--------", new String((char[]) rows[i * 3]));
        }
        // last is the highest allowed firstRow, for example 3 when maxListRows is 7 and 0 when ten
        // or more rows fit, so one down press reaches 1 only when the table can scroll.
        int last = 10 - Math.min(10, GameHarness.getInt("maxListRows"));
        GameHarness.press("down");
        assertEquals(Math.min(1, last), GameHarness.getInt("firstRow"));
        // Leaving with fire puts the title cursor back at 0, unlike About, which keeps it on its
        // entry.
        GameHarness.press("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
        assertEquals(0, GameHarness.getInt(GameHarness.MENU_CURSOR));

        select(HIGH_SCORES);
        assertEquals(12, GameHarness.screenKind());
        // softLeft closes the table as well.
        GameHarness.press("softLeft");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
    }

    /** Ends the MIDlet, then starts a new one so that the tests after it still have a game. */
    @Test
    public void exitAsksAndYesEndsTheGame() throws Exception {
        // The player is captured before exit because the player field is null afterwards; the held
        // reference is then checked to be closed.
        Player player = player();
        try {
            select(EXIT);
            assertEquals(0x80010002, GameHarness.getInt(GameHarness.SCREEN));
            // The confirmation text must equal getString(36, false) after trimming.
            assertEquals(GameHarness.message(), ((String) GameHarness.call("getString", 36, false)).trim(),
                    GameHarness.message());
            // exitGame writes the flag as it stands, so a flag changed without saving shows the write
            GameHarness.set("soundOn", false);
            // Fire answers with the default button, which here ends the game.
            GameHarness.answer("fire");
            // The MIDlet is destroyed asynchronously, so the test waits up to 5 s for the bridge
            // to report another current MIDlet, then up to 2 s for the game thread to end.
            GameHarness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GameHarness.midlet, 5000,
                    "the MIDlet to be destroyed");
            assertFalse("the game loop ended", (Boolean) GameHarness.get("gameRunning"));
            ((Thread) GameHarness.get("thread")).join(2000);
            assertFalse(((Thread) GameHarness.get("thread")).isAlive());
            // The first byte is 0 because the exit wrote the soundOn value set just above.
            assertEquals(0, record("trader")[0]);
            assertEquals("destroyApp closed the player", Player.CLOSED, player.getState());
            assertNull(GameHarness.get("player"));
        } finally {
            // Restarting in finally keeps a running game for later tests even when an assertion
            // above fails.
            GameHarness.restart();
        }
    }

    // ---- the rules and error paths under them

    @Test
    public void exitAnsweredNoStaysOnTheTitleFromTheEntryAndFromStar() {
        GameHarness.set(GameHarness.MENU_CURSOR, 0);
        // softLeft opens the same exit confirmation from the title whatever the cursor position;
        // right moves to No, and fire then keeps the game.
        GameHarness.press("softLeft");
        assertEquals(0x80010002, GameHarness.getInt(GameHarness.SCREEN));
        GameHarness.press("right");
        GameHarness.answer("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));

        select(EXIT);
        assertEquals(0x80010002, GameHarness.getInt(GameHarness.SCREEN));
        GameHarness.press("right");
        // selectedButton 1 is No; after answering, the loop must still run and the same MIDlet
        // must stay current.
        assertEquals("No", 1, GameHarness.getInt("selectedButton"));
        GameHarness.answer("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
        assertTrue("the game loop runs on", (Boolean) GameHarness.get("gameRunning"));
        assertSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aSelectWithin600MsOfADialogOpeningIsDropped() {
        select(ABOUT);
        // This fire comes straight after the dialog opens, inside the guard window named in the
        // test, and must be dropped; answer then closes the dialog.
        GameHarness.press("fire");
        assertTrue("still open", GameHarness.dialogOpen());
        GameHarness.answer("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
    }

    @Test
    public void theHighScoreTableScrollsOnlyWithinItsRows() {
        select(HIGH_SCORES);
        // up at row 0 stays at 0, last + 1 down presses must stop at last, and one up then gives
        // last - 1, or 0 when last is 0; with maxListRows 7, four downs stay at 3 and one up gives
        // 2.
        int last = 10 - Math.min(10, GameHarness.getInt("maxListRows"));
        GameHarness.press("up");
        assertEquals(0, GameHarness.getInt("firstRow"));
        GameHarness.press("down", last + 1);
        assertEquals(last, GameHarness.getInt("firstRow"));
        GameHarness.press("up");
        assertEquals(Math.max(0, last - 1), GameHarness.getInt("firstRow"));
        GameHarness.press("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
    }

    @Test
    public void theGameMenuLastEntrySwitchesTheMusicInAGame() throws Exception {
        // newGame(false) starts a game, and the menu key opens the in-game overlay, recognised by
        // masking SCREEN with 0x40600000.
        GameHarness.newGame(false);
        String on = (String) GameHarness.get("onLabel"), off = (String) GameHarness.get("offLabel");
        GameHarness.press("menu");
        assertEquals(0x40200000, GameHarness.getInt(GameHarness.SCREEN) & 0x40600000);
        String[] rows = (String[]) GameHarness.get("overlayMenuItems");
        // The music switch is the last overlay row, reached with four downs; toggling it writes
        // the record at once and relabels the title entry too.
        assertEquals(on, rows[rows.length - 1]);
        GameHarness.press("down", 4);
        GameHarness.press("fire");
        assertFalse((Boolean) GameHarness.get("soundOn"));
        assertEquals(off, ((String[]) GameHarness.get("overlayMenuItems"))[4]);
        assertEquals(0, record("trader")[0]);
        assertEquals(off, entries()[SOUND]);
        GameHarness.press("fire");
        assertTrue((Boolean) GameHarness.get("soundOn"));
        assertEquals(on, ((String[]) GameHarness.get("overlayMenuItems"))[4]);
        assertEquals(1, record("trader")[0]);

        // softLeft closes the overlay and the theme must play again; a second softLeft asks to
        // leave, and fire confirms the return to the title.
        GameHarness.press("softLeft");
        assertEquals(0x1000004, GameHarness.getInt(GameHarness.SCREEN));
        assertEquals("closing the menu resumes the theme", Player.STARTED, player().getState());
        GameHarness.press("softLeft");
        GameHarness.answer("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
    }

    @Test
    public void theStoredSoundChoiceIsReadBackAtStartAndAnEmptyStoreMeansOn() throws Exception {
        // The real flag is kept and saved again in finally, because the record store outlives this
        // test and other tests expect sound on.
        boolean was = (Boolean) GameHarness.get("soundOn");
        try {
            GameHarness.set("soundOn", false);
            GameHarness.call("saveSettings");
            assertArrayEquals(new byte[] {0, 0, 0}, record("trader"));
            GameHarness.set("soundOn", true);
            GameHarness.call("loadSettings");
            assertFalse("read back off", (Boolean) GameHarness.get("soundOn"));

            // With the store deleted, loadSettings takes the first-start path: sound on, and the
            // record is written as {1, 0, 0}.
            RecordStore.deleteRecordStore("trader");
            GameHarness.call("loadSettings");
            assertTrue("a first start means on", (Boolean) GameHarness.get("soundOn"));
            assertArrayEquals(new byte[] {1, 0, 0}, record("trader"));
        } finally {
            GameHarness.set("soundOn", was);
            GameHarness.call("saveSettings");
        }
    }

    @Test
    public void withoutMusicTheMenuHasNoSoundEntryAndTheSwitchDoesNothing() throws Exception {
        // The stored bytes and the flag are captured so the switch can be shown to change neither;
        // the menu is rebuilt with music unavailable, then rebuilt again in finally.
        byte[] stored = record("trader");
        boolean sound = (Boolean) GameHarness.get("soundOn");
        try {
            GameHarness.set("musicAvailable", false);
            GameHarness.call("buildTitleMenu");
            String[] entries = entries();
            assertEquals(6, entries.length);
            // The music label must be missing from the six entries, and toggleMusic must then
            // leave both soundOn and the record unchanged.
            assertFalse(Arrays.asList(entries).contains(GameHarness.get("musicLabel")));
            GameHarness.call("toggleMusic");
            assertEquals(sound, GameHarness.get("soundOn"));
            assertArrayEquals(stored, record("trader"));
        } finally {
            GameHarness.set("musicAvailable", true);
            GameHarness.call("buildTitleMenu");
        }
        // Seven entries return once music is available again.
        assertEquals(7, entries().length);
    }

    // ---- helpers

    /** From the title: moves to entry i with the right key and selects it. */
    private static void select(int entry) {
        // Every caller must be on the title; the cursor is reset to 0, moved by that many right
        // presses and checked to land exactly on the entry before fire selects it.
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
        GameHarness.set(GameHarness.MENU_CURSOR, 0);
        GameHarness.press("right", entry);
        assertEquals(entry, GameHarness.getInt(GameHarness.MENU_CURSOR));
        GameHarness.press("fire");
    }

    private static String[] entries() {
        return (String[]) GameHarness.get(GameHarness.MENU_ENTRIES);
    }

    private static Player player() {
        return (Player) GameHarness.get("player");
    }

    /** The first record of an RMS store, as the game left it. */
    static byte[] record(String store) throws Exception {
        // Opening with false does not create the store, so a missing store fails the call; the
        // enumeration has no filter or comparator, and the store is closed in finally even when
        // reading fails.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }
}
