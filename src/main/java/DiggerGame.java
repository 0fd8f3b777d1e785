import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class DiggerGame extends GameBase {
    private static final int   LEVEL_COL_COUNT  = 15;
    private static final int   LEVEL_ROW_COUNT  = 10;
    private static final int   CELL_COUNT      = LEVEL_COL_COUNT * LEVEL_ROW_COUNT;
    private static final byte  MAX_MONSTERS     = 6;
    private static final byte  MAX_SACKS       = 15;
    private static final int   MAX_LEVELS      = 72;
    private static final int   MAX_BLOCKED_MOVES = 4; // moves before reversing
    
    private static final int   DELAY_RECOUNT    = 30;
    private static final int   DELAY_CHERRY     = 300;
    private static final int   DELAY_POWER      = 200;
    private static final int   DELAY_START      = 1;
    private static final int   DELAY_DEATH      = 10;
    private static final int   DELAY_DEATH_DISPLAY = 20;
    private static final int   DELAY_GAMEOVER   = 4000;
    private static final int   DELAY_LEVEL_COMPLETE = 2000;
    private static final int   DELAY_MONSTER_EAT  = 150;
    private static final int   DELAY_MONSTER_BASE = 300;
    private static final int   MONSTER_SPAWN_STUN = 15;
    private static final int   BREAK_ANIM_FRAMES  = 16;
    private static final int   GOLD_ANIM_FRAMES   = 600;
    private static final int   FIRE_COOLDOWN_BASE = 5;
    private static final int   FIRE_COOLDOWN_STEP = 15;
    private static final int   ANIM_FRAME_DELAY      = 1;
    private static final int   ANIM_FRAME_DELAY_FAST = 2;
    private static final int   ANIM_FRAME_DELAY_SLOW = 3;
    private static final int   STEP_FRACTION      = 5;
    
    private static final byte  MONSTER_SLOWRATE  = 2;
    private static byte cellSize = 15, stepSize = (byte)(cellSize / STEP_FRACTION);
    private static int baseOffsetX = 0;
    private static int hudY = 15;  // height of the HUD strip above the grid
    private static int offsetX = baseOffsetX, offsetY = hudY, lastOffsetX = 0, lastOffsetY = 0;
    private static int scrollMarginX = cellSize << 1, scrollMarginY = cellSize << 1;

    private static final byte  ST_PLAY           = 0;
    private static final byte  ST_TITLE          = 1;
    private static final byte  ST_LEVEL_SELECT   = 2;
    private static final byte  ST_HELP           = 3;
    private static final byte  ST_SCORES         = 4;
    private static final byte  ST_GAMEOVER       = 5;
    private static final byte  ST_PAUSE          = 6;
    private static final byte  ST_NEW_LEVEL      = 7;
    private static final byte  ST_HIGHSCORE      = 8;
    private static final byte  ST_LOADING        = 9;
    
    private static final byte  SND_TUNE_INTRO    = 0;
    private static final byte  SND_TUNE_START    = 1;
    private static final byte  SND_EAT           = 2;
    private static final byte  SND_HIT           = 3;
    private static final byte  SND_FALL          = 4;
    private static final byte  SND_SACK_BREAK    = 5;
    private static final byte  SND_DEATH         = 6;
    private static final byte  SND_SHOOT         = 7;
    
    private static final byte  TILE_EMPTY       = 0;
    private static final byte  TILE_GOLD        = 14;
    private static final byte  TILE_DIAMOND     = 15;
    private static final byte  TILE_SACK_SPAWN  = 13;

    private static final byte  DIR_NONE          = 0;
    private static final byte  DIR_RIGHT         = 1;
    private static final byte  DIR_UP            = 2;
    private static final byte  DIR_LEFT          = 3;
    private static final byte  DIR_DOWN          = 4;
    private static final String SAVE_STORE_NAME = "dig";
    private static final String HIGHSCORE_KEY = "dig";
    private static final String EARTH_SPRITE_PREFIX = "earth_";
    private static final String EARTH_EDGE_BASE_NAME = "earth";
    private static final String LEVEL_RESOURCE_NAME = "/dig/levels.bin";

    private static SpriteSet goUpSprites, goSideSprites, goSideMrSprites;
    private static SpriteSet currentLeftSprites, currentRightSprites;
    private static SpriteSet eatMrSprites, eatSprites;
    private static SpriteSet dieSprites, eatDeathMrSprites, eatDeathSprites;
    private static SpriteSet diggerDieSprites, diggerSprites, diggerMrSprites, diggerUpSprites, diggerDownSprites;
    private static SpriteSet earthMaskUp1, earthMaskUp2, earthMaskUp3, earthMaskUp4, earthMaskUp5;
    private static SpriteSet earthTileOpen;
    private static SpriteSet earthMask1, earthMask2, earthMask3, earthMask4, earthMask5;
    private static SpriteSet earthEdge2Up, earthEdge2Down, earthEdge4, earthEdge3Left;
    private static SpriteSet diamondSprite;
    private static SpriteSet cherrySprite;
    private static SpriteSet bonusSprites;
    private static SpriteSet bulletSprites;
    private static SpriteSet lifeIcon;
    private static SpriteSet sackSprite, goldSprite, sackBreakSprite;
    private static SpriteSet sackFallSprites, goldFallSprites;
    private static SpriteSet groundSprite, treeSprite;
    /**
     * Each cell packs its state into a short. The low four bits hold the content: TILE_EMPTY,
     * TILE_GOLD, or TILE_DIAMOND once gold has been taken. Bits 0x400 down to 0x40 mark the five
     * horizontal fifths that have been dug, 0x400 leftmost and 0x40 rightmost. Bits 0x800 up to
     * 0x8000 mark the five vertical fifths, 0x800 top and 0x8000 bottom. So 0xffc0 means the cell
     * is open both ways.
     */
    private static short[] cellGrid;
    private static int[] positionQueue;
    private static boolean redrawNeeded;
    private static int queueSize;
    private static boolean cherryActive;
    private static boolean powerMode;
    private static int lives;
    private static int score;
    private static int scoreMilestone;
    private static int level;
    private static int maxLevel;
    private static int goldCount;
    private static int deathTimer;
    private static int recountTimer;
    private static int bonusTimer;
    private static int deathDelay;
    private static int monsterEatStreak;
    private static int tickCounter = 0;
    private static Random random;
    private static int state, previousState;
    private static int stateTimer;
    private static int startDelay;
    private static byte monsterCount;
    private static Monster[] monsters;
    private static boolean levelComplete;
    private static int diggerX, diggerY;
    private static int diggerSubX, diggerSubY;
    private static int diggerCol, diggerRow;
    private static byte diggerDir;
    private static boolean diggerDead;
    private static boolean bulletActive;
    private static int bulletX, bulletY;
    private static int bulletSubX, bulletSubY;
    private static int bulletCol, bulletRow;
    private static int fireCooldown;
    private static byte bulletDir;
    private static String[] menuItems;
    private static Sack[] sacks;
    private static int earthVariant;
    private static final int getSpeedLevel() { 
        // Example: level 6 gives 1, level 7 gives 2, and level 63 onward gives 10.
        int speedLevel = level / 7 + 1; // one step faster every seven levels, up to 10
        return speedLevel < 10 ? speedLevel : 10; 
    }
    /**
     * The comparisons are strict, so rectangles that only touch along an edge still count as
     * overlapping. Both positions come first, then both sizes.
     */
    private static final boolean rectsOverlap(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2) {
        return !(y1 + h1 < y2 || y1 > y2 + h2 || x1 + w1 < x2 || x1 > x2 + w2);
    }


    private static boolean loadLevel(boolean newLevel) {
        SoundPlayer.stopSound();
        // Only a new level advances level; for a fresh game the caller sets level first. maxLevel
        // tracks the highest level reached, which the level select offers.
        if(newLevel && ++level > maxLevel) maxLevel = level;
        
        InputStream stream = GameMidlet.openResource(LEVEL_RESOURCE_NAME);
        if(stream == null)
            return false;
        byte[] levelTiles = new byte[CELL_COUNT];
        DataInputStream dataStream = new DataInputStream(stream);
        
        try {
            // Each level takes CELL_COUNT / 2 = 75 bytes, two tiles per byte, high nibble first,
            // so level 3 skips the first 150 bytes. Any read failure, including a level past the
            // end of the resource, returns false with the grid untouched. By then level has
            // already been advanced.
            dataStream.readFully(new byte[CELL_COUNT * (level - 1) >> 1]);
            for(int i = 0; i < CELL_COUNT; i += 2) {
                byte packed = dataStream.readByte();
                levelTiles[i] = (byte)(packed >> 4 & 15);
                levelTiles[i + 1] = (byte)(packed & 15);
            }
            dataStream.close();
        } catch(Exception ex) {
            return false;
        }
        
        // Builds tunnel bits from the tile codes. Codes 1 and 2 open the vertical bits, 1 and 3
        // the horizontal bits. A neighbouring 2 or 3 opens this cell toward it so the tunnels
        // join. Codes 4 and 5 hold only a sack marker or gold.
        for(int row = 0; row < LEVEL_ROW_COUNT; row++)
            for(int col = 0; col < LEVEL_COL_COUNT; col++) {
                short cellValue = 0;
                int index = row * LEVEL_COL_COUNT + col;
                
                if(levelTiles[index] == 1 || levelTiles[index] == 2) {
                    cellValue = (short)0xf800; // vertical tunnel bits
                    if(col != 0 && (levelTiles[index - 1] == 2 || levelTiles[index - 1] == 3))
                        cellValue = (short)0xffc0;
                    if(col != LEVEL_COL_COUNT - 1 && (levelTiles[index + 1] == 2 || levelTiles[index + 1] == 3))
                        cellValue |= 0x7c0;
                }
                
                if(levelTiles[index] == 1 || levelTiles[index] == 3) {
                    cellValue |= 0x7c0; // horizontal tunnel bits
                    if(row != 0 && (levelTiles[index - LEVEL_COL_COUNT] == 2 || levelTiles[index - LEVEL_COL_COUNT] == 3))
                        cellValue |= 0xf800;
                    if(row != LEVEL_ROW_COUNT - 1 && (levelTiles[index + LEVEL_COL_COUNT] == 2 || levelTiles[index + LEVEL_COL_COUNT] == 3))
                        cellValue |= 0xf800;
                }
                
                if(levelTiles[index] == 2)
                    cellValue |= 0xffc1;
                
                if(levelTiles[index] == 4)
                    cellValue = TILE_SACK_SPAWN;
                
                if(levelTiles[index] == 5) {
                    cellValue = TILE_GOLD;
                    // goldCount is only added to here. The recount in update resets it from the
                    // grid every DELAY_RECOUNT ticks.
                    goldCount++;
                }
                
                cellGrid[index] = cellValue;
            }
        
        System.gc();
        // Cycles through four earth sprite sets: levels 1, 5 and 9 use set 1; level 2 uses set 2.
        earthVariant = ((level - 1) & 3) + 1;
        recountTimer = DELAY_RECOUNT;
        bonusTimer = DELAY_POWER;
        cherryActive = false;
        powerMode = false;
        
        // All MAX_SACKS slots are reset before placement so no sack from the previous level
        // survives.
        for(byte i = 0; i < MAX_SACKS; i++) {
            sacks[i].breakTimer = BREAK_ANIM_FRAMES;
            sacks[i].animTimer = GOLD_ANIM_FRAMES;
            sacks[i].fallCount = 0;
            sacks[i].falling = sacks[i].breaking = sacks[i].active = sacks[i].broken = sacks[i].pendingFall = false;
            sacks[i].pushDir = 0;
            sacks[i].waitTimer = 0;
        }
        
        // Sack markers become Sack slots in row-major order, and each marker cell turns back into
        // plain earth. sackIndex is not bounded, so the level data must hold no more than
        // MAX_SACKS sack tiles.
        byte sackIndex = 0;
        for(byte row = 0; row < LEVEL_ROW_COUNT; row++) {
            for(byte col = 0; col < LEVEL_COL_COUNT; col++) {
                int index = row * LEVEL_COL_COUNT + col;
                if(cellGrid[index] == TILE_SACK_SPAWN) {
                    cellGrid[index] = 0;
                    sacks[sackIndex].row = row;
                    sacks[sackIndex].col = col;
                    sacks[sackIndex].offsetY = sacks[sackIndex].offsetX = 0;
                    sacks[sackIndex].x = col * cellSize;
                    sacks[sackIndex].y = row * cellSize;
                    sacks[sackIndex].active = true;
                    sackIndex++;
                }
            }
        }
        
        resetMonsterSprites();
        
        for(int m = 0; m < MAX_MONSTERS; m++) initMonster(monsters[m]);
        
        earthTileOpen = SpriteSet.loadSprite(EARTH_SPRITE_PREFIX + earthVariant);
        earthEdge2Up = SpriteSet.loadSprite(EARTH_EDGE_BASE_NAME + earthVariant + "_2");
        earthEdge2Down = SpriteSet.loadSprite(EARTH_EDGE_BASE_NAME + earthVariant + "_2_dn");
        earthEdge3Left = SpriteSet.loadSprite(EARTH_EDGE_BASE_NAME + earthVariant + "_3");
        earthEdge4 = SpriteSet.loadSprite(EARTH_EDGE_BASE_NAME + earthVariant + "_4");
        
        // Only a fresh game resets lives, score and the digger; advancing to a new level keeps
        // them.
        if(!newLevel) {
            lives = 3;
            score = 0;
            scoreMilestone = 0;
            resetDiggerPosition();
        }
        
        levelComplete = newLevel;
        redrawNeeded = !newLevel;
        
        // Speed level 1 (levels 1 to 6) has three monsters, speed 2 to 7 (levels 7 to 48) four,
        // and speed 8 or more five.
        switch(getSpeedLevel()) {
            case 0:
            case 1:
                monsterCount = 3;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                monsterCount = 4;
                break;
            default:
                monsterCount = 5;
                break;
        }
        
        SoundPlayer.playSound(SND_TUNE_START, 1);
        return true;
    }
    
    public final void update() {
        switch(state) {
            case ST_PLAY:
                if(startDelay != 0) {
                    startDelay--;
                    return;
                }
                
                // Every third tick returns here, so the play logic below runs on two ticks out of
                // three.
                tickCounter++;
                if(tickCounter == 3) {
                    tickCounter = 0;
                    return;
                }
                
                for(int m = 0; m < MAX_MONSTERS; m++) updateMonster(0, monsters[m]);
                
                // The recount sets goldCount to the number of cells still holding TILE_GOLD,
                // however they were changed.
                recountTimer--;
                if(recountTimer == 0) {
                    byte gold = 0;
                    for(int i = 0; i < CELL_COUNT; i++) {
                        if((cellGrid[i] & 15) == TILE_GOLD) gold++;
                    }
                    goldCount = gold;
                    recountTimer = DELAY_RECOUNT;
                }
                
                // The bonus timer cycles. After DELAY_POWER ticks with no cherry, the cherry shows
                // for DELAY_CHERRY ticks. Eating it starts power mode for DELAY_POWER ticks.
                // Whichever phase ends, the next wait is DELAY_POWER.
                bonusTimer--;
                if(bonusTimer == 0) {
                    if(!powerMode) {
                        if(!cherryActive) {
                            cherryActive = true;
                            bonusTimer = DELAY_CHERRY;
                        } else {
                            cherryActive = false;
                            bonusTimer = DELAY_POWER;
                        }
                    } else {
                        powerMode = false;
                        bonusTimer = DELAY_POWER;
                    }
                }
                
                if(!diggerDead) {
                    // Passing 255 applies the digger rules: taking lying gold scores, and a
                    // dropping sack kills.
                    checkMonsterCollision(diggerX, diggerY, DIR_NONE, 255);
                    
                    // The cherry sits in the top-right cell, column 14 and row 0; its box is inset
                    // by one pixel.
                    if(cherryActive && rectsOverlap(diggerX, diggerY, 14 * cellSize + 1, 1, cellSize, cellSize, cellSize - stepSize, cellSize - stepSize)) {
                        cherryActive = false;
                        bonusTimer = DELAY_POWER;
                        powerMode = true;
                        addScore(1000);
                        monsterEatStreak = 0;
                        SoundPlayer.playSound(SND_EAT, 1);
                    }
                    
                    for(int m = 0; m < MAX_MONSTERS; m++) {
                        // Touching a live monster eats it in power mode and otherwise kills the
                        // digger. killDigger ignores repeat hits and hits during the grace period.
                        if(rectsOverlap(diggerX, diggerY, monsters[m].x + 1, monsters[m].y + 1, cellSize, cellSize, cellSize - stepSize, cellSize - stepSize)
                            && monsters[m].alive) {
                            if(powerMode) {
                                releaseMonster(m);
                                // Each monster eaten in one power period is worth 200 more than
                                // the last: 200, 400, 600. The streak restarts with the next
                                // cherry.
                                addScore(200 * (monsterEatStreak + 1));
                                monsterEatStreak++;
                                SoundPlayer.playSound(SND_EAT, 1);
                            } else {
                                killDigger();
                            }
                        }
                    }
                    
                    int index = diggerRow * LEVEL_COL_COUNT + diggerCol;
                    // Taking gold rewrites only the low nibble to TILE_DIAMOND and keeps the
                    // tunnel bits, so the cell is never counted as gold again.
                    if((cellGrid[index] & 15) == TILE_GOLD) {
                        short cellValue = (short)(cellGrid[index] & 0xfff0);
                        cellGrid[index] = (short)(cellValue + TILE_DIAMOND);
                        goldCount--;
                        addScore(25);
                        SoundPlayer.playSound(SND_EAT, 1);
                    }
                    
                    // Once the sub-offset is at least one step, the digger's box reaches into the
                    // next column or row, so gold there is taken too.
                    if(diggerCol < LEVEL_COL_COUNT - 1) {
                        index = diggerRow * LEVEL_COL_COUNT + diggerCol + 1;
                        if((cellGrid[index] & 15) == TILE_GOLD && diggerSubX >= stepSize) {
                            short cellValue = (short)(cellGrid[index] & 0xfff0);
                            cellGrid[index] = (short)(cellValue + TILE_DIAMOND);
                            goldCount--;
                            addScore(25);
                            SoundPlayer.playSound(SND_EAT, 1);
                        }
                    }
                    
                    if(diggerRow < LEVEL_ROW_COUNT - 1) {
                        index = (diggerRow + 1) * LEVEL_COL_COUNT + diggerCol;
                        if((cellGrid[index] & 15) == TILE_GOLD && diggerSubY >= stepSize) {
                            short cellValue = (short)(cellGrid[index] & 0xfff0);
                            cellGrid[index] = (short)(cellValue + TILE_DIAMOND);
                            goldCount--;
                            addScore(25);
                            SoundPlayer.playSound(SND_EAT, 1);
                        }
                    }
                    
                    // Monsters take gold as well, without scoring. They must be more than one step
                    // into the neighbouring cell, not just one step.
                    for(int m = 0; m < MAX_MONSTERS; m++) {
                        if(monsters[m].alive) {
                            index = monsters[m].row * LEVEL_COL_COUNT + monsters[m].col;
                            if((cellGrid[index] & 15) == TILE_GOLD) {
                                short cellValue = (short)(cellGrid[index] & 0xfff0);
                                cellGrid[index] = (short)(cellValue + TILE_DIAMOND);
                                goldCount--;
                            }
                            if(monsters[m].col < LEVEL_COL_COUNT - 1) {
                                index = monsters[m].row * LEVEL_COL_COUNT + monsters[m].col + 1;
                                if((cellGrid[index] & 15) == TILE_GOLD
                                    && monsters[m].offsetX > stepSize) {
                                    short cellValue = (short)(cellGrid[index] & 0xfff0);
                                    cellGrid[index] = (short)(cellValue + TILE_DIAMOND);
                                    goldCount--;
                                }
                            }
                            if(monsters[m].row < LEVEL_ROW_COUNT - 1) {
                                index = (monsters[m].row + 1) * LEVEL_COL_COUNT + monsters[m].col;
                                if((cellGrid[index] & 15) == TILE_GOLD
                                    && monsters[m].offsetY > stepSize) {
                                    short cellValue = (short)(cellGrid[index] & 0xfff0);
                                    cellGrid[index] = (short)(cellValue + TILE_DIAMOND);
                                    goldCount--;
                                }
                            }
                        }
                    }
                    
                    // With no gold left the level ends. Past MAX_LEVELS the run goes to the
                    // high-score flow. Otherwise the next level loads and its title shows for
                    // DELAY_LEVEL_COMPLETE ms.
                    if(goldCount == 0) {
                        for(int m = 0; m < MAX_MONSTERS; m++) monsters[m].alive = false;
                        resetDiggerPosition();
                        levelComplete = true;
                        if(level >= MAX_LEVELS) {
                            setState(ST_HIGHSCORE);
                        } else {
                            loadLevel(true);
                            stateTimer = DELAY_LEVEL_COMPLETE;
                            setState(ST_NEW_LEVEL);
                        }
                    }
                }
                
                for(int s = 0; s < MAX_SACKS; s++) {
                    if(!sacks[s].active) continue;
                    
                    // col is recomputed from x at the start of every pass, so it always follows
                    // the pixel position. x = 44 with 15-pixel cells gives column 2.
                    sacks[s].col = sacks[s].x / cellSize;
                    // When a push is set, waitTimer is set to 1, so the sack skips the next pass
                    // and moves on every other pass.
                    if(sacks[s].waitTimer != 0) {
                        sacks[s].waitTimer--;
                    } else if(!sacks[s].falling && !sacks[s].breaking) {
                        // A broken sack drops stepSize per pass and uncovers earth below it. Each
                        // finished cell adds to fallCount. If the next cell down has no tunnel
                        // bits, or the sack reached the bottom row, it stops. After one cell it
                        // goes back to resting; after two or more, falling is set so render spills
                        // it into gold.
                        if(sacks[s].broken) {
                            queuePosition((short)sacks[s].col, (short)sacks[s].row);
                            if(sacks[s].row != LEVEL_ROW_COUNT - 1) {
                                if(sacks[s].offsetY == 0) {
                                    markEarthEdges(sacks[s].col, sacks[s].row - 1, sacks[s].offsetX, cellSize, DIR_DOWN);
                                }
                                
                                sacks[s].offsetY += stepSize;
                                sacks[s].y += stepSize;
                                markEarthEdges(sacks[s].col, sacks[s].row, sacks[s].offsetX, sacks[s].offsetY, DIR_DOWN);
                            }
                            if(sacks[s].offsetY == cellSize) {
                                sacks[s].offsetY = 0;
                                sacks[s].fallCount++;
                                sacks[s].row++;
                                if(sacks[s].row < LEVEL_ROW_COUNT - 1) {
                                    if((cellGrid[sacks[s].col + (sacks[s].row + 1) * LEVEL_COL_COUNT] & 0xffc0) == 0) {
                                        if(sacks[s].fallCount < 2) {
                                            sacks[s].falling = sacks[s].breaking = sacks[s].pendingFall = sacks[s].broken = false;
                                            sacks[s].fallCount = 0;
                                            sacks[s].breakTimer = BREAK_ANIM_FRAMES;
                                        } else {
                                            sacks[s].pendingFall = sacks[s].broken = false;
                                            sacks[s].falling = true;
                                        }
                                    }
                                } else if(sacks[s].fallCount < 2) {
                                    sacks[s].falling = sacks[s].breaking = sacks[s].pendingFall = sacks[s].broken = false;
                                    sacks[s].fallCount = 0;
                                    sacks[s].breakTimer = BREAK_ANIM_FRAMES;
                                } else {
                                    sacks[s].pendingFall = sacks[s].broken = false;
                                    sacks[s].falling = true;
                                }
                            }
                            queuePosition((short)sacks[s].col, (short)sacks[s].row);
                        } else {
                            // A resting sack that is cell-aligned, not being pushed and above any
                            // dug cell starts to wobble. Render then counts BREAK_ANIM_FRAMES
                            // before it drops.
                            if(sacks[s].row < LEVEL_ROW_COUNT - 1 && (cellGrid[sacks[s].col + LEVEL_COL_COUNT * (sacks[s].row + 1)] & 0xffc0) != 0
                                && sacks[s].offsetX == 0 && sacks[s].pushDir == 0) {
                                sacks[s].pendingFall = true;
                            } else if(sacks[s].pushDir != 0) {
                                sacks[s].waitTimer = 1;
                                queuePosition((short)sacks[s].col, (short)sacks[s].row);
                                // A wobbling sack cannot be pushed; any push is dropped.
                                if(sacks[s].pendingFall) {
                                    sacks[s].pushDir = 0;
                                }
                            }
                            
                            switch(sacks[s].pushDir) {
                                case DIR_RIGHT:
                                    if(sacks[s].col < LEVEL_COL_COUNT - 1) {
                                        // Pushing stops against another sack only while this one
                                        // is cell-aligned; a sack already part way across keeps
                                        // going.
                                        if(isSackAt(sacks[s].col + 1, sacks[s].row) && sacks[s].offsetX == 0) {
                                            sacks[s].pushDir = 0;
                                        } else {
                                            queuePosition((short)(sacks[s].col + 1), (short)sacks[s].row);
                                            sacks[s].x += stepSize;
                                            sacks[s].offsetX += stepSize;
                                            if(sacks[s].offsetX == cellSize) {
                                                sacks[s].offsetX = 0;
                                                sacks[s].col++;
                                                sacks[s].pushDir = 0;
                                            }
                                        }
                                    } else sacks[s].pushDir = 0;
                                    break;
                                case DIR_LEFT:
                                    if(sacks[s].col > 0 || sacks[s].offsetX != 0) {
                                        if(isSackAt(sacks[s].col - 1, sacks[s].row) && sacks[s].offsetX == 0) {
                                            sacks[s].pushDir = 0;
                                            break;
                                        }
                                        
                                        queuePosition((short)(sacks[s].col + 1), (short)sacks[s].row);
                                        sacks[s].x -= stepSize;
                                        sacks[s].offsetX -= stepSize;
                                        // Moving left from offset 0 wraps the offset to the far
                                        // side, e.g. 0 becomes 12 with 15-pixel cells. The push
                                        // ends when the offset counts back down to 0.
                                        if(sacks[s].offsetX < 0) {
                                            sacks[s].offsetX = cellSize - stepSize;
                                        }
                                        
                                        if(sacks[s].offsetX == 0) {
                                            sacks[s].col--;
                                            sacks[s].pushDir = 0;
                                        }
                                    } else sacks[s].pushDir = 0;
                                    break;
                            }
                        }
                    } else if(sacks[s].falling) queuePosition((short)sacks[s].col, (short)sacks[s].row);
                }
                
                // While fireCooldown runs, a live bullet does not move and no new shot can start.
                if(fireCooldown != 0) fireCooldown--;
                else if(bulletActive) {
                    queuePosition((short)bulletCol, (short)bulletRow);
                    
                    switch(bulletDir) {
                        case DIR_RIGHT:
                            bulletX += stepSize;
                            bulletSubX += stepSize;
                            queuePosition((short)(bulletCol + 1), (short)bulletRow);
                            
                            // The bullet moves one step per pass. On crossing into the next cell
                            // it continues only if the tunnel bits join the two cells; otherwise
                            // it stops and its last cells are queued for repaint.
                            if(bulletSubX > cellSize) {
                                bulletCol++;
                                bulletSubX = stepSize;
                                if(bulletCol + 1 < LEVEL_COL_COUNT && canDigLeft(bulletCol + 1, bulletRow)) break;
                                queuePosition((short)(bulletCol + 1 >= LEVEL_COL_COUNT ? LEVEL_COL_COUNT - 1 : bulletCol), (short)bulletRow);
                                bulletActive = false;
                            }
                            break;
                        case DIR_UP:
                            bulletY -= stepSize;
                            bulletSubY -= stepSize;
                            queuePosition((short)bulletCol, (short)(bulletRow + 1));
                            
                            if(bulletSubY < 0) {
                                bulletRow--;
                                bulletSubY = cellSize - stepSize;
                                if(bulletRow >= 0 && canDigDown(bulletCol, bulletRow)) break;
                                queuePosition((short)bulletCol, (short)(bulletRow < 0 ? 0 : bulletRow));
                                bulletActive = false;
                            }
                            break;
                        case DIR_LEFT:
                            bulletX -= stepSize;
                            bulletSubX -= stepSize;
                            queuePosition((short)(bulletCol + 1), (short)bulletRow);
                            
                            if(bulletSubX < 0) {
                                bulletCol--;
                                bulletSubX = cellSize - stepSize;
                                if(bulletCol >= 0 && canDigRight(bulletCol, bulletRow)) break;
                                queuePosition((short)(bulletCol < 0 ? 0 : bulletCol), (short)bulletRow);
                                bulletActive = false;
                            }
                            break;
                        case DIR_DOWN:
                            bulletY += stepSize;
                            bulletSubY += stepSize;
                            queuePosition((short)bulletCol, (short)(bulletRow + 1));
                            
                            if(bulletSubY > cellSize) {
                                bulletRow++;
                                bulletSubY = stepSize;
                                if(bulletRow + 1 < LEVEL_ROW_COUNT && canDigUp(bulletCol, bulletRow + 1)) break;
                                queuePosition((short)bulletCol, (short)(bulletRow + 1 >= LEVEL_ROW_COUNT ? LEVEL_ROW_COUNT - 1 : bulletRow));
                                bulletActive = false;
                            }
                            break;
                    }
                    
                    for(int m = 0; m < monsterCount && bulletActive; m++) {
                        if(monsters[m].alive && rectsOverlap(monsters[m].x, monsters[m].y, bulletX + 1, bulletY + 1, cellSize, cellSize, cellSize - stepSize, cellSize - stepSize)) {
                            bulletX = monsters[m].x;
                            bulletY = monsters[m].y;
                            releaseMonster(m);
                            bulletActive = false;
                            addScore(500);
                        }
                    }
                    
                    // The cooldown grows with speed: 5 + 15 = 20 ticks at speed 1, and 155 at
                    // speed 10.
                    if(!bulletActive) fireCooldown = FIRE_COOLDOWN_BASE + getSpeedLevel() * FIRE_COOLDOWN_STEP;
                }
                
                // The view jumps between two fixed offsets rather than scrolling smoothly. Any
                // change moves the whole grid, so it forces a full repaint.
                if(diggerX > GameCanvas.screenWidth - scrollMarginX && diggerDir == DIR_RIGHT) {
                    offsetX = GameCanvas.screenWidth - LEVEL_COL_COUNT * cellSize;
                }
                
                if(diggerX + offsetX < scrollMarginX && diggerDir == DIR_LEFT) {
                    offsetX = baseOffsetX;
                }
                
                if(offsetX != lastOffsetX) redrawNeeded = true;
                lastOffsetX = offsetX;
                
                if(diggerY > GameCanvas.screenHeight - scrollMarginY && diggerDir == DIR_DOWN) {
                    offsetY = LEVEL_ROW_COUNT * cellSize - GameCanvas.screenHeight - 3;
                }
                
                if(diggerY + offsetY < scrollMarginY && diggerDir == DIR_UP) {
                    offsetY = hudY;
                }
                
                if(offsetY != lastOffsetY) redrawNeeded = true;
                lastOffsetY = offsetY;
                
                // These cells are queued before the digger moves this tick. They cover where it is
                // now and where it can reach, so its old image is painted over in the next render.
                queuePosition((short)diggerCol, (short)diggerRow);
                if(diggerCol < LEVEL_COL_COUNT - 1) {
                    queuePosition((short)(diggerCol + 1), (short)diggerRow);
                    if(diggerRow < LEVEL_ROW_COUNT - 1) queuePosition((short)(diggerCol + 1), (short)(diggerRow + 1));
                }
                if(diggerCol < LEVEL_COL_COUNT - 2) queuePosition((short)(diggerCol + 2), (short)diggerRow);
                if(diggerRow < LEVEL_ROW_COUNT - 2) queuePosition((short)diggerCol, (short)(diggerRow + 2));
                if(diggerRow < LEVEL_ROW_COUNT - 1) queuePosition((short)diggerCol, (short)(diggerRow + 1));
                
                // A level loaded this tick sets levelComplete. The next DELAY_START ticks are
                // spent in startDelay, and render draws nothing for play meanwhile.
                if(levelComplete) {
                    startDelay = DELAY_START;
                    levelComplete = false;
                    return;
                }
                
                if(GameMidlet.softLeftHeld) {
                    pause();
                    return;
                }
                
                // A shot starts at the digger's cell, or at the next cell right or below when
                // facing that way, so it always begins cell-aligned.
                if(GameMidlet.fireHeld && !diggerDead && fireCooldown == 0) {
                    if(!bulletActive) {
                        bulletActive = true;
                        SoundPlayer.playSound(SND_SHOOT, 1);
                        bulletDir = diggerDir;
                        bulletX = diggerCol * cellSize;
                        bulletY = diggerRow * cellSize;
                        
                        if(bulletDir == DIR_RIGHT) bulletX += cellSize;
                        if(bulletDir == DIR_DOWN) bulletY += cellSize;
                        
                        bulletRow = bulletY / cellSize;
                        bulletCol = bulletX / cellSize;
                        bulletSubX = bulletX % cellSize;
                        bulletSubY = bulletY % cellSize;
                    }
                }
                
                if(GameMidlet.leftHeld) moveDigger(DIR_LEFT);
                else if(GameMidlet.rightHeld) moveDigger(DIR_RIGHT);
                else if(GameMidlet.upHeld) moveDigger(DIR_UP);
                else if(GameMidlet.downHeld) moveDigger(DIR_DOWN);
                break;
            case ST_TITLE:
            case ST_PAUSE:
                MenuScreen.update();
                if(MenuScreen.finished) {
                    switch(MenuScreen.selected) {
                        case 0:
                            // If more than one level has been reached the player picks a start
                            // level; otherwise play starts at level 1.
                            if(state == ST_TITLE) {
                                if(maxLevel > 1) {
                                    setState(ST_LEVEL_SELECT);
                                } else {
                                    level = 1;
                                    loadLevel(false);
                                    stateTimer = DELAY_LEVEL_COMPLETE;
                                    setState(ST_NEW_LEVEL);
                                    return;
                                }
                            } else {
                                setState(ST_PLAY);
                                redrawNeeded = true;
                            }
                            break;
                        case 1:
                            setState(ST_SCORES);
                            break;
                        case 2:
                            setState(ST_HELP);
                            break;
                        case 3:
                            // Toggling sound rewrites the menu label in place. The intro tune
                            // replays only on the title menu.
                            SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                            if(SoundPlayer.isEnabled()) {
                                MenuScreen.lines[3] = GameMidlet.getConfig("SOUNDON");
                                if(state == ST_TITLE) SoundPlayer.playSound(SND_TUNE_INTRO, 1);
                            } else {
                                MenuScreen.lines[3] = GameMidlet.getConfig("SOUNDOFF");
                            }
                            break;
                        case 4:
                            if(state == ST_TITLE) {
                                GameMidlet.restartLogic();
                            } else {
                                setState(ST_TITLE);
                            }
                            return;
                    }
                    MenuScreen.finished = false;
                }
                break;
            case ST_LEVEL_SELECT:
                MenuScreen.update();
                if(MenuScreen.finished) {
                    if(MenuScreen.selected < MenuScreen.lines.length - 1) {
                        // Options list levels from maxLevel down, so entry i is level maxLevel -
                        // i. With maxLevel 5, entry 2 starts level 3. The last entry is EXIT.
                        level = maxLevel - MenuScreen.selected;
                        loadLevel(false);
                        stateTimer = DELAY_LEVEL_COMPLETE;
                        setState(ST_NEW_LEVEL);
                    } else {
                        setState(ST_TITLE);
                    }
                    MenuScreen.finished = false;
                }
                break;
            case ST_HELP:
            case ST_SCORES:
                MenuScreen.update();
                if(MenuScreen.cancelled) {
                    System.gc();
                    setState(previousState);
                    MenuScreen.cancelled = false;
                }
                break;
            case ST_GAMEOVER:
                // The game-over and level-title screens count real milliseconds from tickMs, while
                // play timers count ticks.
                stateTimer = (int)(stateTimer - GameMidlet.tickMs);
                if(stateTimer <= 0) {
                    setState(ST_HIGHSCORE);
                }
                break;
            case ST_NEW_LEVEL:
                if(stateTimer > 0) {
                    stateTimer = (int)(stateTimer - GameMidlet.tickMs);
                } else {
                    setState(ST_PLAY);
                    redrawNeeded = true;
                }
                break;
            case ST_HIGHSCORE:
                MenuScreen.update();
                if(MenuScreen.cancelled || MenuScreen.finished) {
                    System.gc();
                    setState(previousState);
                }
                break;
        }
    }

    public final void render() {
        switch(state) {
            case ST_PLAY:
                if(startDelay != 0) break;
                
                // A full repaint discards whatever was queued and queues every grid cell instead.
                if(redrawNeeded) {
                    queueSize = 0;
                    
                    for(int row = 0; row < LEVEL_ROW_COUNT; row++)
                        for(int col = 0; col < LEVEL_COL_COUNT; col++)
                            queuePosition((short)col, (short)row);
                    
                    redrawNeeded = false;
                }
                
                int col = 0, row = 0;
                short cellValue = 0;
                
                // Entries are col << 16 | row. The branches paint a cell by its bits: fully open;
                // fully open vertically with the horizontal fifths overlaid; fully open
                // horizontally with the vertical fifths overlaid; or the content tile with every
                // dug fifth overlaid.
                for(int i = 0; i < queueSize; i++) {
                    col = positionQueue[i] >> 16;
                    row = positionQueue[i] & 0xffff;
                    cellValue = cellGrid[row * LEVEL_COL_COUNT + col];
                    int drawX = col * cellSize + offsetX;
                    int drawY = row * cellSize + offsetY;
                    
                    if((cellValue & 0xffc0) == 0xffc0) {
                        earthEdge3Left.draw(drawX, drawY);
                    } else if((cellValue & 0xf800) == 0xf800) {
                        earthEdge2Up.draw(drawX, drawY);
                        if((cellValue & 0x400) != 0) earthMask1.draw(drawX, drawY);
                        if((cellValue & 0x200) != 0) earthMask2.draw(drawX, drawY);
                        if((cellValue & 256) != 0) earthMask3.draw(drawX, drawY);
                        if((cellValue & 128) != 0) earthMask4.draw(drawX, drawY);
                        if((cellValue & 64) != 0) earthMask5.draw(drawX, drawY);
                    } else if((cellValue & 1984) == 1984) {
                        earthEdge2Down.draw(drawX, drawY);
                        if((cellValue & 0x8000) != 0) earthMaskUp1.draw(drawX, drawY);
                        if((cellValue & 0x4000) != 0) earthMaskUp2.draw(drawX, drawY);
                        if((cellValue & 0x2000) != 0) earthMaskUp3.draw(drawX, drawY);
                        if((cellValue & 0x1000) != 0) earthMaskUp4.draw(drawX, drawY);
                        if((cellValue & 2048) != 0) earthMaskUp5.draw(drawX, drawY);
                    } else {
                        switch(cellValue & 15) {
                            case TILE_EMPTY:
                                earthTileOpen.draw(drawX, drawY);
                                break;
                            case TILE_DIAMOND:
                                earthTileOpen.draw(drawX, drawY);
                                diamondSprite.draw(drawX, drawY);
                                break;
                            case TILE_GOLD:
                                earthEdge4.draw(drawX, drawY);
                                break;
                        }
                        
                        if((cellValue & 0xffc0) != 0) {
                            if((cellValue & 0xf800) != 0) {
                                if((cellValue & 0x8000) != 0) earthMaskUp1.draw(drawX, drawY);
                                if((cellValue & 0x4000) != 0) earthMaskUp2.draw(drawX, drawY);
                                if((cellValue & 0x2000) != 0) earthMaskUp3.draw(drawX, drawY);
                                if((cellValue & 0x1000) != 0) earthMaskUp4.draw(drawX, drawY);
                                if((cellValue & 2048) != 0) earthMaskUp5.draw(drawX, drawY);
                            }
                            
                            if((cellValue & 0x7c0) != 0) {
                                if((cellValue & 0x400) != 0) earthMask1.draw(drawX, drawY);
                                if((cellValue & 0x200) != 0) earthMask2.draw(drawX, drawY);
                                if((cellValue & 256) != 0) earthMask3.draw(drawX, drawY);
                                if((cellValue & 128) != 0) earthMask4.draw(drawX, drawY);
                                if((cellValue & 64) != 0) earthMask5.draw(drawX, drawY);
                            }
                        }
                    }
                }
                
                // The queue is emptied after the earth is painted, and the sprites drawn below
                // queue their own cells again. The next render therefore paints earth over their
                // old images before drawing them at their new place.
                queueSize = 0;
                
                for(int s = 0; s < MAX_SACKS; s++) {
                    if(!sacks[s].active) continue;
                    
                    // falling plays the gold-spill animation once. Its first frame plays the sound
                    // and sets breaking, so the gold then lies until animTimer reaches 0.
                    // animTimer is shared by both phases, GOLD_ANIM_FRAMES in all, and reaching 0
                    // frees the slot.
                    if(sacks[s].falling) {
                        if(sacks[s].animTimer == GOLD_ANIM_FRAMES) {
                            SoundPlayer.playSound(SND_SACK_BREAK, 1);
                            goldFallSprites.reset();
                            sacks[s].breaking = true;
                        }
                        
                        sacks[s].animTimer--;
                        goldFallSprites.draw(sacks[s].x + offsetX, sacks[s].y + offsetY);
                        if(goldFallSprites.frameIndex == goldFallSprites.frameNames.length - 1) {
                            sacks[s].falling = false;
                            goldFallSprites.animating = false;
                        }
                    } else if(sacks[s].breaking) {
                        goldSprite.draw(sacks[s].x + offsetX, sacks[s].y + offsetY);
                        sacks[s].animTimer--;
                        if(sacks[s].animTimer == 0) {
                            sacks[s].active = false;
                            sacks[s].breaking = false;
                        }
                    } else if(sacks[s].broken) {
                        sackBreakSprite.draw(sacks[s].x + offsetX, sacks[s].y + offsetY);
                    } else if(sacks[s].pendingFall && (diggerCol != sacks[s].col || diggerRow != sacks[s].row + 1 || diggerDir != DIR_UP)) {
                        if(sacks[s].breakTimer == BREAK_ANIM_FRAMES) sackFallSprites.reset();
                        sackFallSprites.draw(sacks[s].x + offsetX, sacks[s].y + offsetY);
                        sacks[s].breakTimer--;
                        if(sacks[s].breakTimer == 0) {
                            SoundPlayer.playSound(SND_FALL, 1);
                            sacks[s].pendingFall = false;
                            sacks[s].broken = true;
                        }
                    } else {
                        sackSprite.draw(sacks[s].x + offsetX, sacks[s].y + offsetY);
                    }
                }
                
                if(cherryActive) cherrySprite.draw(14 * cellSize + offsetX, 0 + offsetY);
                
                for(int m = 0; m < MAX_MONSTERS; m++) {
                    // actionTimer switches each monster between eat mode and roaming. Eat mode
                    // lasts 150 plus up to 10 × speed frames; roaming lasts 300 minus up to 30 ×
                    // speed. At speed 1 that is 150 to 160 and 270 to 300. The left and right
                    // sprite sets are shared, so each switch changes the walking sprites of every
                    // monster.
                    monsters[m].actionTimer--;
                    
                    if(monsters[m].actionTimer == 0) {
                        if(monsters[m].eatMode = !monsters[m].eatMode) {
                            // The long cast keeps the product from overflowing int before dividing
                            // by Integer.MAX_VALUE scales it.
                            monsters[m].actionTimer = DELAY_MONSTER_EAT + (int)(nextRandomPositive() * (long)getSpeedLevel() * 10 / Integer.MAX_VALUE);
                            currentLeftSprites = eatMrSprites;
                            currentRightSprites = eatSprites;
                        } else {
                            monsters[m].actionTimer = DELAY_MONSTER_BASE - (int)(nextRandomPositive() * (long)getSpeedLevel() * 30 / Integer.MAX_VALUE);
                            currentLeftSprites = goSideSprites;
                            currentRightSprites = goSideMrSprites;
                        }
                    }
                    
                    // A trapped monster plays its death animation and is re-initialised on the
                    // last frame, which starts its respawn countdown.
                    if(monsters[m].trapped) {
                        int drawX = monsters[m].x + offsetX;
                        int drawY = monsters[m].y + offsetY;
                        
                        queuePosition((short)monsters[m].col, (short)monsters[m].row);
                        if(monsters[m].col < LEVEL_COL_COUNT - 1) queuePosition((short)(monsters[m].col + 1), (short)monsters[m].row);
                        if(monsters[m].row < LEVEL_ROW_COUNT - 1) queuePosition((short)monsters[m].col, (short)(monsters[m].row + 1));
                        
                        if(!monsters[m].eatMode) {
                            dieSprites.draw(drawX, drawY);
                            if(dieSprites.frameIndex == dieSprites.frameNames.length - 1) initMonster(monsters[m]);
                        } else {
                            if(monsters[m].nextDir == DIR_LEFT) {
                                eatDeathMrSprites.draw(drawX, drawY);
                                if(eatDeathMrSprites.frameIndex == eatDeathMrSprites.frameNames.length - 1) initMonster(monsters[m]);
                            }
                            if(monsters[m].nextDir == DIR_RIGHT) {
                                eatDeathSprites.draw(drawX, drawY);
                                if(eatDeathSprites.frameIndex == eatDeathSprites.frameNames.length - 1) initMonster(monsters[m]);
                            }
                        }
                    } else if(monsters[m].alive) {
                        if(monsters[m].dir == DIR_LEFT || monsters[m].dir == DIR_RIGHT) {
                            if(monsters[m].dir == DIR_LEFT) {
                                currentLeftSprites.draw(monsters[m].x + offsetX, monsters[m].y + offsetY);
                            } else {
                                currentRightSprites.draw(monsters[m].x + offsetX, monsters[m].y + offsetY);
                            }
                        } else if(!monsters[m].eatMode) {
                            goUpSprites.draw(monsters[m].x + offsetX, monsters[m].y + offsetY);
                        } else {
                            if(monsters[m].nextDir == DIR_LEFT) {
                                currentLeftSprites.draw(monsters[m].x + offsetX, monsters[m].y + offsetY);
                            } else {
                                currentRightSprites.draw(monsters[m].x + offsetX, monsters[m].y + offsetY);
                            }
                        }
                        
                        queuePosition((short)monsters[m].col, (short)monsters[m].row);
                        if(monsters[m].col < LEVEL_COL_COUNT - 1) queuePosition((short)(monsters[m].col + 1), (short)monsters[m].row);
                        if(monsters[m].row < LEVEL_ROW_COUNT - 1) queuePosition((short)monsters[m].col, (short)(monsters[m].row + 1));
                    } else if(!powerMode && monsters[m].respawnTimer == 0) {
                        if(monsterCount + 1 > monsters[m].index) {
                            monsters[m].alive = true;
                            monsters[m].col = 14;
                            monsters[m].row = 0;
                            monsters[m].x = 14 * cellSize;
                            monsters[m].y = 0;
                            monsters[m].offsetX = monsters[m].offsetY = 0;
                            monsters[m].dir = DIR_LEFT;
                            monsters[m].stunTimer = MONSTER_SPAWN_STUN;
                        }
                    } else if(--monsters[m].respawnTimer < 0) {
                        monsters[m].respawnTimer = 0;
                    }
                }
                
                // deathDelay is the grace period after each reset; killDigger ignores hits until
                // it reaches 0.
                if(deathDelay != 0) deathDelay--;
                
                // After the death animation's last frame the body stays for DELAY_DEATH_DISPLAY
                // frames. If lives is below 0 the game ends. Otherwise the level restarts on the
                // same grid, with the monsters and bonus timers reset and the digger back at its
                // start.
                if(diggerDead) {
                    if(diggerDieSprites.frameIndex != diggerDieSprites.frameNames.length - 1) {
                        diggerDieSprites.draw(diggerX + offsetX, diggerY + offsetY);
                        if(diggerDieSprites.frameIndex == diggerDieSprites.frameNames.length - 1) {
                            deathTimer = DELAY_DEATH_DISPLAY;
                            diggerDieSprites.animating = false;
                        }
                    } else if(deathTimer == 0) {
                        if(lives < 0) {
                            state = ST_GAMEOVER;
                            stateTimer = DELAY_GAMEOVER;
                            GameMidlet.fireHeld = false;
                        } else {
                            diggerDead = false;
                            recountTimer = DELAY_RECOUNT;
                            bonusTimer = DELAY_POWER;
                            cherryActive = false;
                            powerMode = false;
                            resetMonsterSprites();
                            
                            for(int m = 0; m < MAX_MONSTERS; m++) initMonster(monsters[m]);
                            
                            redrawNeeded = true;
                            resetDiggerPosition();
                        }
                    } else {
                        diggerDieSprites.draw(diggerX + offsetX, diggerY + offsetY);
                        deathTimer--;
                    }
                } else {
                    switch(diggerDir) {
                        case DIR_RIGHT: diggerSprites.draw(diggerX + offsetX, diggerY + offsetY); break;
                        case DIR_UP: diggerUpSprites.draw(diggerX + offsetX, diggerY + offsetY); break;
                        case DIR_LEFT: diggerMrSprites.draw(diggerX + offsetX, diggerY + offsetY); break;
                        case DIR_DOWN: diggerDownSprites.draw(diggerX + offsetX, diggerY + offsetY); break;
                    }
                    
                    if(powerMode) bonusSprites.draw(diggerX + offsetX, diggerY + offsetY);
                }
                
                if(bulletActive) bulletSprites.draw(bulletX + offsetX, bulletY + offsetY);
                
                // Fills the side margins around a centred grid with ground tiles, working outward
                // from the grid edges.
                if(GameCanvas.screenWidth > cellSize * LEVEL_COL_COUNT) {
                    int offset = (GameCanvas.screenWidth - cellSize * LEVEL_COL_COUNT) >> 1;
                    
                    for(int y = cellSize * LEVEL_ROW_COUNT + hudY - groundSprite.height;
                        y > hudY - groundSprite.height;
                        y -= groundSprite.height) {
                        for(int x = GameCanvas.screenWidth - offset; x < GameCanvas.screenWidth; x += groundSprite.width) {
                            groundSprite.draw(x, y);
                        }
                        for(int x = offset - groundSprite.width; x > -groundSprite.width; x -= groundSprite.width) {
                            groundSprite.draw(x, y);
                        }
                    }
                }
                
                for(int y = hudY - treeSprite.height - groundSprite.height;
                    y > -groundSprite.height;
                    y -= groundSprite.height) {
                    for(int x = 0; x < GameCanvas.screenWidth; x += groundSprite.width) {
                        groundSprite.draw(x, y);
                    }
                }
                
                int treeY = hudY - treeSprite.height;
                for(int x = 0; x < GameCanvas.screenWidth; x += treeSprite.width) {
                    treeSprite.draw(x, treeY);
                }
                
                // lives reaches -1 after the last death and is shown as 0.
                int displayLives = lives >= 0 ? lives : 0;
                int statusH = lifeIcon.height + GameMidlet.getFontHeight();
                boolean compact = false;
                
                // The lives panel goes above the grid only if hudY fits the icon and a line of
                // text. Otherwise the count is appended to the score in the bottom panel.
                if(hudY > statusH) {
                    String livesText = " X " + displayLives + " ";
                    int spaceWidth = GameMidlet.getTextWidth(" ");
                    int y = hudY >> 1;
                    MenuScreen.drawPanel(2, y - (statusH >> 1) + 2, GameMidlet.getTextWidth(livesText) + lifeIcon.width + spaceWidth + 2, statusH - 4, 1, MenuScreen.panelColor, MenuScreen.highlightColor);
                    lifeIcon.draw(3 + spaceWidth, y - (lifeIcon.height >> 1));
                    GameMidlet.drawText(livesText, 3 + spaceWidth + lifeIcon.width, y, Graphics.BASELINE | Graphics.LEFT);
                } else {
                    compact = true;
                }
                
                int panelH = GameCanvas.screenHeight - cellSize * LEVEL_ROW_COUNT - hudY;
                int panelY = cellSize * LEVEL_ROW_COUNT + hudY;
                GameCanvas.graphics.setColor(MenuScreen.highlightColor);
                GameCanvas.graphics.fillRect(0, panelY, GameCanvas.screenWidth, panelH);
                
                String statusText = " " + Integer.toString(score) + " ";
                if(compact) {
                    statusText += "| " + displayLives + " ";
                }
                
                int textY = panelY + (panelH >> 1);
                MenuScreen.drawPanel(GameCanvas.screenWidth - GameMidlet.getTextWidth(statusText) - 4, panelY + 2, GameMidlet.getTextWidth(statusText) + 2, panelH - 4, 1, MenuScreen.panelColor, 0);
                GameMidlet.drawText(statusText, GameCanvas.screenWidth - 3, textY, Graphics.BASELINE | Graphics.RIGHT);
                
                String quitText = " " + GameMidlet.getConfig("QUIT") + " ";
                MenuScreen.drawPanel(2, panelY + 2, GameMidlet.getTextWidth(quitText) + 2, panelH - 4, 1, MenuScreen.panelColor, 0);
                GameMidlet.drawText(quitText, 3, textY, Graphics.BASELINE | Graphics.LEFT);
                break;
            case ST_TITLE:
            case ST_PAUSE:
            case ST_LEVEL_SELECT:
            case ST_HELP:
            case ST_SCORES:
            case ST_HIGHSCORE:
            case ST_LOADING:
                MenuScreen.paint();
                break;
            case ST_NEW_LEVEL:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameMidlet.drawText(GameMidlet.getConfig("LEVEL") + " " + Integer.toString(level), 
                    GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
                GameMidlet.drawText(GameMidlet.getConfig("SCORE") + " " + Integer.toString(score), 
                    GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                
                // Life icons are centred as one row with 3 pixels between them.
                for(int i = 0; i < lives; i++) {
                    lifeIcon.draw((GameCanvas.screenWidth - (lifeIcon.width + 3) * lives >> 1) + i * (lifeIcon.width + 3),
                        (GameCanvas.screenHeight >> 1) + 20);
                }
                break;
            case ST_GAMEOVER:
                Graphics gfx = GameCanvas.graphics;
                gfx.setColor(0);
                gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameMidlet.drawText(GameMidlet.getConfig("GAMEOVER"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }
    
    public final void releaseResources() {
        SoundPlayer.stopSound();
        
        SpriteSet.clear();
        cellGrid = null;
        positionQueue = null;
        bulletSprites = null;
        bonusSprites = null;
        diggerDownSprites = null;
        diggerUpSprites = null;
        diggerSprites = null;
        diggerMrSprites = null;
        diggerDieSprites = null;
        sackFallSprites = null;
        goldFallSprites = null;
        sackBreakSprite = null;
        goldSprite = null;
        sackSprite = null;
        lifeIcon = null;
        eatDeathSprites = null;
        eatDeathMrSprites = null;
        dieSprites = null;
        currentRightSprites = null;
        currentLeftSprites = null;
        eatSprites = null;
        eatMrSprites = null;
        goSideMrSprites = null;
        goSideSprites = null;
        goUpSprites = null;
        earthEdge4 = null;
        earthEdge3Left = null;
        earthEdge2Down = null;
        earthEdge2Up = null;
        diamondSprite = null;
        earthMask5 = null;
        earthMask4 = null;
        earthMask3 = null;
        earthMask2 = null;
        earthMask1 = null;
        earthTileOpen = null;
        earthMaskUp5 = null;
        earthMaskUp4 = null;
        earthMaskUp3 = null;
        earthMaskUp2 = null;
        earthMaskUp1 = null;
        cherrySprite = null;
        random = null;
        menuItems = null;
        
        MenuScreen.release();
        
        if(monsters != null) {
            for(int m = 0; m < monsters.length; m++) monsters[m] = null;
            monsters = null;
        }
        
        if(sacks != null) {
            for(int s = 0; s < sacks.length; s++) sacks[s] = null;
            sacks = null;
        }
        
        SoundPlayer.releaseSounds();
        System.gc();
    }

    /**
     * previousState is where help and score screens return on cancel.
     */
    private static void setState(int newState) {
        previousState = state;
        state = newState;
        
        switch(newState) {
            case ST_PLAY:
            case ST_GAMEOVER:
                MenuScreen.initScreen(null, 0);
                break;
            case ST_TITLE:
            case ST_PAUSE:
                if(newState == ST_TITLE) menuItems[0] = GameMidlet.getConfig("START");
                else menuItems[0] = GameMidlet.getConfig("CONTINUE");
                
                menuItems[3] = GameMidlet.getConfig(SoundPlayer.isEnabled() ? "SOUNDON" : "SOUNDOFF");
                MenuScreen.initScreen(menuItems, MenuScreen.MODE_SELECTION);
                break;
            case ST_LEVEL_SELECT:
                // One entry per reached level, highest first, plus a final EXIT entry.
                String[] options = new String[maxLevel + 1];
                for(int i = maxLevel - 1; i >= 0; i--) {
                    options[i] = GameMidlet.getConfig("LEVEL") + " " + Integer.toString(maxLevel - i);
                }
                options[options.length - 1] = GameMidlet.getConfig("EXIT");
                MenuScreen.initScreen(options, MenuScreen.MODE_INFO);
                break;
            case ST_HELP:
                MenuScreen.initScreen(null, MenuScreen.MODE_HELP);
                break;
            case ST_SCORES:
                // Coming from the high-score flow, leaving the score table goes to the title, not
                // back into name entry.
                if(previousState == ST_HIGHSCORE) previousState = ST_TITLE;
                MenuScreen.initScreen(null, MenuScreen.MODE_SCORES);
                break;
            case ST_NEW_LEVEL:
                MenuScreen.initScreen(null, 0);
                break;
            case ST_HIGHSCORE:
                // A qualifying score opens name entry, which leads to the score table. Otherwise
                // the table opens directly and leads back to the title.
                if(MenuScreen.isHighScore(score)) {
                    previousState = ST_SCORES;
                    MenuScreen.initScreen(null, MenuScreen.MODE_ENTERNAME);
                } else {
                    previousState = ST_TITLE;
                    state = ST_SCORES;
                    MenuScreen.initScreen(null, MenuScreen.MODE_SCORES);
                }
                break;
        }
    }
    
    public final void startGame() {
        MenuScreen.open("dig", 0x8C481D, 0xF5BB3A, 0xA5784D, 0, 0xF5BB3A, 0xDE9B31);
        state = ST_LOADING;
        System.gc();
        GameMidlet.canvas.refresh(false);
        long splashStartTime = System.currentTimeMillis();
        GameCanvas.barMax = 6;
        GameMidlet.canvas.refresh(true);
        
        lifeIcon = SpriteSet.loadSprite("diggerFull_1");
        treeSprite = SpriteSet.loadSprite("derevyashka");
        groundSprite = SpriteSet.loadSprite("zemlya");
        // cellSize is the width of the first earth sprite, and stepSize is a fifth of it. Offsets
        // are compared for equality with multiples of stepSize and with cellSize, so the width
        // must be a multiple of STEP_FRACTION. A width of 15 gives 3-pixel steps that land on 15;
        // a width of 16 also gives 3-pixel steps, which reach 15 and never equal cellSize. The
        // byte cast limits the width to 127.
        cellSize = (byte)SpriteSet.loadSprite("earth_1").width;
        stepSize = (byte)(cellSize / STEP_FRACTION);
        // hudY is the space left above the grid after reserving two text lines for the bottom
        // panel. Example: a 208-pixel screen with 15-pixel cells and a 14-pixel font leaves 208 -
        // 150 - 28 = 30. A negative result is clamped so the grid starts at the top.
        hudY = offsetY = GameCanvas.screenHeight - cellSize * LEVEL_ROW_COUNT - (GameMidlet.getFontHeight() << 1);
        if(hudY < 0) hudY = offsetY = 0;  // No room for HUD

        // Scale scroll margins with cell size
        scrollMarginX = cellSize << 1;
        scrollMarginY = cellSize << 1;
        
        if(LEVEL_COL_COUNT * cellSize < GameCanvas.screenWidth) {
            // Centres the grid on wide screens. The shift binds after the subtraction, so a
            // 240-pixel screen gives (240 - 225) >> 1 = 7.
            baseOffsetX = GameCanvas.screenWidth - LEVEL_COL_COUNT * cellSize >> 1;
            offsetX = baseOffsetX;
        }
        GameMidlet.canvas.refresh(true);
        
        random = new Random();
        
        goUpSprites = SpriteSet.loadAnimation(new String[] {
            "enemyGoUp_1", "enemyGoUp_2", "enemyGoUp_3", "enemyGoUp_4"
        });
        goUpSprites.frameDelay = ANIM_FRAME_DELAY;
        
        goSideSprites = SpriteSet.loadAnimation(new String[] {
            "enemyGoSide_1", "enemyGoSide_2", "enemyGoSide_3", "enemyGoSide_4"
        });
        goSideSprites.frameDelay = ANIM_FRAME_DELAY;
        
        goSideMrSprites = SpriteSet.loadAnimation(new String[] {
            "enemyGoSide_1_mr", "enemyGoSide_2_mr", "enemyGoSide_3_mr", "enemyGoSide_4_mr"
        });
        goSideMrSprites.frameDelay = ANIM_FRAME_DELAY;
        
        eatMrSprites = SpriteSet.loadAnimation(new String[] {
            "enemyEat_01_mr", "enemyEat_02_mr", "enemyEat_03_mr", "enemyEat_04_mr",
            "enemyEat_05_mr", "enemyEat_06_mr", "enemyEat_07_mr", "enemyEat_08_mr"
        });
        eatMrSprites.frameDelay = ANIM_FRAME_DELAY;
        
        eatSprites = SpriteSet.loadAnimation(new String[] {
            "enemyEat_01", "enemyEat_02", "enemyEat_03", "enemyEat_04",
            "enemyEat_05", "enemyEat_06", "enemyEat_07", "enemyEat_08"
        });
        eatSprites.frameDelay = ANIM_FRAME_DELAY;
        
        dieSprites = SpriteSet.loadAnimation(new String[] {
            "enemyDie_1", "enemyDie_2", "enemyDie_3",
            "enemyDie_4", "enemyDie_5", "enemyDie_6"
        });
        dieSprites.frameDelay = ANIM_FRAME_DELAY;
        
        eatDeathMrSprites = SpriteSet.loadAnimation(new String[] {
            "enemyEatDeath_1_mr", "enemyEatDeath_2_mr"
            ,"enemyEatDeath_3_mr", "enemyEatDeath_4_mr",
            "enemyEatDeath_5_mr", "enemyEatDeath_6_mr"
        });
        eatDeathMrSprites.frameDelay = ANIM_FRAME_DELAY;
        
        eatDeathSprites = SpriteSet.loadAnimation(new String[] {
            "enemyEatDeath_1", "enemyEatDeath_2",
            "enemyEatDeath_3", "enemyEatDeath_4",
            "enemyEatDeath_5", "enemyEatDeath_6"
        });
        eatDeathSprites.frameDelay = ANIM_FRAME_DELAY;
        
        resetMonsterSprites();
        monsters = new Monster[MAX_MONSTERS];
        sacks = new Sack[MAX_SACKS];
        
        String[] cherryNames = {"cherry"};
        String[] earthSprites = {
            "blackSquare_dn", "blackSquare", "earthMask_1_up", "earthMask_2_up",
            "earthMask_3_up", "earthMask_4_up", "earthMask_5_up", "earth_1", "earthMask_1", "earthMask_2",
            "earthMask_3", "earthMask_4", "earthMask_5", "gold_3", "diamond", "diamondEat", "earth_2"
        };
        earthMaskUp1 = SpriteSet.loadSprite(earthSprites[2]);
        earthMaskUp2 = SpriteSet.loadSprite(earthSprites[3]);
        earthMaskUp3 = SpriteSet.loadSprite(earthSprites[4]);
        earthMaskUp4 = SpriteSet.loadSprite(earthSprites[5]);
        earthMaskUp5 = SpriteSet.loadSprite(earthSprites[6]);
        earthTileOpen = SpriteSet.loadSprite(earthSprites[7]);
        earthMask1 = SpriteSet.loadSprite(earthSprites[8]);
        earthMask2 = SpriteSet.loadSprite(earthSprites[9]);
        earthMask3 = SpriteSet.loadSprite(earthSprites[10]);
        earthMask4 = SpriteSet.loadSprite(earthSprites[11]);
        earthMask5 = SpriteSet.loadSprite(earthSprites[12]);
        
        cherrySprite = SpriteSet.loadSprite(cherryNames[0]);
        diamondSprite = SpriteSet.loadSprite(earthSprites[15]);
        
        cellGrid = new short[CELL_COUNT];
        positionQueue = new int[CELL_COUNT];
        queueSize = 0;
        monsterCount = 3;
        earthVariant = 1;
        resetDiggerPosition();
        
        diggerMrSprites = SpriteSet.loadAnimation(new String[] {
            "diggerFull_1_mr", "diggerFull_2_mr", "diggerFull_3_mr", "diggerFull_4_mr"
        });
        diggerSprites = SpriteSet.loadAnimation(new String[] {
            "diggerFull_1", "diggerFull_2", "diggerFull_3", "diggerFull_4"
        });
        diggerUpSprites = SpriteSet.loadAnimation(new String[] {
            "diggerFull_1_up", "diggerFull_2_up", "diggerFull_3_up", "diggerFull_4_up"
        });
        diggerDownSprites = SpriteSet.loadAnimation(new String[] {
            "diggerFull_1_dn", "diggerFull_2_dn", 
            "diggerFull_3_dn", "diggerFull_4_dn"
        });
        diggerDieSprites = SpriteSet.loadAnimation(new String[] {
            "diggerDie_01", "diggerDie_02",
            "diggerDie_03", "diggerDie_04", "diggerDie_05",
            "diggerDie_06", "diggerDie_07", "diggerDie_08",
            "diggerDie_09", "diggerDie_10", "diggerDie_11", "diggerDie_12"
        });
        bonusSprites = SpriteSet.loadAnimation(new String[] {"bonus_anim0", "bonus_anim1", "bonus_anim2"});
        
        SpriteSet leftSprites = diggerMrSprites;
        SpriteSet rightSprites = diggerSprites;
        SpriteSet upSprites = diggerUpSprites;
        SpriteSet downSprites = diggerDownSprites;
        
        diggerDieSprites.frameDelay = ANIM_FRAME_DELAY_SLOW;
        downSprites.frameDelay = ANIM_FRAME_DELAY_SLOW;
        upSprites.frameDelay = ANIM_FRAME_DELAY_SLOW;
        rightSprites.frameDelay = ANIM_FRAME_DELAY_SLOW;
        leftSprites.frameDelay = ANIM_FRAME_DELAY_SLOW;

        diggerMrSprites.reset();
        diggerSprites.reset();
        diggerUpSprites.reset();
        diggerDownSprites.reset();
        
        bonusSprites.reset();
        bonusSprites.frameDelay = 6;
        
        bulletY = bulletX = bulletDir = 0;
        bulletActive = false;
        bulletSprites = SpriteSet.loadAnimation(new String[] {"bullet_01", "bullet_02"});
        bulletSprites.frameDelay = ANIM_FRAME_DELAY_FAST;
        bulletSprites.reset();
        fireCooldown = 0;
        
        String[] sackSprites = {"sack_00", "sack_01", "sack_02",
            "sack_03", "gold_1", "gold_2", "gold_3"};
        sackSprite = SpriteSet.loadSprite(sackSprites[0]);
        goldSprite = SpriteSet.loadSprite(sackSprites[6]);
        sackBreakSprite = SpriteSet.loadSprite(sackSprites[3]);
        // Each wobble frame is added twice, so it shows for two animation steps.
        sackFallSprites = new SpriteSet(4);
        sackFallSprites.frameDelay = ANIM_FRAME_DELAY;
        goldFallSprites = new SpriteSet(3);
        goldFallSprites.frameDelay = ANIM_FRAME_DELAY;
        sackFallSprites.add(SpriteSet.loadSprite(sackSprites[1]));
        sackFallSprites.add(SpriteSet.loadSprite(sackSprites[1]));
        sackFallSprites.add(SpriteSet.loadSprite(sackSprites[2]));
        sackFallSprites.add(SpriteSet.loadSprite(sackSprites[2]));
        goldFallSprites.add(SpriteSet.loadSprite(sackSprites[4]));
        goldFallSprites.add(SpriteSet.loadSprite(sackSprites[5]));
        goldFallSprites.add(SpriteSet.loadSprite(sackSprites[6]));
        
        for(int s = 0; s < MAX_SACKS; s++) {
            sacks[s] = new Sack();
        }
        
        for(int m = 0; m < MAX_MONSTERS; m++) {
            monsters[m] = new Monster();
            monsters[m].index = m + 1;
        }
        
        startDelay = DELAY_START;
        GameMidlet.canvas.refresh(true);
        
        String[] soundFiles = {
            "dig/intro", "dig/start", "dig/eat", "dig/hit",
            "dig/fall", "dig/break", "dig/die", "dig/shoot"
        };
        SoundPlayer.loadSounds(soundFiles);
        GameMidlet.canvas.refresh(true);
        
        // loadGame must run before menuItems is built, because it restores the sound flag that
        // picks the SOUNDON or SOUNDOFF label.
        loadGame();
        
        menuItems = new String[5];
        menuItems[0] = GameMidlet.getConfig("START");
        menuItems[1] = GameMidlet.getConfig("HIGHSCORES");
        menuItems[2] = GameMidlet.getConfig("HELP");
        menuItems[3] = GameMidlet.getConfig(SoundPlayer.isEnabled() ? "SOUNDON" : "SOUNDOFF");
        menuItems[4] = GameMidlet.getConfig("EXIT");
        MenuScreen.loadText("/dig/help.dat");
        GameMidlet.canvas.refresh(true);
        
        GameMidlet.canvas.refresh(false);
        GameMidlet.enforceSplashDelay(splashStartTime);
        // state is set first so that setState records ST_TITLE, not ST_LOADING, as previousState.
        // Backing out of help or scores then returns to the title menu.
        state = ST_TITLE;
        setState(ST_TITLE);
        SoundPlayer.playSound(SND_TUNE_INTRO, 1);
    }
    
    public final void pause() {
        // Clears the held key so that returning to play does not pause again at once.
        GameMidlet.softLeftHeld = false;
        switch(state) {
            case ST_PLAY:
            case ST_NEW_LEVEL:
                setState(ST_PAUSE);
                break;
        }
    }
    
    public final int getState() {
        return state;
    }
    
    public final void applyCheats() {
        try {
            if(GameMidlet.cheatMatch3) {
                maxLevel = MAX_LEVELS;
            }
            if(GameMidlet.cheatMatch1) {
                lives = 6;
            }
            if(GameMidlet.cheatMatch2) {
                goldCount = 0;
            }
        } catch(Exception ex) {}
    }
    
    /**
     * Record layout: sound flag, maxLevel as an int, entry count as one byte, then each name (UTF)
     * followed by its score. Record 1 is replaced when present. loadGame reads the same order.
     */
    public final void saveGame() {
        RecordStore store = null;
        try {
            MenuScreen.initScores();
            int[] scores = MenuScreen.scores;
            String[] names = MenuScreen.names;
            boolean soundEnabled = SoundPlayer.isEnabled();
            int maxLevelNum = maxLevel;
            
            store = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            
            out.writeBoolean(soundEnabled);
            out.writeInt(maxLevelNum);
            // write keeps only the low eight bits, so at most 255 entries read back.
            out.write(names.length);
            
            for(int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            
            byte[] data = baos.toByteArray();
            if(store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            
            store.closeRecordStore();
            out.close();
            System.gc();
        } catch(Exception ex) {
            try {
                store.closeRecordStore();
            } catch(Exception e) {}
        }
    }
    
    /**
     * When the store holds no record, sound stays off and maxLevel is 1.
     */
    private static void loadGame() {
        try {
            MenuScreen.initScores();
            int[] scores = MenuScreen.scores;
            String[] names = MenuScreen.names;
            boolean soundEnabled = false;
            int maxLevelNum = 1;
            
            try {
                RecordStore store = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
                
                if(store.getNumRecords() != 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                    DataInputStream in = new DataInputStream(bais);
                    soundEnabled = in.readBoolean();
                    maxLevelNum = in.readInt();
                    int count = in.read();
                    scores = new int[count];
                    names = new String[count];
                    
                    for(int i = 0; i < count; i++) {
                        names[i] = in.readUTF();
                        scores[i] = in.readInt();
                    }
                    in.close();
                }
                
                store.closeRecordStore();
                System.gc();
            } catch(Exception ex) {}
            
            MenuScreen.setScores(names, scores);
            SoundPlayer.setEnabled(soundEnabled);
            maxLevel = maxLevelNum;
        } catch(Exception ex) {}
    }
    
    public final String getStoreName() {
        return HIGHSCORE_KEY;
    }
    
    /**
     * Off-grid cells are dropped. Entries are not deduplicated, so a busy frame can fill all
     * CELL_COUNT slots. On overflow the next render repaints the whole grid.
     */
    private static final void queuePosition(short col, short row) {
        if(col >= LEVEL_COL_COUNT || row >= LEVEL_ROW_COUNT) return; // off the grid: nothing to redraw
        if(queueSize < positionQueue.length) {
            positionQueue[queueSize++] = col << 16 | row;
        } else {
            redrawNeeded = true;
        }
    }
    

    /**
     * Marks the fifth of earth that a mover at this sub-offset has just uncovered. Right and down
     * act on the cell after the one given, because the leading edge is there. Left and up act on
     * the cell given. Example with 15-pixel cells: moving right at offsetX 3 gives thresh 12,
     * which sets 0x400 in the next cell, and offsetX 15 sets 0x40. Only exact multiples of
     * stepSize set a bit.
     */
    private static void markEarthEdges(int col, int row, int offsetX, int offsetY, int direction) {
        int index = row * LEVEL_COL_COUNT + col;
        int thresh;
        
        switch(direction) {
            case DIR_RIGHT:
                thresh = cellSize - offsetX;
                index++;
                if(thresh == cellSize - stepSize) cellGrid[index] |= 0x400;
                if(thresh == cellSize - 2 * stepSize) cellGrid[index] |= 0x200;
                if(thresh == cellSize - 3 * stepSize) cellGrid[index] |= 256;
                if(thresh == cellSize - 4 * stepSize) cellGrid[index] |= 128;
                if(thresh == 0) cellGrid[index] |= 64;
                break;
                
            case DIR_UP:
                if(offsetY == cellSize - stepSize) cellGrid[index] |= 0x8000;
                if(offsetY == cellSize - 2 * stepSize) cellGrid[index] |= 0x4000;
                if(offsetY == cellSize - 3 * stepSize) cellGrid[index] |= 0x2000;
                if(offsetY == cellSize - 4 * stepSize) cellGrid[index] |= 0x1000;
                if(offsetY == 0) cellGrid[index] |= 2048;
                break;
                
            case DIR_LEFT:
                if(offsetX == 0) cellGrid[index] |= 0x400;
                if(offsetX == stepSize) cellGrid[index] |= 0x200;
                if(offsetX == 2 * stepSize) cellGrid[index] |= 256;
                if(offsetX == 3 * stepSize) cellGrid[index] |= 128;
                if(offsetX == 4 * stepSize) cellGrid[index] |= 64;
                break;
                
            case DIR_DOWN:
                thresh = cellSize - offsetY;
                index += LEVEL_COL_COUNT; // Move to one row down
                if(thresh == 0) cellGrid[index] |= 0x8000;
                if(thresh == stepSize) cellGrid[index] |= 0x4000;
                if(thresh == 2 * stepSize) cellGrid[index] |= 0x2000;
                if(thresh == 3 * stepSize) cellGrid[index] |= 0x1000;
                if(thresh == 4 * stepSize) cellGrid[index] |= 2048;
                break;
        }
    }

    /**
     * True when cells (col, row) and (col, row + 1) are joined. The lower cell's top fifth must be
     * open. This cell needs either its bottom four fifths (0xf000), or its bottom fifth plus the
     * three middle horizontal fifths (0x8380). The neighbour is read without a bounds check, so
     * callers keep row + 1 inside the grid.
     */
    private static boolean canDigDown(int col, int row) {
        int index = row * LEVEL_COL_COUNT + col;
        short cellValue = cellGrid[index];
        
        if((cellGrid[index + LEVEL_COL_COUNT] & 2048) == 2048) {
            if((cellValue & 61440) == 61440) return true;
            if((cellValue & 0x8380) == 0x8380) return true;
        }
        return false;
    }

    /**
     * True when (col, row) joins (col, row - 1). The upper cell's bottom fifth must be open. This
     * cell needs its top four fifths (0x7800), or its top fifth plus the three middle horizontal
     * fifths (0xb80). Callers keep row - 1 inside the grid.
     */
    private static boolean canDigUp(int col, int row) {
        int index = row * LEVEL_COL_COUNT + col;
        short cellValue = cellGrid[index];
        
        if((cellGrid[index - LEVEL_COL_COUNT] & 0x8000) == 0x8000) {
            if((cellValue & 30720) == 30720) return true;
            if((cellValue & 0xb80) == 0xb80) return true;
        }
        return false;
    }

    /**
     * True when (col, row) joins (col - 1, row). The left cell's rightmost fifth (0x40) must be
     * open. This cell needs its left four fifths (0x780), or its leftmost fifth plus the three
     * middle vertical fifths (0x7400). Callers keep col - 1 inside the grid.
     */
    private static boolean canDigLeft(int col, int row) {
        int index = row * LEVEL_COL_COUNT + col;
        short cellValue = cellGrid[index];
        
        if((cellGrid[index - 1] & 64) == 64) {
            if((cellValue & 0x780) == 0x780) return true;
            if((cellValue & 0x7400) == 0x7400) return true;
        }
        return false;
    }
    
    /**
     * True when (col, row) joins (col + 1, row). The right cell's leftmost fifth (0x400) must be
     * open. This cell needs its right four fifths (0x3c0), or its rightmost fifth plus the three
     * middle vertical fifths (0x7040). At the last column the index would run into the next row,
     * so callers bound col first.
     */
    private static boolean canDigRight(int col, int row) {
        int index = row * LEVEL_COL_COUNT + col;
        short cellValue = cellGrid[index];
        
        if((cellGrid[index + 1] & 0x400) == 0x400) {
            if((cellValue & 960) == 960) return true;
            if((cellValue & 0x7040) == 0x7040) return true;
        }
        return false;
    }
    
    /**
     * Resolves one mover against every active sack. monsterIndex 255 means the digger; any other
     * value is the monster's 1-based index. Returns the side on which a sack blocks, or DIR_NONE.
     * It stops at the first sack that decides the result, so later sacks are not examined.
     */
    private static byte checkMonsterCollision(int x, int y, byte actualDir, int monsterIndex) {
        for(int i = 0; i < MAX_SACKS; i++) {
            if(!sacks[i].active) continue;
            
            // Lying gold (breaking) is taken on contact: 500 points for the digger, no score when
            // a monster takes it.
            if(sacks[i].breaking && rectsOverlap(x, y, sacks[i].x + 1, sacks[i].y + 1, cellSize, cellSize, cellSize - stepSize, cellSize - stepSize)) {
                if(monsterIndex == 255) {
                    addScore(500);
                    SoundPlayer.playSound(SND_EAT, 1);
                }
                sacks[i].active = false;
            }
            
            // A dropping sack (broken) only hurts something below it. Both boxes shrink by a step
            // on every side, so a graze does not count. It kills the digger, or traps the monster
            // for 125 points.
            if(sacks[i].broken && rectsOverlap(x + stepSize, y + stepSize, sacks[i].x + stepSize, sacks[i].y + stepSize, 
                cellSize - (stepSize << 1), cellSize - (stepSize << 1), cellSize - (stepSize << 1), cellSize - (stepSize << 1))
                && y > sacks[i].y) {
                if(monsterIndex == 255) {
                    killDigger();
                    return DIR_NONE;
                }
                SoundPlayer.playSound(SND_HIT, 1);
                releaseMonster(monsterIndex - 1);
                addScore(125);
                return DIR_NONE;
            }
            
            // A monster in eat mode destroys any sack it touches and gains six more ticks of stun.
            if(monsterIndex != 255 && monsters[monsterIndex - 1].eatMode 
                && rectsOverlap(monsters[monsterIndex - 1].x, monsters[monsterIndex - 1].y, sacks[i].x + 1, sacks[i].y + 1, cellSize, cellSize, 
                cellSize - stepSize, cellSize - stepSize)) {
                monsters[monsterIndex - 1].stunTimer += 6;
                sacks[i].active = false;
                return DIR_NONE;
            }
            
            // Resting sacks block everyone. A wobbling sack also blocks the digger moving up,
            // which lets the digger hold it from below.
            if(!sacks[i].broken && !sacks[i].falling && !sacks[i].breaking && !sacks[i].pendingFall 
                || actualDir == DIR_UP && monsterIndex == 255 && sacks[i].pendingFall) {
                
                if(actualDir == DIR_UP || actualDir == DIR_DOWN) {
                    if(rectsOverlap(x, y, sacks[i].x + 1, sacks[i].y, cellSize, cellSize, cellSize - stepSize, cellSize)) {
                        // The side is found from an offset of more than half a cell. With 15-pixel
                        // cells midPoint is 7, so a sack 9 pixels below returns DIR_DOWN. The ">=
                        // 0" test limits this to sacks within one cell.
                        int midPoint = cellSize >> 1;
                        
                        if(y - sacks[i].y + cellSize < midPoint && y - sacks[i].y + cellSize >= 0) {
                            return DIR_DOWN;
                        }
                        if(sacks[i].y - y + cellSize < midPoint && sacks[i].y - y + cellSize >= 0) {
                            return DIR_UP;
                        }
                        if(x - sacks[i].x + cellSize < midPoint && x - sacks[i].x + cellSize >= 0) {
                            return DIR_RIGHT;
                        }
                        if(sacks[i].x - x + cellSize < midPoint && sacks[i].x - x + cellSize >= 0) {
                            return DIR_LEFT;
                        }
                    }
                } else if(rectsOverlap(x, y, sacks[i].x, sacks[i].y + 1, cellSize, cellSize, cellSize, cellSize - stepSize)) {
                    int midPoint = cellSize >> 1;
                    
                    if(y - sacks[i].y + cellSize < midPoint && y - sacks[i].y + cellSize >= 0) {
                        return DIR_DOWN;
                    }
                    if(sacks[i].y - y + cellSize < midPoint && sacks[i].y - y + cellSize >= 0) {
                        return DIR_UP;
                    }
                    if(x - sacks[i].x + cellSize < midPoint && x - sacks[i].x + cellSize >= 0) {
                        // When the mover faces the sack, a side hit also sets the sack's push
                        // direction. A monster cannot push a sack that the digger is touching.
                        if(actualDir == DIR_RIGHT) {
                            sacks[i].pushDir = DIR_RIGHT;
                            if(monsterIndex != 255 && rectsOverlap(diggerX, diggerY, sacks[i].x + 1, sacks[i].y + 1, cellSize, cellSize, cellSize - stepSize, cellSize - stepSize)) {
                                sacks[i].pushDir = 0;
                            }
                        }
                        return DIR_RIGHT;
                    }
                    if(sacks[i].x - x + cellSize < cellSize >> 1 && sacks[i].x - x + cellSize >= 0) {
                        if(actualDir == DIR_LEFT) {
                            sacks[i].pushDir = DIR_LEFT;
                            if(monsterIndex != 255 && rectsOverlap(diggerX, diggerY, sacks[i].x + 1, sacks[i].y + 1, cellSize, cellSize, cellSize - stepSize, cellSize - stepSize)) {
                                sacks[i].pushDir = 0;
                            }
                        }
                        return DIR_LEFT;
                    }
                }
            }
        }
        return DIR_NONE;
    }
    
    /**
     * The digger starts at column 7 on the bottom row, facing right. Resetting deathDelay restarts
     * the grace period.
     */
    private static void resetDiggerPosition() {
        diggerX = 7 * cellSize;
        diggerY = 9 * cellSize;
        diggerCol = 7;
        diggerRow = 9;
        diggerSubY = diggerSubX = 0;
        diggerDir = DIR_RIGHT;
        levelComplete = diggerDead = false;
        deathDelay = DELAY_DEATH;
    }
    
    /**
     * Only the first hit of a death costs a life; later calls just keep the flags set. Power mode
     * ends by letting bonusTimer expire on the next tick.
     */
    private static void killDigger() {
        if(deathDelay != 0) return;
        
        if(!diggerDead) {
            lives--;
            diggerDieSprites.reset();
            if(powerMode) {
                bonusTimer = 1;
            }
        }
        
        if(!diggerDead) {
            SoundPlayer.playSound(SND_DEATH, 1);
        }
        
        diggerDead = true;
        redrawNeeded = true;
    }
    
    /**
     * The digger turns only at a cell corner. A request along one axis while offset on the other
     * first finishes the move in diggerDir. Down and right roll into the next cell one step early,
     * setting the offset to -stepSize so the following increment lands on 0.
     */
    private static void moveDigger(byte direction) {
        if(diggerDead) return;
        
        if(diggerSubX == 0) {
            if(direction == DIR_UP) {  // Moving Up
                // checkMonsterCollision returns DIR_UP (2) or DIR_DOWN (4) when a sack blocks on
                // that side.
                if(checkMonsterCollision(diggerX, diggerY, direction, 255) == 2) return;
                if(diggerRow == 0 && diggerSubY == 0) return;
                
                if(diggerSubY == 0) {
                    markEarthEdges(diggerCol, diggerRow, diggerSubX, diggerSubY, DIR_UP);
                    diggerRow--;
                    diggerSubY = cellSize;
                }
                diggerSubY -= stepSize;
                diggerY -= stepSize;
                diggerDir = DIR_UP;
                markEarthEdges(diggerCol, diggerRow, diggerSubX, diggerSubY, DIR_UP);
                return;
            }
            if(direction == DIR_DOWN) {  // Moving Down
                if(checkMonsterCollision(diggerX, diggerY, direction, 255) == 4) return;
                if(diggerRow == LEVEL_ROW_COUNT - 1) return;
                
                // row - 1 with a full offset addresses the current cell, marking its bottom fifth
                // as the digger starts down.
                if(diggerSubY == 0) markEarthEdges(diggerCol, diggerRow - 1, diggerSubX, cellSize, DIR_DOWN);
                if(diggerSubY == cellSize - stepSize) {
                    markEarthEdges(diggerCol, diggerRow, diggerSubX, cellSize, DIR_DOWN);
                    diggerRow++;
                    diggerSubY = -stepSize;
                }
                diggerSubY += stepSize;
                diggerY += stepSize;
                diggerDir = DIR_DOWN;
                markEarthEdges(diggerCol, diggerRow, diggerSubX, diggerSubY, DIR_DOWN);
                return;
            }
            if(diggerSubY != 0) { 
                moveDigger(diggerDir); 
                return; 
            }
        }
        
        if(diggerSubY == 0) {
            byte hitSack = checkMonsterCollision(diggerX, diggerY, direction, 255);
            
            if(direction == DIR_LEFT) {  // Moving Left
                if(hitSack == DIR_LEFT) return;
                if(diggerCol == 0 && diggerSubX == 0) return;
                
                if(diggerSubX == 0) {
                    markEarthEdges(diggerCol, diggerRow, diggerSubX, diggerSubY, DIR_LEFT);
                    diggerCol--;
                    diggerSubX = cellSize;
                }
                diggerSubX -= stepSize;
                diggerX -= stepSize;
                diggerDir = DIR_LEFT;
                markEarthEdges(diggerCol, diggerRow, diggerSubX, diggerSubY, DIR_LEFT);
                return;
            } else if(direction == DIR_RIGHT) {  // Moving Right
                if(hitSack == DIR_RIGHT) return;
                if(diggerCol == LEVEL_COL_COUNT - 1) return;
                
                if(diggerSubX == 0) markEarthEdges(diggerCol - 1, diggerRow, cellSize, diggerSubY, DIR_RIGHT);
                if(diggerSubX == cellSize - stepSize) {
                    markEarthEdges(diggerCol, diggerRow, cellSize, diggerSubY, DIR_RIGHT);
                    diggerCol++;
                    diggerSubX = -stepSize;
                }
                diggerSubX += stepSize;
                diggerX += stepSize;
                diggerDir = DIR_RIGHT;
                markEarthEdges(diggerCol, diggerRow, diggerSubX, diggerSubY, DIR_RIGHT);
                return;
            } else if(diggerSubX != 0) { 
                moveDigger(diggerDir); 
                return; 
            }
        }
    }

    /**
     * An extra life comes once score is more than 20000 past the last milestone, which then rounds
     * down to a multiple of 20000. Going from 19990 to 20015 gives a life and milestone 20000.
     * lives is capped at 6.
     */
    private static void addScore(int worth) {
        score += worth;
        if(score - scoreMilestone > 20000) {
            lives++;
            scoreMilestone = score / 20000 * 20000;
        }
        if(lives > 6) {
            lives = 6;
        }
    }
    
    private static boolean isSackAt(int col, int row) {
        for(int i = 0; i < MAX_SACKS; i++) {
            if(sacks[i].col == col && sacks[i].row == row && sacks[i].active) {
                return true;
            }
        }
        return false;
    }
    
    private static void resetMonsterSprites() {
        goUpSprites.reset();
        goSideSprites.reset();
        goSideMrSprites.reset();
        eatMrSprites.reset();
        eatSprites.reset();
        dieSprites.reset();
        eatDeathMrSprites.reset();
        eatDeathSprites.reset();
        currentLeftSprites = goSideSprites;
        currentRightSprites = goSideMrSprites;
    }
    
    private static void releaseMonster(int index) {
        monsters[index].trapped = true;
        dieSprites.reset();
        eatDeathMrSprites.reset();
        eatDeathSprites.reset();
        monsters[index].alive = false;
    }
    
    /**
     * Returns the magnitude of a random int. Callers scale it with a long product, e.g. value *
     * 100L / Integer.MAX_VALUE gives 0 to 100.
     */
    private static int nextRandomPositive() {
        int value = random.nextInt();
        return value < 0 ? value * -1 : value;
    }
    
    /**
     * Every monster restarts from the top-right cell. A respawnTimer of 1 holds it back for one
     * render pass before render can spawn it.
     */
    private static void initMonster(Monster m) {
        m.col = 14;
        m.row = 0;
        m.x = m.col * cellSize;
        m.y = 0;
        m.offsetY = m.offsetX = 0;
        m.respawnTimer = 1;
        m.alive = false;
        m.eatMode = false;
        m.trapped = false;
        m.turnCount = 0;
        m.actionTimer = DELAY_MONSTER_BASE;
    }

    /**
     * Called once per play tick with restart 0. Mid-cell, the monster keeps moving. At a cell
     * centre it picks a direction, then calls itself once with restart 1 so it also moves this
     * tick. Eat-mode monsters mark earth as they go, like the digger. Others follow tunnels and
     * reverse after MAX_BLOCKED_MOVES ticks against a sack.
     */
    private static void updateMonster(int restart, Monster m) {
        if(!m.alive) return;

        if(m.stunTimer != 0) {
            m.stunTimer--;
            return;
        }

        if(m.trapped) return;

        // Check for collisions with sacks
        byte blockDirection = checkMonsterCollision(m.x, m.y, m.dir, m.index);

        if(m.offsetX != 0 || m.offsetY != 0 || restart != 0) {
            if(m.eatMode) {
                if(m.offsetX == 0) {
                    if(m.dir == DIR_UP) {
                        if(m.offsetY == 0) {
                            markEarthEdges(m.col, m.row, m.offsetX, m.offsetY, DIR_UP);
                            m.row--;
                            m.offsetY = cellSize;
                        }
                        m.offsetY -= stepSize;
                        m.y -= stepSize;
                        markEarthEdges(m.col, m.row, m.offsetX, m.offsetY, DIR_UP);
                        return;
                    } else if(m.dir == DIR_DOWN) {
                        if(m.offsetY == 0) {
                            markEarthEdges(m.col, m.row - 1, m.offsetX, cellSize, DIR_DOWN);
                        }
                        if(m.offsetY == cellSize - stepSize) {
                            markEarthEdges(m.col, m.row, m.offsetX, cellSize, DIR_DOWN);
                            m.row++;
                            m.offsetY = -stepSize;
                        }
                        m.offsetY += stepSize;
                        m.y += stepSize;
                        markEarthEdges(m.col, m.row, m.offsetX, m.offsetY, DIR_DOWN);
                        return;
                    }
                }

                if(m.offsetY == 0) {
                    if(m.dir == DIR_LEFT) {
                        if(m.offsetX == 0) {
                            markEarthEdges(m.col, m.row, m.offsetX, m.offsetY, DIR_LEFT);
                            m.col--;
                            m.offsetX = cellSize;
                        }
                        m.offsetX -= stepSize;
                        m.x -= stepSize;
                        markEarthEdges(m.col, m.row, m.offsetX, m.offsetY, DIR_LEFT);
                        return;
                    } else if(m.dir == DIR_RIGHT) {
                        if(m.offsetX == 0) {
                            markEarthEdges(m.col - 1, m.row, cellSize, m.offsetY, DIR_RIGHT);
                        }
                        if(m.offsetX == cellSize - stepSize) {
                            markEarthEdges(m.col, m.row, cellSize, m.offsetY, DIR_RIGHT);
                            m.col++;
                            m.offsetX = -stepSize;
                        }
                        m.offsetX += stepSize;
                        m.x += stepSize;
                        markEarthEdges(m.col, m.row, m.offsetX, m.offsetY, DIR_RIGHT);
                        return;
                    }
                }
            }

            // Handle normal movement and collision
            if(blockDirection == DIR_NONE) {
                m.turnCount = 0;
            }

            if(m.dir == DIR_LEFT) {
                if(blockDirection == DIR_LEFT) {
                    m.turnCount++;
                    if(m.turnCount == MAX_BLOCKED_MOVES) {
                        m.dir = DIR_RIGHT;
                        m.turnCount = 0;
                    }
                    return;
                }
                m.offsetX -= stepSize;
                m.x -= stepSize;
                if(m.offsetX < 0) {
                    m.col--;
                    m.offsetX = cellSize - stepSize;
                }
            }

            if(m.dir == DIR_RIGHT) {
                if(blockDirection == DIR_RIGHT) {
                    m.turnCount++;
                    if(m.turnCount == MAX_BLOCKED_MOVES) {
                        m.dir = DIR_LEFT;
                        m.turnCount = 0;
                    }
                    return;
                }
                m.offsetX += stepSize;
                m.x += stepSize;
                if(m.offsetX == cellSize) {
                    m.col++;
                    m.offsetX = 0;
                }
            }

            if(m.dir == DIR_UP) {
                if(blockDirection == DIR_UP) {
                    m.turnCount++;
                    if(m.turnCount == MAX_BLOCKED_MOVES) {
                        m.dir = DIR_DOWN;
                        m.turnCount = 0;
                    }
                    return;
                }
                m.offsetY -= stepSize;
                m.y -= stepSize;
                if(m.offsetY < 0) {
                    m.row--;
                    m.offsetY = cellSize - stepSize;
                }
            }

            if(m.dir == DIR_DOWN) {
                if(blockDirection == DIR_DOWN) {
                    m.turnCount++;
                    if(m.turnCount == MAX_BLOCKED_MOVES) {
                        m.dir = DIR_UP;
                        m.turnCount = 0;
                    }
                    return;
                }
                m.offsetY += stepSize;
                m.y += stepSize;
                if(m.offsetY == cellSize) {
                    m.row++;
                    m.offsetY = 0;
                }
            }

            // A monster heading up in a column that holds a dropping sack turns back at the next
            // cell boundary.
            boolean groundSack = false;
            for(int s = 0; s < MAX_SACKS; s++) {
                if(sacks[s].col == m.col && sacks[s].broken) {
                    groundSack = true;
                    break;
                }
            }

            if(groundSack && m.dir == DIR_UP && m.row != LEVEL_ROW_COUNT - 1) {
                if(m.offsetY == 0) {
                    m.dir = oppositeDirection(m.dir);
                }
            }
        } else {
            // At center of cell - make new direction decision
            int digCol = diggerCol;
            int digRow = diggerRow;
            boolean dirChosen = false;
            byte oldDir = m.dir;

            if(diggerDead) {
                m.dir = DIR_NONE;
            } else if(m.eatMode) {
                if(oldDir == DIR_LEFT || oldDir == DIR_RIGHT) {
                    m.nextDir = oldDir;
                }

                // Set preference lists
                m.dirOptions[0] = preferredDirection(1, m);  // Vertical
                m.dirOptions[1] = preferredDirection(0, m);  // Horizontal

                // Boundary checks
                if(m.dirOptions[1] == DIR_LEFT && m.col == 0) m.dirOptions[1] = oppositeDirection(m.dirOptions[1]);
                if(m.dirOptions[1] == DIR_RIGHT && m.col == LEVEL_COL_COUNT - 1) m.dirOptions[1] = oppositeDirection(m.dirOptions[1]);
                if(m.dirOptions[0] == DIR_UP && m.row == 0) m.dirOptions[0] = oppositeDirection(m.dirOptions[0]);
                if(m.dirOptions[0] == DIR_DOWN && m.row == LEVEL_ROW_COUNT - 1) m.dirOptions[0] = oppositeDirection(m.dirOptions[0]);

                // Avoids an immediate reversal. If the vertical choice would undo the last move it
                // goes horizontal, and vice versa; otherwise it picks 50/50.
                if(oldDir == oppositeDirection(m.dirOptions[0])) {
                    m.dir = m.dirOptions[1];
                    dirChosen = true;
                }
                if(oldDir == oppositeDirection(m.dirOptions[1])) {
                    m.dir = m.dirOptions[0];
                    dirChosen = true;
                }

                if(!dirChosen) {
                    int rand = (int)(nextRandomPositive() * 100L / Integer.MAX_VALUE);
                    m.dir = rand < 50 ? m.dirOptions[0] : m.dirOptions[1];
                }
            } else { // Normal mode (not eating)
                // Check for shortcut to digger
                if(digCol == m.col || digRow == m.row) {
                    if(digCol == m.col) {  // Same column - set vertical
                        m.nextDir = preferredDirection(1, m);
                    } else {  // Same row - set horizontal
                        m.nextDir = preferredDirection(0, m);
                    }

                    if(powerMode) {
                        m.nextDir = oppositeDirection(m.nextDir);
                    }

                    if(canMoveInDirection(m.nextDir, m)) {
                        if(m.dir != oppositeDirection(m.nextDir)) {
                            m.dir = m.nextDir;
                            dirChosen = true;
                        }

                        // Sometimes don't take the shortcut. Chance based on speed level
                        if((int)(nextRandomPositive() * 100L / Integer.MAX_VALUE) < 30 - MONSTER_SLOWRATE * getSpeedLevel()) {
                            dirChosen = false;
                        }
                    }
                }

                if(!dirChosen) {  // Didn't use shortcut or went against shortcut
                    // Build direction preferences based on digger position
                    if(digCol < m.col) { // Digger is to the LEFT
                        if(digRow < m.row) { // Digger is above
                            m.dirOptions[0] = DIR_LEFT;  // 1st pick: left
                            m.dirOptions[1] = DIR_UP;  // 2nd pick: up
                            m.dirOptions[2] = DIR_DOWN;  // 3rd pick: down
                            m.dirOptions[3] = DIR_RIGHT;  // 4th pick: right
                        } else {  // Digger is below
                            m.dirOptions[0] = DIR_LEFT;  // 1st pick: left
                            m.dirOptions[1] = DIR_DOWN;  // 2nd pick: down
                            m.dirOptions[2] = DIR_UP;  // 3rd pick: up
                            m.dirOptions[3] = DIR_RIGHT;  // 4th pick: right
                        }
                    } else if(digCol == m.col) { // Same column
                        if(digRow < m.row) { // Digger is above
                            int rand = (int)(nextRandomPositive() * 100L / Integer.MAX_VALUE);
                            if(rand < 50) {  // 50% chance
                                m.dirOptions[0] = DIR_UP;
                                m.dirOptions[1] = DIR_RIGHT;
                                m.dirOptions[2] = DIR_LEFT;
                                m.dirOptions[3] = DIR_DOWN;
                            } else {
                                m.dirOptions[0] = DIR_UP;
                                m.dirOptions[1] = DIR_LEFT;
                                m.dirOptions[2] = DIR_RIGHT;
                                m.dirOptions[3] = DIR_DOWN;
                            }
                        } else {  // Digger is below
                            int rand = (int)(nextRandomPositive() * 100L / Integer.MAX_VALUE);
                            if(rand < 50) {  // 50% chance
                                m.dirOptions[0] = DIR_DOWN;
                                m.dirOptions[1] = DIR_RIGHT;
                                m.dirOptions[2] = DIR_LEFT;
                                m.dirOptions[3] = DIR_UP;
                            } else {
                                m.dirOptions[0] = DIR_DOWN;
                                m.dirOptions[1] = DIR_LEFT;
                                m.dirOptions[2] = DIR_RIGHT;
                                m.dirOptions[3] = DIR_UP;
                            }
                        }
                    } else { // Digger is to the RIGHT
                        if(digRow < m.row) { // Digger is above
                            m.dirOptions[0] = DIR_RIGHT;
                            m.dirOptions[1] = DIR_UP;
                            m.dirOptions[2] = DIR_DOWN;
                            m.dirOptions[3] = DIR_LEFT;
                        } else {  // Digger is below
                            m.dirOptions[0] = DIR_RIGHT;
                            m.dirOptions[1] = DIR_DOWN;
                            m.dirOptions[2] = DIR_UP;
                            m.dirOptions[3] = DIR_LEFT;
                        }
                    }

                    // % chance to increase randomness
                    int randomX = (int)(nextRandomPositive() * 100L / Integer.MAX_VALUE);
                    // A 30% chance swaps within each pair. Outside power mode a 10% chance
                    // reverses the whole list, and power mode always reverses it so monsters flee.
                    if(randomX < 30) {
                        // Swap the first two and the last two picks
                        byte temp = m.dirOptions[0]; m.dirOptions[0] = m.dirOptions[1]; m.dirOptions[1] = temp;
                        temp = m.dirOptions[2]; m.dirOptions[2] = m.dirOptions[3]; m.dirOptions[3] = temp;
                    }

                    randomX = (int)(nextRandomPositive() * 100L / Integer.MAX_VALUE);
                    if(randomX < 10 && !powerMode) {  // 10% chance to confuse enemy
                        // Reverse everything
                        flipFirstLast(m);
                        swapMiddleDirections(m);
                    }

                    if(powerMode) {
                        flipFirstLast(m);
                        swapMiddleDirections(m);
                    }

                    // Test each direction and keep the first that works
                    for(int i = 0; i < 4; i++) {
                        if(canMoveInDirection(m.dirOptions[i], m)) {
                            m.nextDir = m.dirOptions[i];
                            if(m.dir != oppositeDirection(m.nextDir)) {
                                m.dir = m.nextDir;
                                dirChosen = true;
                                break;
                            }
                        }
                    }

                    if(!dirChosen) {  // Try again disregarding chasing behavior
                        for(int i = 0; i < 4; i++) {
                            if(canMoveInDirection(m.dirOptions[i], m)) {
                                m.dir = m.dirOptions[i];
                                dirChosen = true;
                                break;
                            }
                        }
                    }

                    if(!dirChosen) {  // No direction is open
                        m.dir = DIR_NONE;
                    }

                    // Pause for a tick when turning back
                    if(m.dir == oppositeDirection(oldDir)) {
                        m.stunTimer = 1;
                    }
                }
            }

            // Run the rest of the movement logic with a new direction
            updateMonster(1, m);
        }

        // Check monster-to-monster collisions
        for(int i = m.index - 1; i < monsterCount; i++) {
            if(i != m.index - 1 && monsters[i].alive && rectsOverlap(m.x, m.y, monsters[i].x, monsters[i].y, cellSize, cellSize, cellSize, cellSize)) {
                if(m.dir == monsters[i].dir) {
                    m.dir = oppositeDirection(m.dir);
                    m.stunTimer = 2;
                }
            }
        }
    }

    // Helper methods for monster AI
    private static byte oppositeDirection(byte dir) {
        switch(dir) {
            case DIR_RIGHT: return DIR_LEFT;
            case DIR_UP: return DIR_DOWN;
            case DIR_LEFT: return DIR_RIGHT;
            case DIR_DOWN: return DIR_UP;
            default: return DIR_NONE;
        }
    }

    /**
     * Ties, when sharing a column or row, pick right or down.
     */
    private static byte preferredDirection(int axis, Monster m) {
        int digCol = diggerCol;
        int digRow = diggerRow;

        if(axis == 0) {  // Horizontal
            return digCol < m.col ? DIR_LEFT : DIR_RIGHT;
        } else {  // Vertical
            return digRow < m.row ? DIR_UP : DIR_DOWN;
        }
    }

    private static void flipFirstLast(Monster m) {
        byte temp = m.dirOptions[0];
        m.dirOptions[0] = m.dirOptions[3];
        m.dirOptions[3] = temp;
    }

    private static void swapMiddleDirections(Monster m) {
        byte temp = m.dirOptions[1];
        m.dirOptions[1] = m.dirOptions[2];
        m.dirOptions[2] = temp;
    }

    /**
     * Each direction tests the join from the neighbour's side, e.g. moving left from column c asks
     * canDigRight(c - 1, row). The bounds test comes first so the helpers never read outside the
     * grid.
     */
    private static boolean canMoveInDirection(byte dir, Monster m) {
        if(dir == DIR_LEFT && m.col > 0 && canDigRight(m.col - 1, m.row)) return true;
        if(dir == DIR_RIGHT && m.col < LEVEL_COL_COUNT - 1 && canDigLeft(m.col + 1, m.row)) return true;
        if(dir == DIR_UP && m.row > 0 && canDigDown(m.col, m.row - 1)) return true;
        if(dir == DIR_DOWN && m.row < LEVEL_ROW_COUNT - 1 && canDigUp(m.col, m.row + 1)) return true;
        return false;
    }

    /**
     * x and y are grid pixels, col and row the cell, and offsetX and offsetY the pixel offset into
     * that cell, a multiple of stepSize. index is 1-based.
     */
    private static final class Monster {
        int x, y, col, row, offsetX, offsetY, index, actionTimer, respawnTimer, stunTimer, turnCount;
        byte dir, nextDir;
        byte[] dirOptions = new byte[4];
        boolean alive, trapped, eatMode;
    }

    /**
     * Sack phases run in order: resting, pendingFall (wobbling), broken (dropping), falling (gold
     * spilling), breaking (gold lying until taken or animTimer runs out). pushDir is non-zero
     * while the sack is pushed sideways.
     */
    private static final class Sack {
        int x, y, col, row, offsetX, offsetY, breakTimer, animTimer, fallCount, pushDir, waitTimer;
        boolean active, pendingFall, broken, falling, breaking;
    }
}
