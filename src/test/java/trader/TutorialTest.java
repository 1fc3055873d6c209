/*
 * Plays the guided tutorial started from the third title entry, cursor index 2, and after each
 * action checks that tutorialStep reached the expected number and that the step's dialog shows the
 * expected text ids. Tests share one MIDlet through the static GameHarness imports, so each test
 * begins on the bare title and restarts the game otherwise. The step helper polls for up to 5 s,
 * because the game acts on its own thread, and hold drives the map cursor with a key kept down.
 * The second test checks that out-of-order screen changes and saving are refused without changing
 * the step or the gold.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static trader.GameHarness.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The guided tutorial (title, third entry): its step table, the route through it, and its refusals. */
public class TutorialTest {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Before
    public void fromTheTitle() {
        // A failed earlier test can leave the game on any screen or dialog, and anything but the
        // bare title triggers a restart.
        if (screenKind() != 2 || dialogOpen()) {
            restart();
        }
    }

    @After
    public void noExceptions() {
        assertNoErrors();
    }

    @Test
    public void theWholeRouteCompletesEveryStepAndReturnsToTheTitle() {
        set(MENU_CURSOR, 2);
        press("fire");
        // Step 0 waits for ids 276 and 277 in one dialog; the message must also contain 69000
        // surrounded by spaces, and SCREEN is compared with its top bit masked off.
        step(0, 276, 277);
        assertTrue(message().contains(" 69000 "));
        assertEquals(0x1000004, getInt(SCREEN) & 0x7fffffff);
        assertEquals(0, getInt("currentPort"));
        answer("fire");

        press("fire");                                   // select on port 0 enters it
        step(1, 278);
        answer("fire");
        assertEquals(9, getInt(SCREEN));
        press("right", 3);
        press("fire");                                   // shipyard
        step(2, 279);
        answer("fire");
        press("down", 3);
        press("fire");                                   // sell: dialog 4, OK only
        // Step 3 awaits only the step number; its dialog has a single button, and after the sale
        // shipType is -1 and a further dialog shows id 13.
        step(3);
        assertEquals(1, ((String[]) get("messageButtons")).length);
        answer("fire");
        assertEquals(-1, getInt("shipType"));
        assertTrue(message(), showing(13));
        answer("fire");
        press("up");
        press("fire");                                   // buy a ship: the catalogue
        step(4);
        // The catalogue and refit screens are recognised by their exact SCREEN values.
        assertEquals(1546, getInt(SCREEN));
        press("right");
        press("fire");                                   // type 1: "Buy this ship?"
        answer("fire");
        // Confirming the purchase completes step 5, whose dialog carries ids 12 and 280, and sets
        // shipType to 1.
        step(5, 12, 280);
        assertEquals(1, getInt("shipType"));
        answer("fire");
        press("up", 2);
        press("fire");                                   // refit
        step(6);
        assertEquals(1802, getInt(SCREEN));
        press("softLeft");
        step(7, 281);
        answer("fire");
        press("softLeft");
        step(8, 282);
        answer("fire");
        press("left");
        press("fire");                                   // tavern
        step(9, 283);
        answer("fire");
        press("down", 2);
        press("fire");                                   // officers
        step(10, 284);
        answer("fire");
        press("fire");                                   // candidates and back: no step, no refusal
        assertEquals(1034, getInt(SCREEN));
        press("softLeft");
        assertEquals(778, getInt(SCREEN));
        // Visiting the candidates and coming back leaves tutorialStep at 10, so the step advances
        // only on the screens the route expects.
        assertEquals(10, getInt("tutorialStep"));
        press("softLeft");
        step(11, 285);
        answer("fire");
        press("up");
        press("fire");                                   // contract: OK only
        answer("fire");
        // The contract taken at step 11 must be mission type 33 to port 10, the port the map later
        // sails to.
        assertTrue((Boolean) get("missionActive"));
        assertEquals(33, getInt("missionType"));
        assertEquals(10, getInt("missionTo"));
        press("softLeft");
        step(12, 286);
        answer("fire");
        press("left", 2);
        press("fire");                                   // bank
        step(13, 287);
        answer("fire");
        press("down", 2);
        press("fire");                                   // take loan
        press("right");
        press("fire");
        answer("fire");
        // The first loan slot must hold 1000 once the loan dialog is confirmed.
        assertEquals(1000, ((int[]) get("loans"))[0]);
        press("softLeft");
        step(14, 288);
        answer("fire");
        press("right");
        press("fire");                                   // market
        step(15, 289);
        answer("fire");
        press("right");                                  // buy one
        press("softLeft");
        step(16, 290, 308);
        answer("fire");
        press("softLeft");                               // leave port: the map
        step(17, 291);
        answer("fire");

        // pointerX is compared after shifting out its low 8 bits; down is then held until the
        // cursor's port is 10.
        hold("left", () -> getInt("pointerX") >> 8 <= 10);  // the cursor to Lisbon, port 10
        hold("down", () -> getInt("currentPort") == 10);
        press("fire");                                   // sail: the forced battle starts at once
        // Sailing jumps from step 17 to step 19, so step 18 is never awaited.
        step(19, 292);
        assertEquals(5, getInt(SCREEN) & 0x7fffffff);
        answer("fire");
        // Each pass sets the enemy position from half the screen width and half the view height,
        // each shifted left 17 bits, waits for boardingPossible and presses softLeft; up to five
        // passes run until a dialog opens.
        for (int i = 0; i < 5 && !dialogOpen(); i++) {  // the enemy alongside (its place is random), then board
            set("enemyX", getInt("screenWidth") / 2 << 17);
            set("enemyY", getInt("viewHeight") / 2 << 17);
            waitUntil(() -> (Boolean) get("boardingPossible"), 3000, "the ships touching");
            press("softLeft");
        }
        assertTrue(message(), message().contains(text(223)));
        answer("fire");
        step(20, 293);
        answer("fire");

        // The gold is noted here and must rise once the delivery completes at step 22.
        int gold = getInt("gold");
        ((short[]) get("playerStats"))[13] *= 4;         // sail faster
        press("fire");
        waitUntil(() -> getInt("tutorialStep") >= 21, 3000, "step 21");
        // Up to 30 s are allowed for step 22, and any dialogs that open on the way are answered so
        // the voyage goes on; the loop ends as soon as the step is reached.
        long end = System.currentTimeMillis() + 30000;
        while (getInt("tutorialStep") < 22 && System.currentTimeMillis() < end) {
            if (dialogOpen()) {
                answer("fire");                          // ports found on the way
            }
            sleep(20);
        }
        // Step 22's dialog carries ids 301 and 294, and the mission must be over.
        step(22, 301, 294);
        assertFalse((Boolean) get("missionActive"));
        assertTrue(getInt("gold") > gold);               // the reward
        answer("fire");
        press("right");
        press("fire");                                   // market
        step(23);
        assertEquals(266, getInt(SCREEN));
        press("left");                                   // sell one
        press("softLeft");
        step(24, 297);
        // The message must contain id 295 or id 296, so either text passes.
        assertTrue(message().contains(text(295)) || message().contains(text(296)));
        answer("fire");
        press("right", 2);
        press("fire");                                   // shipyard
        step(25);
        press("softLeft");
        step(26, 298);
        // tutorialFinished is set while step 26's dialog is still open; after it is answered the
        // game returns to the title with tutorialMode cleared.
        assertTrue((Boolean) get("tutorialFinished"));
        answer("fire");
        waitUntil(() -> screenKind() == 2, 3000, "the title");
        assertFalse((Boolean) get("tutorialMode"));
    }

    @Test
    public void wrongScreenChangesAreRefusedAndSavingIsRefused() {
        set(MENU_CURSOR, 2);
        press("fire");
        step(0, 276);
        answer("fire");
        press("fire");
        step(1, 278);
        answer("fire");
        // Gold is recorded so that each refusal can be shown to leave it unchanged.
        int gold = getInt("gold");

        press("fire");                                   // the bank, but step 2 wants the shipyard
        assertRefused(gold);
        press("softLeft");                               // leaving port
        assertRefused(gold);

        press("menu");                                   // game menu, save row
        // While the tutorial runs, the save row answers with id 300 and stays in the overlay
        // instead of opening a slot list; closing it returns to screen 9 at step 1.
        assertEquals(0x40200009, getInt(SCREEN));
        press("down");
        press("fire");
        waitUntil(GameHarness::dialogOpen, 3000, "a dialog");
        assertTrue(message(), message().contains(text(300)));
        answer("fire");
        assertEquals(0x40200009, getInt(SCREEN));        // no slot list
        press("softLeft");
        assertEquals(9, getInt(SCREEN));
        assertEquals(1, getInt("tutorialStep"));
    }

    private static void assertRefused(int gold) {
        // Each refusal shows id 299 over the port, and answering it leaves the screen, the step
        // and the gold as before.
        waitUntil(GameHarness::dialogOpen, 3000, "a dialog");
        assertTrue(message(), message().contains(text(299)));
        assertEquals(0x80000009, getInt(SCREEN));
        answer("fire");
        assertEquals(9, getInt(SCREEN));
        assertEquals(1, getInt("tutorialStep"));
        assertEquals(gold, getInt("gold"));
    }

    /** Waits until step n has completed and, when texts are given, its dialog shows them all. */
    private static void step(int n, int... texts) {
        // Polls every 20 ms for up to 5 s; a timeout fails with the step, the screen in hex and
        // the message. When ids are given, a dialog must be open and contain all of them at once.
        long end = System.currentTimeMillis() + 5000;
        while (!(getInt("tutorialStep") == n && (texts.length == 0 || dialogOpen() && showsAll(texts)))) {
            if (System.currentTimeMillis() > end) {
                fail("step " + n + ": tutorialStep " + getInt("tutorialStep") + ", screen 0x"
                        + Integer.toHexString(getInt(SCREEN)) + ", message [" + message() + "]");
            }
            sleep(20);
        }
    }

    private static boolean showsAll(int[] texts) {
        for (int t : texts) {
            // Each id is resolved with text and must appear as a substring of the current message.
            if (!message().contains(text(t))) {
                return false;
            }
        }
        return true;
    }

    /** Holds a key down until the condition holds (the map cursor moves while a key is held). */
    private static void hold(String key, BooleanSupplier until) {
        // The key goes to the MIDlet's display directly so it stays down until released; the
        // release sits in finally so a timeout cannot leave the key held, and the KEY_GAP_MS pause
        // keeps it apart from the next key.
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(code(key));
        try {
            waitUntil(until, 10000, "the cursor after holding " + key);
        } finally {
            d.keyReleased(code(key));
        }
        sleep(KEY_GAP_MS);
    }
}
