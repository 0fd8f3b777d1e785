import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TopMenuTest extends MidletDriver {
    @Test
    public void startsToTheTopMenuOfThreeGamesAboutAndExit() throws Exception {
        assertEquals(GameBase.class, GameMidlet.gameLogic.getClass());
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
        assertArrayEquals(new String[] {text("lode"), text("dig"), text("gal"), text("MOREGAME"), text("ABOUT"), text("EXIT")},
                MenuScreen.lines);
        press(DOWN, DOWN);
        assertEquals(2, MenuScreen.selected);
        press(UP);
        assertEquals(1, MenuScreen.selected);
    }
}
