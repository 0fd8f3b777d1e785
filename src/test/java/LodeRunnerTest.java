/*
 * Drives the Lode Runner screen by keys and by reflective access to LodeRunnerScreen's statics. It
 * covers running, climbing, the handrail, digging, gold and the exit, enemies, lives, name entry,
 * the menus, the sound players, pausing, cheats and saving. The state field holds 1 for the menu,
 * 3 for the level intro, 2 for play and 4 for game over, as these tests check it. Actors are moved
 * with place, which keeps tileIndex in step with tileX and tileY. Each test first returns the game
 * to its menu with maxLevel reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class LodeRunnerTest extends MidletDriver {
    static final Class<?> LODE = LodeRunnerScreen.class;
    /**
     * Map width in tiles; mapTiles and tileIndex are row-major, with index y * 16 + x.
     */
    static final int COLS = 16;

    @Before
    public void toLodeMenu() throws Exception {
        if (!(GameMidlet.gameLogic instanceof LodeRunnerScreen)) {
            // Lode Runner is entry 0 of the top menu.
            enterGame(0, LODE);
        }
        frozen(() -> {
            set(LODE, "maxLevel", 1);
            set(LODE, "state", 1);
            // Writing state 1 and then calling showMenu(0) puts the game back on its main menu.
            call(LODE, "showMenu", 0);
        });
    }

    static int state() throws Exception {
        return getInt(LODE, "state");
    }

    static Object hero() throws Exception {
        return get(LODE, "hero");
    }

    static Object enemy() throws Exception {
        return ((Object[]) get(LODE, "enemies"))[0];
    }

    static char tile(int x, int y) throws Exception {
        return ((char[]) get(LODE, "mapTiles"))[y * COLS + x];
    }

    static void playLevelOne() throws Exception {
        press(FIRE);
        // START shows the level intro (3) before play (2) begins.
        assertEquals(3, state());
        assertEquals(1, getInt(LODE, "level"));
        waitFor("level 1 to start", 5000, () -> state() == 2);
    }

    static void place(Object actor, int x, int y, int actorState) throws Exception {
        setField(actor, "tileX", x);
        setField(actor, "tileY", y);
        setField(actor, "tileIndex", y * COLS + x);
        setField(actor, "offsetX", 0);
        setField(actor, "offsetY", 0);
        // Setting tileChanged flags the tile move that the direct field writes above do not go
        // through.
        setField(actor, "state", actorState);
        setField(actor, "tileChanged", true);
    }

    @Test
    public void menuOffersStartScoresHelpSoundAndExit() throws Exception {
        assertArrayEquals(new String[] {text("START"), text("HIGHSCORES"), text("HELP"), text("SOUNDOFF"), text("EXIT")},
                MenuScreen.lines);
    }

    @Test
    public void heroRunsClimbsHangsOnTheHandrailAndFalls() throws Exception {
        playLevelOne();
        Object hero = hero();
        // The hero starts at column 12, and half a second of RIGHT moves him one tile.
        assertEquals(12, fieldInt(hero, "tileX"));
        hold(RIGHT, 500);
        assertEquals(13, fieldInt(hero, "tileX"));
        hold(UP, 1500);
        assertTrue(fieldInt(hero, "tileY") < 9);
        assertEquals(13, fieldInt(hero, "tileX"));
        // The hero is set down at column 11, row 4, and walks right onto the handrail, where his
        // state becomes 3 and he stays on row 4.
        frozen(() -> place(hero, 11, 4, 0));
        hold(RIGHT, 800);
        assertEquals(3, fieldInt(hero, "state"));
        assertEquals(4, fieldInt(hero, "tileY"));
        assertTrue(fieldInt(hero, "tileX") > 11);
        press(DOWN);
        // DOWN lets go of the rail. The test waits until he is on row 5 and his state is no longer
        // 1.
        waitFor("the hero to land", 3000, () -> fieldInt(hero, "tileY") == 5 && fieldInt(hero, "state") != 1);
        hold(LEFT, 800);
        assertTrue(fieldInt(hero, "tileX") < 12);
    }

    @Test
    public void heroDigsLeftAndRightButNotUnderALadder() throws Exception {
        playLevelOne();
        press(Canvas.KEY_NUM9);
        // NUM9 would dig at column 13, row 11, below the ladder the hero climbed in the other
        // test, and the tile stays 1. NUM7 digs at column 11, row 11, which becomes 'D' or 'd'.
        assertEquals(1, tile(13, 11));
        press(Canvas.KEY_NUM7);
        assertTrue(tile(11, 11) == 'D' || tile(11, 11) == 'd');
        // Standing at column 6, row 10, the pound key digs the tile down and to the right, at
        // column 7, row 11.
        frozen(() -> place(hero(), 6, 10, 4));
        press(Canvas.KEY_POUND);
        assertTrue(tile(7, 11) == 'D' || tile(7, 11) == 'd');
    }

    @Test
    public void goldScoresTheLastOneOpensTheExitWhichLeadsToLevelTwo() throws Exception {
        playLevelOne();
        int exit = getInt(LODE, "exitIndex");
        assertEquals(3, ((char[]) get(LODE, "mapTiles"))[exit]);
        // With one gold left, the gold picked up walking right scores 10, and the exit tile
        // changes from 3 to 2.
        frozen(() -> set(LODE, "goldRemaining", 1));
        hold(RIGHT, 2500);
        assertEquals(10, getInt(LODE, "score"));
        assertEquals(2, ((char[]) get(LODE, "mapTiles"))[exit]);
        frozen(() -> place(hero(), 1, 1, 4));
        // From column 1, row 1, walking left reaches the opened exit, which starts level 2 with
        // its intro.
        hold(LEFT, 800);
        assertEquals(2, getInt(LODE, "level"));
        assertEquals(3, state());
    }

    @Test
    public void enemiesChaseTheHero() throws Exception {
        playLevelOne();
        Object enemy = enemy();
        // Manhattan distance from the hero's start tile (12, 10). Halving uses integer division,
        // so 13 becomes 6.
        int start = Math.abs(fieldInt(enemy, "tileX") - 12) + Math.abs(fieldInt(enemy, "tileY") - 10);
        // it turns back at random now and then, so only its closest approach counts
        waitFor("the enemy to come half way from " + start, 30000,
                () -> Math.abs(fieldInt(enemy, "tileX") - 12) + Math.abs(fieldInt(enemy, "tileY") - 10) <= start / 2);
    }

    @Test
    public void anEnemyInAHoleIsBuriedWhenItCloses() throws Exception {
        playLevelOne();
        press(Canvas.KEY_NUM7);
        frozen(() -> {
            // The enemy stands right above the hole just dug at column 11, row 11.
            place(enemy(), 11, 10, 4);
            int[][] digs = (int[][]) get(LODE, "digQueue");
            // The first queued dig gets 1500 as its second value, so the hole closes within the
            // test's wait.
            digs[0][1] = 1500;
        });
        waitFor("the enemy to fall in", 2000, () -> fieldInt(enemy(), "state") == 5);
        waitFor("the hole to close", 3000, () -> tile(11, 11) == 1);
        // The enemy caught in the closing hole ends in state 7, and the score is 15.
        assertEquals(7, fieldInt(enemy(), "state"));
        assertEquals(15, getInt(LODE, "score"));
    }

    @Test
    public void touchingAnEnemyCostsALifeAndTheLastLifeEndsTheGameInNameEntry() throws Exception {
        playLevelOne();
        assertEquals(5, getInt(LODE, "lives"));
        // An enemy on the hero's tile costs one of the five lives and restarts the level through
        // its intro.
        frozen(() -> place(enemy(), 12, 10, 4));
        waitFor("the life to go", 2000, () -> getInt(LODE, "lives") == 4);
        assertEquals(3, state());
        waitFor("the level again", 5000, () -> state() == 2);
        frozen(() -> {
            set(LODE, "lives", 0);
            set(LODE, "score", 120);
            place(enemy(), 12, 10, 4);
        });
        waitFor("game over", 2000, () -> state() == 4);
        waitFor("the name entry", 8000, () -> state() == 1 && MenuScreen.mode == MenuScreen.MODE_ENTERNAME);
        // Name entry starts from the configured PLAYER text, and these keys turn it into BC.
        assertEquals(text("PLAYER"), MenuScreen.playerName);
        press(UP, RIGHT, UP, RIGHT, LEFT);
        assertEquals("BC", MenuScreen.playerName);
        press(FIRE);
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        assertEquals("BC", MenuScreen.names[0]);
        assertEquals(120, MenuScreen.scores[0]);
        press(LEFT_SOFT);
        assertArrayEquals(new String[] {text("START"), text("HIGHSCORES"), text("HELP"), text("SOUNDOFF"), text("EXIT")},
                MenuScreen.lines);
        press(DOWN, FIRE);
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
    }

    @Test
    public void levelSelectOnceLevelTwoIsReached() throws Exception {
        frozen(() -> set(LODE, "maxLevel", 2));
        press(FIRE);
        assertArrayEquals(new String[] {text("LEVEL") + " 2", text("LEVEL") + " 1", text("EXIT")}, MenuScreen.lines);
        // DOWN selects the second line of the level list, which is level 1.
        press(DOWN, FIRE);
        assertEquals(3, state());
        assertEquals(1, getInt(LODE, "level"));
        waitFor("the level", 5000, () -> state() == 2);
    }

    @Test
    public void helpShowsTheTextAndPagesDown() throws Exception {
        opensHelp();
        assertEquals(0, getInt(MenuScreen.class, "scrollOffset"));
        press(FIRE);
        // In the help, FIRE pages down, which moves scrollOffset away from 0.
        assertNotEquals(0, getInt(MenuScreen.class, "scrollOffset"));
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
    }

    @Test
    public void soundSwitchesOnAndOffWithItsLabel() throws Exception {
        switchesSoundOff();
    }

    @Test
    public void lettingTheSoundsGoWithOneWaitingClosesThePlayersAndSoundsPlayInTheNextGame() throws Exception {
        // Entry 3 switches the sound on here, and the press at the end of the test switches it off
        // again.
        press(DOWN, DOWN, DOWN, FIRE);
        assertTrue(SoundPlayer.isEnabled());
        // A copy of the array is taken, so the checks below still see these players after they are
        // released.
        Player[] players = ((Player[]) get(SoundPlayer.class, "players")).clone();
        SoundPlayer.playSound(0, 1);
        waitFor("the first sound", 2000, () -> players[0].getState() == Player.STARTED);
        // the phone's first sound plays on, so the next one waits for it while the sounds are let go
        SoundPlayer.playSound(1, 1);
        // releaseSounds must close every player, even while a sound is still waiting for the first
        // one.
        SoundPlayer.releaseSounds();
        for (Player player : players) {
            assertEquals(Player.CLOSED, player.getState());
        }
        press(DOWN, FIRE);
        waitFor("the top menu", 3000, () -> GameMidlet.gameLogic.getClass() == GameBase.class);
        enterGame(0, LODE);
        // After the game is entered again, the players array is read anew, and a sound must start
        // in it.
        Player[] next = (Player[]) get(SoundPlayer.class, "players");
        SoundPlayer.playSound(1, 1);
        waitFor("a sound in the next game", 2000, () -> Arrays.stream(next).anyMatch(
                player -> player.getState() == Player.STARTED));
        press(DOWN, DOWN, DOWN, FIRE);
    }

    @Test
    public void leftSoftKeyAndHidingPauseAndContinueResumes() throws Exception {
        playLevelOne();
        press(LEFT_SOFT);
        // LEFT_SOFT during play goes to the menu (state 1), with CONTINUE first. Hiding the canvas
        // does the same.
        assertEquals(1, state());
        assertEquals(text("CONTINUE"), MenuScreen.lines[0]);
        press(FIRE);
        assertEquals(2, state());
        hideUntil(() -> state() == 1);
        assertEquals(text("CONTINUE"), MenuScreen.lines[0]);
    }

    @Test
    public void cheatsRestoreLivesFinishTheLevelAndOpenEveryLevel() throws Exception {
        playLevelOne();
        frozen(() -> set(LODE, "lives", 1));
        // With lives at 1, the first cheat puts them back to 5, and the second sets maxLevel to
        // 20.
        type("629");
        assertEquals(5, getInt(LODE, "lives"));
        type("22466");
        assertEquals(20, getInt(LODE, "maxLevel"));
        type("53835");
        waitFor("level 2", 3000, () -> getInt(LODE, "level") == 2);
    }

    @Test
    public void exitSavesScoresLevelAndSoundWhichComeBackOnEntry() throws Exception {
        // Lode Runner is entry 0 and keeps its highest level in maxLevel.
        exitSavesAndRestores(LODE, 0, "maxLevel");
    }
}
