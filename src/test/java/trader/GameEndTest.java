/*
 * Checks how a game ends and what follows: the new-year message at day index 365, or the message
 * for a lost ship, then name entry on screen 11, the high-score table on screen 12, and the
 * table's copy in the record store "traderhigh". The keyed tests play through with key presses.
 * The rule tests call checkHighScore and initTextGrid directly and inspect highScores, a flat
 * array of ten rows with three slots each: a char[8] name, a Byte rank and an Integer worth. The
 * table helpers write those slots in place, and storedTable decodes the record for comparison.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Game end (new year or lost game), name entry (screen 11) and the high-score table (12). */
public class GameEndTest {
    /** One game day on the game clock. */
    private static final long DAY = 20000L;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @After
    public void noExceptions() {
        GameHarness.assertNoErrors();
    }

    // ---- the jobs, played with keys

    @Test
    public void theFirstNewYearOpensNameEntry() {
        GameHarness.newGame(false);
        // the last second of 31 December 1512 on the game clock
        setClock(365 * DAY - 1000);
        GameHarness.waitUntil(GameHarness::dialogOpen, 10000, "the new-year message");
        assertTrue(GameHarness.message(), GameHarness.showing(321));
        // Bits 16 to 20 of the screen code hold the open dialog's id, here 23 (0x17).
        assertEquals(0x170000, GameHarness.getInt(GameHarness.SCREEN) & 0x1f0000);
        assertEquals(1513, GameHarness.getInt("year"));
        GameHarness.answer("fire");
        assertNameEntryOpen();
        leaveNameEntry();
    }

    @Test
    public void nameEntryTypesMovesDeletesAndIgnoresTheRest() {
        GameHarness.newGame(false);
        endTheYear();
        // with no name, back and finish do nothing, and neither menu key opens a menu
        GameHarness.press("softLeft");
        GameHarness.press("softRight");
        GameHarness.press("menu");
        assertEquals(11, GameHarness.getInt(GameHarness.SCREEN));
        assertEquals("", name());

        String letters = (String) GameHarness.get("nameChars");
        // nameChars is read row by row, so the letter under the cursor is nameChars[line * width +
        // pos]. Fire at (0,0), right then fire at (0,1), and down then fire at (1,1) give indexes
        // 0, 1 and width + 1.
        int width = ((short[][]) GameHarness.get("letterRows"))[0].length;
        GameHarness.press("fire");
        GameHarness.press("right");
        GameHarness.press("fire");
        GameHarness.press("down");
        GameHarness.press("fire");
        String three = "" + letters.charAt(0) + letters.charAt(1) + letters.charAt(width + 1);
        assertEquals(three, name());
        // Two steps left and one up bring the cursor back to (0,0), so the fourth letter is
        // nameChars[0]; softLeft then deletes only that last letter.
        GameHarness.press("left", 2);
        GameHarness.press("up");
        GameHarness.press("fire");
        assertEquals(three + letters.charAt(0), name());
        GameHarness.press("softLeft");
        assertEquals(three, name());

        // From three letters, six more presses would give nine; the name stops at eight and the
        // screen stays on entry.
        GameHarness.press("fire", 6);
        assertEquals("at most eight letters", 8, name().length());
        assertEquals(11, GameHarness.getInt(GameHarness.SCREEN));
        // softRight finishes into the table, and softLeft from there leads to the title, screen 2.
        GameHarness.press("softRight");
        GameHarness.press("softLeft");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
    }

    @Test
    public void finishingInsertsTheRowStoresTheTableAndShowsIt() throws Exception {
        GameHarness.newGame(false);
        // An empty table makes the player's row land at index 0 whatever its worth.
        clearTable();
        GameHarness.set("rankLevel", 2);
        GameHarness.set("gold", 123456);
        int[] deposits = (int[]) GameHarness.get("deposits");
        deposits[7] = 5000;
        endTheYear();
        // the year's upkeep and interest have moved the money on; worth is taken now
        int worth = GameHarness.getInt("gold") + deposits[7];
        assertTrue(worth > 100000);
        String letters = (String) GameHarness.get("nameChars");
        // Three presses of fire at the start position type nameChars[0] three times.
        GameHarness.press("fire", 3);
        GameHarness.press("softRight");

        assertEquals(12, GameHarness.getInt(GameHarness.SCREEN));
        assertTrue("the player's row is shown", (Boolean) GameHarness.get("scoreEntryMode"));
        String typed = "" + letters.charAt(0) + letters.charAt(0) + letters.charAt(0);
        Object[] rows = (Object[]) GameHarness.get("highScores");
        // Names are padded with spaces to eight chars, so three letters are followed by five
        // spaces.
        assertRow(rows, 0, typed + "     ", 2, worth);
        assertRow(rows, 1, "--------", 0, 0);
        // The stored record holds the same row 0, and its last row still has the dash name, rank 0
        // and worth 0.
        Object[] stored = storedTable();
        assertRow(stored, 0, typed + "     ", 2, worth);
        assertRow(stored, 9, "--------", 0, 0);

        GameHarness.press("fire");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));

        // the next start builds empty rows, then reads them back from "traderhigh"
        GameHarness.call("initTextGrid");
        assertRow((Object[]) GameHarness.get("highScores"), 0, typed + "     ", 2, worth);
        assertRow((Object[]) GameHarness.get("highScores"), 1, "--------", 0, 0);
    }

    // ---- the rules and error paths under them

    @Test
    public void aLostGameOpensNameEntry() {
        GameHarness.newGame(false);
        GameHarness.set("gold", 0);
        // loseShip runs under the canvas's lock, as it would on the game thread; with no cash the
        // loss ends the game with text 226 and dialog id 16 (0x10).
        synchronized (GameHarness.canvas) {
            GameHarness.call("loseShip", (Object) null);
        }
        assertTrue(GameHarness.dialogOpen());
        assertTrue(GameHarness.message(), GameHarness.showing(226));
        assertEquals(0x100000, GameHarness.getInt(GameHarness.SCREEN) & 0x1f0000);
        GameHarness.answer("fire");
        assertNameEntryOpen();
        leaveNameEntry();
    }

    @Test
    public void theNewYearEndsTheGameEvenWhenAnotherMessageComesTheSameDay() {
        GameHarness.newGame(false);
        // a contract that runs out on the first day of 1513 (day 366): its message comes first
        GameHarness.set("missionActive", true);
        // Start day 300 plus 65 days falls on day index 365, the same day as the year's end, so
        // both texts must appear together in one message.
        GameHarness.set("missionStartDay", 300);
        GameHarness.set("missionDays", 65);
        String newYear = GameHarness.text(321);
        setClock(365 * DAY - 1000);
        GameHarness.waitUntil(() -> GameHarness.message().contains(newYear), 10000, "the new-year message");
        assertTrue(GameHarness.message(), GameHarness.showing(198));
        GameHarness.answer("fire");
        assertNameEntryOpen();
        leaveNameEntry();
    }

    @Test
    public void rowsRankByRankThenWorthAndTiesKeepTheOlderRow() throws Exception {
        // Rows are ordered by rank first and then worth: rank 5 at 900000, rank 4 at 800000 and
        // 600000, down to rank 0 at 50000.
        byte[] ranks = {5, 4, 4, 3, 3, 2, 2, 1, 1, 0};
        int[] worths = {900000, 800000, 600000, 500000, 400000, 300000, 200000, 100000, 90000, 50000};
        table(ranks, worths);
        GameHarness.set("playerName", "TIE");
        clearMoney();
        GameHarness.set("rankLevel", 3);
        GameHarness.set("gold", 500000);
        // With false, checkHighScore reports the place without inserting: row 3 still holds ROW3
        // afterwards.
        assertTrue("a tie makes the ten", (Boolean) GameHarness.call("checkHighScore", false));
        assertRow((Object[]) GameHarness.get("highScores"), 3, "ROW3    ", 3, 500000);
        assertTrue((Boolean) GameHarness.call("checkHighScore", true));
        Object[] rows = (Object[]) GameHarness.get("highScores");
        assertRow(rows, 3, "ROW3    ", 3, 500000);
        // A tie goes below the older equal row, every later row moves down one, and ROW9 falls
        // off, leaving ROW8 last.
        assertRow(rows, 4, "TIE     ", 3, 500000);
        assertRow(rows, 5, "ROW4    ", 3, 400000);
        assertRow(rows, 9, "ROW8    ", 1, 90000);

        // a higher rank goes above a larger fortune of a lower rank
        table(ranks, worths);
        GameHarness.set("playerName", "RANKED");
        GameHarness.set("rankLevel", 5);
        GameHarness.set("gold", 1000);
        // Rank 5 with 1000 sorts below ROW0 (rank 5, 900000) but above ROW1 of rank 4, so it lands
        // at index 1.
        assertTrue((Boolean) GameHarness.call("checkHighScore", true));
        rows = (Object[]) GameHarness.get("highScores");
        assertRow(rows, 1, "RANKED  ", 5, 1000);
        assertRow(rows, 2, "ROW1    ", 4, 800000);

        // one that does not make the ten changes no row, but the table is written all the same
        table(ranks, worths);
        // The record is deleted first, so finding it afterwards proves it was written even though
        // no row changed.
        RecordStore.deleteRecordStore("traderhigh");
        GameHarness.set("rankLevel", 0);
        GameHarness.set("gold", 50000);
        // Rank 0 with 50000 ties the last row; the older row keeps its place, so the call reports
        // false.
        assertFalse((Boolean) GameHarness.call("checkHighScore", true));
        assertRow((Object[]) GameHarness.get("highScores"), 9, "ROW9    ", 0, 50000);
        assertRow(storedTable(), 9, "ROW9    ", 0, 50000);
    }

    @Test
    public void worthIsCashPlusDepositsLessWhatTheLoansCostToRepay() throws Exception {
        clearTable();
        clearMoney();
        int[] deposits = (int[]) GameHarness.get("deposits"), loans = (int[]) GameHarness.get("loans");
        long[] loanStart = (long[]) GameHarness.get("loanStartTimes");
        byte[] region = (byte[]) GameHarness.get("portRegions");
        byte[] rate = (byte[]) GameHarness.get("interestRates");
        long now = (Long) GameHarness.get("currentTime");
        GameHarness.set("playerName", "W");
        GameHarness.set("rankLevel", 0);
        GameHarness.set("gold", 10000);
        deposits[0] = 3000;
        deposits[44] = 2000;
        loans[44] = 1000;
        // A loan that starts now costs one period at its region's rate.
        loanStart[region[44]] = now;
        try {
            assertTrue((Boolean) GameHarness.call("checkHighScore", true));
            // With a rate of 10 the repayment would be 1100, giving a worth of 10000 + 3000 + 2000
            // - 1100 = 13900.
            int repay = 1000 + 1000 * rate[region[44]] / 100;
            assertRow((Object[]) GameHarness.get("highScores"), 0, "W       ", 0, 10000 + 3000 + 2000 - repay);
        } finally {
            // Money and the loan start are cleared even when an assertion fails, since several
            // tests here run without a new game.
            clearMoney();
            loanStart[region[44]] = 0;
        }
    }

    @Test
    public void withoutAStoredTableTheRowsAreEmpty() throws Exception {
        // Non-empty rows in memory show that initTextGrid resets them rather than leaving what was
        // there.
        table(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        try {
            // Deleting throws when no record exists yet; that case is ignored, since either way no
            // table is stored afterwards.
            RecordStore.deleteRecordStore("traderhigh");
        } catch (Exception noneYet) {
        }
        GameHarness.call("initTextGrid");
        Object[] rows = (Object[]) GameHarness.get("highScores");
        for (int i = 0; i < 10; i++) {
            assertRow(rows, i, "--------", 0, 0);
        }
    }

    // ---- helpers

    private static String name() {
        return (String) GameHarness.get("playerName");
    }

    private static void assertNameEntryOpen() {
        assertEquals(11, GameHarness.getInt(GameHarness.SCREEN));
        assertEquals("", name());
        assertEquals(0, GameHarness.getInt("cursorPos"));
        assertEquals(0, GameHarness.getInt("cursorLine"));
    }

    /** On the map: runs the game clock to the new year and answers its message. */
    private static void endTheYear() {
        setClock(365 * DAY - 1000);
        GameHarness.waitUntil(GameHarness::dialogOpen, 10000, "the new-year message");
        GameHarness.answer("fire");
        assertNameEntryOpen();
    }

    /** From name entry: one letter, finish, and back to the title from the table. */
    private static void leaveNameEntry() {
        // One letter is typed first because finishing with an empty name does nothing.
        GameHarness.press("fire");
        GameHarness.press("softRight");
        assertEquals(12, GameHarness.getInt(GameHarness.SCREEN));
        GameHarness.press("softLeft");
        assertEquals(2, GameHarness.getInt(GameHarness.SCREEN));
    }

    /** Sets the game clock under the canvas's lock, so the game thread's own tick cannot undo it. */
    private static void setClock(long time) {
        synchronized (GameHarness.canvas) {
            GameHarness.set("currentTime", time);
        }
    }

    /**
     * Zero cash, deposits and loans make the worth depend only on what a test sets next.
     */
    private static void clearMoney() {
        GameHarness.set("gold", 0);
        java.util.Arrays.fill((int[]) GameHarness.get("deposits"), 0);
        java.util.Arrays.fill((int[]) GameHarness.get("loans"), 0);
    }

    private static void clearTable() {
        // Zero ranks and worths with dash names match the empty rows checked elsewhere as
        // "--------", 0, 0.
        table(new byte[10], new int[10]);
        for (int i = 0; i < 10; i++) {
            "--------".getChars(0, 8, (char[]) ((Object[]) GameHarness.get("highScores"))[i * 3], 0);
        }
    }

    /** Sets the table in memory: row i is named ROWi. Rank and worth objects are the game's own types. */
    private static void table(byte[] ranks, int[] worths) {
        Object[] rows = (Object[]) GameHarness.get("highScores");
        for (int i = 0; i < 10; i++) {
            // Names are padded to eight chars: row 3 becomes "ROW3" followed by four spaces.
            String name = ("ROW" + i + "        ").substring(0, 8);
            name.getChars(0, 8, (char[]) rows[i * 3], 0);
            // The byte and the int are boxed to Byte and Integer, the types assertRow casts to.
            rows[i * 3 + 1] = ranks[i];
            rows[i * 3 + 2] = worths[i];
        }
    }

    private static void assertRow(Object[] rows, int i, String name, int rank, int worth) {
        assertEquals("name of row " + i, name, new String((char[]) rows[i * 3]));
        assertEquals("rank of row " + i, rank, ((Byte) rows[i * 3 + 1]).intValue());
        assertEquals("worth of row " + i, worth, ((Integer) rows[i * 3 + 2]).intValue());
    }

    /** RMS "traderhigh" read as the rows it holds: 10 x (8 chars, rank byte, worth int). */
    private static Object[] storedTable() throws Exception {
        byte[] record = TitleScreenTest.record("traderhigh");
        // Each row takes 21 bytes: eight chars of two bytes each, one rank byte and a four-byte
        // int, so ten rows make 210.
        assertEquals(10 * (16 + 1 + 4), record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        Object[] rows = new Object[30];
        for (int i = 0; i < 10; i++) {
            char[] name = new char[8];
            for (int j = 0; j < 8; j++) {
                name[j] = in.readChar();
            }
            rows[i * 3] = name;
            rows[i * 3 + 1] = in.readByte();
            rows[i * 3 + 2] = in.readInt();
        }
        return rows;
    }
}
