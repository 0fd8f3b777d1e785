/*
 * Drives the Digger game inside the running MIDlet by pressing keys and by reading and writing
 * DiggerGame's static fields through reflection. It checks digging, gold, sacks, monsters, shots,
 * the cherry, the menus, the cheats and saving. Before each test, it enters the game from the top
 * menu only if another game is current, then resets maxLevel and the title state inside a frozen
 * frame. Most play tests begin with playLevelOne, which parks the monsters so each test can place
 * the digger, sacks and monsters itself. The MIDlet and its statics last for the whole class, so a
 * test resets anything an earlier one may have left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

public class DiggerTest extends MidletDriver {
    /**
     * Owner class for every static get, set and call in this test.
     */
    static final Class<?> DIG = DiggerGame.class;
    /**
     * Values that DiggerGame's state field takes; codes 2 to 4 are not checked here.
     */
    static final int PLAY = 0, TITLE = 1, GAMEOVER = 5, PAUSE = 6, NEW_LEVEL = 7, HIGHSCORE = 8;
    /**
     * Width of a grid cell in pixels. The place helpers write pixel position as cell times CELL,
     * so an actor at col 3 sits at x 30 with no part step.
     */
    static final int CELL = 10;

    @Before
    public void toDiggerMenu() throws Exception {
        // Entry 1 of the top menu opens DiggerGame, so only the first test of the class pays
        // enterGame's wait.
        if (!(GameMidlet.gameLogic instanceof DiggerGame)) {
            enterGame(1, DIG);
        }
        // With maxLevel back at 1, FIRE on START goes straight to level 1 instead of the level
        // list that levelSelectOnceLevelTwoIsReached opens.
        frozen(() -> {
            set(DIG, "maxLevel", 1);
            call(DIG, "setState", TITLE);
        });
    }

    static int state() throws Exception {
        return getInt(DIG, "state");
    }

    /**
     * cellGrid is row-major and 15 cells wide, so column 6, row 9 is index 9 * 15 + 6 = 141.
     */
    static short cell(int col, int row) throws Exception {
        return ((short[]) get(DIG, "cellGrid"))[row * 15 + col];
    }

    static Object monster(int index) throws Exception {
        return ((Object[]) get(DIG, "monsters"))[index];
    }

    static Object sack(int index) throws Exception {
        return ((Object[]) get(DIG, "sacks"))[index];
    }

    /** Starts level 1; with only the given number of monsters, which do not come out by themselves. */
    static void playLevelOne(int monsters) throws Exception {
        // START first passes through NEW_LEVEL, and the game only reaches PLAY after a delay.
        press(FIRE);
        assertEquals(NEW_LEVEL, state());
        assertEquals(1, getInt(DIG, "level"));
        waitFor("level 1 to start", 5000, () -> state() == PLAY);
        frozen(() -> {
            // startGame alone clears the fire key's cooldown, which an earlier test's shot may have left
            set(DIG, "fireCooldown", 0);
            set(DIG, "monsterCount", (byte) monsters);
            // Slots 0 to 5 are each re-initialised and get a respawnTimer far beyond any wait
            // here, while monsterCount caps how many may take part.
            for (int m = 0; m < 6; m++) {
                call(DIG, "initMonster", monster(m));
                setField(monster(m), "respawnTimer", 100000);
            }
        });
    }

    /**
     * Sets cell, pixel position and direction together and zeroes the part steps, so the digger
     * stands exactly on the cell.
     */
    static void placeDigger(int col, int row, int dir) throws Exception {
        set(DIG, "diggerCol", col);
        set(DIG, "diggerRow", row);
        set(DIG, "diggerX", col * CELL);
        set(DIG, "diggerY", row * CELL);
        set(DIG, "diggerSubX", 0);
        set(DIG, "diggerSubY", 0);
        set(DIG, "diggerDir", (byte) dir);
    }

    /**
     * Setting alive brings a parked slot back into play. The tests pass 100000 as stun where the
     * monster should stay put, and 0 where it acts at once.
     */
    static void placeMonster(Object monster, int col, int row, int stun) throws Exception {
        setField(monster, "col", col);
        setField(monster, "row", row);
        setField(monster, "x", col * CELL);
        setField(monster, "y", row * CELL);
        setField(monster, "offsetX", 0);
        setField(monster, "offsetY", 0);
        setField(monster, "alive", true);
        setField(monster, "stunTimer", stun);
    }

    /**
     * Setting active is what brings a sack slot into play at the new cell.
     */
    static void placeSack(Object sack, int col, int row) throws Exception {
        setField(sack, "col", col);
        setField(sack, "row", row);
        setField(sack, "x", col * CELL);
        setField(sack, "y", row * CELL);
        setField(sack, "active", true);
    }

    @Test
    public void menuOffersStartScoresHelpSoundAndExit() throws Exception {
        // The game's menu must show these five configured texts, in this order.
        assertArrayEquals(new String[] {text("START"), text("HIGHSCORES"), text("HELP"), text("SOUNDOFF"), text("EXIT")},
                MenuScreen.lines);
    }

    @Test
    public void digsInFourDirectionsAndGoldScoresGivesLivesAndEndsTheLevel() throws Exception {
        // The digger starts at column 7, row 9. The masked bits of the cell to its left are still
        // clear before any digging.
        playLevelOne(0);
        assertEquals(7, getInt(DIG, "diggerCol"));
        assertEquals(9, getInt(DIG, "diggerRow"));
        assertEquals(0, cell(6, 9) & 0xffc0);
        // The test waits for both the column and the exact pixel x, so the digger has finished its
        // step before it turns.
        holdUntil(LEFT, "digging left", 5000, () -> getInt(DIG, "diggerCol") == 3 && getInt(DIG, "diggerX") == 3 * CELL);
        assertNotEquals(0, cell(5, 9) & 0x7c0);
        // A score just under 20000 makes the next gold cross it. recountTimer is pushed far out
        // while goldCount is set by hand.
        frozen(() -> {
            set(DIG, "score", 19990);
            set(DIG, "goldCount", 3);
            set(DIG, "recountTimer", 100000);
        });
        holdUntil(UP, "digging up to the gold", 5000, () -> getInt(DIG, "score") > 19990);
        // The gold adds 25 (19990 + 25 = 20015), and passing 20000 raises lives from 3 to 4.
        assertEquals(20015, getInt(DIG, "score"));
        assertEquals(4, getInt(DIG, "lives"));
        assertNotEquals(0, cell(3, 8) & 0xf800);
        holdUntil(RIGHT, "digging right", 3000, () -> getInt(DIG, "diggerCol") == 4 && getInt(DIG, "diggerX") == 4 * CELL);
        assertNotEquals(0, cell(4, 6) & 0x7c0);
        holdUntil(DOWN, "digging down", 3000, () -> getInt(DIG, "diggerRow") == 7 && getInt(DIG, "diggerY") == 7 * CELL);
        assertNotEquals(0, cell(4, 7) & 0xf800);
        holdUntil(UP, "going back up", 3000, () -> getInt(DIG, "diggerY") == 6 * CELL);
        // With goldCount at 1, the next gold is the last one. The score goes 20015 + 25 = 20040,
        // and the game moves to NEW_LEVEL for level 2.
        frozen(() -> set(DIG, "goldCount", 1));
        holdUntil(LEFT, "the last gold", 5000, () -> state() != PLAY);
        assertEquals(20040, getInt(DIG, "score"));
        assertEquals(NEW_LEVEL, state());
        assertEquals(2, getInt(DIG, "level"));
    }

    @Test
    public void diggerPushesASackSideways() throws Exception {
        // On level 1, sack 2 lies at column 1, row 8. The digger stands just to its right, so
        // holding LEFT pushes the sack into column 0 on the same row.
        playLevelOne(0);
        Object sack = sack(2);
        assertEquals(1, fieldInt(sack, "col"));
        assertEquals(8, fieldInt(sack, "row"));
        frozen(() -> placeDigger(2, 8, 3));
        holdUntil(LEFT, "the push", 3000, () -> fieldInt(sack, "col") == 0 && fieldInt(sack, "offsetX") == 0);
        assertEquals(8, fieldInt(sack, "row"));
    }

    @Test
    public void aSackOverATunnelFallsCrushesAMonsterAndBurstsIntoGold() throws Exception {
        playLevelOne(1);
        Object sack = sack(0);
        Object monster = monster(0);
        frozen(() -> {
            // The sack hangs over column 7 and the monster stands below it, in the tunnel that
            // runs down to the digger's start row.
            placeDigger(3, 9, 1);
            placeSack(sack, 7, 3);
            placeMonster(monster, 7, 7, 0);
        });
        waitFor("the sack to fall", 3000, () -> (Boolean) field(sack, "broken"));
        waitFor("the monster to be crushed", 3000, () -> (Boolean) field(monster, "trapped"));
        // Crushing the monster scores 125. The sack then bursts on row 9, and the digger walks
        // right from column 3 to take the gold for 500 more (625).
        assertEquals(125, getInt(DIG, "score"));
        waitFor("the sack to burst", 5000, () -> (Boolean) field(sack, "breaking"));
        assertEquals(9, fieldInt(sack, "row"));
        holdUntil(RIGHT, "taking the gold", 5000, () -> !(Boolean) field(sack, "active"));
        assertEquals(625, getInt(DIG, "score"));
    }

    @Test
    public void aFallingSackKillsTheDigger() throws Exception {
        playLevelOne(0);
        frozen(() -> {
            // The digger stands under the sack's column. Its death takes lives from 3 to 2.
            placeDigger(7, 7, 4);
            placeSack(sack(0), 7, 3);
        });
        waitFor("the digger to die", 4000, () -> (Boolean) get(DIG, "diggerDead"));
        assertEquals(2, getInt(DIG, "lives"));
    }

    @Test
    public void fireKillsAMonsterAndAMissScoresNothing() throws Exception {
        playLevelOne(1);
        // The first shot, from the top-right column, meets no monster. It must end at the entry
        // cell and score nothing.
        frozen(() -> placeDigger(14, 4, 2));
        holdUntil(FIRE, "the shot", 1000, () -> (Boolean) get(DIG, "bulletActive"));
        waitFor("the shot to end at the monsters' empty entry", 3000, () -> !(Boolean) get(DIG, "bulletActive"));
        assertEquals(0, getInt(DIG, "score"));
        Object monster = monster(0);
        frozen(() -> {
            placeDigger(7, 9, 2);
            placeMonster(monster, 7, 5, 100000);
            set(DIG, "fireCooldown", 0);
        });
        press(FIRE);
        waitFor("the hit", 3000, () -> (Boolean) field(monster, "trapped"));
        assertEquals(500, getInt(DIG, "score"));
    }

    @Test
    public void aShotAtTheGridsRightEdgeKeepsTheScreenDrawn() throws Exception {
        playLevelOne(0);
        // Column 14 is the last column of the 15-wide grid.
        frozen(() -> placeDigger(14, 9, 1));
        holdUntil(FIRE, "the shot", 1000, () -> (Boolean) get(DIG, "bulletActive"));
        waitFor("the shot to end", 3000, () -> !(Boolean) get(DIG, "bulletActive"));
        // After the shot ends from that edge, the redraw queue must drain below 15 entries.
        waitFor("the cells to be redrawn", 1000, () -> getInt(DIG, "queueSize") < 15);
    }

    @Test
    public void monstersComeOutTopRightChaseAndCostLivesToGameOver() throws Exception {
        // Without playLevelOne, the monsters come out by themselves, and the first one appears at
        // column 14, row 0.
        press(FIRE);
        waitFor("level 1 to start", 5000, () -> state() == PLAY);
        Object monster = monster(0);
        waitFor("a monster", 5000, () -> (Boolean) field(monster, "alive"));
        assertEquals(14, fieldInt(monster, "col"));
        assertEquals(0, fieldInt(monster, "row"));
        // Manhattan distance to the digger's start cell (7, 9) begins at 7 + 9 = 16 and must fall
        // below 12.
        waitFor("the monster to come closer", 8000,
                () -> Math.abs(fieldInt(monster, "col") - 7) + Math.abs(fieldInt(monster, "row") - 9) < 12);
        // Clearing deathDelay and putting a monster on the digger's own cell kills the digger on
        // the next frame. The same change ends the game later, once lives is 0.
        Change touch = () -> {
            set(DIG, "deathDelay", 0);
            placeMonster(monster, getInt(DIG, "diggerCol"), getInt(DIG, "diggerRow"), 100000);
        };
        frozen(touch);
        waitFor("the digger to die", 2000, () -> (Boolean) get(DIG, "diggerDead"));
        assertEquals(2, getInt(DIG, "lives"));
        waitFor("the digger to come back", 5000, () -> !(Boolean) get(DIG, "diggerDead"));
        frozen(() -> {
            set(DIG, "lives", 0);
            set(DIG, "score", 300);
            touch.run();
        });
        waitFor("game over", 8000, () -> state() == GAMEOVER);
        waitFor("the name entry", 8000, () -> state() == HIGHSCORE);
        assertEquals(MenuScreen.MODE_ENTERNAME, MenuScreen.mode);
        // These keys turn the name into BB, and FIRE stores it with the score of 300.
        press(UP, RIGHT, FIRE);
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        assertEquals("BB", MenuScreen.names[0]);
        assertEquals(300, MenuScreen.scores[0]);
        press(LEFT_SOFT);
        assertEquals(TITLE, state());
        // DOWN then FIRE on the title menu opens the high scores, which still list BB first.
        press(DOWN, FIRE);
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        assertEquals("BB", MenuScreen.names[0]);
        press(LEFT_SOFT);
        assertEquals(TITLE, state());
    }

    @Test
    public void theCherryLetsTheDiggerEatMonsters() throws Exception {
        playLevelOne(2);
        Object monster = monster(0), second = monster(1);
        frozen(() -> {
            set(DIG, "bonusTimer", 1);
            placeDigger(14, 2, 2);
        });
        waitFor("the cherry", 2000, () -> (Boolean) get(DIG, "cherryActive"));
        holdUntil(UP, "the cherry to be eaten", 3000, () -> (Boolean) get(DIG, "powerMode"));
        // The cherry is worth 1000. The first monster eaten adds 200 (1200) and the second adds
        // 400 (1600), and no life is lost.
        assertEquals(1000, getInt(DIG, "score"));
        frozen(() -> placeMonster(monster, getInt(DIG, "diggerCol"), getInt(DIG, "diggerRow"), 100000));
        waitFor("the monster to be eaten", 2000, () -> (Boolean) field(monster, "trapped"));
        assertEquals(1200, getInt(DIG, "score"));
        frozen(() -> placeMonster(second, getInt(DIG, "diggerCol"), getInt(DIG, "diggerRow"), 100000));
        waitFor("the second monster to be eaten", 2000, () -> (Boolean) field(second, "trapped"));
        assertEquals(1600, getInt(DIG, "score"));
        assertEquals(3, getInt(DIG, "lives"));
    }

    @Test
    public void levelSelectOnceLevelTwoIsReached() throws Exception {
        frozen(() -> set(DIG, "maxLevel", 2));
        press(FIRE);
        // With maxLevel 2, START opens a level list with the highest level first, so FIRE on its
        // first line starts level 2.
        assertArrayEquals(new String[] {text("LEVEL") + " 2", text("LEVEL") + " 1", text("EXIT")}, MenuScreen.lines);
        press(FIRE);
        assertEquals(NEW_LEVEL, state());
        assertEquals(2, getInt(DIG, "level"));
        waitFor("the level", 5000, () -> state() == PLAY);
    }

    @Test
    public void helpShowsTheText() throws Exception {
        // LEFT_SOFT leaves the help and goes back to the title state.
        opensHelp();
        press(LEFT_SOFT);
        assertEquals(TITLE, state());
    }

    @Test
    public void soundSwitchesOnAndOff() throws Exception {
        switchesSoundOff();
    }

    @Test
    public void leftSoftKeyAndHidingPauseAndContinueResumes() throws Exception {
        playLevelOne(0);
        // Both LEFT_SOFT and hiding the canvas must lead to PAUSE, whose first line is CONTINUE.
        press(LEFT_SOFT);
        assertEquals(PAUSE, state());
        assertEquals(text("CONTINUE"), MenuScreen.lines[0]);
        press(FIRE);
        assertEquals(PLAY, state());
        hideUntil(() -> state() == PAUSE);
    }

    @Test
    public void cheatsGiveLivesFinishTheLevelAndOpenEveryLevel() throws Exception {
        playLevelOne(0);
        // Digit strings typed during play: the first raises lives from 3 to 6, the second sets
        // maxLevel to 72, and the third ends the level.
        type("629");
        assertEquals(6, getInt(DIG, "lives"));
        type("22466");
        assertEquals(72, getInt(DIG, "maxLevel"));
        type("53835");
        waitFor("level 2", 3000, () -> getInt(DIG, "level") == 2);
    }

    @Test
    public void exitSavesScoresLevelAndSoundWhichComeBackOnEntry() throws Exception {
        // Digger sits at entry 1 of the top menu and keeps its highest level in maxLevel.
        exitSavesAndRestores(DIG, 1, "maxLevel");
    }
}
