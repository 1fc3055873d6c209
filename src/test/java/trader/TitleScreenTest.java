package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleScreenTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @After
    public void noExceptions() {
        GameHarness.assertNoErrors();
    }

    @Test
    public void titleShowsTheMenuFromConfig() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(
                System.getProperty("trader.classes", "target/classes"), "config.dat")), Charset.forName("windows-1251"));
        assertEquals(2, GameHarness.screenKind());
        String[] entries = (String[]) GameHarness.get(GameHarness.MENU_ENTRIES);
        assertNotNull(entries);
        assertTrue("at least two menu entries", entries.length >= 2);
        for (String entry : entries) {
            assertNotNull(entry);
            assertTrue("menu entry text", entry.trim().length() > 0);
            assertTrue("'" + entry + "' is in config.dat", config.contains(entry));
        }
    }

    @Test
    public void rightMovesTheMenuSelection() {
        GameHarness.set(GameHarness.MENU_CURSOR, 0);
        GameHarness.press("right");
        assertEquals(1, GameHarness.getInt(GameHarness.MENU_CURSOR));
        GameHarness.press("left");
        assertEquals(0, GameHarness.getInt(GameHarness.MENU_CURSOR));
        assertEquals(2, GameHarness.screenKind());
    }
}
