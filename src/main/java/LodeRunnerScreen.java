/*
 * Runs a tile-based platform digging game for a MIDP device. startGame loads sprites, sounds,
 * saved progress and the menu; the host then calls update and render each tick, and
 * releaseResources drops everything. Static fields hold the shared state: a char tile map, a
 * wrap-around level image that is repainted only where cells change, the hero and enemy actors, a
 * timed queue of dug holes, and a breadth-first distance map from the hero that enemies follow
 * downhill. update dispatches on a screen state (menu, playing, level intro, game over) and calls
 * updateActorTile whenever an actor enters a new cell. saveGame and loadGame keep sound, reached
 * level and high scores in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Renders LodeRunner game and menu screens.
 * Controls level loading, gameplay loop, sprite updates,
 * input handling, scoring, and menu navigation.
 */
public final class LodeRunnerScreen extends GameBase {
    /**
     * Milliseconds of game time used by one logic step. It is twice the tick because the playing
     * logic in update runs only on ticks where frameToggle is 0.
     */
    private static final int stepTime;
    /**
     * Flips between 0 and 1 on each playing tick. Movement, timers and input are processed only
     * when it is 0.
     */
    private static int frameToggle;
    /**
     * Screen state read by update and render: 1 menu, 2 playing, 3 level intro, 4 game over.
     */
    private static int state;
    /**
     * Milliseconds left on the level intro or game over screen, counted down by GameMidlet.tickMs
     * on every tick.
     */
    private static int stateTimer;
    private static int climbSpeed;
    private static int walkSpeed;
    private static int runSpeed;
    private static int fallSpeed;
    /**
     * Menu last opened by showMenu: 0 main, 1 pause, 3 help, 4 scores, 5 level select, 6 score
     * check or name entry, 7 empty screen. prevMenuState is where cancelling or finishing a help,
     * scores or name screen returns.
     */
    private static int menuState;
    private static int prevMenuState;
    private static String[] menuLabels;
    private static SpriteSet[] backgrounds;
    private static SpriteSet brickCrumble1;
    private static SpriteSet brickCrumble1Mr;
    private static SpriteSet brickCrumble2;
    private static SpriteSet brickCrumble2Mr;
    private static SpriteSet brickCrumble3;
    private static SpriteSet brick;
    private static SpriteSet brickArmour;
    private static SpriteSet doorOpen;
    private static SpriteSet doorClose;
    private static SpriteSet[] goldSprites;
    private static SpriteSet ladder;
    private static SpriteSet handrail;
    private static SpriteSet enemyIdle;
    private static SpriteSet heroIdle;
    private static SpriteSet enemyIdleMr;
    private static SpriteSet heroIdleMr;
    private static SpriteSet heroRunRight;
    private static SpriteSet heroRunLeft;
    private static SpriteSet heroClimb;
    private static SpriteSet heroHandrailRight;
    private static SpriteSet heroHandrailLeft;
    private static SpriteSet heroFallRight;
    private static SpriteSet heroFallLeft;
    private static SpriteSet enemyRunRight;
    private static SpriteSet enemyRunLeft;
    private static SpriteSet enemyClimb;
    private static SpriteSet enemyHandrailRight;
    private static SpriteSet enemyHandrailLeft;
    private static SpriteSet enemyFallRight;
    private static SpriteSet enemyFallLeft;
    /**
     * Off-screen ring buffer of map tiles, bufferWidth by bufferHeight pixels, two tiles larger
     * than the screen in each direction. A world pixel (x, y) is stored at (x mod bufferWidth, y
     * mod bufferHeight), so scrolling only needs newly exposed rows or columns painted.
     */
    private static Image levelImage;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * World pixel position of the screen's top-left corner. It is clamped to the map and changes
     * only in loadLevel and when the hero moves.
     */
    private static int scrollX;
    private static int scrollY;
    private static int screenWidth;
    private static int screenHeight;
    private static int visibleCols;
    private static int visibleRows;
    private static int score;
    private static int level;
    private static int lives;
    /**
     * Highest playable level number. Finishing it ends the run and opens the high score check
     * instead of loading another level.
     */
    private static int levelLimit;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapCols;
    private static int mapRows;
    private static Random random;
    /**
     * Row-major tile codes, mapCols per row. Numeric codes come from the level file; drawTile
     * paints 1 as brick, 4 as ladder, 5 as handrail, 6 and 10 as gold and 9 as armour. The
     * characters 'D' and 'd' mark dug holes in their crumbling and open phases.
     */
    private static char[] mapTiles;
    /**
     * Map index of the exit. loadLevel stores it as code 3 (closed door), and it is switched to
     * code 2 when the last gold is collected.
     */
    private static int exitIndex;
    /**
     * Row 0 holds each cell's step count to the hero's cell, or -1 if not yet reached. Row 1 is
     * the frontier of map indices for the breadth-first search, ended by -1.
     */
    private static short[][] pathDistance;
    /**
     * Set when a level loads or the hero enters a new cell. The next updatePaths call then only
     * resets the search to start from the hero.
     */
    private static boolean pathDirty;
    /**
     * Fifty slots of {map index, remaining ms} for holes the hero has dug. An index of -1 marks a
     * free slot.
     */
    private static int[][] digQueue;
    private static int goldRemaining;
    private static Actor hero;
    private static Actor[] enemies;
    private static int enemyCount;
    /**
     * Highest level reached so far. saveGame persists it, and it sets the length of the level
     * select list.
     */
    private static int maxLevel;
    /**
     * Animation counters advanced on each logic step. sweepColumn walks cells in column-major
     * order for tile code 11, and sweepRow walks diagonals (column + row) for the gold glint.
     */
    private static int sweepColumn;
    private static int sweepRow;
    /**
     * Set by a cheat. The next updateActorTile call treats the current level as finished.
     */
    private static boolean skipLevel;

    /** Initializes LodeRunner assets and state. */
    public void startGame() {
        // Config keys for the main menu entries. Their text is looked up into menuLabels, and
        // showMenu later relabels entry 0 as START or CONTINUE.
        String[] menuActions = new String[] { "START", "HIGHSCORES", "HELP",
                "SOUNDOFF", "EXIT" };

        MenuScreen.open("lode", 0xA6B0E6, 0x3463FE, 0xE3959A, 0xFFBA00,
                0xFF8A00, 0xFF6000);

        // Menu state is set during loading so render paints MenuScreen. startTime lets
        // enforceSplashDelay pad loading up to a minimum splash time.
        state = 1;
        GameMidlet.canvas.refresh(false);
        long startTime = System.currentTimeMillis();

        // Six refresh(true) calls follow below, each advancing the loading bar one of its six
        // steps.
        GameCanvas.barMax = 6;
        GameMidlet.canvas.refresh(true);

        random = new Random();

        backgrounds = new SpriteSet[5];
        backgrounds[0] = SpriteSet.loadSprite("background");
        backgrounds[1] = SpriteSet.loadSprite("background2");
        backgrounds[2] = SpriteSet.loadSprite("background3");
        backgrounds[3] = SpriteSet.loadSprite("background4");
        backgrounds[4] = SpriteSet.loadSprite("background5");

        brick = SpriteSet.loadSprite("brick");
        brickArmour = SpriteSet.loadSprite("brick_armour");
        doorOpen = SpriteSet.loadSprite("door_open2");
        doorClose = SpriteSet.loadSprite("door_close");
        brickCrumble1 = SpriteSet.loadSprite("brick_disappear1");
        brickCrumble1Mr = SpriteSet.loadSprite("brick_disappear1_mr");
        brickCrumble2 = SpriteSet.loadSprite("brick_disappear2");
        brickCrumble2Mr = SpriteSet.loadSprite("brick_disappear2_mr");
        brickCrumble3 = SpriteSet.loadSprite("brick_disappear3");
        goldSprites = new SpriteSet[3];
        goldSprites[0] = SpriteSet.loadSprite("gold1");
        goldSprites[1] = SpriteSet.loadSprite("gold2");
        goldSprites[2] = SpriteSet.loadSprite("gold3");
        // A set without a third gold frame reuses the first, so drawTile can draw goldSprites[2]
        // in every case.
        if (goldSprites[2] == null) {
            goldSprites[2] = SpriteSet.loadSprite("gold1");
        }
        ladder = SpriteSet.loadSprite("ladder");
        handrail = SpriteSet.loadSprite("handrail");

        heroIdle = SpriteSet.loadSprite("hero_idle");
        enemyIdle = SpriteSet.loadSprite("enemy_idle");
        heroIdleMr = SpriteSet.loadSprite("hero_idle_mr");
        enemyIdleMr = SpriteSet.loadSprite("enemy_idle_mr");

        GameMidlet.canvas.refresh(true);

        heroRunRight = SpriteSet.loadAnimation(
                GameMidlet.splitString(GameMidlet.getConfig("anim_hero_go_r"),
                        ';'));
        heroRunLeft = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_hero_go_l"), ';'));
        heroClimb = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_hero_ladder"), ';'));
        heroHandrailRight = SpriteSet.loadAnimation(
                GameMidlet.splitString(
                        GameMidlet.getConfig("anim_hero_handrail_r"), ';'));
        heroHandrailLeft = SpriteSet.loadAnimation(
                GameMidlet.splitString(
                        GameMidlet.getConfig("anim_hero_handrail_l"), ';'));
        heroFallRight = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_hero_fall_r"), ';'));
        heroFallLeft = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_hero_fall_l"), ';'));
        enemyRunRight = SpriteSet.loadAnimation(
                GameMidlet.splitString(GameMidlet.getConfig("anim_enemy_go_r"),
                        ';'));
        enemyRunLeft = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_enemy_go_l"), ';'));
        enemyClimb = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_enemy_ladder"), ';'));
        enemyHandrailRight = SpriteSet.loadAnimation(
                GameMidlet.splitString(
                        GameMidlet.getConfig("anim_enemy_handrail_r"), ';'));
        enemyHandrailLeft = SpriteSet.loadAnimation(
                GameMidlet.splitString(
                        GameMidlet.getConfig("anim_enemy_handrail_l"), ';'));
        enemyFallRight = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_enemy_fall_r"), ';'));
        enemyFallLeft = SpriteSet
                .loadAnimation(GameMidlet.splitString(
                        GameMidlet.getConfig("anim_enemy_fall_l"), ';'));

        GameMidlet.canvas.refresh(true);

        SoundPlayer.loadSounds(new String[] { "lode/intro", "lode/start",
                "lode/die", "lode/burn", "lode/appear", "lode/respawn",
                "lode/exit", "lode/gold" });

        GameMidlet.canvas.refresh(true);

        loadLevelLimit();

        // Every tile is assumed to match the first background's size, and the grid and scroll
        // maths use it. Example: a 176x208 screen with 16x16 tiles gives 13 buffer columns (208
        // px) and 15 buffer rows (240 px).
        tileWidth = backgrounds[0].width;
        tileHeight = backgrounds[0].height;

        visibleCols = GameCanvas.screenWidth / tileWidth + 2;
        bufferWidth = visibleCols * tileWidth;
        visibleRows = GameCanvas.screenHeight / tileHeight + 2;
        bufferHeight = visibleRows * tileHeight;

        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        levelImage = Image.createImage(bufferWidth, bufferHeight);

        GameMidlet.canvas.refresh(true);

        // Ten enemy slots and fifty dig slots cap what a level can use. loadLevel ignores enemy
        // start tiles beyond the tenth.
        hero = new Actor();
        enemies = new Actor[10];
        digQueue = new int[50][2];

        // Restores the sound setting, maxLevel and scores before the labels are built, so the
        // sound entry shows the saved setting.
        loadGame();

        menuActions[3] = SoundPlayer.isEnabled() ? "SOUNDON" : "SOUNDOFF";

        // Labels are built only once. After that, showMenu and the sound toggle change entries in
        // place.
        if (menuLabels == null) {
            menuLabels = new String[menuActions.length];

            for (int i = 0; i < menuLabels.length; i++) {
                menuLabels[i] = GameMidlet.getConfig(menuActions[i]);
            }
        }

        MenuScreen.loadText("/lode/help.dat");

        GameMidlet.canvas.refresh(true);
        GameMidlet.canvas.refresh(false);

        GameMidlet.enforceSplashDelay(startTime);

        showMenu(0);

        state = 1;
        // Sound 0 is the first name in the list loaded above, played once as the menu opens.
        SoundPlayer.playSound(0, 1);
    }

    /**
     * Called when the hero meets an active enemy or is sealed in a refilling hole. With lives
     * left, it spends one and restarts the current level behind a 2 s intro. With none left, it
     * shows game over for 4 s, after which update opens the high score check.
     */
    private static void loseLife() {
        if (lives > 0) {
            lives--;
            state = 3;
            stateTimer = 2000;
            loadLevel(level);
            SoundPlayer.playSound(2, 1);
        } else {
            SoundPlayer.playSound(2, 1);
            state = 4;
            stateTimer = 4000;
        }
    }

    /**
     * Probes for the last level set. Only whether it exists matters, so the stream is closed
     * unread, and levelLimit keeps the static default of 75 when it is found.
     */
    private static void loadLevelLimit() {
        try {
            InputStream in = GameMidlet.openResource("/lode/set7.bin");

            /* Without the last level set fewer levels are playable */
            if (in == null) {
                levelLimit = 20;
            } else {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads one level, pads it to fill the buffer, places the actors, resets per-level state, and
     * paints the visible columns into levelImage. Each set file starts with a column byte and a
     * row byte, followed by ten levels packed as two 4-bit tiles per byte.
     */
    private static void loadLevel(int levelNum) {

        if (levelNum > maxLevel) {
            maxLevel = levelNum;
        }

        try {
            // Levels 1 to 10 come from set0.bin, 11 to 20 from set1.bin, and so on.
            InputStream in = GameMidlet.openResource("/lode/set"
                    + Integer.toString((levelNum - 1) / 10) + ".bin");
            DataInputStream din = new DataInputStream(in);

            mapCols = din.readByte();
            mapRows = din.readByte();
            // Skips the earlier levels of this set. The shift binds after the multiply, so this is
            // half the tile count of the preceding levels. Example: for a 28x16 map at level 13,
            // (28*16*2)>>1 = 448 bytes are skipped.
            din.readFully(new byte[mapCols * mapRows * ((levelNum - 1) % 10) >> 1]);

            int readCols = mapCols;
            int readRows = mapRows;
            // A map too small to fill the buffer is enlarged so the ring buffer never shows cells
            // outside the array. Example: with a 208 px buffer and 16 px tiles, a 10-column map
            // (176 px with one spare) becomes 12 columns.
            if ((mapCols + 1) * tileWidth < bufferWidth)
                mapCols = bufferWidth / tileWidth - 1;
            if ((mapRows + 1) * tileHeight < bufferHeight)
                mapRows = bufferHeight / tileHeight - 1;

            mapTiles = new char[mapCols * mapRows];
            // Each pass fills two cells, so stored tiles and padding are written in pairs. Cells
            // outside the stored map become armour (9), which actors cannot enter.
            for (int i = 0; i < mapTiles.length; i++) {
                if ((i % mapCols < readCols) && (i / mapCols < readRows)) {
                    byte data = din.readByte();
                    // The high nibble is the left cell of the pair and the low nibble the right
                    // one.
                    mapTiles[i] = (char) ((data >> 4) & 0xf);
                    mapTiles[++i] = (char) (data & 0xf);
                } else {
                    mapTiles[i++] = 9;
                    mapTiles[i] = 9;
                }
            }
            din.close();

            System.gc();

        } catch (IOException e) {
            // On a read error, the earlier map and actors stay as they were.
            return;
        }

        // Restarts the animation sweeps and sizes a fresh distance map for the new tile count.
        sweepRow = sweepColumn = 0;
        pathDistance = new short[2][mapTiles.length];
        pathDirty = true;

        resetActor(hero);
        // resetActor marks every actor as an enemy, so the hero's flag is cleared afterwards.
        hero.isEnemy = false;
        goldRemaining = 0;
        enemyCount = 0;

        // Start markers (7 hero, 8 enemy) become empty floor once the actors are placed. The exit
        // is kept as a closed door until all gold is taken.
        for (int i = 0; i < mapTiles.length; i++) {
            if (mapTiles[i] == 6) {
                goldRemaining++;
            } else if (mapTiles[i] == 2) {
                exitIndex = i;
                mapTiles[i] = 3;
            } else if (mapTiles[i] == 7) {
                hero.tileIndex = i;
                hero.tileX = hero.tileIndex % mapCols;
                hero.tileY = hero.tileIndex / mapCols;
                mapTiles[i] = 0;
            } else if (mapTiles[i] == 8 && enemyCount < enemies.length) {
                if (enemies[enemyCount] == null) {
                    enemies[enemyCount] = new Actor();
                }
                resetActor(enemies[enemyCount]);
                enemies[enemyCount].tileIndex = i;
                enemies[enemyCount].tileX = enemies[enemyCount].tileIndex
                        % mapCols;
                enemies[enemyCount].tileY = enemies[enemyCount].tileIndex
                        / mapCols;
                mapTiles[i] = 0;

                enemyCount++;
            }
        }

        // Frees every dig slot, so holes from the previous attempt do not carry over.
        for (int i = 0; i < digQueue.length; i++) {
            digQueue[i][0] = -1;
        }

        // Centres the hero horizontally and clamps to the map. Example: hero at column 20, 16 px
        // tiles and a 176 px screen give 320 - 80 = 240, which is kept if the map is at least 416
        // px wide.
        scrollX = hero.tileX * tileWidth - (screenWidth - tileWidth >> 1);

        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX >= mapCols * tileWidth - screenWidth) {
            scrollX = mapCols * tileWidth - screenWidth;
        }

        scrollY = hero.tileY * tileHeight - (screenHeight - tileHeight >> 1);

        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY >= mapRows * tileHeight - screenHeight) {
            scrollY = mapRows * tileHeight - screenHeight;
        }

        // Paints each map column that falls in the buffer window. drawColumn covers the rows
        // starting at the top visible row.
        int startCol = scrollX / tileWidth;
        int endCol = (scrollX + bufferWidth) / tileWidth;

        for (int i = startCol; i < endCol; i++) {
            drawColumn(i);
        }

        System.gc();
    }

    /** Frees LodeRunner resources when leaving. */
    public void releaseResources() {
        // Stops sound and drops sprites, menu data and all level arrays. startGame must run again
        // before update or render use them.
        SoundPlayer.stopSound();
        SpriteSet.clear();
        MenuScreen.release();

        mapTiles = null;
        pathDistance = null;
        hero = null;
        enemies = null;

        backgrounds = null;
        brick = null;
        brickArmour = null;
        doorOpen = null;
        doorClose = null;
        brickCrumble1 = brickCrumble1Mr = null;
        brickCrumble2 = brickCrumble2Mr = null;
        brickCrumble3 = null;
        goldSprites = null;
        ladder = null;
        handrail = null;

        heroIdle = null;
        enemyIdle = null;
        heroIdleMr = enemyIdleMr = null;
        heroRunRight = heroRunLeft = heroClimb = null;
        heroHandrailRight = heroHandrailLeft = heroFallRight = heroFallLeft = null;
        enemyRunRight = enemyRunLeft = enemyClimb = null;
        enemyHandrailRight = enemyHandrailLeft = enemyFallRight = enemyFallLeft = null;

        digQueue = null;
        levelImage = null;
        random = null;

        menuLabels = null;

        SoundPlayer.releaseSounds();
    }

    /** Renders LodeRunner game objects. */
    public void render() {
        // Reused below, first as a row offset into mapTiles, then as a scroll remainder, then as
        // the HUD's y.
        int brickOffset;

        switch (state) {
            case 1: /* Menu */
                MenuScreen.paint();
                break;

            case 2: /* Playing */
                brickOffset = 0;

                // Repaints into levelImage the cells whose look depends on the sweeps before
                // blitting. This covers tile 11 cells from two steps before to one after
                // sweepColumn (column-major offset) and gold cells whose diagonal is in the same
                // window around sweepRow, so cells leaving the highlight are restored too.
                for (int i = 0; i < mapRows; i++) {
                    for (int j = 0; j < mapCols; j++) {
                        int index = brickOffset + j;
                        int cellOffset = j * mapRows + i;

                        if (cellOffset >= sweepColumn - 2
                                && cellOffset <= sweepColumn + 1) {
                            if (mapTiles[index] == 11) {
                                drawCell(j, i);
                            }
                        }

                        cellOffset = j + i;
                        if (cellOffset >= sweepRow - 2
                                && cellOffset <= sweepRow + 1) {
                            if ((mapTiles[index] == 6)
                                    || (mapTiles[index] == 10)) {
                                drawCell(j, i);
                            }
                        }
                    }

                    brickOffset += mapCols;
                }

                // The buffer wraps, so four copies shifted by one buffer width and height cover
                // the screen at any scroll. Example: scrollX 300 with a 208 px buffer draws copies
                // at x -92 and 116.
                brickOffset = scrollX % bufferWidth;
                int brickStartLine = scrollY % bufferHeight;
                GameCanvas.graphics.drawImage(levelImage, 0 - brickOffset,
                        0 - brickStartLine, Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.drawImage(levelImage, bufferWidth
                        - brickOffset, 0 - brickStartLine, Graphics.TOP
                        | Graphics.LEFT);
                GameCanvas.graphics.drawImage(levelImage, 0 - brickOffset,
                        bufferHeight - brickStartLine, Graphics.TOP
                                | Graphics.LEFT);
                GameCanvas.graphics.drawImage(levelImage, bufferWidth
                        - brickOffset, bufferHeight - brickStartLine,
                        Graphics.TOP | Graphics.LEFT);

                // The HUD sits on the bottom edge: a hero icon, "X" and the lives count on the
                // left, and the score right-aligned.
                brickOffset = screenHeight - heroIdle.height - 2;
                SpriteSet.setGraphics(GameCanvas.graphics);
                heroIdle.draw(2, brickOffset);

                brickStartLine = 2 + (heroIdle.width + 2);
                GameMidlet.drawText("X", brickStartLine, brickOffset, 0);

                brickStartLine += GameMidlet.getTextWidth("X") + 2;
                GameMidlet.drawText(Integer.toString(lives), brickStartLine,
                        brickOffset, 0);

                brickStartLine = screenWidth - 2;
                GameMidlet.drawText(Integer.toString(score), brickStartLine,
                        brickOffset, Graphics.TOP | Graphics.RIGHT);

                // Enemies are drawn first so the hero appears on top where they overlap.
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i] != null) {
                        drawActor(enemies[i]);
                    }
                }

                drawActor(hero);
                break;

            case 3: /* Level intro */
                GameCanvas.graphics.setColor(0x000000);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);

                String text = GameMidlet.getConfig("LEVEL") + ' '
                        + Integer.toString(level);
                GameMidlet.drawText(text, screenWidth >> 1,
                        (screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);

                text = GameMidlet.getConfig("SCORE") + ' '
                        + Integer.toString(score);
                GameMidlet.drawText(text, screenWidth >> 1, screenHeight >> 1,
                        Graphics.TOP | Graphics.HCENTER);

                // The life icons are centred as a row, each 3 px wider than the sprite. Example:
                // 12 px icons and 5 lives on a 176 px screen give a 75 px row starting at x 50.
                for (int i = 0; i < lives; i++) {
                    heroIdleMr.draw(
                            (screenWidth - (heroIdleMr.width + 3) * lives >> 1)
                                    + i * (heroIdleMr.width + 3),
                            (screenHeight >> 1) + 20);
                }
                break;

            case 4: /* Game over */
                GameCanvas.graphics.setColor(0x000000);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);

                GameMidlet.drawText(GameMidlet.getConfig("GAMEOVER"),
                        screenWidth >> 1, (screenHeight >> 1) - 20,
                        Graphics.TOP | Graphics.HCENTER);

                String gameOverText = GameMidlet.getConfig("SCORE") + ' '
                        + Integer.toString(score);
                GameMidlet.drawText(gameOverText, screenWidth >> 1,
                        screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /** Updates LodeRunner game state. */
    public void update() {
        switch (state) {
            case 1: /* Menu */
                MenuScreen.update();

                // In the level select list, the last entry is the exit. The others list levels
                // from maxLevel down, so level = maxLevel - selected (maxLevel 4 and selected 1
                // give level 3).
                if (MenuScreen.finished && menuState == 5) {
                    /* Level select */
                    if (MenuScreen.selected == MenuScreen.lines.length - 1) {
                        /* Back to main menu */
                        showMenu(0);
                        break;
                    } else {
                        state = 3;
                        stateTimer = 2000;
                        GameMidlet.resetKeyStates();
                        SoundPlayer.stopSound();

                        level = maxLevel - MenuScreen.selected;
                        lives = 5;
                        score = 0;

                        loadLevel(level);
                        // Switches MenuScreen to an empty mode-0 screen, as showMenu(7) does, so
                        // the list is gone once the menu state returns.
                        MenuScreen.initScreen(null, 0);
                        SoundPlayer.playSound(1, 1);
                    }
                } else if (MenuScreen.finished
                        && (menuState == 0 || menuState == 1)) {

                    // Entry 0 is Start on the main menu and Continue on the pause menu. Entry 4 is
                    // Exit on the main menu and Main Menu on the pause menu.
                    switch (MenuScreen.selected) {
                        case 0:
                            if (menuState == 0) {
                                // Level select is offered only once a level beyond the first has
                                // been reached; otherwise a new game starts at level 1.
                                if (maxLevel > 1) {
                                    /* Level Select */
                                    showMenu(5);
                                } else {
                                    showMenu(7);
                                    state = 3;
                                    stateTimer = 2000;
                                    GameMidlet.fireHeld = false;

                                    /* New Game */
                                    SoundPlayer.stopSound();
                                    SoundPlayer.playSound(1, 1);

                                    level = 1;
                                    lives = 5;
                                    score = 0;

                                    loadLevel(level);
                                }
                            } else {
                                /* Continue */
                                state = 2;
                                GameMidlet.fireHeld = false;
                            }
                            break;

                        case 1:
                            /* High Scores */
                            showMenu(4);
                            break;

                        case 2:
                            /* Help */
                            showMenu(3);
                            break;

                        // Toggles sound and relabels the entry in place. The intro tune restarts
                        // only on the main menu, not while paused.
                        case 3:
                            /* Sound */
                            SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                            menuLabels[MenuScreen.selected] = GameMidlet
                                    .getConfig(SoundPlayer.isEnabled() ? "SOUNDON"
                                            : "SOUNDOFF");

                            if (SoundPlayer.isEnabled()
                                    && menuState == 0) {
                                SoundPlayer.playSound(0, 1);
                            }
                            break;

                        case 4:
                            if (menuState == 0) {
                                /* Exit */
                                GameMidlet.restartLogic();
                            } else {
                                /* Main Menu */
                                showMenu(0);
                            }
                            break;
                    }
                }

                // Help and scores screens return to the menu they were opened from when cancelled.
                if ((menuState == 3 || menuState == 4)
                        && MenuScreen.cancelled) {
                    showMenu(prevMenuState);
                }

                // The name entry screen from showMenu(6) goes to prevMenuState (4, the scores) on
                // finish or cancel. showMenu(4) then resets prevMenuState from 6 to 0 so the
                // scores screen leaves to the main menu.
                if (menuState == 6
                        && (MenuScreen.cancelled || MenuScreen.finished)) {
                    showMenu(prevMenuState);
                }
                break;

            case 2: /* Playing */
                frameToggle ^= 1;

                if (state == 2 && frameToggle == 0) {
                    // sweepColumn cycles 0 to mapRows*mapCols and sweepRow cycles 0 to
                    // 2*(mapRows+mapCols). render and drawTile read them to animate tile 11 and
                    // gold.
                    sweepColumn++;
                    if (sweepColumn > mapRows * mapCols) {
                        sweepColumn = 0;
                    }

                    sweepRow++;
                    if (sweepRow > (mapRows + mapCols << 1)) {
                        sweepRow = 0;
                    }

                    // A hole starts at 8000 ms as 'D'. Between 7800 and 200 ms it shows as 'd',
                    // the open hole, and below 200 ms as 'D' again while crumbling back. At zero
                    // or less it becomes brick (1). Example: a 40 ms tick gives 80 ms per step, so
                    // the hole is open for about 95 steps.
                    for (int i = 0; i < digQueue.length; i++) {
                        if (digQueue[i][0] == -1) {
                            continue;
                        }

                        digQueue[i][1] -= stepTime;
                        if (digQueue[i][1] > 0 && digQueue[i][1] < 200) {
                            if (mapTiles[digQueue[i][0]] == 'd') {
                                mapTiles[digQueue[i][0]] = 'D';
                                drawCell(digQueue[i][0] % mapCols,
                                        digQueue[i][0] / mapCols);
                            }
                        } else if (digQueue[i][1] > 200 && digQueue[i][1] < 7800) {
                            if (mapTiles[digQueue[i][0]] == 'D') {
                                mapTiles[digQueue[i][0]] = 'd';
                                drawCell(digQueue[i][0] % mapCols,
                                        digQueue[i][0] / mapCols);
                            }
                        } else if (digQueue[i][1] <= 0) {
                            mapTiles[digQueue[i][0]] = 1;
                            drawCell(digQueue[i][0] % mapCols,
                                    digQueue[i][0] / mapCols);

                            // Enemies inside the refilled brick score 15 each. They are held in
                            // state 7 for 15 s, then reappear above.
                            for (int j = 0; j < enemyCount; j++) {
                                if (enemies[j].tileIndex == digQueue[i][0]) {
                                    score += 15;
                                    enemies[j].state = 7;
                                    enemies[j].timer = 15000;
                                }
                            }

                            // The hero sealed in the brick loses a life. Returning here skips the
                            // rest of the step because loseLife has either reloaded the level
                            // (which also clears the queue) or switched to game over.
                            if (hero.tileIndex == digQueue[i][0]) {
                                loseLife();
                                return;
                            } else {
                                SoundPlayer.playSound(4, 1);
                                digQueue[i][0] = -1;
                            }
                        }
                    }

                    // State 6 is the 200 ms digging pose. When it runs out, the hero goes idle
                    // (state 4).
                    if (hero.state == 6) {
                        hero.timer -= stepTime;

                        if (hero.timer < 0) {
                            hero.timer = 0;
                            hero.state = 4;
                        }
                    }

                    // A falling hero (state 1) drops by fallSpeed each step without any input.
                    if (hero.state == 1) {
                        moveVertical(1, true, hero);
                    }

                    // Tile effects run once for each cell entered, and a new hero cell invalidates
                    // the distance map.
                    if (hero.tileChanged) {
                        hero.tileChanged = false;

                        // updateActorTile returns true only after the last level is finished, and
                        // then the rest of the step is skipped.
                        if (updateActorTile(hero)) {
                            /* All levels finished */
                            break;
                        }

                        pathDirty = true;
                    }

                    // Each call either resets the search or grows it by up to five layers, so
                    // enemies may briefly act on a partial map.
                    updatePaths();

                    for (int i = 0; i < enemyCount; i++) {
                        // When burial time runs out, the enemy is lifted through brick cells to
                        // the first non-brick cell above. It then shows the reappear state 8 for 1
                        // s with the respawn sound.
                        if (enemies[i].state == 7) {
                            if (enemies[i].timer > 0) {
                                enemies[i].timer -= stepTime;
                            } else {
                                while (mapTiles[enemies[i].tileIndex] == 1) {
                                    enemies[i].tileIndex -= mapCols;
                                    enemies[i].tileY--;
                                }

                                enemies[i].state = 8;
                                enemies[i].facing = 0;
                                enemies[i].climbDir = 0;
                                enemies[i].timer = 1000;
                                SoundPlayer.playSound(5, 1);
                            }
                            continue;
                        } else if (enemies[i].state == 8) {
                            // After reappearing, the enemy goes idle with tileChanged set, so it
                            // takes its cell's effects and chooses a move again.
                            if (enemies[i].timer > 0) {
                                enemies[i].timer -= stepTime;
                            } else {
                                enemies[i].state = 4;
                                enemies[i].tileChanged = true;
                                enemies[i].timer = 0;
                            }
                            continue;
                        }

                        int index = enemies[i].tileIndex;
                        // The enemy's own distance. It is compared with pathValue to tell whether
                        // the map has changed since the enemy last chose.
                        short distance = pathDistance[0][index];

                        // Outside the trapped state, the timer is a confusion window. When
                        // nextInt() & 0x2f is 0 (about 1 step in 32) it is set to 700 ms, and
                        // while it is positive the horizontal choice below is mirrored.
                        if (enemies[i].state != 5) {
                            if (enemies[i].timer > 0) {
                                enemies[i].timer -= stepTime;
                            } else if ((random.nextInt() & 0x2f) == 0) {
                                enemies[i].timer = 700;
                            }
                        }

                        // An idle enemy has its timer cleared so it takes the direct horizontal
                        // choice on its next decision.
                        if (enemies[i].state == 4) {
                            enemies[i].timer = 0;
                        }

                        if (enemies[i].state == 1) {
                            moveVertical(1, true, enemies[i]);
                        } else if (enemies[i].state == 5) {
                            // Trapped enemies count down from 4000 ms and shake by flipping facing
                            // each step for the last 800 ms. They then climb to the cell above if
                            // it is not brick; if it is brick, they count as buried for 15 s and
                            // score 15.
                            enemies[i].timer -= stepTime;

                            if (enemies[i].timer < 0) {
                                if (mapTiles[enemies[i].tileIndex - mapCols] != 1) {
                                    enemies[i].timer = 0;
                                    enemies[i].state = 4;
                                    enemies[i].tileIndex -= mapCols;
                                    enemies[i].tileY--;
                                } else {
                                    enemies[i].state = 7;
                                    enemies[i].timer = 15000;
                                    score += 15;
                                }
                            } else if (enemies[i].timer <= 800) {
                                enemies[i].facing = -enemies[i].facing;
                            }
                        } else if (enemies[i].tileChanged == false
                                && distance == enemies[i].pathValue
                                && enemies[i].state != 4) {
                            // Keeps the current move while the enemy is in the cell where it last
                            // chose and the distance there has not changed.
                            if (enemies[i].facing != 0) {
                                moveHorizontal(enemies[i].facing, enemies[i]);
                            } else if (enemies[i].climbDir != 0) {
                                moveVertical(enemies[i].climbDir, false,
                                        enemies[i]);
                            }
                        } else {
                            // Records the distance it chose at, so the move is kept until the map
                            // or its cell changes.
                            enemies[i].pathValue = distance;

                            if (distance != -1) {
                                boolean moveLeft = false;
                                boolean moveRight = false;
                                boolean moveUp = false;
                                boolean moveDown = false;

                                // A neighbour is a step toward the hero when its distance is
                                // exactly one less. Going up also needs a ladder in this cell, or
                                // a handrail with a ladder above.
                                if ((enemies[i].tileX > 0)
                                        && (pathDistance[0][index - 1] != -1)
                                        && (pathDistance[0][index - 1] == distance - 1)) {
                                    moveLeft = true;
                                }

                                if ((enemies[i].tileX < mapCols - 1)
                                        && (pathDistance[0][index + 1] != -1)
                                        && (pathDistance[0][index + 1] == distance - 1)) {
                                    moveRight = true;
                                }

                                if ((enemies[i].tileY > 0)
                                        && (pathDistance[0][index - mapCols] != -1)
                                        && (pathDistance[0][index - mapCols] == distance - 1)
                                        && (mapTiles[index] == 4 || (mapTiles[index] == 5 && mapTiles[index
                                                - mapCols] == 4))) {
                                    moveUp = true;
                                }

                                if ((enemies[i].tileY < mapRows - 1)
                                        && (pathDistance[0][index + mapCols] != -1)
                                        && (pathDistance[0][index + mapCols] == distance - 1)) {
                                    moveDown = true;
                                }

                                // Priority is down, then up, then right, then left. While the
                                // confusion timer is positive the horizontal direction is
                                // reversed. An enemy on a handrail (state 3) keeps that state for
                                // its sideways move.
                                if (moveDown) {
                                    enemies[i].state = 2;
                                    enemies[i].climbDir = 1;
                                    enemies[i].facing = 0;
                                } else if (moveUp) {
                                    enemies[i].state = 2;
                                    enemies[i].climbDir = -1;
                                    enemies[i].facing = 0;
                                } else if (moveRight) {
                                    if (enemies[i].state != 3) {
                                        enemies[i].state = 0;
                                    }

                                    if (enemies[i].timer <= 0) {
                                        enemies[i].facing = 1;
                                    } else {
                                        enemies[i].facing = -1;
                                    }

                                    enemies[i].climbDir = 0;
                                } else if (moveLeft) {
                                    if (enemies[i].state != 3) {
                                        enemies[i].state = 0;
                                    }

                                    if (enemies[i].timer <= 0) {
                                        enemies[i].facing = -1;
                                    } else {
                                        enemies[i].facing = 1;
                                    }

                                    enemies[i].climbDir = 0;
                                }
                            } else {
                                /* No path to the hero: wander sideways or downwards */
                                if (isPassable(enemies[i].tileX + 1,
                                        enemies[i].tileY, false)
                                        || isPassable(enemies[i].tileX - 1,
                                                enemies[i].tileY, false)) {
                                    // With no route to the hero, an enemy without a facing picks a
                                    // random side, and otherwise reverses at each new decision, so
                                    // it paces back and forth.
                                    if (enemies[i].facing == 0) {
                                        enemies[i].facing = random.nextInt() > 0 ? 1
                                                : -1;
                                    } else {
                                        enemies[i].facing = -enemies[i].facing;
                                    }

                                    enemies[i].climbDir = 0;
                                    enemies[i].state = 0;
                                } else if (isPassable(enemies[i].tileX,
                                        enemies[i].tileY + 1, false)) {
                                    enemies[i].facing = 0;
                                    enemies[i].climbDir = 1;
                                    enemies[i].state = 2;
                                }
                            }
                        }

                        // Tile effects for an enemy that has entered a new cell this step, as for
                        // the hero above.
                        if (enemies[i].tileChanged) {
                            enemies[i].tileChanged = false;
                            updateActorTile(enemies[i]);
                        }
                    }
                }

                // The left soft key pauses at once, and the rest of the tick is skipped.
                if (GameMidlet.softLeftHeld) {
                    pause();
                    break;
                }

                // Hero input is read only on logic steps and not while falling.
                if (state == 2 && hero.state != 1 && frameToggle == 0) {
                    // Up climbs when the hero is on a ladder or already climbing.
                    if (GameMidlet.upHeld) {
                        if (mapTiles[hero.tileIndex] == 4
                                || hero.state == 2) {
                            /* Climbing ladder */
                            hero.state = 2;
                            moveVertical(-1, false, hero);
                        } else if (hero.tileIndex >= mapCols
                                && mapTiles[hero.tileIndex] == 5
                                && mapTiles[hero.tileIndex - mapCols] == 4) {
                            /* Climbing ladder */
                            hero.tileY--;
                            hero.tileIndex -= mapCols;
                            // Puts the hero in the ladder cell above with offsetY one climb step
                            // past half a tile. moveVertical then subtracts that step, leaving
                            // exactly half a tile, which does not trigger another cell change.
                            // Example with 16 px tiles: 8 + 3 - 3 = 8, not above 8.
                            hero.offsetY = (tileHeight >> 1) + climbSpeed;
                            hero.state = 2;
                            moveVertical(-1, false, hero);
                        }
                    } else if (GameMidlet.downHeld) {
                        // Down from a handrail climbs onto a ladder below if there is one;
                        // otherwise the hero lets go and falls.
                        if (hero.state == 3) {
                            /* On handrail */
                            if (hero.tileIndex + mapCols < mapTiles.length) {
                                if (mapTiles[hero.tileIndex + mapCols] == 4
                                        || hero.state == 2) {
                                    /* Start climbing */
                                    hero.state = 2;
                                    moveVertical(1, false, hero);
                                } else {
                                    hero.state = 1;
                                }
                            } else {
                                hero.state = 1;
                            }
                        } else if (hero.tileIndex + mapCols < mapTiles.length) {
                            // A ladder below starts a climb down. Otherwise isPassable with
                            // requireSolid true treats a ladder as blocking, so the hero drops
                            // only into open cells.
                            if (mapTiles[hero.tileIndex + mapCols] == 4
                                    || hero.state == 2) {
                                /* Climbing ladder */
                                hero.state = 2;
                                moveVertical(1, false, hero);
                            } else if (isPassable(hero.tileX,
                                    hero.tileY + 1, true)) {
                                hero.state = 1;
                            }
                        }
                    } else {
                        if (hero.state == 2) {
                            hero.animStep = 0;
                        }

                        // Walking restarts the 1500 ms idle timeout. On a handrail the state is
                        // kept so the rail animation continues.
                        if (GameMidlet.rightHeld) {
                            if (hero.state != 3) {
                                hero.timer = 1500;
                                hero.state = 0;
                            }
                            moveHorizontal(1, hero);
                        } else if (GameMidlet.leftHeld) {
                            if (hero.state != 3) {
                                hero.timer = 1500;
                                hero.state = 0;
                            }
                            moveHorizontal(-1, hero);
                        } else {
                            /* Timeout on running state */
                            if (hero.state == 0) {
                                // Holds the last run frame while the timeout runs, since drawActor
                                // shows frame animStep >> 1.
                                if (hero.facing < 0) {
                                    hero.animStep = (heroRunLeft.frameNames.length - 1) << 1;
                                } else {
                                    hero.animStep = (heroRunRight.frameNames.length - 1) << 1;
                                }

                                hero.timer -= stepTime;
                                if (hero.timer < 0) {
                                    hero.timer = 0;
                                    hero.state = 4;
                                }
                            }

                            if (hero.state == 3) {
                                hero.animStep = 0;
                            }
                        }
                    }

                    // Fire digs on the facing side, 7 or * digs left and 9 or # digs right. The
                    // target is the brick one row down and one column over. It is dug only if the
                    // cell above it is empty, a handrail or an open hole, and a dig slot is free.
                    if (GameMidlet.fireHeld || GameMidlet.key7Held
                            || GameMidlet.key9Held || GameMidlet.starHeld
                            || GameMidlet.poundHeld) {
                        if (GameMidlet.key7Held || GameMidlet.starHeld) {
                            hero.facing = -1;
                        } else if (GameMidlet.key9Held
                                || GameMidlet.poundHeld) {
                            hero.facing = 1;
                        }

                        // Clearing these flags makes one press dig one hole, even if the key stays
                        // down.
                        GameMidlet.fireHeld = false;
                        GameMidlet.key7Held = false;
                        GameMidlet.key9Held = false;

                        int brickY = hero.tileY + 1;
                        int brickX = hero.tileX
                                + (hero.facing < 0 ? -1 : 1);

                        if (brickX >= 0 && brickX < mapCols && brickY >= 0
                                && brickY < mapRows) {
                            int brickIndex = brickY * mapCols + brickX;
                            int brickAbove = brickIndex - mapCols;
                            if (mapTiles[brickIndex] == 1
                                    && (mapTiles[brickAbove] == 0
                                            || mapTiles[brickAbove] == 5 || mapTiles[brickAbove] == 'd')) {
                                for (int i = 0; i < digQueue.length; i++) {
                                    if (digQueue[i][0] == -1) {
                                        digQueue[i][0] = brickIndex;
                                        digQueue[i][1] = 8000;

                                        mapTiles[brickIndex] = 'D';
                                        drawCell(brickX, brickY);

                                        // The hero holds the digging pose for 200 ms, counted down
                                        // at the start of each logic step.
                                        hero.state = 6;
                                        hero.timer = 200;
                                        SoundPlayer.playSound(3, 1);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 3: /* Level intro */
                // The intro and game over screens count real tick time, because they run on every
                // tick rather than on alternate ones.
                stateTimer -= GameMidlet.tickMs;

                if (stateTimer <= 0) {
                    state = 2;
                }
                break;
            case 4: /* Game over */
                stateTimer -= GameMidlet.tickMs;

                if (stateTimer <= 0) {
                    // After game over, showMenu(6) opens name entry for a qualifying score or
                    // shows the scores.
                    state = 1;
                    showMenu(6);
                }
                break;
        }
    }

    /**
     * Returns false outside the map and for brick (1) or armour (9). When requireSolid is true a
     * ladder also blocks; moveVertical passes its inAir flag here, so falling actors land on top
     * of ladders.
     */
    private static boolean isPassable(int x, int y, boolean requireSolid) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows) {
            return false;
        }

        int idx = y * mapCols + x;

        if (mapTiles[idx] == 1 || mapTiles[idx] == 9) {
            return false;
        }

        if (requireSolid && mapTiles[idx] == 4) {
            return false;
        }

        return true;
    }

    /**
     * Applies the effects of the cell an actor has just entered, and returns true only when the
     * last level has been finished. Level completion reloads the map and returns before any other
     * check. Gold, handrail, falling and holes then adjust the actor's state, and finally any
     * active enemy on the hero's cell costs a life.
     */
    private static boolean updateActorTile(Actor actor) {
        // Buried enemies are inside brick and take no tile effects.
        if (actor.state == 7) {
            return false;
        }

        int tileBelow = actor.tileIndex + mapCols;

        // Code 2 exists only after all gold is taken, and only the hero can use it.
        if ((mapTiles[actor.tileIndex] == 2 && !actor.isEnemy) || skipLevel) {
            /* Level complete, go to next one */
            skipLevel = false;
            level++;

            if (level > levelLimit) {
                state = 1;
                showMenu(6);
                GameMidlet.resetKeyStates();
                return true;
            }

            state = 3;
            stateTimer = 2000;
            SoundPlayer.stopSound();
            SoundPlayer.playSound(1, 1);
            loadLevel(level);
            return false;
        }

        if (mapTiles[actor.tileIndex] == 6 && !actor.isEnemy) {
            score += 10;
            goldRemaining--;

            // Collecting the last gold opens the exit by turning the closed door at exitIndex into
            // code 2.
            if (goldRemaining <= 0) {
                mapTiles[exitIndex] = 2;
                drawCell(exitIndex % mapCols, exitIndex / mapCols);
                SoundPlayer.playSound(6, 1);
            } else {
                SoundPlayer.playSound(7, 1);
            }

            mapTiles[actor.tileIndex] = 0;
            drawCell(actor.tileX, actor.tileY);
        }

        // Code 10 is gold dropped by a trapped enemy. An enemy entering its cell removes it
        // without scoring.
        if (mapTiles[actor.tileIndex] == 10) {
            if (!actor.isEnemy) {
                SoundPlayer.playSound(7, 1);
                score += 10;
            }

            mapTiles[actor.tileIndex] = 0;
            drawCell(actor.tileX, actor.tileY);
        }

        // Entering a handrail cell hangs the actor from it with no vertical offset, except for
        // idle enemies. Leaving the handrail returns the actor to the run state.
        if (mapTiles[actor.tileIndex] == 5 && (actor.state != 4 || !actor.isEnemy)) {
            actor.state = 3;
            actor.offsetY = 0;
        } else if (actor.state == 3) {
            actor.state = 0;
        }

        // The actor starts falling when the cell below is not brick, armour or ladder and it is
        // not on a handrail or ladder. A trapped enemy in the cell below counts as floor and
        // prevents this.
        if ((tileBelow < mapTiles.length) && mapTiles[tileBelow] != 1
                && mapTiles[tileBelow] != 9 && mapTiles[tileBelow] != 4
                && mapTiles[actor.tileIndex] != 5 && mapTiles[actor.tileIndex] != 4) {
            boolean clear = true;

            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].tileIndex == tileBelow
                        && enemies[i].state == 5) {
                    clear = false;
                    break;
                }
            }

            if (clear) {
                actor.state = 1;
            }
        }

        // An enemy entering a hole is trapped for 4000 ms and centred in it. With 2 of 16 random
        // values (1 in 8), a gold piece appears in the cell above.
        if ((mapTiles[actor.tileIndex] == 'D' || mapTiles[actor.tileIndex] == 'd')
                && actor.isEnemy) {
            actor.state = 5;
            actor.timer = 4000;
            actor.offsetY = 0;
            actor.offsetX = 0;

            if ((random.nextInt() & 0xf) < 2) {
                int tileAbove = actor.tileIndex - mapCols;
                mapTiles[tileAbove] = 10;
                drawCell(tileAbove % mapCols, tileAbove / mapCols);
            }
        }

        // The check uses the hero's cell whichever actor moved, so an enemy stepping onto the hero
        // also costs a life. Buried and reappearing enemies are harmless.
        for (int i = 0; i < enemyCount; i++) {
            if ((enemies[i].state != 8) && (enemies[i].state != 7)
                    && (enemies[i].tileIndex == hero.tileIndex)) {
                loseLife();
                return false;
            }
        }

        return false;
    }

    /**
     * Draws an actor at its tile plus pixel offset minus the scroll, and skips it when fully off
     * screen. Moving states use an animation chosen by kind and facing, bottom-aligned to the tile
     * using the current frame's height; handrail frames are top-aligned. Idle, trapped and
     * reappearing states draw a still sprite, mirrored when facing left, and digging draws crumble
     * sprites beside and below.
     */
    private static void drawActor(Actor kind) {
        int drawX = kind.tileX * tileWidth + kind.offsetX - scrollX;
        int drawY = kind.tileY * tileHeight + kind.offsetY - scrollY;

        if (drawX <= -tileWidth || drawY <= -tileHeight
                || drawY > GameCanvas.screenHeight || drawX > GameCanvas.screenWidth) {
            return;
        }

        SpriteSet set = null;
        SpriteSet overlay = null;

        switch (kind.state) {
            case 0:
                if (kind.facing < 0) {
                    set = kind.isEnemy ? enemyRunLeft : heroRunLeft;
                } else {
                    set = kind.isEnemy ? enemyRunRight : heroRunRight;
                }
                break;
            case 1:
                if (kind.facing < 0) {
                    set = kind.isEnemy ? enemyFallLeft : heroFallLeft;
                } else {
                    set = kind.isEnemy ? enemyFallRight : heroFallRight;
                }
                break;
            case 2:
                set = kind.isEnemy ? enemyClimb : heroClimb;
                break;
            case 3:
                if (kind.facing < 0) {
                    set = kind.isEnemy ? enemyHandrailLeft : heroHandrailLeft;
                } else {
                    set = kind.isEnemy ? enemyHandrailRight : heroHandrailRight;
                }
                break;
        }

        if (set != null) {
            // Each frame lasts two steps. Example: with 4 frames, animStep wraps at 8 and step 5
            // shows frame 2.
            kind.animStep %= set.frameNames.length << 1;
            set.frameIndex = kind.animStep >> 1;

            // drawTile leaves the sprite target null, so the screen graphics must be set again
            // before each draw here.
            SpriteSet.setGraphics(GameCanvas.graphics);
            if (kind.state != 3) {
                set.draw(drawX, drawY + tileHeight
                        - set.frameHeights[set.frameIndex]);
            } else {
                set.draw(drawX, drawY);
            }
        } else {
            kind.animStep = 0;
        }

        switch (kind.state) {
            case 4:
            case 5:
            case 8:
                if (kind.facing < 0) {
                    overlay = kind.isEnemy ? enemyIdleMr : heroIdleMr;
                } else {
                    overlay = kind.isEnemy ? enemyIdle : heroIdle;
                }
                break;

            case 6:
                if (kind.facing < 0) {
                    overlay = brickCrumble1Mr;
                    // The second crumble sprite sits one tile height down, beside the hero on the
                    // dig side.
                    brickCrumble2Mr.draw(drawX - brickCrumble2Mr.width, drawY
                            + overlay.height);
                } else {
                    overlay = brickCrumble1;
                    brickCrumble2.draw(drawX + (overlay.width),
                            drawY + overlay.height);
                }

                break;
        }

        if (overlay != null) {
            SpriteSet.setGraphics(GameCanvas.graphics);
            overlay.draw(drawX, drawY + tileHeight - overlay.height);
        }
    }

    /**
     * Repaints one map cell into levelImage, but only if it lies in the tile window the buffer
     * currently holds. Cells outside are painted later by drawColumn or drawRow when they scroll
     * in.
     */
    private static void drawCell(int column, int row) {
        if (column < 0 || column >= mapCols || row < 0 || row >= mapRows) {
            return;
        }

        int startCol = scrollX / tileWidth;
        int startRow = scrollY / tileHeight;

        if (column < startCol || row < startRow
                || column >= startCol + visibleCols || row >= startRow
                + visibleRows) {
            return;
        }

        int idx = row * mapCols + column;
        char tile = mapTiles[idx];

        int bufferX = (column * tileWidth) % bufferWidth;
        int bufferY = (row * tileHeight) % bufferHeight;

        drawTile(bufferX, bufferY, tile, column, row);
    }

    /**
     * Paints one map column at its wrapped x position for each buffer row, starting at the top
     * visible row. It is used on level load and when horizontal scrolling exposes a column.
     */
    private static void drawColumn(int column) {
        if (column >= mapCols || column < 0) {
            return;
        }

        int worldX = column * tileWidth;

        if (worldX + tileWidth < scrollX || worldX > scrollX + bufferWidth) {
            return;
        }

        int bufferX = worldX % bufferWidth;
        int row = scrollY / tileHeight;
        int idx = row * mapCols;
        // Rounds the scroll down to a tile edge so rows land on tile boundaries in the buffer.
        // Example: scrollY 37 with 16 px tiles gives 32, and the first row goes to (0 + 32) mod
        // 240.
        int offsetY = scrollY - scrollY % tileHeight;

        for (int i = 0; i < bufferHeight; i += tileHeight) {
            int tileIdx = idx + column;

            // Rows past the bottom of the map are skipped.
            if (tileIdx >= 0 && tileIdx < mapTiles.length) {
                char tile = mapTiles[tileIdx];
                int bufferY = (i + offsetY) % bufferHeight;
                drawTile(bufferX, bufferY, tile, column, row);
            }

            idx += mapCols;
            row++;
        }
    }

    /**
     * Paints one map row at its wrapped y position across the buffer's columns, starting at the
     * left visible column. moveVertical uses it when scrolling exposes a row.
     */
    private static void drawRow(int row) {
        if (row >= mapRows || row < 0) {
            return;
        }

        int worldY = row * tileHeight;

        if (worldY + tileHeight < scrollY || worldY >= scrollY + bufferHeight) {
            return;
        }

        int bufferY = worldY % bufferHeight;
        int column = scrollX / tileWidth;
        int idx = row * mapCols;
        int offsetX = scrollX - scrollX % tileWidth;

        for (int i = 0; i < bufferWidth; i += tileWidth) {
            int tileIdx = column + idx;
            if (tileIdx >= 0 && tileIdx < mapTiles.length) {
                char tile = mapTiles[tileIdx];
                int bufferX = (i + offsetX) % bufferWidth;
                drawTile(bufferX, bufferY, tile, column, row);
            }

            column++;
        }
    }

    /**
     * Paints the background for this level, cycling through the five loaded images, then the
     * overlay for the tile code. The sprite target is switched to levelImage and reset to null
     * afterwards, so every screen drawing path sets GameCanvas.graphics first.
     */
    private static void drawTile(int bufferX, int bufferY, char tile,
            int column, int row) {
        SpriteSet.setGraphics(levelImage.getGraphics());
        backgrounds[level % backgrounds.length].draw(bufferX, bufferY);

        switch (tile) {
            case 0:
            // Empty cells and open holes ('d') show only the background.
            case 'd':
                break;

            case 1:
                brick.draw(bufferX, bufferY);
                break;

            case 2:
                doorOpen.draw(bufferX, bufferY);
                break;

            case 3:
                doorClose.draw(bufferX, bufferY);
                break;

            case 4:
                ladder.draw(bufferX, bufferY);
                break;

            case 5:
                handrail.draw(bufferX, bufferY);
                break;

            // Gold glints as the sweepRow diagonal passes: the frame just before the diagonal and
            // the one just after it use the other two gold sprites.
            case 6:
            case 10:
                int sum = column + row;

                if (sum == sweepRow - 1) {
                    goldSprites[1].draw(bufferX, bufferY + tileHeight
                            - goldSprites[1].height);
                } else if (sum == sweepRow + 1) {
                    goldSprites[2].draw(bufferX, bufferY + tileHeight
                            - goldSprites[2].height);
                } else {
                    goldSprites[0].draw(bufferX, bufferY + tileHeight
                            - goldSprites[0].height);
                }
                break;

            case 9:
                brickArmour.draw(bufferX, bufferY);
                break;

            // Tile 11 draws crumble frames on the cells just before and after sweepColumn and
            // nothing over the background at sweepColumn itself, so the effect travels through the
            // map.
            case 11:
                int cellOffset = column * mapRows + row;

                if (cellOffset == sweepColumn - 1) {
                    brickCrumble3.draw(bufferX, bufferY);
                } else if (cellOffset == sweepColumn + 1) {
                    brickCrumble3.draw(bufferX, bufferY);
                } else if (cellOffset != sweepColumn) {
                    brick.draw(bufferX, bufferY);
                }
                break;

            case 'D':
                brickCrumble3.draw(bufferX, bufferY);
                break;

            default:
                brick.draw(bufferX, bufferY);
                break;
        }

        SpriteSet.setGraphics(null);
    }

    /**
     * Tells whether an actor could stand in the cell beside index (direction -1 or 1). That cell
     * must hold a handrail or ladder, or the cell under it must be brick, armour, a hole or a
     * ladder. Nothing is bounds-checked, so the caller must ensure the side cell exists and is not
     * on the bottom row.
     */
    private static boolean hasFloor(int index, int direction) {
        if (mapTiles[index + direction] == 5
                || mapTiles[index + direction] == 4
                || mapTiles[index + direction + mapCols] == 1
                || mapTiles[index + direction + mapCols] == 9
                || mapTiles[index + direction + mapCols] == 'd'
                || mapTiles[index + direction + mapCols] == 'D'
                || mapTiles[index + direction + mapCols] == 4) {
            return true;
        }

        return false;
    }

    /**
     * Grows the distance map from the hero by breadth-first search, working backwards from the
     * hero to find cells that lead to it. When pathDirty is set it only resets to the hero's cell;
     * otherwise it expands up to five layers per call so the cost is spread over steps. Every
     * frontier cell shares one distance, read from the first entry.
     */
    private static void updatePaths() {
        if (!pathDirty) {
            for (int i = 0; i < 5; i++) {
                if (pathDistance[1][0] == -1) {
                    break;
                }

                short dist = pathDistance[0][pathDistance[1][0]];
                // New cells are written from the end of row 1 backwards while the current frontier
                // is read from the front. They are copied to the front afterwards as the next
                // layer.
                int last = pathDistance[1].length - 1;
                int j = 0;

                while (pathDistance[1][j] != -1) {
                    int index = pathDistance[1][j];
                    int x = index % mapCols;
                    int y = index / mapCols;

                    // A side neighbour is reachable when it is not brick or armour and an actor
                    // could stand there, or when it is on the bottom row.
                    if (x >= 1 && pathDistance[0][index - 1] == -1) {
                        if (mapTiles[index - 1] != 1
                                && mapTiles[index - 1] != 9) {
                            if ((y < mapRows - 1 && hasFloor(index, -1))
                                    || y == mapRows - 1) {
                                pathDistance[0][index - 1] = (short) (dist + 1);
                                pathDistance[1][last] = (short) (index - 1);
                                last--;
                            }
                        }
                    }

                    if (x < mapCols - 1 && pathDistance[0][index + 1] == -1) {
                        if (mapTiles[index + 1] != 1
                                && mapTiles[index + 1] != 9) {
                            if ((y < mapRows - 1 && hasFloor(index, 1))
                                    || y == mapRows - 1) {
                                pathDistance[0][index + 1] = (short) (dist + 1);
                                pathDistance[1][last] = (short) (index + 1);
                                last--;
                            }
                        }
                    }

                    // Scans upward from the cell over index for the first place an actor could
                    // stand: a ladder, a cell under a ladder or handrail, or one with footing
                    // beside it. Falling from there leads down to index. Brick, armour or a hole
                    // ends the scan with no result.
                    if (y >= 1 && pathDistance[0][index - mapCols] == -1) {
                        boolean stop = false;
                        int k = index - mapCols;

                        while (k > 0) {
                            if (mapTiles[k] == 1 || mapTiles[k] == 9
                                    || mapTiles[k] == 'd' || mapTiles[k] == 'D') {
                                break;
                            }

                            if (mapTiles[k] == 4) {
                                stop = true;
                                break;
                            }

                            if (k - mapCols > 0) {
                                if (mapTiles[k - mapCols] == 4) {
                                    stop = true;
                                    break;
                                }

                                if (mapTiles[k - mapCols] == 5) {
                                    stop = true;
                                    break;
                                }
                            }

                            if (x >= 1 && hasFloor(k, -1)) {
                                stop = true;
                                break;
                            }

                            if (x < mapCols - 1 && hasFloor(k, 1)) {
                                stop = true;
                                break;
                            }

                            k -= mapCols;
                        }

                        if (stop && pathDistance[0][k] == -1) {
                            pathDistance[0][k] = (short) (dist + 1);
                            pathDistance[1][last] = (short) k;
                            last--;
                        }
                    }

                    // A cell below leads up to index only by ladder: either it is a ladder, or
                    // index is a ladder standing over a handrail.
                    if (y < mapRows - 1
                            && pathDistance[0][index + mapCols] == -1) {
                        if (mapTiles[index + mapCols] == 4
                                || (mapTiles[index] == 4 && mapTiles[index
                                        + mapCols] == 5)) {
                            pathDistance[0][index + mapCols] = (short) (dist + 1);
                            pathDistance[1][last] = (short) (index + mapCols);
                            last--;
                        }
                    }

                    j++;

                    // Stops when the read position meets the write position, so new entries are
                    // not expanded in the same layer.
                    if (j >= last) {
                        break;
                    }
                }

                // Moves the new layer to the front of row 1 and ends it with -1. An empty layer
                // leaves -1 at index 0, which ends further expansion.
                int k = 0;
                for (int l = last + 1; l < pathDistance[1].length; l++) {
                    pathDistance[1][k] = pathDistance[1][l];
                    k++;
                }

                pathDistance[1][k] = -1;
            }
        } else {
            // Clearing each enemy's pathValue forces a fresh choice once the new distances arrive.
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].pathValue = -1;
            }

            for (int i = 0; i < pathDistance[0].length; i++) {
                pathDistance[0][i] = -1;
            }

            pathDistance[0][hero.tileIndex] = 0;
            pathDistance[1][0] = (short) hero.tileIndex;
            pathDistance[1][1] = -1;
            pathDirty = false;
        }
    }

    private static void showMenu(int menu) {
        // The menu being left becomes prevMenuState, which update uses to return from help, scores
        // and name entry.
        prevMenuState = menuState;
        menuState = menu;

        switch (menuState) {
            case 0: /* Main menu */
                menuLabels[0] = GameMidlet.getConfig("START");
                MenuScreen.initScreen(menuLabels, MenuScreen.MODE_SELECTION);
                break;

            case 1: /* Pause menu */
                menuLabels[0] = GameMidlet.getConfig("CONTINUE");
                MenuScreen.initScreen(menuLabels, MenuScreen.MODE_SELECTION);
                break;

            case 3: /* Help */
                MenuScreen.initScreen(null, MenuScreen.MODE_HELP);
                break;

            case 4: /* High scores */
                // Scores reached through the high score check go back to the main menu rather than
                // to the check again.
                if (prevMenuState == 6) {
                    prevMenuState = 0;
                }

                MenuScreen.initScreen(null, MenuScreen.MODE_SCORES);
                break;

            // The list runs from maxLevel down to 1, plus a final exit entry. Example: maxLevel 3
            // gives LEVEL 3, LEVEL 2, LEVEL 1, EXIT, matching level = maxLevel - selected in
            // update.
            case 5: /* Level select */
                String[] levelItems;
                levelItems = new String[maxLevel + 1];

                for (int j = maxLevel - 1; j >= 0; j--) {
                    levelItems[j] = GameMidlet.getConfig("LEVEL") + ' '
                            + Integer.toString(maxLevel - j);
                }

                levelItems[levelItems.length - 1] = GameMidlet.getConfig("EXIT");
                MenuScreen.initScreen(levelItems, MenuScreen.MODE_INFO);
                break;

            case 6:
                /* Check if player got a high score and go to a later state */
                if (MenuScreen.isHighScore(score)) {
                    prevMenuState = 4;
                    MenuScreen.initScreen(null, MenuScreen.MODE_ENTERNAME);
                } else {
                    prevMenuState = 0;
                    menuState = 4;
                    MenuScreen.initScreen(null, MenuScreen.MODE_SCORES);
                }
                break;

            case 7:
                MenuScreen.initScreen(null, 0);
                break;
        }

        // Clears held keys so the press that opened this menu is not read by the new screen.
        GameMidlet.resetKeyStates();
    }

    /** Opens the pause menu while a level is running. */
    public void pause() {
        // The key flag is cleared so update does not pause again. Only the playing and intro
        // states switch to the pause menu.
        GameMidlet.softLeftHeld = false;

        switch (state) {
            case 2:
            case 3:
                showMenu(1);
                state = 1;
                break;
        }
    }

    /** Returns the current screen state. */
    public int getState() {
        return state;
    }

    /** Applies cheat flag actions. */
    public void applyCheats() {
        // The level cheat unlocks every level in the select list, the lives cheat refills lives to
        // 5, and the skip cheat ends the current level on the next tile update.
        if (GameMidlet.cheatMatch3) {
            maxLevel = levelLimit;
        }

        if (GameMidlet.cheatMatch1) {
            lives = 5;
        }

        if (GameMidlet.cheatMatch2) {
            skipLevel = true;
        }
    }

    /** Saves high scores and progress. */
    public void saveGame() {
        // Writes one record: the sound flag, maxLevel, a one-byte entry count, then a UTF name and
        // an int score for each entry. loadGame reads the same order, and any failure just closes
        // the store.
        RecordStore rs = null;
        try {
            MenuScreen.initScores();

            int[] scores = MenuScreen.scores;
            String[] names = MenuScreen.names;
            boolean soundEnabled = SoundPlayer.isEnabled();
            int levels = maxLevel;

            rs = RecordStore.openRecordStore("lode", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(soundEnabled);
            dos.writeInt(levels);

            /* High Scores */
            dos.write(names.length);

            // write(int) stores only the low byte of the count, matching the read() in loadGame.
            for (int i = 0; i < names.length; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }

            byte[] data = baos.toByteArray();

            // Record 1 is replaced once it exists; otherwise it is created by the first save.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            dos.close();
            System.gc();
        } catch (Exception e) {
            try {
                // rs may still be null here if opening the store failed; that exception is
                // swallowed by the inner catch.
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the record written by saveGame. Without a record, or on any error, the defaults are
     * sound off, maxLevel 1 and the scores prepared by initScores.
     */
    private static void loadGame() {
        try {
            MenuScreen.initScores();
            int[] scores = MenuScreen.scores;
            String[] names = MenuScreen.names;

            boolean soundEnabled = false;
            int levels = 1;

            try {
                RecordStore rs = RecordStore.openRecordStore("lode", true);

                if (rs.getNumRecords() != 0) {
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(rs.getRecord(1)));

                    soundEnabled = dis.readBoolean();
                    levels = dis.readInt();

                    // The count was written as a single byte, so read() returns it as 0 to 255.
                    int len = dis.read();
                    scores = new int[len];
                    names = new String[scores.length];

                    for (int j = 0; j < len; j++) {
                        names[j] = dis.readUTF();
                        scores[j] = dis.readInt();
                    }

                    dis.close();
                }

                rs.closeRecordStore();
                System.gc();
            } catch (Exception e) {
            }

            // Scores are applied even when reading failed, so MenuScreen gets either the saved
            // table or the initial one.
            MenuScreen.setScores(names, scores);

            SoundPlayer.setEnabled(soundEnabled);
            maxLevel = levels;
        } catch (Exception e) {
        }
    }

    /** Returns the RMS store name. */
    public String getStoreName() {
        // Same store name that saveGame and loadGame open.
        return "lode";
    }

    /**
     * Puts an actor into the reappear state 8 for 1000 ms, facing left or no direction at random,
     * with no offset or pending path choice. tileChanged is set so its cell is evaluated once it
     * becomes active. isEnemy is set to true here, and loadLevel clears it for the hero.
     */
    private static void resetActor(Actor kind) {
        kind.offsetX = 0;
        kind.offsetY = 0;
        kind.facing = random.nextInt() > 0 ? 0 : -1;
        kind.climbDir = 0;
        kind.state = 8;
        kind.timer = 1000;
        kind.tileChanged = true;
        kind.isEnemy = true;
        kind.animStep = 0;
        kind.pathValue = -1;
    }

    /**
     * Moves an actor up (dir -1) or down (dir 1) by climbSpeed, or down by fallSpeed when inAir,
     * keeping offsetY within half a tile of its cell. If the next cell blocks, the actor stops
     * idle with tileChanged set so its cell is evaluated again. For the hero it also recentres the
     * view and paints a newly exposed row.
     */
    private static void moveVertical(int dir, boolean inAir, Actor kind) {
        int posY = kind.tileY * tileHeight + kind.offsetY;

        kind.climbDir = dir;

        if (inAir) {
            kind.offsetY += fallSpeed;
        } else {
            kind.offsetY += climbSpeed * dir;
        }

        // Blocking is checked only once the offset moves past the cell centre toward the next
        // cell.
        if ((dir < 0 && kind.offsetY < 0 && !isPassable(kind.tileX,
                kind.tileY - 1, inAir))
                || (dir > 0 && kind.offsetY > 0 && !isPassable(kind.tileX,
                        kind.tileY + 1, inAir))) {
            kind.state = 4;
            kind.timer = 0;
            kind.tileChanged = true;
            kind.offsetY = 0;
        } else {
            // Crossing half a tile moves the actor into the next cell. Example with 16 px tiles:
            // offsetY 9 becomes -7 with tileY one larger.
            if (kind.offsetY > tileHeight >> 1) {
                do {
                    kind.offsetY -= tileHeight;
                    kind.tileY++;
                    kind.tileIndex += mapCols;
                } while (kind.offsetY > tileHeight >> 1);
                kind.tileChanged = true;
            } else if (kind.offsetY < -(tileHeight >> 1)) {
                do {
                    kind.offsetY += tileHeight;
                    kind.tileY--;
                    kind.tileIndex -= mapCols;
                } while (kind.offsetY < -(tileHeight >> 1));
                kind.tileChanged = true;
            }
        }

        kind.offsetX = 0;
        // Climbing up past a ladder's top stops the actor, so it stands on the cell above instead
        // of climbing into air.
        if (kind.state == 2 && mapTiles[kind.tileIndex] != 4 && dir < 0
                && kind.offsetY < 0) {
            kind.state = 4;
            kind.timer = 0;
            kind.tileChanged = true;
            kind.offsetY = 0;
        }

        kind.animStep++;

        if (!kind.isEnemy) {
            int newPosY = kind.tileY * tileHeight + kind.offsetY;

            if (posY != newPosY) {
                int oldY = scrollY;

                // The shift binds after the subtraction, so the threshold is half of (screen minus
                // tile). Example: 208 px screen and 16 px tiles keep scrollY at 0 until the hero
                // is 96 px down.
                if (newPosY < screenHeight - tileHeight >> 1) {
                    scrollY = 0;
                } else if (newPosY >= mapRows * tileHeight
                        - (screenHeight + tileHeight >> 1)) {
                    scrollY = mapRows * tileHeight - screenHeight;
                } else {
                    scrollY = newPosY - (screenHeight - tileHeight >> 1);
                }

                // When the scroll crosses a tile boundary, the newly exposed top or bottom buffer
                // row is painted.
                if (oldY / tileHeight != scrollY / tileHeight) {
                    if (oldY > scrollY) {
                        drawRow(scrollY / tileHeight);
                    } else {
                        drawRow(scrollY / tileHeight + bufferHeight
                                / tileHeight - 1);
                    }
                }
            }
        }
    }

    /**
     * Moves an actor sideways by runSpeed for enemies or walkSpeed for the hero, keeping offsetX
     * within half a tile of its cell. A blocking cell stops it idle unless it is climbing. For the
     * hero it also recentres the view and paints a newly exposed column.
     */
    private static void moveHorizontal(int dir, Actor kind) {
        int posX = kind.tileX * tileWidth + kind.offsetX;
        kind.facing = dir;

        if (kind.isEnemy) {
            kind.offsetX += runSpeed * kind.facing;
        } else {
            kind.offsetX += walkSpeed * kind.facing;
        }

        if ((dir < 0 && kind.offsetX < 0 && !isPassable(kind.tileX - 1,
                kind.tileY, false))
                || dir > 0 && kind.offsetX > 0 && !isPassable(kind.tileX + 1,
                        kind.tileY, false)) {
            // A climbing actor keeps its climbing state when blocked sideways.
            if (kind.state != 2) {
                kind.state = 4;
                kind.tileChanged = true;
                kind.timer = 0;
            }
            kind.offsetX = 0;
        } else {
            if (kind.offsetX > tileWidth >> 1) {
                do {
                    kind.offsetX -= tileWidth;
                    kind.tileX++;
                    kind.tileIndex++;
                } while (kind.offsetX > tileWidth >> 1);
                kind.tileChanged = true;
            } else if (kind.offsetX < -(tileWidth >> 1)) {
                do {
                    kind.offsetX += tileWidth;
                    kind.tileX--;
                    kind.tileIndex--;
                } while (kind.offsetX < -(tileWidth >> 1));
                kind.tileChanged = true;
            }
        }

        // Any sideways move outside climbing snaps the actor to its row.
        if (kind.state != 2) {
            kind.offsetY = 0;
        }

        kind.animStep++;

        if (!kind.isEnemy) {
            int newPosX = kind.tileX * tileWidth + kind.offsetX;

            if (newPosX != posX) {
                int oldX = scrollX;

                // Example: a 176 px screen and 16 px tiles keep scrollX at 0 until the hero is 80
                // px from the left edge.
                if (newPosX < screenWidth - tileWidth >> 1) {
                    scrollX = 0;
                } else if (newPosX >= mapCols * tileWidth
                        - (screenWidth + tileWidth >> 1)) {
                    scrollX = mapCols * tileWidth - screenWidth;
                } else {
                    scrollX = newPosX - (screenWidth - tileWidth >> 1);
                }

                // When the scroll crosses a tile boundary, the newly exposed left or right buffer
                // column is painted.
                if (oldX / tileWidth != scrollX / tileWidth) {
                    if (oldX > scrollX) {
                        drawColumn(scrollX / tileWidth);
                    } else {
                        drawColumn(scrollX / tileWidth + bufferWidth
                                / tileWidth - 1);
                    }
                }
            }
        }
    }

    static {
        // Speeds are pixels per logic step. The hero walks at 3 and enemies at 2, so the hero can
        // outrun them sideways.
        stepTime = (int) GameMidlet.tickMs * 2;
        frameToggle = 0;
        climbSpeed = 3;
        walkSpeed = 3;
        runSpeed = 2;
        fallSpeed = 6;

        menuState = 0;
        levelLimit = 75;
        skipLevel = false;
    }

    /** One runner on the map: the hero or an enemy. */
    private static final class Actor {
        /**
         * offsetX and offsetY are pixel offsets from the tile, kept within half a tile. facing and
         * climbDir are -1, 0 or 1. timer is in milliseconds. animStep is twice the frame index.
         * pathValue is the distance at which an enemy last chose a direction, or -1.
         */
        int tileIndex, tileX, tileY, offsetX, offsetY, facing, climbDir, state, timer, animStep, pathValue;
        boolean tileChanged, isEnemy;
    }
}
