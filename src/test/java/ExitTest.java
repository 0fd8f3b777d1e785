/*
 * Opens the top menu's Exit entry, which asks a question, and backs out once with LEFT_SOFT. It
 * then opens Exit again and confirms with FIRE. Finally it waits for MIDlet's private destroyed
 * flag to turn true and for GameMidlet.running to be false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends MidletDriver {
    @Test
    public void exitAsksAndYesEndsTheMidletThroughDestroyApp() throws Exception {
        // Five DOWN presses reach the sixth entry of the top menu.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(text("ISEXIT"), MenuScreen.lines[0]);
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
        assertEquals(text("lode"), MenuScreen.lines[0]);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(text("ISEXIT"), MenuScreen.lines[0]);
        press(FIRE);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        waitFor("the end", 3000, () -> destroyed.getBoolean(GameMidlet.instance));
        assertTrue(!GameMidlet.running);
    }
}
