package trader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the game headless in MicroEmulator, in this JVM, through MicroEmulator's own MIDlet class
 * loader (which rewrites the game's classes as a phone would need, e.g. Object.class.getResourceAsStream).
 * The game's classes are therefore not the ones on the test class path: reach them by reflection.
 */
public final class GameHarness {
    /** Canvas field names in trader.TradeCanvas. */
    public static final String SCREEN = "screenId";
    public static final String MENU_ENTRIES = "titleMenuItems";
    public static final String MENU_CURSOR = "titleMenuIndex";

    /** MIDP key codes the game reads (2/4/6/8, 5, '*', '#', 0). */
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = Canvas.KEY_STAR,
            SOFT_RIGHT = Canvas.KEY_POUND, MENU = Canvas.KEY_NUM0;
    /** The game takes a key at most every 300 ms, and a dialog's answer only 600 ms after it opens. */
    public static final long KEY_HOLD_MS = 150, KEY_GAP_MS = 350, DIALOG_DELAY_MS = 650;
    /** Frames per second MicroEmulator paints at most (it has no limit unless set). */
    public static final int FPS = 50;

    /**
     * The game's MIDlet and TradeCanvas as MicroEmulator loaded them. They are null until launch()
     * has found them, and restart() replaces them.
     */
    public static MIDlet midlet;
    public static Canvas canvas;
    /** Exceptions MicroEmulator caught and logged (game thread, paint, start). */
    public static final List<Throwable> errors = new ArrayList<>();
    private static boolean logging;

    private GameHarness() {}

    /** Starts the game (once per JVM) and waits for the title screen; returns the game's canvas. */
    public static synchronized Canvas start() {
        if (canvas == null) {
            launch();
        }
        return canvas;
    }

    /** Starts a new game in a new class loader (fresh statics, fresh memory RMS). */
    public static synchronized Canvas restart() {
        // These are cleared first so that a launch that times out leaves canvas null. The next
        // start() then launches again instead of returning the old canvas.
        canvas = null;
        midlet = null;
        launch();
        return canvas;
    }

    private static void launch() {
        // The appender is added once per JVM. restart() calls launch() again, and a second
        // appender would record every error twice.
        if (!logging) {
            logging = true;
            Logger.addAppender(GameHarness::log);
        }
        EventDispatcher.maxFps = FPS;
        String classes = System.getProperty("trader.classes", "target/classes");
        // Headless adds "--rms memory" itself; --quiet silences its console log (errors are kept above)
        Headless.main(new String[] {"--rms", "memory", "--quiet", "--appclasspath",
            new File(classes).getAbsolutePath(), "trader.TraderMidlet"});
        waitUntil(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Displayable d = m == null ? null : Display.getDisplay(m).getCurrent();
            // Only a TradeCanvas from the same class loader as the current MIDlet counts. A canvas
            // left over from an earlier launch is therefore not taken for the new one.
            if (d == null || !d.getClass().getName().equals("trader.TradeCanvas")
                    || d.getClass().getClassLoader() != m.getClass().getClassLoader()) {
                return false;
            }
            midlet = m;
            canvas = (Canvas) d;
            return true;
        }, 20000, "the game's canvas on the display");
        // Kind 2 is the title screen, which newGame() and the tests start from.
        waitUntil(() -> screenKind() == 2, 20000, "the title screen");
    }

    private static void log(LoggingEvent e) {
        if (e.getThrowable() != null || e.getLevel() == LoggingEvent.ERROR) {
            // An error logged without an exception gets one built from its message, so errors
            // holds one Throwable per logged error.
            Throwable t = e.getThrowable() != null ? e.getThrowable() : new Exception(e.getMessage());
            synchronized (errors) {
                errors.add(t);
            }
            System.err.println("MicroEmulator: " + e.getMessage());
            t.printStackTrace();
        }
    }

    /** Fails if MicroEmulator caught any exception so far. */
    public static void assertNoErrors() {
        synchronized (errors) {
            if (!errors.isEmpty()) {
                // The list is never cleared. After one error, every later call fails too, and each
                // failure names the first error.
                throw new AssertionError("the game threw " + errors.get(0), errors.get(0));
            }
        }
    }

    /** The low byte of the screen id: 2 title, 4 map, 5 battle, 9 port, 10 port sub-screen, ... */
    public static int screenKind() {
        // For example, the map id 0x1000004 has kind 4. The higher bits carry more state, such as
        // bit 31 for an open dialog.
        return getInt(SCREEN) & 0xff;
    }

    /** True while a message dialog is open (bit 31 of the screen id). */
    public static boolean dialogOpen() {
        return (getInt(SCREEN) & 0x80000000) != 0;
    }

    /** The open dialog's text (its wrapped lines joined by spaces), or "" when none is open. */
    public static String message() {
        String[] lines = (String[]) get("messageLines");
        if (!dialogOpen() || lines == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append(' ');
        }
        // Whitespace is collapsed the same way as in text(), so a section wrapped over several
        // lines still matches through contains().
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    /** Text section n of config.dat, as the game reads it. */
    public static String text(int n) {
        return ((String) call("getString", n, false)).replaceAll("\\s+", " ").trim();
    }

    /** True when the open dialog shows text section n. */
    public static boolean showing(int n) {
        // This uses contains(), so it is also true when section n is only part of a longer dialog.
        return message().contains(text(n));
    }

    /** Sets the game clock back to the start of today, so that no day (upkeep, market tick) passes soon. */
    public static void holdDay() {
        synchronized (canvas) {
            // The clock is read and written under the canvas lock, which the game holds while it
            // draws, so no frame moves it in between. A day is 20000 ms, so 47123 becomes 40000.
            long time = ((Number) get("currentTime")).longValue();
            set("currentTime", time / 20000L * 20000L);
        }
    }

    /** Answers the open dialog with select and waits until it is closed. */
    public static void closeDialog() {
        answer("fire");
        waitUntil(() -> !dialogOpen(), 2000, "the dialog to close");
    }

    /** From the title: the first entry, then Yes (hints on) or No to the hints question; waits for the map. */
    public static void newGame(boolean hints) {
        set(MENU_CURSOR, 0);
        press("fire");
        if (!hints) {
            waitUntil(GameHarness::dialogOpen, 5000, "the hints question");
            // a press within 300 ms of the select is dropped: repeat until No is chosen
            for (int i = 0; i < 5 && getInt("selectedButton") != 1; i++) {
                press("right");
            }
        }
        answer("fire");
        // Bit 31, the dialog flag, is ignored here. The rest of the id must be the plain map id
        // 0x1000004.
        waitUntil(() -> (getInt(SCREEN) & 0x7fffffff) == 0x1000004, 5000, "the sea map");
        // danger cells are rolled at random, the port's own cell too: none, so that select on the
        // own port enters it
        java.util.Arrays.fill((boolean[]) get("encounterCells"), false);
    }

    // ---- fields and methods by name (the canvas, another object, or a Class for statics)

    public static Field field(Class<?> c, String name) {
        // The search runs from the class up through its superclasses. The first field with that
        // name wins, so a subclass field hides one of the same name higher up.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + c.getName());
    }

    public static Object get(String name) {
        return get(canvas, name);
    }

    public static Object get(Object target, String name) {
        Field f = field(type(target), name);
        try {
            // Static fields are read with a null receiver, so target may also be a Class (see
            // type()).
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) {
        set(canvas, name, value);
    }

    /** Sets a field; a Number is converted to the field's primitive type (set("x", 3) on a byte). */
    public static void set(Object target, String name, Object value) {
        Field f = field(type(target), name);
        Class<?> t = f.getType();
        // Field.set does not narrow, so an Integer set into a byte field would throw; the value is
        // converted first. Out-of-range values wrap: 300 on a byte becomes 44.
        if (value instanceof Number && t.isPrimitive()) {
            Number n = (Number) value;
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                    : t == int.class ? (Object) n.intValue() : t == long.class ? (Object) n.longValue()
                    : t == float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
        }
        try {
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the canvas's (or target's) declared method with this name and argument count, on this thread. */
    public static Object call(String name, Object... args) {
        return call(canvas, name, args);
    }

    public static Object call(Object target, String name, Object... args) {
        for (Class<?> k = type(target); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Only the name and the parameter count are matched. Overloads with the same count
                // are not told apart; the first one found, starting from the most derived class,
                // is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // The game's own exception becomes the cause, not the reflective wrapper
                        // around it.
                        throw new AssertionError("calling " + name, e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length + " in " + type(target).getName());
    }

    /** A game class by name (e.g. "trader.Slot"), as loaded by MicroEmulator. */
    public static Class<?> gameClass(String name) {
        try {
            // Passing false means the class is not initialized by this lookup.
            return Class.forName(name, false, canvas.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Class<?> type(Object target) {
        return target instanceof Class ? (Class<?>) target : target.getClass();
    }

    // ---- keys, sent through MicroEmulator's display as the phone's keypad would

    /**
     * Presses and releases a key on the canvas once the game takes keys again (300 ms after the last
     * one it took), holding it until the game's key handling has run, so that a slow frame drops no key.
     */
    public static void press(int keyCode) {
        waitUntil(() -> {
            synchronized (canvas) {
                // keyHoldTime is 0 until the game has taken its first key.
                long taken = ((Number) get("keyHoldTime")).longValue();
                return taken == 0 || System.currentTimeMillis() - taken > KEY_GAP_MS;
            }
        }, 5000, "the game to take keys");
        long pressed = System.currentTimeMillis();
        // keyPressed runs here, on the test thread. The game's key handling picks the key up
        // later, and keyHandled reports when it has.
        call("keyPressed", keyCode);
        // handleKeys sets keyHandled when it runs: clear it again now that the key is in place
        set("keyHandled", false);
        sleep(KEY_HOLD_MS);
        waitUntil(() -> (Boolean) get("keyHandled"), 5000, "the game to read the key");
        // the release waits for the key handling (synchronized on the canvas) to finish
        synchronized (canvas) {
            call("keyReleased", keyCode);
        }
        // This pads the gap to KEY_GAP_MS counted from the press, so the next key falls outside
        // the game's 300 ms window. If the waits above already took longer, it sleeps 0.
        sleep(Math.max(0, pressed + KEY_GAP_MS - System.currentTimeMillis()));
    }

    /** left, right, up, down, fire, softLeft (*), softRight (#), menu (0). */
    public static void press(String key) {
        press(code(key));
    }

    public static void press(String key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Answers an open (or opening) dialog: waits until it has been open 650 ms, then presses. */
    public static void answer(String key) {
        waitUntil(GameHarness::dialogOpen, 5000, "a dialog");
        // 650 ms is just past the 600 ms before a dialog accepts an answer. It counts from when
        // the dialog was seen open, so the real delay may be slightly longer.
        sleep(DIALOG_DELAY_MS);
        press(key);
    }

    public static int code(String key) {
        switch (key) {
            case "up": return UP;
            case "down": return DOWN;
            case "left": return LEFT;
            case "right": return RIGHT;
            case "fire": return FIRE;
            case "softLeft": return SOFT_LEFT;
            case "softRight": return SOFT_RIGHT;
            case "menu": return MENU;
            default: throw new IllegalArgumentException("unknown key " + key);
        }
    }

    // ---- waiting

    /** Waits until the condition holds; fails with "timed out waiting for WHAT" after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline is checked, so it gets at least one try
            // even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees it after the failure.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
