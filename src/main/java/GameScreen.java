/*
 * Runs a vertical space shooter in which the player's ship moves along the bottom and fires upward
 * at a swaying five-row alien formation whose members peel off to dive, loop and shoot. startGame
 * loads every sprite, sound and stored setting, then builds the formation. After that, update
 * advances the logic once per tick and render paints the frame, both branching on the same
 * screenState value (menu, level info, play, next level, dying, game over). All state lives in
 * static fields shared by these methods. alienGrid (by row) and alienData (flat) point at the same
 * Alien objects. nextLevel resets and repositions them, and updateAlien and hitAlien move them
 * through their states. startGame must run before update or render, since those dereference the
 * arrays it creates and releaseResources sets to null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen of the space shooter. Handles menu, gameplay, and state flow.
 */
public final class GameScreen extends GameBase {
    /**
     * Time the level message and the game over message are shown
     */
    private final static int LEVEL_DELAY = 2000;
    /**
     * Both delays are milliseconds stored into timer and counted down by GameMidlet.tickMs on
     * every update, so a tick of 50 ms would show the game over text for 80 updates.
     */
    private final static int GAME_OVER_DELAY = 4000;

    /**
     * Logic tick size, set from GameMidlet.tickMs
     */
    private final static int TICK_MS = (int) GameMidlet.tickMs;

    /**
     * Maximum number of alien bullets at a time
     */
    private final static int MAX_BULLETS = 15;

    /**
     * Cool down period before firing
     */
    private final static int FIRE_COOL_DOWN = 200;

    /**
     * Alien sprite width
     */
    private static int SPRITE_WIDTH = 13;

    /**
     * Alien sprite height
     */
    private static int SPRITE_HEIGHT = 12;

    /**
     * Last level
     */
    private final static int LEVEL_MAX = 20;

    /**
     * Number of planet images
     */
    private final static int PLANET_COUNT = 4;

    /**
     * Starting number of lives
     */
    private final static int START_LIVES = 4;

    /**
     * Maximum number of lives
     */
    private final static int MAX_LIVES = 9;

    /**
     * Score that grants an extra life
     */
    private final static int SCORE_FOR_LIFE = 5000;

    /**
     * Score at the start of a game
     */
    private final static int START_SCORE = 0;

    /**
     * Base number of aliens attacking at once
     */
    private final static int NR_BEES = 1;

    /**
     * Sound indexes, in the order the sounds are loaded.
     */
    private final static int SOUND_INTRO = 0;
    /**
     * The index passed to SoundPlayer.playSound is the position in the name array given to
     * loadSounds in startGame, so both lists must stay in the same order.
     */
    private final static int SOUND_NEW = 1;
    private final static int SOUND_BLOW_BEE = 2;
    private final static int SOUND_BLOW = 3;
    private final static int SOUND_SHOOT_BEE = 4;
    private final static int SOUND_SHOOT = 5;
    private final static int SOUND_LEAVE = 6;
    private final static int SOUND_RETURN = 7;
    private final static int SOUND_LIFE = 8;

    /**
     * Alien states.
     */
    private final static int STATE_INACTIVE = 0;
    /**
     * A formation member normally cycles INACTIVE, ATTACK, RETURN, STRAIGHTEN and back to
     * INACTIVE. A hit moves it to EXPLODE, and render switches it to DEAD once its explosion
     * animation has looped.
     */
    private final static int STATE_ATTACK = 1;
    private final static int STATE_RETURN = 2;
    private final static int STATE_STRAIGHTEN = 3;
    private final static int STATE_EXPLODE = 4;
    private final static int STATE_DEAD = 5;

    /**
     * Set default values but switch to relative values
     * if screen dimensions differ that much
     */
    private static int BETWEEN_SHOTS = 3;
    /**
     * One cooldown shared by every alien. Each alien in STATE_RETURN subtracts a tick from it
     * during updateAlien, so several diving aliens drain it faster, and any alien that fires
     * resets it to 200 ms.
     */
    private static int shotCooldown;
    /**
     * A diving alien whose y reaches this value, while not in loop phase 1, is moved back above
     * the screen to straighten into its home slot. It is set to the screen height.
     */
    private static int FLOOR_HEIGHT;
    /**
     * Right edge used to clamp the dive target x to at most this value minus SPRITE_WIDTH. It is
     * set to the screen width.
     */
    private static int SWAY_RIGHT_BORDER;
    /**
     * Half sprite sizes turn an alien's centre position into the top-left corner used for drawing
     * and hit boxes. startGame recomputes them from the real sprite size.
     */
    private static int SPRITE_WIDTH2 = 6;
    private static int SPRITE_HEIGHT2 = 6;
    /**
     * Half of the first explosion frame size, so an explosion is drawn centred on the alien it
     * replaces.
     */
    private static int EXPLOSION_X_ADJUST = 8;
    private static int EXPLOSION_Y_ADJUST = 6;
    /**
     * Vertical speeds are 16.16 fixed point, so 65536 is one pixel per tick and MAX_SPEED_Y of
     * 100000 is about 1.53 pixels per tick. startGame overwrites these for screens under 176 or at
     * least 320 pixels high.
     */
    private static int MAX_SPEED_Y = 100 * 1000;
    /**
     * SPEED_UP_Y is added to speedY while a looping alien falls. SPEED_DOWN_Y is subtracted while
     * it climbs, so the climb slows faster than the fall speeds up.
     */
    private static int SPEED_UP_Y = 1200;
    private static int SPEED_DOWN_Y = 5 * 1000;
    /**
     * TURN_RATE reverses an alien moving horizontally away from the player or off screen.
     * TURN_HORIZ adds further speed toward the player when it is already heading that way. Both
     * are 16.16 per tick.
     */
    private static int TURN_RATE = 5 * 1000;
    private static int TURN_HORIZ = 2 * 1000;

    /**
     * Menu states.
     */
    private final static int MENU_MAIN = 0;
    /**
     * The menu state decides how update reacts when MenuScreen reports finished or cancelled.
     */
    private final static int MENU_CONTINUE = 1;
    private final static int MENU_HELP = 2;
    private final static int MENU_HIGHSCORES = 3;
    private final static int MENU_NEW_HIGHSCORE = 4;
    /**
     * setMenuState copies the old menuState here before switching, so cancelling help or the score
     * list returns to whichever menu opened it.
     */
    private static int menuState;
    private static int prevMenuState;

    /**
     * These are configuration keys rather than display text: menuItems holds their
     * GameMidlet.getConfig lookups. The index order must match the selection cases 0 to 4 in
     * update, and entry 3 is rewritten to follow the sound setting.
     */
    private static String[] menuLabels = new String[]{
            "START",
            "HIGHSCORES",
            "HELP",
            "SOUNDOFF",
            "EXIT"
    };
    /**
     * Built once from menuLabels while null. Entry 0 is swapped between the START and CONTINUE
     * texts by setMenuState.
     */
    private static String[] menuItems;
    /**
     * Milliseconds left before the player may fire again. It is set to FIRE_COOL_DOWN when the
     * player bullet hits, leaves the top of the screen, or the player dies, and the ready bullet
     * above the ship is drawn only once it is zero or below.
     */
    private static int bulletTimer;

    /**
     * Screen states.
     */
    private final static int SCREEN_MENU = 0;
    /**
     * Screen states: update moves between them and render chooses what to paint from them.
     */
    private final static int SCREEN_PLAY = 1;
    private final static int SCREEN_LEVEL_INFO = 2;
    private final static int SCREEN_GAME_OVER = 3;
    private final static int SCREEN_NEXT_LEVEL = 4;
    private final static int SCREEN_DYING = 5;
    /**
     * Written only by update, nextLevel, loseLife, pause and applyCheats. render only reads it.
     */
    private static int screenState;
    /**
     * One millisecond countdown shared by the level info, next level, dying and game over screens.
     * Each of them sets it on entry.
     */
    private static int timer;

    /**
     * Bee properties.
     */
    private final static int[] BEE_COUNT = new int[]{2, 4, 5, 6, 6};
    /**
     * Living aliens per row, reset from BEE_COUNT by nextLevel and decremented on every kill.
     * Although the reference is final, the contents change, and update uses them to decide which
     * rows may launch attacks. The rows sum to 23 aliens.
     */
    private final static int[] ALIVE_COUNT = new int[]{2, 4, 5, 6, 6};
    /**
     * Total living aliens. The level ends when a kill brings this to zero.
     */
    private static int alienAliveCount;
    /**
     * Once this many or fewer aliens remain, every row becomes eligible to attack,
     * simultaneousFire is raised to this value, and straightening aliens stop counting as
     * attackers.
     */
    private static int alienBoss = 3;
    /**
     * Points per kill by row index, so a row 0 alien is worth 150 and a row 3 or 4 alien is worth
     * 60.
     */
    private final static int[] PTS_DEAD = new int[]{150, 100, 80, 60, 60};
    /**
     * Each alien bullet slot holds a pixel x (the centre) and the y of its top edge. An x of -1
     * marks a free slot, and bulletPlayer uses the same encoding for the single player bullet.
     */
    private static int[][] bullets;
    private static int[] bulletPlayer;
    /**
     * Pixels trimmed from each side of an alien's box in hitAlien, making hits slightly harder.
     * Small screens set it to 0.
     */
    private static int MARGIN = 2;
    /**
     * Formation spacing is CELL_WIDTH + GAP_HORIZ per column. startGame replaces the cell size
     * with the first flap frame of alien type 0, and small screens shrink the gaps.
     */
    private static int CELL_WIDTH = 8;
    private static int CELL_HEIGHT = 8;
    private static int GAP_HORIZ = 10;
    private static int GAP_VERT = 4;
    /**
     * Indexed by alien type (eight types) and then by one of 16 facing frames, loaded in four
     * groups of four by file suffix. An alien's frame value indexes its row of this table while it
     * is not in the formation.
     */
    private static SpriteSet[][] alienSprites;
    /**
     * One template flap animation per alien type. initAlien gives each alien its own SpriteSet
     * copying the template's settings, so every alien animates on its own.
     */
    private static SpriteSet[] alienFlapSprites;
    private static SpriteSet bulletSprite;
    private static SpriteSet playerBulletSprite;
    private static SpriteSet alienExplodeSprite;
    private static SpriteSet lifeSprite;
    private static SpriteSet levelSprite;
    /**
     * Horizontal shift added to every home x. It moves one pixel per tick between about -swayX and
     * +swayX, with swayState 0 moving left and 1 moving right.
     */
    private static int alienSwayOffset = 0;
    private static int swayX = 0;
    private static int swayState = 0;
    /**
     * Every alien in row order, row 0 first. These are the same objects as in alienGrid, so a
     * change made through either is seen by both.
     */
    private static Alien[] alienData;
    private static Alien[][] alienGrid;
    /**
     * Scratch list of attack candidates: at most two per row across five rows, which gives 10
     * entries.
     */
    private static Alien[] sortedBees;

    /**
     * Score, lives and level.
     */
    private static int score;
    /**
     * playerLives counts spare ships shown as icons. The game ends on a hit taken when it is
     * already zero.
     */
    private static int playerLives;
    private static int currentLevel;

    /**
     * Number of ships firing simultaneously.
     */
    private static int simultaneousFire;
    /**
     * attackTimer is the milliseconds until the next launch attempt. nextLevel sets the two
     * intervals to 300 - 8 x level, and update uses them to draw a random wait.
     */
    private static long attackTimer;
    private static long fireInterval;
    private static long fireBaseInterval;

    /**
     * Random generator.
     */
    private static Random random;

    /**
     * General positioning data.
     */
    private static int screenW = 0;
    /**
     * Cached screen size in pixels, copied from GameCanvas in startGame.
     */
    private static int screenH = 0;

    /**
     * Player ship.
     */
    private static SpriteSet playerShip;
    /**
     * playerShip is drawn with mainShip's animation below it, but collisions use only the
     * playerShip box of SHIP_W by SHIP_H starting at playerY.
     */
    private static SpriteSet mainShip;
    private static SpriteSet explosionShip;
    /**
     * playerX is the ship's horizontal centre and playerY the top of playerShip. Bullets and hit
     * tests rely on both of these meanings.
     */
    private static int playerX;
    private static int playerY;
    /**
     * playerCX is half the ship width and is the lowest allowed playerX. playerR, computed in
     * startGame, is the highest.
     */
    private static int playerCX = 8;
    private static int SHIP_W = 18;
    private static int SHIP_H = 21;
    private static int playerR = 0;
    /**
     * exploding freezes play while the death animation runs. render sets explodeDone from
     * explosionShip.looped, so update respawns the player only after the animation has been
     * painted to its end.
     */
    private static boolean exploding;
    private static boolean explodeDone;

    /**
     * Background.
     */
    private static Image background;
    /**
     * Scroll offsets are 16.16 fixed point, so the pixel offset is the value shifted right by 16.
     */
    private static int bgScrollY;
    private static int bgScrollX;

    /**
     * Stars
     */
    private static int[][] stars;
    /**
     * Three groups of STARS_IN_GROUP stars, each with one speed and one colour. Star id = group x
     * 10 + j, so the stars array needs 30 rows. A speed of 70000 moves a star about 1.07 pixels
     * per tick.
     */
    private final static int[] YFACTOR = new int[]{70 * 1000, 80 * 1000, 100 * 1000};
    private final static int[] COLOURS = new int[]{0xff, 0xffff, 0xdfdfdf};
    private final static int STARS_IN_GROUP = 10;

    /**
     * Planets
     */
    private static SpriteSet[] planets;
    /**
     * The planet position is 16.16 fixed point. planetWait is the milliseconds left before a newly
     * chosen planet starts moving and is drawn.
     */
    private static int planetX, planetY;
    private static int currentPlanet;
    private static int planetWait;

    /**
     * Starts and initializes the game and the game engine.
     */
    public final void startGame() {
        // GameCanvas.barMax below is 9, which equals the number of refresh(true) calls made while
        // loading in this method.
        MenuScreen.open("gal", 9325, 2992383, 3362724, 16753942, 16747008, 16736256);
        // initialize screen state
        screenState = SCREEN_MENU;

        // Set up loading screen
        GameMidlet.canvas.refresh(false);
        // Kept so enforceSplashDelay near the end can hold the splash until its minimum time has
        // passed since loading started.
        long splashStartTime = System.currentTimeMillis();
        GameCanvas.barMax = 9;
        GameMidlet.canvas.refresh(true);

        // Load sounds
        SoundPlayer.loadSounds(new String[]{
                "gal/intro",
                "gal/new",
                "gal/blowbee",
                "gal/blow",
                "gal/shootbee",
                "gal/shoot",
                "gal/leave",
                "gal/return",
                "gal/life"
        });
        GameMidlet.canvas.refresh(true);
        // Must exist before the formation loop below, because initAlien calls random.nextInt to
        // pick each alien's starting flap frame.
        random = new Random();

        screenW = GameCanvas.screenWidth;
        screenH = GameCanvas.screenHeight;

        // Prepare life and level marker
        lifeSprite = SpriteSet.loadSprite("life");
        levelSprite = SpriteSet.loadSprite("level");

        // Set up the player position and size
        playerShip = SpriteSet.loadSprite("ship");
        // The default ship sizes are replaced by the real sprite size, and playerCX becomes half
        // the width. For an 18-pixel ship this is 9.
        SHIP_W = playerShip.width;
        playerCX = SHIP_W >> 1;
        SHIP_H = playerShip.height;
        // Animation frame names come from the config value split at ';'. A higher frameDelay holds
        // each frame for more ticks.
        mainShip = SpriteSet.loadAnimation(GameMidlet.splitString(GameMidlet.getConfig("mainship"), ';'));
        mainShip.frameDelay = 2;
        explosionShip = SpriteSet.loadAnimation(GameMidlet.splitString(GameMidlet.getConfig("explosion_ship"), ';'));
        explosionShip.frameDelay = 4;
        GameMidlet.canvas.refresh(true);

        // Set up bullets for the aliens
        bulletSprite = SpriteSet.loadSprite("bullet");
        playerBulletSprite = SpriteSet.loadAnimation(GameMidlet.splitString(GameMidlet.getConfig("bullet"), ';'));
        playerBulletSprite.frameDelay = 2;
        playerBulletSprite.reset();
        // 15 alien bullet slots of [x, y]. They become usable once nextLevel marks them free with
        // x = -1.
        bullets = new int[MAX_BULLETS][2];
        bulletPlayer = new int[2];
        alienExplodeSprite = SpriteSet.loadAnimation(GameMidlet.splitString(GameMidlet.getConfig("explosion_enemy"), ';'));
        alienExplodeSprite.frameDelay = 2;

        // Set up clipping bounds
        playerR = GameCanvas.screenWidth - playerCX;
        playerX = screenW / 2;
        // The ship sits so that playerShip and the first mainShip frame below it end exactly at
        // the bottom of the screen.
        playerY = screenH - mainShip.frameHeights[0] - playerShip.height;
        GameMidlet.canvas.refresh(true);

        // load aliens
        alienSprites = new SpriteSet[8][16];
        for (int i = 0; i < 8; i++) {
            alienSprites[i][0] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_1_lv");
            alienSprites[i][1] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_2_lv");
            alienSprites[i][2] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_3_lv");
            alienSprites[i][3] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_4_lv");

            alienSprites[i][4] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_1_up");
            alienSprites[i][5] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_2_up");
            alienSprites[i][6] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_3_up");
            alienSprites[i][7] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_4_up");

            alienSprites[i][8] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_1");
            alienSprites[i][9] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_2");
            alienSprites[i][10] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_3");
            alienSprites[i][11] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_4");

            alienSprites[i][12] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_1_dn");
            alienSprites[i][13] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_2_dn");
            alienSprites[i][14] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_3_dn");
            alienSprites[i][15] = SpriteSet.loadSprite("fly" + Integer.toString(i + 1) + "_4_dn");
        }
        GameMidlet.canvas.refresh(true);

        // Load animation for flapping wings
        alienFlapSprites = new SpriteSet[8];
        for (int i = 0; i < 8; i++) {
            alienFlapSprites[i] = SpriteSet.loadAnimation(new String[]{
                    "fly" + Integer.toString(i + 1) + "_1",
                    "fly" + Integer.toString(i + 1) + "_5",
                    "fly" + Integer.toString(i + 1) + "_1",
                    "fly" + Integer.toString(i + 1) + "_5",
                    "fly" + Integer.toString(i + 1) + "_1",
                    "fly" + Integer.toString(i + 1) + "_5",
                    "fly" + Integer.toString(i + 1) + "_1",
                    "fly" + Integer.toString(i + 1) + "_5",
                    "fly" + Integer.toString(i + 1) + "_1",
                    "fly" + Integer.toString(i + 1) + "_3",
                    "fly" + Integer.toString(i + 1) + "_1_dn",
                    "fly" + Integer.toString(i + 1) + "_3_dn",
                    "fly" + Integer.toString(i + 1) + "_1_lv",
                    "fly" + Integer.toString(i + 1) + "_3_lv",
                    "fly" + Integer.toString(i + 1) + "_1_up",
                    "fly" + Integer.toString(i + 1) + "_3_up"
            });
            alienFlapSprites[i].frameDelay = 5;
        }
        GameMidlet.canvas.refresh(true);

        // Set up bees
        sortedBees = new Alien[10];
        alienGrid = new Alien[BEE_COUNT.length][];

        // These are provisional: nextLevel recomputes swayX, FLOOR_HEIGHT and SWAY_RIGHT_BORDER
        // before any play.
        swayX = screenW;
        int count = 0;
        // Floor
        FLOOR_HEIGHT = screenH;
        SWAY_RIGHT_BORDER = screenW;
        // Rows are built from the last to the first, and each row fills its right half before its
        // left half. The array index still runs left to right, so alienData order does not depend
        // on this loop order. For row 0 of length 2, index 1 is created first and then index 0.
        for (int y = ALIVE_COUNT.length - 1; y >= 0; y--) {
            alienGrid[y] = new Alien[BEE_COUNT[y]];
            for (int i = (alienGrid[y].length >> 1); i < alienGrid[y].length; i++) {
                alienGrid[y][i] = new Alien();
                alienGrid[y][i].state = STATE_INACTIVE;
                count++;
            }
            for (int i = (alienGrid[y].length >> 1) - 1; i >= 0; i--) {
                alienGrid[y][i] = new Alien();
                alienGrid[y][i].state = STATE_INACTIVE;
                count++;
            }
            // Set up bees order
            for (int i = 0; i < alienGrid[y].length; i++) {
                // These sprite sets and flap animations are only initial choices. nextLevel
                // reassigns both for each level.
                alienGrid[y][i].sprites = alienSprites[y];

                // Depends on random and alienExplodeSprite already being set above.
                initAlien(alienFlapSprites[y], alienExplodeSprite, alienGrid[y][i]);
                alienGrid[y][i].points = PTS_DEAD[y];
                alienGrid[y][i].row = y;
            }
        }

        // Add all bees to the array
        alienData = new Alien[count];
        int l = 0;
        for (int i = 0; i < alienGrid.length; i++)
            for (int j = 0; j < alienGrid[i].length; j++, l++)
                alienData[l] = alienGrid[i][j];

        // Every alien starts alive. nextLevel resets this again at each level start.
        alienAliveCount = alienData.length;
        GameMidlet.canvas.refresh(true);

        // Runs before the sound label below is chosen, because loading restores the sound flag
        // along with the score table.
        loadGame();

        // Picks the configuration key, and menuItems turns it into text on the next line. Changing
        // the labels while menuItems already exists has no effect.
        menuLabels[3] = SoundPlayer.isEnabled() ? "SOUNDON" : "SOUNDOFF";

        // Init menu system
        if (menuItems == null) {
            // releaseResources sets menuItems to null, so a later startGame rebuilds it.
            menuItems = new String[menuLabels.length];
            for (int i = 0, n = menuItems.length; i < n; i++)
                menuItems[i] = GameMidlet.getConfig(menuLabels[i]);
        }
        MenuScreen.loadText("/gal/help.dat");
        GameMidlet.canvas.refresh(true);

        // Prepare star
        stars = new int[30][2];
        planets = new SpriteSet[PLANET_COUNT];
        planets[0] = SpriteSet.loadSprite("planet_1");
        planets[1] = SpriteSet.loadSprite("planet_2");
        planets[2] = SpriteSet.loadSprite("planet_3");
        planets[3] = SpriteSet.loadSprite("planet_4");

        // Set up sizes and drawing positions
        // The bee cell uses the same x/y-step
        CELL_WIDTH = alienFlapSprites[0].frameWidths[0];
        CELL_HEIGHT = alienFlapSprites[0].frameHeights[0];
        SPRITE_WIDTH = alienFlapSprites[0].frameWidths[0];
        SPRITE_HEIGHT = alienFlapSprites[0].frameHeights[0];
        SPRITE_WIDTH2 = SPRITE_WIDTH >> 1;
        SPRITE_HEIGHT2 = SPRITE_HEIGHT >> 1;
        EXPLOSION_X_ADJUST = alienExplodeSprite.frameWidths[0] >> 1;
        EXPLOSION_Y_ADJUST = alienExplodeSprite.frameHeights[0] >> 1;

        // Small screens
        if (GameCanvas.screenHeight < 176) {
            GAP_HORIZ = 6;
            GAP_VERT = 1;
            MARGIN = 0;

            MAX_SPEED_Y = 80 * 1000;
            SPEED_UP_Y = 3 * 500;
            SPEED_DOWN_Y = 5 * 1000;
            TURN_RATE = 5 * 1000;
            TURN_HORIZ = 2 * 1000;
        }
        // Large screens
        if (GameCanvas.screenHeight >= 320) {
            MARGIN = 2;
            MAX_SPEED_Y = 100 * 1000;
            SPEED_UP_Y = 500;
            SPEED_DOWN_Y = 5 * 1000;
            TURN_RATE = 5 * 1000;
            TURN_HORIZ = 2 * 1000;
        }
        GameMidlet.canvas.refresh(true);
        GameMidlet.canvas.refresh(false);

        // Show splash for a while
        GameMidlet.enforceSplashDelay(splashStartTime);

        // Set shared menu state and player state
        setMenuState(MENU_MAIN);
        screenState = SCREEN_MENU;

        // The intro sound is started only after loading and the splash delay have finished.
        SoundPlayer.playSound(SOUND_INTRO, 1);
    }

    /**
     * Shutdown the game engine and the game itself.
     */
    public final void releaseResources() {
        // Drops every large reference for the garbage collector. Scalar state such as score, level
        // and ALIVE_COUNT keeps its values, and startGame must run again before update or render.
        SoundPlayer.stopSound();
        SpriteSet.clear();
        planets = null;
        background = null;
        bullets = null;
        stars = null;
        alienData = null;
        mainShip = null;
        explosionShip = null;
        playerBulletSprite = null;
        bulletSprite = null;
        alienExplodeSprite = null;
        playerShip = null;
        levelSprite = null;
        lifeSprite = null;
        menuItems = null;
        random = null;
        alienGrid = null;
        bulletPlayer = null;
        alienSprites = null;
        sortedBees = null;
        alienFlapSprites = null;
        SoundPlayer.releaseSounds();
        System.gc();
    }

    /**
     * Handle screen updates and painting request.
     */
    public final void render() {
        // Paints the frame that matches the current screenState. It reads most state and changes
        // only two things: it ends explosions and latches explodeDone.
        int id;
        int x;
        int y;

        // The menu screen is drawn entirely by MenuScreen, so nothing below runs for it.
        switch (screenState) {
            case SCREEN_MENU:
                MenuScreen.paint();
                return;
            case SCREEN_PLAY:
            case SCREEN_NEXT_LEVEL:
            case SCREEN_DYING:
                // The background is tiled across the screen. The first tile starts at minus the
                // scroll pixel modulo the tile size: with bgScrollY at 10 pixels and a 100-pixel
                // image, tiles go at y = -10, 90, 190 and so on until the screen is covered.
                if (background != null) {
                    y = -((bgScrollY >> 16) % background.getHeight());
                    while (y < GameCanvas.screenHeight) {
                        x = -((bgScrollX >> 16) % background.getWidth());
                        while (x < GameCanvas.screenWidth) {
                            GameCanvas.graphics.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
                            x += background.getWidth();
                        }
                        y += background.getHeight();
                    }
                } else {
                    // Without a background image, the screen is cleared to black.
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }

                // Background stars
                id = 0;
                // Stars are drawn as single-pixel lines, with id running through all 30 stars in
                // group order to match YFACTOR and COLOURS.
                for (int i = 0; i < COLOURS.length; i++)
                    for (int j = 0; j < STARS_IN_GROUP; j++) {
                        GameCanvas.graphics.setColor(COLOURS[i]);
                        x = stars[id][0] >> 16;
                        y = stars[id][1] >> 16;
                        GameCanvas.graphics.drawLine(x, y, x, y);
                        id++;
                    }
                // Planet
                if (planetWait <= 0)
                    planets[currentPlanet].draw(planetX >> 16, planetY >> 16);

                // While exploding, the ship sprites are hidden and the explosion is drawn centred
                // on playerX and playerY.
                if (exploding) {
                    if (!explodeDone)
                        explosionShip.draw(playerX - (explosionShip.frameWidths[explosionShip.frameIndex] >> 1), playerY - (explosionShip.frameHeights[explosionShip.frameIndex] >> 1));
                    // Copies looped after every frame, so the explosion is no longer drawn once it
                    // has looped, and update sees explodeDone on its next tick.
                    explodeDone = explosionShip.looped;
                } else {
                    // Draw player position
                    playerShip.draw(playerX - playerCX, playerY);

                    // Draw main ship below it
                    mainShip.draw(playerX - (mainShip.frameWidths[mainShip.frameIndex] >> 1) - 1, playerY + playerShip.height);
                }

                // Ready bullet above the ship
                if (bulletPlayer[0] == -1 && bulletTimer <= 0 && !exploding) {
                    // The ready bullet appears only when a shot is possible: no player bullet in
                    // flight and the cooldown over.
                    bulletSprite.draw(playerX - (bulletSprite.width >> 1), playerY - bulletSprite.height);
                }

                // Draw bullets
                for (int i = 0; i < bullets.length; i++) {
                    // A free slot has x == -1, and a drawn bullet is centred horizontally on its
                    // x.
                    if (bullets[i][0] == -1)
                        continue;
                    // Adjust to center
                    bulletSprite.draw(bullets[i][0] - (bulletSprite.width >> 1), bullets[i][1]);
                }
                // Draw player bullet last
                if (bulletPlayer[0] != -1) // Adjust to center
                    playerBulletSprite.draw(bulletPlayer[0] - (playerBulletSprite.frameWidths[playerBulletSprite.frameIndex] >> 1), bulletPlayer[1]);

                // Draw aliens
                for (int i = 0; i < alienData.length; i++) {
                    // Formation aliens show their flap animation. Diving and straightening aliens
                    // show the facing frame chosen in updateAlien.
                    switch (alienData[i].state) {
                        case STATE_INACTIVE:
                            alienData[i].flap.draw(alienData[i].x - SPRITE_WIDTH2, alienData[i].y - SPRITE_HEIGHT2);
                            break;
                        case STATE_DEAD:
                            break;
                        case STATE_ATTACK:
                            alienData[i].sprites[alienData[i].frame].draw(alienData[i].x - SPRITE_WIDTH2, alienData[i].y - SPRITE_HEIGHT2);
                            break;
                        case STATE_EXPLODE:
                            alienData[i].explosion.draw(alienData[i].x - EXPLOSION_X_ADJUST, alienData[i].y - EXPLOSION_Y_ADJUST);
                            // The switch to DEAD happens here during painting, so an exploding
                            // alien stays in STATE_EXPLODE until a frame has drawn its last
                            // explosion frame.
                            if (alienData[i].explosion.looped)
                                alienData[i].state = STATE_DEAD;
                            break;
                        default:
                            alienData[i].sprites[alienData[i].frame].draw(alienData[i].x - SPRITE_WIDTH2, alienData[i].y - SPRITE_HEIGHT2);
                    }
                }

                // Append score
                GameMidlet.drawText(Integer.toString(score), 0, 0, Graphics.TOP | Graphics.LEFT);
                // Level and lives
                x = screenW - levelSprite.width;
                for (int i = 0; i < currentLevel; i++) {
                    levelSprite.draw(x, 0);
                    x -= levelSprite.width;
                }
                // One life icon per spare ship, so no icon is shown while the player is on the
                // last ship.
                x = screenW - lifeSprite.width;
                for (int i = 0; i < playerLives; i++) {
                    lifeSprite.draw(x, levelSprite.height);
                    x -= lifeSprite.width;
                }
                break;
            case SCREEN_LEVEL_INFO:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, screenW, screenH);
                String temp = GameMidlet.getConfig("LEVEL") + " " + Integer.toString(currentLevel);
                GameMidlet.drawText(temp, (screenW >> 1), (screenH >> 1) - 20, Graphics.HCENTER | Graphics.TOP);
                temp = GameMidlet.getConfig("SCORE") + " " + Integer.toString(score);
                GameMidlet.drawText(temp, (screenW >> 1), (screenH >> 1), Graphics.HCENTER | Graphics.TOP);
                // Ship icons are centred as a group with 3-pixel gaps. With a width of 176, an
                // 18-pixel ship and 4 lives, the total is 84, so the icons start at x = 46, 67, 88
                // and 109.
                for (int i = 0; i < playerLives; i++)
                    playerShip.draw(((screenW - (playerShip.width + 3) * playerLives) >> 1) + i * (playerShip.width + 3), (screenH >> 1) + 20);
                break;
            // Uses the same black background and text layout as the level info screen.
            case SCREEN_GAME_OVER:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, screenW, screenH);
                GameMidlet.drawText(GameMidlet.getConfig("GAMEOVER"), (screenW >> 1), (screenH >> 1) - 20, Graphics.HCENTER | Graphics.TOP);
                temp = GameMidlet.getConfig("SCORE") + " " + Integer.toString(score);
                GameMidlet.drawText(temp, (screenW >> 1), (screenH >> 1), Graphics.HCENTER | Graphics.TOP);
                return;
            default:
                // Other screens
                break;
        }
    }

    /**
     * Handle general tick, not suitable for painting.
     */
    public final void update() {
        // Advances the game by one tick. id is reused first as a star index, then as an attacker
        // count, then as the previous score.
        int id;

        // Each timed screen counts its timer down and then moves to the next state. The play case
        // runs player input, scrolling, bullets, attacks and collisions in that order.
        switch (screenState) {
            case SCREEN_MENU:
                // MenuScreen handles input first, and finished or cancelled then reports what the
                // user chose.
                MenuScreen.update();
                if (MenuScreen.finished) {
                    switch (menuState) {
                        case MENU_MAIN:
                        case MENU_CONTINUE:
                            // Selected indexes follow the menuLabels order: start/continue, high
                            // scores, help, sound and exit.
                            switch (MenuScreen.selected) {
                                case 0: // Start
                                    MenuScreen.initScreen(null, 0);
                                    // From the main menu this starts a new game at level 1, where
                                    // nextLevel resets lives and score. From the continue menu it
                                    // resumes play with everything as it was.
                                    if (menuState == MENU_MAIN) {
                                        SoundPlayer.stopSound();
                                        currentLevel = 1;
                                        nextLevel();
                                    } else
                                        screenState = SCREEN_PLAY;
                                    // Clears held keys so the key that confirmed the menu does not
                                    // also fire or move the ship.
                                    GameMidlet.resetKeyStates();
                                    break;
                                case 1: // High score
                                    // Switch into new state
                                    setMenuState(MENU_HIGHSCORES);
                                    break;
                                case 2: // Help
                                    // Switch into new state
                                    setMenuState(MENU_HELP);
                                    break;
                                case 3: // Toggle sound
                                    // Toggle sound flag and change label
                                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                                    menuItems[MenuScreen.selected] = GameMidlet.getConfig(SoundPlayer.isEnabled() ? "SOUNDON" : "SOUNDOFF");
                                    if (SoundPlayer.isEnabled() && menuState == MENU_MAIN)
                                        SoundPlayer.playSound(SOUND_INTRO, 1);
                                    break;
                                case 4: // Exit game
                                    // Exit from the main menu restarts the application logic. From
                                    // the continue menu it only returns to the main menu.
                                    if (menuState == MENU_MAIN) {
                                        GameMidlet.restartLogic();
                                    } else
                                        setMenuState(MENU_MAIN);
                                    break;
                            }
                            break;
                        default:
                    }
                }
                // Help and the score list return to the menu that opened them when cancelled. They
                // ignore finished.
                if (menuState == MENU_HELP || menuState == MENU_HIGHSCORES) {
                    // Exit help or highscore list and return to previous menu
                    if (MenuScreen.cancelled)
                        setMenuState(prevMenuState);
                }
                // After name entry, prevMenuState is the score list (or the main menu if the score
                // did not qualify), as set up in setMenuState.
                if (menuState == MENU_NEW_HIGHSCORE) {
                    // Exit highscore entry and return to menu
                    if (MenuScreen.cancelled || MenuScreen.finished) {
                        setMenuState(prevMenuState);
                        return;
                    }
                }
                break;
            case SCREEN_PLAY:
                // pause changes screenState, but this case still runs to its end for the current
                // tick.
                if (GameMidlet.softLeftHeld)
                    pause();

                // The ship moves 3 pixels per tick and is clamped to the range playerCX to
                // playerR. It stays still while exploding.
                if (GameMidlet.rightHeld) {
                    if (!exploding)
                        if (playerX < playerR) {
                            playerX += 3;
                            if (playerX > playerR)
                                playerX = playerR;
                        }
                } else if (GameMidlet.leftHeld) {
                    if (!exploding)
                        if (playerX > playerCX) {
                            playerX -= 3;
                            if (playerX < playerCX)
                                playerX = playerCX;
                        }
                }

                // A new shot starts at the ship's centre x with its top just above the ship, using
                // the alien bullet sprite height.
                if ((GameMidlet.fireHeld || GameMidlet.upHeld) && bulletPlayer[0] == -1 && bulletTimer <= 0) {
                    SoundPlayer.playSound(SOUND_SHOOT, 1);
                    bulletPlayer[0] = playerX;
                    bulletPlayer[1] = playerY - bulletSprite.height;
                }
                // The scroll value falls by one pixel per tick and wraps by the image height.
                // Because render draws at minus this value, the tiles move down the screen.
                if (background != null) {
                    bgScrollY -= 1 << 16;
                    if ((bgScrollY >> 16) < 0)
                        bgScrollY += background.getHeight() << 16;
                }
                // Scroll background stars
                id = 0;
                // Each star falls by its group's YFACTOR. When it passes the bottom it restarts at
                // the top with a random x.
                for (int i = 0; i < COLOURS.length; i++)
                    for (int j = 0; j < STARS_IN_GROUP; j++) {
                        stars[id][1] += YFACTOR[i];
                        if ((stars[id][1] >> 16) > GameCanvas.screenHeight) {
                            stars[id][0] = (Math.abs(random.nextInt()) % GameCanvas.screenWidth) << 16;
                            stars[id][1] = 0;
                        }
                        id++;
                    }
                // Move planets
                if (planetWait > 0)
                    planetWait -= TICK_MS;
                else {
                    // Once the current planet has moved fully below the screen, a random planet is
                    // placed just above the top and held back for 1000 ms.
                    if ((planetY >> 16) > GameCanvas.screenHeight) {
                        planetWait = 1000;
                        currentPlanet = Math.abs(random.nextInt()) % planets.length;
                        // Modulo binds before the subtraction, so x is a random pixel minus half
                        // the planet width, allowing the planet to hang partly off the left edge.
                        planetX = (Math.abs(random.nextInt()) % GameCanvas.screenWidth - (planets[currentPlanet].width >> 1)) << 16;
                        planetY = -(planets[currentPlanet].height << 16);
                    }
                    // 120000 in 16.16 moves the planet about 1.83 pixels per tick.
                    planetY += 120000;
                }

                // The cooldown counts down even while exploding, so it can already be over by the
                // time the player respawns.
                if (bulletTimer > 0)
                    bulletTimer -= TICK_MS;

                // While exploding, everything below is skipped, so aliens, bullets and attacks
                // freeze until render reports that the explosion has ended.
                if (exploding) {
                    // Respawn returns every living alien to its formation slot. Aliens that were
                    // mid-explosion become DEAD, because they were already counted as killed.
                    if (explodeDone) {
                        // Make the player reappear in his original position
                        exploding = false;
                        explodeDone = false;
                        // Kill player bullet
                        bulletPlayer[0] = -1;
                        // Set aliens to original positions
                        for (int i = 0; i < alienData.length; i++)
                            switch (alienData[i].state) {
                                case STATE_EXPLODE:
                                    alienData[i].state = STATE_DEAD;
                                    break;
                                case STATE_DEAD:
                                    break;
                                default:
                                    alienData[i].state = STATE_INACTIVE;
                                    // The home x plus the current sway offset matches where
                                    // updateAlien keeps inactive aliens.
                                    alienData[i].x = alienData[i].homeX + alienSwayOffset;
                                    alienData[i].y = alienData[i].homeY;
                                    alienData[i].frame = 0;
                            }
                    }
                    break;
                }

                // Update player bullets
                if (bulletPlayer[0] >= 0) {
                    // Move upwards on screen for player bullet
                    bulletPlayer[1] -= 8;
                    // The player bullet travels 8 pixels per tick. Leaving the top frees it and
                    // starts the fire cooldown, exactly as a hit does.
                    if (bulletPlayer[1] < 0) {
                        bulletPlayer[0] = -1;
                        bulletTimer = FIRE_COOL_DOWN;
                    }
                }

                // Alien bullets fall 4 pixels per tick. A hit tests only the bullet's x against
                // the ship width and its top against playerY.
                for (int i = 0; i < bullets.length; i++) {
                    if (bullets[i][0] < 0)
                        continue;
                    // Move downwards on screen for aliens
                    bullets[i][1] += 4;
                    // Check if bullet has hit player
                    if (bullets[i][1] >= playerY &&
                            bullets[i][0] >= playerX - playerCX &&
                            bullets[i][0] <= playerX + playerCX) {
                        // We hit the player
                        bullets[i][0] = -1;
                        // loseLife frees every alien bullet, including the rest of this loop's
                        // slots, so the loop then only skips them.
                        loseLife();
                        // Skip the clipping check
                        continue;
                    }
                    // Bullets below the screen are freed so their slot can be reused.
                    if (bullets[i][1] > GameCanvas.screenHeight) {
                        // Bullet left clipping area, kill it
                        bullets[i][0] = -1;
                    }
                }

                // Ping-pong sway: with swayX 18, the offset falls to -19, turns, rises to 19 and
                // turns again.
                switch (swayState) {
                    case 0:
                        alienSwayOffset--;
                        if (-alienSwayOffset > swayX)
                            swayState = 1;
                        break;
                    case 1:
                        alienSwayOffset++;
                        if (alienSwayOffset > swayX)
                            swayState = 0;
                }

                // Count the aliens that are currently attacking
                id = 0;
                // Counts aliens that are currently attacking. ATTACK and RETURN always count,
                // while STRAIGHTEN counts only while more than alienBoss aliens remain, so in the
                // final stage a returning alien does not hold back new attacks.
                for (int i = 0; i < alienData.length; i++) {
                    switch (alienData[i].state) {
                        case STATE_INACTIVE:
                        case STATE_EXPLODE:
                        case STATE_DEAD:
                            break;
                        case STATE_STRAIGHTEN:
                            // alienBoss is 3 here, so with 3 or fewer aliens left, straightening
                            // aliens are not counted.
                            if (alienAliveCount > alienBoss)
                                id++;
                            break;
                        default:
                            id++;
                    }
                }

                // Handle firing and collision detection
                attackTimer -= TICK_MS;
                // A launch is tried only when fewer aliens are attacking than simultaneousFire
                // allows and the random wait has expired.
                if (id < simultaneousFire && attackTimer <= 0) {
                    // From this point on, the level lets 3 aliens attack at once, until nextLevel
                    // resets simultaneousFire.
                    if (alienAliveCount <= alienBoss) {
                        // Make all remaining bees fire
                        simultaneousFire = alienBoss;
                    }
                    // The return value is discarded; the call only advances the generator.
                    random.nextInt();
                    // Prepare list of bees that may attack:
                    // the leftmost and rightmost living bee of each allowed row
                    int count = 0;
                    // Row 0 (the top row) may attack only when at most alienBoss aliens are left
                    // or rows 1 to 4 are all dead.
                    if (alienAliveCount <= alienBoss ||
                            (ALIVE_COUNT[1] == 0 && ALIVE_COUNT[2] == 0 &&
                                    ALIVE_COUNT[3] == 0 && ALIVE_COUNT[4] == 0)) {
                        for (int i = 0; i < BEE_COUNT[0]; i++)
                            // Internal condition to check live state
                            if (alienGrid[0][i].state != STATE_DEAD && alienGrid[0][i].state != STATE_EXPLODE) {
                                sortedBees[0] = alienGrid[0][i];
                                count++;
                                break;
                            }
                        for (int i = BEE_COUNT[0] - 1; i >= 0; i--)
                            // Internal condition to check live state
                            if (alienGrid[0][i].state != STATE_DEAD && alienGrid[0][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[0][i];
                                count++;
                                break;
                            }
                    }
                    // Row 1 becomes eligible in the final stage or once rows 2 to 4 are all gone.
                    if (alienAliveCount <= alienBoss ||
                            (ALIVE_COUNT[2] == 0 && ALIVE_COUNT[3] == 0 && ALIVE_COUNT[4] == 0)) {
                        for (int i = 0; i < BEE_COUNT[1]; i++)
                            // Internal condition to check live state
                            if (alienGrid[1][i].state != STATE_DEAD && alienGrid[1][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[1][i];
                                count++;
                                break;
                            }
                        for (int i = BEE_COUNT[1] - 1; i >= 0; i--)
                            // Internal condition to check live state
                            if (alienGrid[1][i].state != STATE_DEAD && alienGrid[1][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[1][i];
                                count++;
                                break;
                            }
                    }
                    // Row 2 becomes eligible as soon as row 3 or row 4 has lost any alien.
                    if (ALIVE_COUNT[3] < BEE_COUNT[3] || ALIVE_COUNT[4] < BEE_COUNT[4]) {
                        for (int i = 0; i < BEE_COUNT[2]; i++)
                            // Internal condition to check live state
                            if (alienGrid[2][i].state != STATE_DEAD && alienGrid[2][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[2][i];
                                count++;
                                break;
                            }
                        for (int i = BEE_COUNT[2] - 1; i >= 0; i--)
                            // Internal condition to check live state
                            if (alienGrid[2][i].state != STATE_DEAD && alienGrid[2][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[2][i];
                                count++;
                                break;
                            }
                    }
                    // Prepare all leftmost and rightmost bees of the front rows
                    for (int j = 3; j <= 4; j++) {
                        // Rows 3 and 4, the lowest two, always supply their outermost living
                        // aliens.
                        for (int i = 0; i < BEE_COUNT[j]; i++)
                            // Internal condition to check live state
                            if (alienGrid[j][i].state != STATE_DEAD && alienGrid[j][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[j][i];
                                count++;
                                break;
                            }
                        for (int i = BEE_COUNT[j] - 1; i >= 0; i--)
                            // Internal condition to check live state
                            if (alienGrid[j][i].state != STATE_DEAD && alienGrid[j][i].state != STATE_EXPLODE) {
                                sortedBees[count] = alienGrid[j][i];
                                count++;
                                break;
                            }
                    }
                    // Check if any bees are ready
                    if (count > 0) {
                        // The low 4 random bits r map to (count - 1) x (r + 1) >> 4. With 10
                        // candidates, r = 0 gives 0 and r = 15 gives 9, so the choice covers the
                        // whole list.
                        int rand = (count - 1) * ((random.nextInt() & 0xf) + 1) >> 4;
                        if (rand < 0)
                            rand = 0;
                        if (rand > (count - 1))
                            rand = count - 1;
                        // Only an alien sitting in formation is launched. If the pick is already
                        // diving or straightening, nothing launches this round, but the wait below
                        // is still restarted.
                        if (sortedBees[rand].state == STATE_INACTIVE) {
                            SoundPlayer.playSound(SOUND_LEAVE, 1);
                            sortedBees[rand].state = STATE_ATTACK;
                            // The position and the frame move into 16.16 fixed point. The alien
                            // first rises at about 1.5 pixels per tick and moves one pixel per
                            // tick outward: left for direction 0, right for direction 1.
                            sortedBees[rand].fixedX = sortedBees[rand].x << 16;
                            sortedBees[rand].fixedY = sortedBees[rand].y << 16;
                            sortedBees[rand].fixedFrame = sortedBees[rand].frame << 16;
                            // updateAlien adds 5000 per tick until speedY reaches 100000, so the
                            // opening arc lasts 40 ticks.
                            sortedBees[rand].speedY = -100000;
                            switch (sortedBees[rand].direction) {
                                case 0:
                                    sortedBees[rand].speedX = -65536;
                                    break;
                                case 1:
                                    sortedBees[rand].speedX = 65536;
                                    break;
                            }
                            // Do a loop or not?
                            if ((random.nextInt() & 3) == 0)
                                sortedBees[rand].loopMode = 1;
                            else
                                sortedBees[rand].loopMode = 0;
                            // Each launched alien gets BETWEEN_SHOTS shots, which depends on the
                            // level.
                            sortedBees[rand].shotsLeft = BETWEEN_SHOTS;
                        }
                    }
                    // The top 8 random bits u give a wait of fireBaseInterval + fireInterval x (u
                    // + 1) / 256. At level 1 both intervals are 292, giving 293 to 584 ms.
                    attackTimer = fireBaseInterval + (fireInterval * ((random.nextInt() >>> 24) + 1) >>> 8);
                }

                // Update all bees
                for (int i = 0; i < alienData.length; i++)
                    updateAlien(alienData[i]);

                // Check hits and player bees collisions
                for (int i = 0; i < alienData.length; i++) {
                    // Check if this bee hit the player
                    // or if a bullet hit it, then destroy it
                    if (alienData[i].state == STATE_EXPLODE ||
                            alienData[i].state == STATE_DEAD)
                        continue;
                    // Handle player bullet
                    if (bulletPlayer[0] >= 0) {
                        // An alien already in EXPLODE or DEAD was skipped above. hitAlien itself
                        // sets the alien to explode and plays the sound.
                        if (hitAlien(bulletPlayer[0], bulletPlayer[1],
                                bulletSprite.width, bulletSprite.height, alienData[i])) {
                            // The alien was destroyed by the player bullet
                            // Recalc highscore and extra life
                            id = score;
                            // The score before the kill is kept in id, so the extra life is
                            // granted only on the kill that first crosses 5000. The life sound
                            // plays even when lives are already at MAX_LIVES.
                            score += alienData[i].points;
                            if (id < SCORE_FOR_LIFE && score >= SCORE_FOR_LIFE) {
                                if (playerLives < MAX_LIVES)
                                    playerLives++;
                                SoundPlayer.playSound(SOUND_LIFE, 1);
                            }
                            // Bullet disappeared
                            bulletPlayer[0] = -1;
                            bulletTimer = FIRE_COOL_DOWN;
                            // Decrease this type of bees
                            ALIVE_COUNT[alienData[i].row]--;
                            // Decrease number of aliens
                            alienAliveCount--;
                            // Player completed the level
                            if (alienAliveCount == 0) {
                                // Returning here skips the remaining collision checks. The next
                                // level starts after 700 ms.
                                screenState = SCREEN_NEXT_LEVEL;
                                timer = 700;
                                return;
                            }
                        }
                    }
                    // Handle player if bee hit him
                    if (hitAlien(playerX - playerCX, playerY, SHIP_W, SHIP_H, alienData[i])) {
                        // The alien was destroyed by the player ship
                        // Recalc highscore and extra life
                        id = score;
                        // Ramming awards the kill points as well as costing the player a life.
                        score += alienData[i].points;
                        if (id < SCORE_FOR_LIFE && score >= SCORE_FOR_LIFE) {
                            if (playerLives < MAX_LIVES)
                                playerLives++;
                            SoundPlayer.playSound(SOUND_LIFE, 1);
                        }
                        // Decrease this type of bees
                        ALIVE_COUNT[alienData[i].row]--;
                        // Decrease number of aliens
                        alienAliveCount--;
                        // Remove a life for the player
                        loseLife();
                        // If the ramming hit was the player's last life, loseLife has already set
                        // SCREEN_DYING, so the level is not marked complete.
                        if (alienAliveCount == 0 && screenState == SCREEN_PLAY) {
                            // Player completed this level
                            screenState = SCREEN_NEXT_LEVEL;
                            timer = 700;
                        }
                        // Stops checking once no aliens remain, whatever screen state was chosen.
                        if (alienAliveCount == 0)
                            return;
                    }
                }
                break;
            case SCREEN_LEVEL_INFO:
                // Shows the level screen until LEVEL_DELAY has run out, then play starts.
                if (timer > 0) {
                    timer -= GameMidlet.tickMs;
                    return;
                }
                // Gameplay resumes on the next tick with the formation that nextLevel prepared.
                screenState = SCREEN_PLAY;
                return;
            case SCREEN_GAME_OVER:
                // After GAME_OVER_DELAY, control goes to the menu via the new high score state,
                // which decides between name entry and the score list.
                if (timer > 0) {
                    timer -= GameMidlet.tickMs;
                    return;
                }
                // screenState is set before setMenuState, so the menu is painted from the next
                // frame.
                screenState = SCREEN_MENU;
                setMenuState(MENU_NEW_HIGHSCORE);
                return;
            case SCREEN_NEXT_LEVEL:
                // The 700 ms pause after the last kill lets the final explosion play.
                if (timer > 0) {
                    timer -= GameMidlet.tickMs;
                    return;
                }
                // The level is incremented before nextLevel, which ends the game at the high score
                // entry after level LEVEL_MAX.
                currentLevel++;
                nextLevel();
                return;
            case SCREEN_DYING:
                // The explosion keeps animating, since render draws the play field in
                // SCREEN_DYING.
                if (timer > 0) {
                    timer -= GameMidlet.tickMs;
                    return;
                }
                // Dying hands over to the game over text for GAME_OVER_DELAY.
                screenState = SCREEN_GAME_OVER;
                timer = GAME_OVER_DELAY;
                return;
            default:
                break;
        }
    }

    /**
     * Kill the player, reduce lives and show death animation.
     * Called if an alien bullet hits the player or an alien bee or butterfly touches him.
     */
    private static void loseLife() {
        // Animation of dying player
        exploding = true;
        // Clear explode flag
        explodeDone = false;
        // Init explosion ship
        explosionShip.reset();
        // Kill player bullet
        bulletPlayer[0] = -1;
        // Disappear alien bullets
        for (int i = 0; i < bullets.length; i++)
            bullets[i][0] = -1;
        // Temporarily disable player bullet
        bulletTimer = FIRE_COOL_DOWN;
        // Lives count spare ships: starting with 4, the player survives four hits, and the fifth,
        // taken at zero, ends the game.
        SoundPlayer.playSound(SOUND_BLOW, 1);

        // Out of lives
        if (playerLives == 0) {
            // Set game over
            screenState = SCREEN_DYING;
            // During these 700 ms update does nothing else, while render still draws the
            // explosion.
            timer = 700;
            return;
        }
        // Reduce lives otherwise
        playerLives--;
    }

    /**
     * Initialize next level or a first level
     */
    private void nextLevel() {
        // Any playing sound is stopped first so the new level sound is heard.
        SoundPlayer.stopSound();
        SoundPlayer.playSound(SOUND_NEW, 1);
        // Level 1 is the only level that resets lives and score, which makes it the start of a new
        // game.
        if (currentLevel == 1) {
            playerLives = START_LIVES;
            score = START_SCORE;
        }
        // Clearing level 20 goes straight to high score handling, without a level screen.
        if (currentLevel > LEVEL_MAX) {
            screenState = SCREEN_MENU;
            setMenuState(MENU_NEW_HIGHSCORE);
            return;
        }

        // Difficulty rises with the level. At level 1: 1 attacker at a time, intervals of 292 ms
        // and 2 shots per dive. At level 20: 11 attackers, 140 ms and 7 shots.
        simultaneousFire = (currentLevel >> 1) + NR_BEES;
        attackTimer = 0;
        fireInterval = 300 - (currentLevel << 3);
        fireBaseInterval = 300 - (currentLevel << 3);

        // Make the player reappear in his original position
        exploding = false;
        explodeDone = false;
        // BETWEEN_SHOTS is level / 4 + 2, so it grows by one every fourth level.
        BETWEEN_SHOTS = (currentLevel >> 2) + 2;

        // Show the level message for a while
        screenState = SCREEN_LEVEL_INFO;
        timer = LEVEL_DELAY;
        // The mainShip animation restarts from its first frame.
        mainShip.reset();

        // Clear alien bullets
        for (int i = 0; i < bullets.length; i++)
            bullets[i][0] = -1;
        // Kill player bullet
        bulletPlayer[0] = -1;

        // Determine dimensions of formation
        for (int i = 0; i < alienData.length; i++)
            alienData[i].state = STATE_INACTIVE;
        // Every alien is revived and all counters are restored. Positions and sprites are set in
        // the loop below.
        alienAliveCount = alienData.length;
        for (int i = 0; i < ALIVE_COUNT.length; i++)
            ALIVE_COUNT[i] = BEE_COUNT[i];
        // The bottom row's y is rows x (CELL_HEIGHT + GAP_VERT) + 4. Each row above is CELL_WIDTH
        // + GAP_VERT higher. With 13 x 12 cells and a gap of 4, the rows sit at 84, 67, 50, 33 and
        // 16 for rows 4 down to 0.
        int marginY = (BEE_COUNT.length) * (CELL_HEIGHT + GAP_VERT) + 4;

        // Set up grid and sway areas
        swayX = screenW;
        // Floor
        FLOOR_HEIGHT = screenH;
        // swayX starts at the screen width and is lowered in the loop to the smallest left-half x
        // minus SPRITE_WIDTH.
        SWAY_RIGHT_BORDER = screenW;
        // Each row places its right half from the centre outward, then its left half from the
        // centre outward. Row 0 uses its own spacing based on the length of row 1.
        for (int y = ALIVE_COUNT.length - 1; y >= 0; y--) {
            int xpos;
            if (y == 0)
                xpos = (screenW - (CELL_WIDTH << 1)) >> 1;
            else
                xpos = (screenW + CELL_WIDTH + GAP_HORIZ) >> 1;
            // Set up bees
            for (int i = 0; i < alienGrid[y].length; i++) {
                // Graphic set changes with the level
                alienGrid[y][i].sprites = alienSprites[(7 - y + (currentLevel - 1)) & 7];
                // initAlien gives each alien fresh flap and explosion animations, restarting any
                // explosion left from the previous level.
                initAlien(alienFlapSprites[(7 - y + (currentLevel - 1)) & 7],
                        alienExplodeSprite, alienGrid[y][i]);
            }
            int fill;
            // With a 176-pixel screen, 13-pixel cells and a gap of 10, a six-alien row puts
            // indexes 3, 4 and 5 at x = 99, 122 and 145, facing right with direction 1.
            for (int i = (alienGrid[y].length >> 1); i < alienGrid[y].length; i++) {
                alienGrid[y][i].x = xpos;
                alienGrid[y][i].y = marginY;
                alienGrid[y][i].homeX = xpos;
                alienGrid[y][i].homeY = marginY;
                alienGrid[y][i].direction = 1;
                if (y == 0)
                    xpos += CELL_WIDTH << 1;
                else
                    xpos += CELL_WIDTH + GAP_HORIZ;
            }
            // For rows 1 to 4, the left half starts half a step left of the centre: 88 - 11 = 77
            // in the example, mirroring the right half's 99.
            if (y == 0)
                xpos = (screenW >> 1) + alienGrid[1].length * (CELL_WIDTH + GAP_HORIZ) / 4;
            else
                xpos = (screenW >> 1) - ((CELL_WIDTH >> 1) + (GAP_HORIZ >> 1));
            // Continuing the example, indexes 2, 1 and 0 land at 77, 54 and 31 with direction 0,
            // so that they dive to the left.
            for (int i = (alienGrid[y].length >> 1) - 1; i >= 0; i--) {
                alienGrid[y][i].x = xpos;
                alienGrid[y][i].y = marginY;
                alienGrid[y][i].homeX = xpos;
                // In the example the leftmost slot at 31 gives 31 - 13 = 18, so the formation
                // sways about 19 pixels each way and stays on screen.
                fill = xpos - SPRITE_WIDTH;
                if (swayX > fill)
                    swayX = fill;
                alienGrid[y][i].homeY = marginY;
                alienGrid[y][i].direction = 0;
                if (y == 0)
                    xpos -= ((alienGrid[1].length * (CELL_WIDTH + GAP_HORIZ)) >> 1);
                else
                    xpos -= CELL_WIDTH + GAP_HORIZ;
            }
            // Rows are stepped by CELL_WIDTH, matching the spacing in the marginY comment above.
            marginY -= CELL_WIDTH + GAP_VERT;
        }

        // Load new background
        background = null;
        // The old image is released before the next one is loaded, so both are not held at once.
        // Backgrounds cycle through 1, 2 and 3 by level.
        System.gc();
        background = GameMidlet.loadImage("/gal/" + (((currentLevel - 1) % 3) + 1));

        // Scrolling restarts at the top of the new image.
        bgScrollY = 0;
        bgScrollX = 0;
        // Stars are scattered over the whole screen so the field is full from the first frame.
        for (int i = stars.length - 1; i >= 0; i--) {
            stars[i][0] = (Math.abs(random.nextInt()) % GameCanvas.screenWidth) << 16;
            stars[i][1] = (Math.abs(random.nextInt()) % GameCanvas.screenHeight) << 16;
        }
        // Each level starts with planet 0 just above the screen and no wait, so it begins to move
        // at once.
        currentPlanet = 0;
        planetX = (Math.abs(random.nextInt()) % GameCanvas.screenWidth) << 16;
        planetY = -(planets[currentPlanet].height << 16);
        planetWait = 0;
    }

    /**
     * Set current menu state, does initialization of the menu and
     * highscore list.
     *
     * @param state new menu state
     */
    private final static void setMenuState(final int state) {
        // The old state is stored first, so the cases below can still redirect prevMenuState.
        prevMenuState = menuState;
        menuState = state;
        // Initialize menus and highscore system
        switch (menuState) {
            // The main and continue menus share menuItems, differing only in the text of entry 0.
            case MENU_MAIN:
                menuItems[0] = GameMidlet.getConfig("START");
                MenuScreen.initScreen(menuItems, MenuScreen.MODE_SELECTION);
                break;
            case MENU_CONTINUE:
                menuItems[0] = GameMidlet.getConfig("CONTINUE");
                MenuScreen.initScreen(menuItems, MenuScreen.MODE_SELECTION);
                break;
            case MENU_HELP:
                MenuScreen.initScreen(null, MenuScreen.MODE_HELP);
                break;
            case MENU_HIGHSCORES:
                // Stops the score list from returning to name entry once that entry has ended.
                if (prevMenuState == MENU_NEW_HIGHSCORE)
                    prevMenuState = MENU_MAIN;
                MenuScreen.initScreen(null, MenuScreen.MODE_SCORES);
                break;
            case MENU_NEW_HIGHSCORE:
                // A qualifying score opens name entry, which then leads to the score list. Any
                // other score shows the list at once and then goes back to the main menu.
                if (MenuScreen.isHighScore(score)) {
                    prevMenuState = MENU_HIGHSCORES;
                    MenuScreen.initScreen(null, MenuScreen.MODE_ENTERNAME);
                } else {
                    // menuState is overwritten after the switch value was taken, so update treats
                    // this as a plain score list.
                    prevMenuState = MENU_MAIN;
                    menuState = MENU_HIGHSCORES;
                    MenuScreen.initScreen(null, MenuScreen.MODE_SCORES);
                }
                break;
            default:
        }
        // Clears held keys after every menu change so one key press does not act twice.
        GameMidlet.resetKeyStates();
    }

    /**
     * Soft key press: pause the game and show the continue menu.
     */
    public final void pause() {
        // The flag is cleared so one soft key press pauses only once.
        GameMidlet.softLeftHeld = false;
        // Only playing and level transition screens can pause. Menu, dying and game over screens
        // ignore the key.
        switch (screenState) {
            case SCREEN_PLAY:
            case SCREEN_LEVEL_INFO:
            case SCREEN_NEXT_LEVEL:
                setMenuState(MENU_CONTINUE);
                screenState = SCREEN_MENU;
        }
    }

    /**
     * Get current screen state.
     * @return current user-defined screen state
     */
    public final int getState() {
        // Returns one of the SCREEN_ constants.
        return screenState;
    }

    /**
     * Handle cheat codes: maximum lives and forcing the next level.
     */
    public final void applyCheats() {
        // The first flag sets lives to the maximum. The second jumps to the next level screen,
        // which advances the level once its timer runs out.
        if (GameMidlet.cheatMatch1)
            playerLives = MAX_LIVES;
        if (GameMidlet.cheatMatch2)
            screenState = SCREEN_NEXT_LEVEL;
    }

    /**
     * Save game.
     */
    public final void saveGame() {
        // Writes the sound flag and the score table into record 1 of the store, adding the record
        // when the store is empty.
        RecordStore store = null;
        try {
            MenuScreen.initScores();
            int[] scores = MenuScreen.scores;
            String[] names = MenuScreen.names;
            boolean sound = SoundPlayer.isEnabled();
            // The store is created on first use because of the true argument.
            store = RecordStore.openRecordStore("gal", true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeBoolean(sound);
            // DataOutputStream.write stores only the low byte of the count, and loadGame reads it
            // back with read(), so the table is read back correctly only while it has at most 255
            // entries.
            ds.write(names.length);
            for (int i = 0; i < names.length; i++) {
                ds.writeUTF(names[i]);
                ds.writeInt(scores[i]);
            }
            // The layout is a boolean, one count byte, then a UTF name and an int score for each
            // entry.
            byte[] data = bs.toByteArray();
            // Always use the first record
            if (store.getNumRecords() != 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            // The stream is closed after the store, but the bytes were already copied into the
            // record.
            store.closeRecordStore();
            ds.close();
            System.gc();
        } catch (Exception ex) {
            // If opening failed, store is still null, and the exception from this close is
            // absorbed by the inner catch.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Load stored game if available.
     */
    private static void loadGame() {
        // Reads back the layout written by saveGame. Without a record, MenuScreen's own table is
        // kept and sound stays off.
        try {
            MenuScreen.initScores();
            int[] scores = MenuScreen.scores;
            String[] names = MenuScreen.names;

            // Sound defaults to off whenever no record exists or reading fails.
            boolean sound = false;
            try {
                // Opening with true creates an empty store on first run, so the record count check
                // decides whether anything is read.
                RecordStore store = RecordStore.openRecordStore("gal", true);
                if (store.getNumRecords() != 0) {
                    DataInputStream ds = new DataInputStream(
                            new ByteArrayInputStream(store.getRecord(1)));
                    sound = ds.readBoolean();
                    // The count is read as an unsigned byte and sizes both arrays before the
                    // entries are read.
                    int count = ds.read();
                    scores = new int[count];
                    names = new String[scores.length];
                    for (int i = 0; i < count; i++) {
                        names[i] = ds.readUTF();
                        scores[i] = ds.readInt();
                    }
                    ds.close();
                }
                store.closeRecordStore();
                System.gc();
            } catch (Exception ex) {
            }
            // The table is handed to MenuScreen even when nothing was read, which then passes on
            // its own arrays unchanged.
            MenuScreen.setScores(names, scores);
            SoundPlayer.setEnabled(sound);
        } catch (Exception ex) {
        }
    }

    /**
     * Get the dedicated RMS name of this game.
     *
     * @return "gal"
     */
    public final String getStoreName() {
        // Matches the store name that saveGame and loadGame open.
        return "gal";
    }

    /**
     * Check if player hit alien.
     *
     * @return true if alien was hit, false otherwise
     */
    private static boolean hitAlien(final int bulletX, final int bulletY, final int bulletWidth,
                                    final int bulletHeight, final Alien alien) {
        // Builds the alien's top-left corner from its centre, then tests the rectangles for
        // overlap after shrinking the alien box by MARGIN on each side. With a centre of (50, 40),
        // a 13 x 12 sprite and MARGIN 2, the tested box is x 46 to 55 and y 36 to 44.
        int x = alien.x - SPRITE_WIDTH2;
        int y = alien.y - SPRITE_HEIGHT2;

        // Check alien sprite against player bullet
        if (y + SPRITE_HEIGHT - MARGIN < bulletY)
            return false;
        // Each early return rejects one separating side. Edges that merely touch still count as a
        // hit.
        if (y + MARGIN > bulletY + bulletHeight)
            return false;
        if (x + SPRITE_WIDTH - MARGIN < bulletX)
            return false;
        if (x + MARGIN > bulletX + bulletWidth)
            return false;
        // Bee hit if we reach this point
        SoundPlayer.playSound(SOUND_BLOW_BEE, 1);
        // A hit changes the alien's state and restarts its explosion, so callers must skip aliens
        // that are already exploding or dead, as update does.
        alien.state = STATE_EXPLODE;
        alien.explosion.reset();
        return true;
    }

    /**
     * Init alien sprite for flap and explode.
     */
    private static void initAlien(final SpriteSet flap, final SpriteSet explode, final Alien alien) {
        // Each alien gets its own SpriteSet copying the template's frame names and timing, so
        // frame positions are not shared between aliens.
        alien.flap = new SpriteSet(true);
        alien.flap.frameNames = flap.frameNames;
        alien.flap.looped = flap.looped;
        alien.flap.frameDelay = flap.frameDelay;
        alien.flap.animating = flap.animating;
        alien.flap.reset();
        // Masking to 16 bits keeps the value non-negative before the modulo, so each alien starts
        // its flap at a random frame and the formation does not flap in step.
        alien.flap.frameIndex = (random.nextInt() & 0xffff) % alien.flap.frameNames.length;
        // The explosion copy is reset here and again in hitAlien before it is shown.
        alien.explosion = new SpriteSet(true);
        alien.explosion.frameNames = explode.frameNames;
        alien.explosion.looped = explode.looped;
        alien.explosion.frameDelay = explode.frameDelay;
        alien.explosion.animating = explode.animating;
        alien.explosion.reset();
    }

    /**
     * Update and animate alien's attacking behaviour.
     */
    private static void updateAlien(final Alien alien) {
        int dx, dy;
        int alpha;

        // Moves one alien for one tick according to its state. The attack arc is followed by a
        // dive toward the player, and the alien then returns to its slot from the top of the
        // screen.
        switch (alien.state) {
            case STATE_INACTIVE:
                // Formation members just follow their home slot plus the shared sway.
                alien.x = alien.homeX + alienSwayOffset;
                alien.y = alien.homeY;
                break;
            case STATE_ATTACK:
                // The opening arc: speedY climbs from -100000 by 5000 per tick. The frame turns by
                // 20000/65536 per tick, so about 12 frames over the 40-tick arc.
                if (alien.speedY < 100000) {
                    alien.speedY += 5000;
                    alien.fixedX += alien.speedX;
                    alien.fixedY += alien.speedY;
                    alien.x = alien.fixedX >> 16;
                    alien.y = alien.fixedY >> 16;
                    // Also change frame
                    switch (alien.direction) {
                        case 0:
                            alien.fixedFrame -= 20000;
                            break;
                        case 1:
                            alien.fixedFrame += 20000;
                            break;
                    }
                    // The unsigned shift keeps the index within 0 to 15 even after fixedFrame goes
                    // negative for direction 0, because 65536 is a multiple of 16.
                    alien.frame = (alien.fixedFrame >>> 16) % 16;
                    break;
                }
                // Change state
                alien.state = STATE_RETURN;
                // Once the arc ends, the alien aims at the bottom of the screen.
                alien.targetY = FLOOR_HEIGHT;
                // Look for player position
                switch (alien.direction) {
                    case 0:
                        // In front of player position
                        alien.targetX = playerX - (SHIP_W * ((random.nextInt() & 0xf) + 1) >>> 4);
                        break;
                    case 1:
                        // In front of player position
                        alien.targetX = playerX + (SHIP_W * ((random.nextInt() & 0xf) + 1) >>> 4);
                        break;
                }
                // The target is kept at least one sprite width away from both screen edges.
                if (alien.targetX < SPRITE_WIDTH) alien.targetX = SPRITE_WIDTH;
                if (alien.targetX > SWAY_RIGHT_BORDER - SPRITE_WIDTH) alien.targetX = SWAY_RIGHT_BORDER - SPRITE_WIDTH;

                // Define speed of dive depending on direction
                if (Math.abs(alien.targetX - alien.x) > Math.abs(alien.targetY - alien.y)) {
                    // When the horizontal distance is larger, x moves 2 pixels per tick and speedY
                    // becomes dy x 65536 / |dx|. For example, from (40, 100) to (120, 176), speedY
                    // = 76 x 65536 / 80 = 62259.
                    if (alien.targetX > alien.x)
                        alien.speedX = 0x20000;
                    else
                        alien.speedX = -0x20000;
                    // The divisor is non-zero, because this branch requires |dx| to exceed |dy|.
                    alien.speedY = ((alien.targetY - alien.y) << 16) / Math.abs(alien.targetX - alien.x);
                }
                else {
                    // Otherwise y moves 2 pixels per tick toward the target, and speedX gets the
                    // matching share. With dx 20 and dy 76, speedX = 20 x 65536 x 2 / 76 = 34492.
                    if (alien.targetY > alien.y)
                        alien.speedY = 2;
                    else
                        alien.speedY = -2;

                    // speedY is still the plain value 2 or -2 here, so it is multiplied in before
                    // being shifted to 16.16 on the next line.
                    alien.speedX = ((alien.targetX - alien.x) << 16) * alien.speedY / (alien.targetY - alien.y);
                    alien.speedY <<= 16;
                }

                // Result in 16.16 fixed
                alien.fixedX = alien.x << 16;
                // The fixed-point position restarts from the current whole-pixel position.
                alien.fixedY = alien.y << 16;
                break;
            case STATE_RETURN:
                // Extra speed adjusters if looping
                if (alien.loopMode > 0) {
                    // Loop mode 1 turns the dive into an upward swing: speedY falls until it is
                    // below -MAX_SPEED_Y, then mode 2 refills the shots and accelerates the alien
                    // back down by SPEED_UP_Y per tick.
                    switch (alien.loopMode) {
                        case 1:
                            // Looping, up then down
                            if (alien.speedY > 0)
                                alien.speedY -= SPEED_UP_Y;
                            else
                                alien.speedY -= SPEED_DOWN_Y;
                            // With MAX_SPEED_Y at 100000, phase 1 ends once the alien rises faster
                            // than about 1.53 pixels per tick.
                            if (alien.speedY < -MAX_SPEED_Y) {
                                alien.loopMode = 2;
                                alien.shotsLeft = BETWEEN_SHOTS;
                            }
                            break;
                        case 2:
                            // In mode 2, speedY keeps growing with no limit until the alien
                            // reaches the floor.
                            alien.speedY += SPEED_UP_Y;
                    }
                }
                // Both speeds are 16.16, and they are added before the integer position is
                // refreshed below.
                alien.fixedX += alien.speedX;
                alien.fixedY += alien.speedY;

                // Distance to the player
                dx = playerX - alien.x;
                // dx and dy are measured from the position before this tick's move.
                dy = playerY - alien.y;

                // Result in 16.16 fixed
                alien.x = alien.fixedX >> 16;
                alien.y = alien.fixedY >> 16;

                // Horizontal steering toward the player is skipped during loop phase 1. speedX has
                // no upper limit.
                if (alien.loopMode != 1) {
                    // Moving away from the player turns the alien back with TURN_RATE. Already
                    // moving toward the player speeds it up with TURN_HORIZ.
                    if (dx < 0 && alien.speedX > 0) {
                        alien.speedX -= TURN_RATE;
                    } else if (dx > 0 && alien.speedX < 0) {
                        alien.speedX += TURN_RATE;
                    } else if (dx < 0) {
                        alien.speedX -= TURN_HORIZ;
                    } else if (dx > 0)
                        alien.speedX += TURN_HORIZ;
                }

                // Verify alien within screen bounds
                if (alien.x < 0)
                    alien.speedX += TURN_RATE;
                else if (alien.x >= GameCanvas.screenWidth)
                    alien.speedX -= TURN_RATE;

                // Find out the correct frame
                // Give zero directly to avoid division by zero
                if (dx == 0)
                    alpha = 0;
                else
                    alpha = (int) (((long) dy << 16) / dx);

                // alpha is the slope dy/dx in 16.16 and picks one of the facing frames from its
                // angle band. Because it ignores the signs of dx and dy separately, the dy < 0
                // step below turns the frame half way round: dx 10 and dy 20 give alpha 131072 and
                // frame 15, while dx -10 and dy -20 give 15 + 8 = 7 after the mask.
                if (alpha == 0)
                    alien.frame = 0;
                else if (alpha > 0) {
                    if (alpha < 13035) // tan(11.25 degrees)
                        alien.frame = 12;
                    else if (alpha < 43789) // tan(33.75 degrees)
                        alien.frame = 13;
                    else if (alpha < 98081) // tan(56.25 degrees)
                        alien.frame = 14;
                    else if (alpha < 158217) // tan(67.5 degrees)
                        alien.frame = 15;
                    else
                        alien.frame = 0;
                } else {
                    if (alpha < -158217) // tan(67.5 degrees)
                        alien.frame = 0;
                    else if (alpha < -98081) // tan(56.25 degrees)
                        alien.frame = 1;
                    else if (alpha < -43789) // tan(33.75 degrees)
                        alien.frame = 2;
                    else if (alpha < -13035) // tan(11.25 degrees)
                        alien.frame = 3;
                    else
                        alien.frame = 4;
                }

                // Adding 8 and masking with 15 flips the facing to the opposite half of the 16
                // frames.
                if (dy < 0) {
                    alien.frame += 8;
                    alien.frame &= 15;
                }

                // Alien bullet
                if (shotCooldown > 0)
                    shotCooldown -= TICK_MS;
                else {
                    // Alien shoots if available with different probabilities depending
                    // on how near the player it is and a random factor
                    if (alien.shotsLeft > 0 && alien.y < GameCanvas.screenHeight >> 1 &&
                            (
                                    (alien.x >= playerX - playerCX &&
                                            alien.x <= playerX + playerCX &&
                                            (random.nextInt() & 3) == 0) ||
                                            (random.nextInt() & 15) == 0
                            )) {
                        // The alien fires only with shots left, in the upper half of the screen,
                        // and either with a 1 in 4 chance when directly over the ship or a 1 in 16
                        // chance otherwise. It takes the first free slot, and with all 15 slots in
                        // use no shot is fired and shotsLeft is kept.
                        for (int i = 0; i < bullets.length; i++) {
                            if (bullets[i][0] == -1) {
                                SoundPlayer.playSound(SOUND_SHOOT_BEE, 1);
                                alien.shotsLeft--;
                                bullets[i][0] = alien.x;
                                bullets[i][1] = alien.y;
                                shotCooldown = 200;
                                break;
                            }
                        }
                    }
                }

                // Position on floor
                if (alien.y >= FLOOR_HEIGHT && alien.loopMode != 1) {
                    // Return to grid position
                    alien.x = alien.homeX + alienSwayOffset;

                    // At top of screen
                    alien.y = -SPRITE_HEIGHT;

                    // Reaching the floor outside loop phase 1 moves the alien above the screen at
                    // its home column to drop back into place.
                    alien.state = STATE_STRAIGHTEN;
                    SoundPlayer.playSound(SOUND_RETURN, 1);
                    alien.frame = 0;
                    break;
                }
                break;
            case STATE_STRAIGHTEN:
                // A straightening alien follows the sway horizontally and drops one pixel per tick
                // until it reaches its home row.
                if (alien.x != alien.homeX + alienSwayOffset)
                    alien.x = alien.homeX + alienSwayOffset;
                // homeY is always below -SPRITE_HEIGHT, so counting up by one always reaches it.
                if (alien.y != alien.homeY)
                    alien.y++;
                else {
                    // At home, the frame is stepped toward 0 in the alien's direction before it
                    // becomes a formation member again.
                    if (alien.frame != 0) {
                        switch (alien.direction) {
                            case 0:
                                alien.frame--;
                                break;
                            case 1:
                                alien.frame++;
                                if (alien.frame >= 16)
                                    alien.frame = 0;
                        }
                    } else
                        alien.state = STATE_INACTIVE;
                }
        }
    }

    /**
     * One alien of the formation.
     */
    private final static class Alien {
        /**
         * x and y are the centre in pixels, and fixedX, fixedY and fixedFrame are their 16.16
         * versions during dives. direction is 0 for the left half of a row and 1 for the right.
         * loopMode is 0 for no loop, 1 while climbing and 2 while falling. row indexes ALIVE_COUNT
         * and PTS_DEAD.
         */
        int state, x, y, homeX, homeY, frame, points, row, direction, fixedX, fixedY, fixedFrame, speedX, speedY, targetX, targetY, loopMode, shotsLeft;
        SpriteSet[] sprites;
        SpriteSet flap, explosion;
    }
}
