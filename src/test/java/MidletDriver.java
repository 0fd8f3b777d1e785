import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator, without a window, as the host does, and works its keys.
 * Each test class runs in a JVM of its own (see the surefire settings), so each gets a fresh MIDlet.
 */
public abstract class MidletDriver {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * The numeric keypad drives the games: 5 fires, and 2, 8, 4 and 6 move.
     */
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Change {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        // --usesystemclassloader loads the MIDlet's classes with the test's loader, so the static
        // fields read here are the running game's. --rms memory keeps stored records in this JVM
        // only.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        // the main loop runs once the splash is over
        waitFor("the top menu", 20000, () -> GameMidlet.gameLogic != null && GameMidlet.gameLogic.getState() == 7
                && GameMidlet.lastFrameTime > 0);
    }

    /**
     * Fails the test, naming what was awaited, if the condition does not hold in time.
     */
    static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        until(what, timeoutMs, condition);
        // let the frame that brought it about finish
        Thread.sleep(2 * GameMidlet.tickMs);
    }

    /**
     * Polls every 5 ms. A timeout fails the test through the assertion.
     */
    static void until(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Presses a key for a few frames, as a thumb does. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 150);
        }
    }

    static void hold(int key, long ms) throws Exception {
        GameMidlet.canvas.keyPressed(key);
        Thread.sleep(ms);
        GameMidlet.canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down until the condition holds. */
    static void holdUntil(int key, String what, long timeoutMs, Condition condition) throws Exception {
        GameMidlet.canvas.keyPressed(key);
        try {
            until(what, timeoutMs, condition);
        } finally {
            // The key is released even on a timeout, so a failed test leaves no key down for the
            // next one.
            GameMidlet.canvas.keyReleased(key);
        }
        Thread.sleep(120);
    }

    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // A char widens to its code, and MIDP's KEY_NUM0 to KEY_NUM9 equal '0' to '9', so each
            // digit presses that number key.
            press(digits.charAt(i));
        }
    }

    /** Runs a change of state between two frames of the stopped main loop. */
    static void frozen(Change change) throws Exception {
        // Waiting two ticks lets a frame already under way end before the change.
        GameMidlet.paused = true;
        Thread.sleep(2 * GameMidlet.tickMs);
        try {
            change.run();
        } finally {
            // The flag is cleared in finally so that a failing change does not leave the loop
            // stopped.
            GameMidlet.paused = false;
        }
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int getInt(Class<?> owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    /**
     * Field.set only widens values, so a byte field needs a Byte and a long field a Long. This is
     * why the tests cast to byte and write 100000L.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static int fieldInt(Object object, String name) throws Exception {
        return ((Number) field(object, name)).intValue();
    }

    static void setField(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    /**
     * This finds static methods only. The first declared method with that name and argument count
     * is used, so overloads of equal arity are not told apart.
     */
    static Object call(Class<?> owner, String name, Object... args) throws Exception {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From the top menu, opens the game at the given entry and waits for its menu. */
    static void enterGame(int entry, Class<?> game) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Five lines tell the game's own menu apart from the top menu.
        waitFor("the game's menu", 20000, () -> game.isInstance(GameMidlet.gameLogic)
                && MenuScreen.mode == MenuScreen.MODE_SELECTION && MenuScreen.lines.length == 5);
    }

    /** Sets a level (where the game keeps one), a score and the sound, leaves by the menu's Exit, and checks they come back. */
    static void exitSavesAndRestores(Class<?> game, int entry, String maxLevel) throws Exception {
        frozen(() -> {
            if (maxLevel != null) {
                set(game, maxLevel, 3);
            }
            MenuScreen.names[0] = "SAVED";
            MenuScreen.scores[0] = 777;
        });
        // Three DOWNs and FIRE switch the sound on. DOWN and FIRE then take Exit, the fifth entry.
        press(DOWN, DOWN, DOWN, FIRE);
        press(DOWN, FIRE);
        waitFor("the top menu", 3000, () -> GameMidlet.gameLogic.getClass() == GameBase.class);
        assertEquals(text("lode"), MenuScreen.lines[0]);
        // The sound and the scores are cleared in memory, so whatever returns on entry must come
        // from storage.
        SoundPlayer.setEnabled(false);
        MenuScreen.initScores();
        enterGame(entry, game);
        if (maxLevel != null) {
            assertEquals(3, getInt(game, maxLevel));
        }
        assertTrue(SoundPlayer.isEnabled());
        assertEquals(text("SOUNDON"), MenuScreen.lines[3]);
        assertEquals("SAVED", MenuScreen.names[0]);
        assertEquals(777, MenuScreen.scores[0]);
        // This switches the sound off again, as the other tests expect it to start.
        press(DOWN, DOWN, DOWN, FIRE);
    }

    /** From a game's menu, opens the help, which shows its text. */
    static void opensHelp() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertEquals(3, MenuScreen.mode);
        assertTrue(MenuScreen.lines.length > 3);
    }

    /** From a game's menu, switches the sound off by its entry, whose label follows. */
    static void switchesSoundOff() throws Exception {
        press(DOWN, DOWN, DOWN, FIRE);
        assertTrue(SoundPlayer.isEnabled());
        assertEquals(text("SOUNDON"), MenuScreen.lines[3]);
        press(FIRE);
        assertTrue(!SoundPlayer.isEnabled());
        assertEquals(text("SOUNDOFF"), MenuScreen.lines[3]);
    }

    /** Hides the canvas behind another screen, as a call does, waits for the pause, and shows it again. */
    static void hideUntil(Condition paused) throws Exception {
        // Showing another screen hides the canvas, which pauses the game. Showing the canvas again
        // must clear paused.
        Display.getDisplay(GameMidlet.instance).setCurrent(new Form("call"));
        waitFor("the pause", 2000, paused);
        Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.canvas);
        waitFor("the canvas", 2000, () -> !GameMidlet.paused);
    }

    static String text(String key) {
        return GameMidlet.getConfig(key);
    }
}
