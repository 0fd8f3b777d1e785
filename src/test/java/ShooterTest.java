/*
 * Drives the shooter game through keys and reflective access to GameScreen's statics. It checks
 * the ship's movement and shot, the formation's sway, the divers, scoring by row, the extra life,
 * level and game ends, cheats, the menus and saving. Before each test it rebuilds the score table
 * with initScores and returns to the menu. Alien positions use fixed-point fields shifted by 16
 * bits, next to whole-pixel x and y fields. Frozen blocks set up a single frame's situation, often
 * calling holdFire first so no new diver interferes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

public class ShooterTest extends MidletDriver {
    static final Class<?> GAL = GameScreen.class;
    /**
     * Values of screenState (first list) and of an alien's state field (second list) as these
     * tests check them.
     */
    static final int MENU = 0, PLAY = 1, LEVEL_INFO = 2, GAME_OVER = 3, NEXT_LEVEL = 4;
    static final int INACTIVE = 0, ATTACK = 1, RETURN = 2, DEAD = 5;

    @Before
    public void toShooterMenu() throws Exception {
        if (!(GameMidlet.gameLogic instanceof GameScreen)) {
            // The shooter is entry 2 of the top menu.
            enterGame(2, GAL);
        }
        frozen(() -> {
            // The table is cleared before initScores, so each test builds its score table afresh.
            MenuScreen.scores = null;
            MenuScreen.initScores();
            set(GAL, "screenState", MENU);
            call(GAL, "setMenuState", 0);
        });
    }

    static int state() throws Exception {
        return getInt(GAL, "screenState");
    }

    static Object[] aliens() throws Exception {
        return (Object[]) get(GAL, "alienData");
    }

    /**
     * alienGrid is indexed by row, then by position in that row, and holds the same objects as the
     * flat alienData.
     */
    static Object alien(int row, int index) throws Exception {
        return ((Object[][]) get(GAL, "alienGrid"))[row][index];
    }

    static void playLevelOne() throws Exception {
        press(FIRE);
        assertEquals(LEVEL_INFO, state());
        assertEquals(1, getInt(GAL, "currentLevel"));
        // A new game starts at level 1 with 4 lives and a score of 0.
        assertEquals(4, getInt(GAL, "playerLives"));
        assertEquals(0, getInt(GAL, "score"));
        waitFor("level 1 to start", 5000, () -> state() == PLAY);
    }

    /** Keeps the formation from sending divers for a while. */
    static void holdFire() throws Exception {
        set(GAL, "attackTimer", 100000L);
    }

    /** Puts the player's shot just below an alien of the formation. */
    static void shootAt(Object alien) throws Exception {
        // bulletPlayer holds x then y, and a negative x means there is no shot in flight.
        int[] shot = (int[]) get(GAL, "bulletPlayer");
        shot[0] = fieldInt(alien, "x");
        shot[1] = fieldInt(alien, "y") + 12;
    }

    /** Sends an alien at the ship in a straight line. */
    static void ram(Object alien) throws Exception {
        // RETURN with no speed and loopMode 0, with the fixed-point position shifted 16 bits onto
        // the ship, brings the alien into the ship on the next frame.
        setField(alien, "state", RETURN);
        setField(alien, "loopMode", 0);
        setField(alien, "speedX", 0);
        setField(alien, "speedY", 0);
        setField(alien, "fixedX", getInt(GAL, "playerX") << 16);
        setField(alien, "fixedY", getInt(GAL, "playerY") << 16);
    }

    static void killAllBut(Object survivor) throws Exception {
        for (Object alien : aliens()) {
            if (alien != survivor) {
                // Every other alien is marked DEAD, and the live count is set to match.
                setField(alien, "state", DEAD);
            }
        }
        set(GAL, "alienAliveCount", 1);
    }

    @Test
    public void menuOffersStartScoresHelpSoundAndExit() throws Exception {
        assertArrayEquals(new String[] {text("START"), text("HIGHSCORES"), text("HELP"),
                text(SoundPlayer.isEnabled() ? "SOUNDON" : "SOUNDOFF"), text("EXIT")}, MenuScreen.lines);
    }

    @Test
    public void shipMovesWithinTheScreenAndFires() throws Exception {
        playLevelOne();
        frozen(ShooterTest::holdFire);
        int start = getInt(GAL, "playerX");
        hold(RIGHT, 300);
        assertTrue(getInt(GAL, "playerX") > start);
        // The ship stops at playerCX, and holding LEFT further does not move it past that point.
        holdUntil(LEFT, "the left edge", 5000, () -> getInt(GAL, "playerX") == getInt(GAL, "playerCX"));
        hold(LEFT, 200);
        assertEquals(getInt(GAL, "playerCX"), getInt(GAL, "playerX"));
        int[] shot = (int[]) get(GAL, "bulletPlayer");
        holdUntil(FIRE, "the shot", 1000, () -> shot[0] >= 0);
        int y = shot[1];
        // The shot must either climb or leave the screen.
        waitFor("the shot to climb", 1000, () -> shot[0] < 0 || shot[1] < y);
    }

    @Test
    public void theFormationSwaysSendsDiversThatShootAndReturnHome() throws Exception {
        playLevelOne();
        int sway = getInt(GAL, "alienSwayOffset");
        waitFor("the formation to sway", 2000, () -> getInt(GAL, "alienSwayOffset") != sway);
        Object[] aliens = aliens();
        frozen(() -> {
            set(GAL, "playerLives", 9);
            set(GAL, "attackTimer", 0L);
        });
        waitFor("a diver", 5000, () -> {
            for (Object alien : aliens) {
                if (fieldInt(alien, "state") == ATTACK) {
                    return true;
                }
            }
            return false;
        });
        Object shooter = alien(1, 0);
        frozen(() -> {
            holdFire();
            ram(shooter);
            // The diver is set high and given a slow fall (0x8000, in the same 16.16 form as
            // fixedY). With three shots left, it fires while diving.
            setField(shooter, "fixedY", 40 << 16);
            setField(shooter, "speedY", 0x8000);
            setField(shooter, "shotsLeft", 3);
        });
        int[][] bullets = (int[][]) get(GAL, "bullets");
        waitFor("the diver's shot", 3000, () -> {
            for (int[] bullet : bullets) {
                if (bullet[0] >= 0) {
                    return true;
                }
            }
            return false;
        });
        Object alien = alien(4, 0);
        frozen(() -> {
            holdFire();
            setField(alien, "state", RETURN);
            setField(alien, "loopMode", 0);
            // The alien is set just above the floor and moving down. It must wrap around and end
            // INACTIVE, back at its homeY.
            setField(alien, "fixedY", (getInt(GAL, "FLOOR_HEIGHT") - 1) << 16);
            setField(alien, "speedY", 0x20000);
        });
        waitFor("the diver home", 15000, () -> fieldInt(alien, "state") == INACTIVE);
        assertEquals(fieldInt(alien, "homeY"), fieldInt(alien, "y"));
    }

    @Test
    public void hitsScoreByRowTheExtraLifeComesAt5000AndTheLastAlienEndsTheLevel() throws Exception {
        playLevelOne();
        Object front = alien(4, 0);
        frozen(() -> {
            holdFire();
            shootAt(front);
        });
        waitFor("the hit", 1000, () -> getInt(GAL, "score") > 0);
        // An alien in the front row (row 4) scores 60, and the live count drops by one.
        assertEquals(60, getInt(GAL, "score"));
        assertEquals(aliens().length - 1, getInt(GAL, "alienAliveCount"));
        Object top = alien(0, 1);
        frozen(() -> {
            holdFire();
            set(GAL, "score", 4900);
            killAllBut(top);
            shootAt(top);
        });
        waitFor("the last hit", 1000, () -> state() == NEXT_LEVEL);
        // The top-row alien scores 150 (4900 to 5050). Passing 5000 raises lives from 4 to 5, and
        // the last alien leads to NEXT_LEVEL.
        assertEquals(5050, getInt(GAL, "score"));
        assertEquals(5, getInt(GAL, "playerLives"));
        waitFor("level 2", 3000, () -> state() == LEVEL_INFO);
        assertEquals(2, getInt(GAL, "currentLevel"));
        assertEquals(aliens().length, getInt(GAL, "alienAliveCount"));
        waitFor("level 2 to start", 5000, () -> state() == PLAY);
    }

    @Test
    public void ramingTheLastAlienWithTheLastSpareShipEndsTheLevel() throws Exception {
        playLevelOne();
        Object alien = alien(2, 0);
        frozen(() -> {
            holdFire();
            set(GAL, "playerLives", 1);
            killAllBut(alien);
            ram(alien);
        });
        // Crashing into the last alien uses up the last spare ship, yet the level still ends and
        // play moves on to level 2.
        waitFor("the crash", 1000, () -> getInt(GAL, "alienAliveCount") == 0);
        assertEquals(0, getInt(GAL, "playerLives"));
        waitFor("level 2", 3000, () -> state() == LEVEL_INFO);
        assertEquals(2, getInt(GAL, "currentLevel"));
    }

    @Test
    public void shotsAndRamsCostLivesAndTheLastEndsTheGameInNameEntry() throws Exception {
        playLevelOne();
        frozen(() -> {
            holdFire();
            ram(alien(3, 0));
        });
        waitFor("the crash", 1000, () -> getInt(GAL, "playerLives") == 3);
        assertTrue((Boolean) get(GAL, "exploding"));
        // The crash costs a life, sets exploding and still scores 60 for the alien.
        assertEquals(60, getInt(GAL, "score"));
        waitFor("the ship back", 5000, () -> !(Boolean) get(GAL, "exploding"));
        int[][] bullets = (int[][]) get(GAL, "bullets");
        frozen(() -> {
            holdFire();
            set(GAL, "playerLives", 0);
            set(GAL, "score", 120);
            // An alien bullet placed just above the ship hits it with no lives left, which ends
            // the game.
            bullets[0][0] = getInt(GAL, "playerX");
            bullets[0][1] = getInt(GAL, "playerY") - 2;
        });
        waitFor("game over", 3000, () -> state() == GAME_OVER);
        waitFor("the name entry", 8000, () -> state() == MENU && MenuScreen.mode == MenuScreen.MODE_ENTERNAME);
        press(UP, RIGHT, FIRE);
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        assertEquals("BB", MenuScreen.names[0]);
        assertEquals(120, MenuScreen.scores[0]);
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
        assertEquals(text("START"), MenuScreen.lines[0]);
        press(DOWN, FIRE);
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
    }

    @Test
    public void cheatsGiveLivesAndTheNextLevelAndLevelTwentyEndsTheGame() throws Exception {
        playLevelOne();
        type("629");
        // The first cheat sets lives to 9, and the second moves to the next level.
        assertEquals(9, getInt(GAL, "playerLives"));
        type("53835");
        waitFor("level 2", 3000, () -> getInt(GAL, "currentLevel") == 2);
        frozen(() -> {
            set(GAL, "currentLevel", 20);
            set(GAL, "score", 90);
        });
        // At level 20, the next-level cheat ends the game and opens name entry with the score of
        // 90.
        type("53835");
        waitFor("the name entry", 3000, () -> state() == MENU && MenuScreen.mode == MenuScreen.MODE_ENTERNAME);
        press(FIRE);
        assertEquals(90, MenuScreen.scores[0]);
        press(LEFT_SOFT);
    }

    @Test
    public void aDiverPastTheLeftEdgeTurnsBack() throws Exception {
        playLevelOne();
        Object alien = alien(4, 0);
        frozen(() -> {
            holdFire();
            ram(alien);
            // The diver starts 5 pixels past the left edge, moving left and down, and must come
            // back within the first 20 pixels while still in RETURN.
            setField(alien, "fixedX", -5 << 16);
            setField(alien, "fixedY", 100 << 16);
            setField(alien, "speedX", -0x10000);
            setField(alien, "speedY", 0x10000);
        });
        waitFor("the diver back on the screen", 3000, () -> fieldInt(alien, "x") >= 0 && fieldInt(alien, "x") < 20);
        assertEquals(RETURN, fieldInt(alien, "state"));
    }

    @Test
    public void onAWideScreenDiversHeadDownToTheFloorEvenRightAboveTheirTarget() throws Exception {
        playLevelOne();
        Object above = alien(4, 0);
        Object aside = alien(4, 1);
        frozen(() -> {
            holdFire();
            // the floor and the right border of a 320 x 240 screen, the ship at its right edge
            set(GAL, "FLOOR_HEIGHT", 240);
            set(GAL, "SWAY_RIGHT_BORDER", 320);
            set(GAL, "playerX", 320);
            int target = 320 - getInt(GAL, "SPRITE_WIDTH");
            for (Object alien : new Object[] {above, aside}) {
                setField(alien, "state", ATTACK);
                setField(alien, "direction", 1);
                setField(alien, "speedY", 100000);
            }
            setField(above, "x", target);
            setField(above, "y", 200);
            // right of its target and low: it turns left and must still go down
            setField(aside, "x", target + 10);
            setField(aside, "y", 235);
            // updateAlien is called directly inside the frozen block, so no frame of the main loop
            // runs between the setup and the checks.
            call(GAL, "updateAlien", above);
            call(GAL, "updateAlien", aside);
            assertEquals(RETURN, fieldInt(above, "state"));
            // The alien right above its target goes straight down (speedX 0). The one further
            // right turns left at -0x20000 and still goes down.
            assertEquals(0, fieldInt(above, "speedX"));
            assertTrue(fieldInt(above, "speedY") > 0);
            assertEquals(-0x20000, fieldInt(aside, "speedX"));
            assertTrue(fieldInt(aside, "speedY") > 0);
        });
    }

    @Test
    public void helpShowsTheText() throws Exception {
        opensHelp();
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
    }

    @Test
    public void soundSwitchesOnAndOff() throws Exception {
        SoundPlayer.setEnabled(false);
        ((String[]) get(GAL, "menuItems"))[3] = text("SOUNDOFF");
        switchesSoundOff();
    }

    @Test
    public void leftSoftKeyAndHidingPauseAndContinueResumes() throws Exception {
        playLevelOne();
        press(LEFT_SOFT);
        assertEquals(MENU, state());
        assertEquals(text("CONTINUE"), MenuScreen.lines[0]);
        press(FIRE);
        assertEquals(PLAY, state());
        hideUntil(() -> state() == MENU);
        assertEquals(text("CONTINUE"), MenuScreen.lines[0]);
        // UP then FIRE leaves the paused menu for the one whose first line is START.
        press(UP, FIRE);
        assertEquals(text("START"), MenuScreen.lines[0]);
    }

    @Test
    public void exitSavesScoresAndSoundWhichComeBackOnEntry() throws Exception {
        // The shooter keeps no highest level, so null skips the level check.
        exitSavesAndRestores(GAL, 2, null);
    }
}
