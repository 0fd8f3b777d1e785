/*
 * A MIDlet that runs the game on one background thread. Its constructor creates the canvas and
 * game logic and starts run(), which waits for startApp, reads key and timing settings from a
 * config resource, loads bitmap fonts and sound, starts the logic, and then loops update and
 * repaint at a fixed tick until running goes false. handleKeyEvent writes the static key flags,
 * which the rest of the game reads as the current input state, and it also watches presses for
 * fixed key sequences. Static helpers load images, parse key-value config, split strings and draw
 * text with either loaded glyph strips or the device font.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable
{

    /**
     * Holds the most recent key presses; handleKeyEvent compares slots 0 to cheatIndex with the
     * four sequences below, and five slots fit the longest of them.
     */
    private static int[] cheatHistory = new int[5];
    /**
     * Key-code sequences compared with raw key codes in handleKeyEvent; a complete match calls
     * gameLogic.applyCheats.
     */
    private static int[] cheatCode1 = {
        54, 50, 57
    };
    private static int[] cheatCode2 = {
        53, 51, 56, 51, 53
    };
    private static int[] cheatCode3 = {
        50, 50, 52, 54, 54
    };
    private static int[] cheatCode4 = {
        54, 54, 54, 50, 57
    };
    /**
     * Set while handleKeyEvent checks a press; during applyCheats only a completed sequence's flag
     * is true, and all four are false again once the press has been handled.
     */
    public static boolean cheatMatch1 = false;
    public static boolean cheatMatch2 = false;
    public static boolean cheatMatch3 = false;
    public static boolean cheatMatch4 = false;
    /**
     * Slot in cheatHistory that the next press fills, kept between 0 and 4.
     */
    private static int cheatIndex = 0;
    /**
     * Device-specific soft and menu key codes, read from the LSK, LSK2, RSK, RSK2 and MSK config
     * keys; handleKeyEvent tests them before any other mapping.
     */
    public static int softLeftKey = 0;
    public static int softLeftKey2 = 0;
    public static int softRightKey = 0;
    public static int softRightKey2 = 0;
    public static int menuKey = 0;
    /**
     * Held state of each logical key; handleKeyEvent sets it on press and clears it on release,
     * and resetKeyStates clears all of them.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean fireHeld = false;
    public static boolean downHeld = false;
    public static boolean key9Held = false;
    public static boolean key7Held = false;
    public static boolean poundHeld = false;
    public static boolean starHeld = false;
    public static boolean softLeftHeld = false;
    public static boolean softRightHeld = false;
    public static int lastKeyCode;
    /**
     * Config values as strings keyed by name, filled by loadConfig and read through the getConfig
     * helpers.
     */
    private static Hashtable configTable = new Hashtable();
    /**
     * Becomes true when loadConfig falls back to the .dat resource; it selects readUTF lines and
     * the ':' separator.
     */
    private static boolean binaryFormat = false;
    /**
     * Per-font data filled by loadFonts and indexed by font: the glyph strip image, each glyph's x
     * offset within it, its width, the characters in strip order and the extra spacing after each
     * glyph.
     */
    private static Image[] fontImages = null;
    private static int[][] glyphOffsets = null;
    private static byte[][] glyphWidths = null;
    private static String[] glyphChars = null;
    private static int[] glyphSpacing = null;
    /**
     * When true (DFVAL), text is drawn and measured with the device font and loadFonts returns at
     * once.
     */
    private static boolean defaultFont = false;
    /**
     * Number of fonts whose .fnt description was read to the end; drawing and measuring search
     * only fonts below this index.
     */
    private static int fontCount = 0;
    /**
     * running gates both the start of run() and its main loop; paused makes the loop idle without
     * updating.
     */
    public static boolean running = false;
    public static boolean paused = true;
    public static boolean wapMode = false;
    public static GameMidlet instance;
    public static GameBase gameLogic;
    private static Thread mainThread;
    public static GameCanvas canvas;
    /**
     * Written by the main loop on each pass.
     */
    public static long sleepTime;
    public static long lastFrameTime;
    /**
     * Timing in ms, each of which run() can replace from config: the target frame period, how far
     * behind a frame may fall before the logic is paused, the splash hold time, and the shortest
     * sleep taken between frames.
     */
    public static long tickMs = 60L;
    public static long limitMs = 3000L;
    public static long splashMs = 2000L;
    public static long defaultSleepMs = 1L;

    /**
     * The canvas and logic are created before the thread starts, so both are non-null when run()
     * begins; run() then idles until startApp sets running.
     */
    public GameMidlet()
    {
        instance = this;
        canvas = new GameCanvas();
        gameLogic = new GameBase();
        mainThread = new Thread(this);
        mainThread.start();
    }

    /**
     * Resources are looked up relative to this class, so paths starting with '/' resolve from the
     * archive root.
     */
    public static InputStream openResource(String path)
    {
        return instance.getClass().getResourceAsStream(path);
    }

    /**
     * Saves and releases the current logic, stops sound, and replaces gameLogic with a new
     * instance that it then starts; exceptions from creating or starting that instance are
     * swallowed.
     */
    public static void restartLogic()
    {
        if (gameLogic != null)
        {
            gameLogic.saveGame();
            gameLogic.releaseResources();
        }
        SoundPlayer.stopSound();
        System.gc();
        try
        {
            Thread.sleep(30L);
        }
        catch (InterruptedException ex) {}
        // Clearing fireHeld keeps a fire press made before the restart from reaching the new
        // logic.
        fireHeld = false;
        try
        {
            gameLogic = new GameBase();
            gameLogic.startGame();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Sleeps for whatever is left of splashMs since startTime. For example, with splashMs 2000 and
     * startTime 500 ms ago it sleeps 1500 ms; if 2000 ms or more have passed it returns at once.
     */
    public static void enforceSplashDelay(long startTime)
    {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < splashMs)
        {
            try
            {
                Thread.sleep(splashMs - elapsed);
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Setting running releases the spin-wait at the top of run(), and clearing paused lets the
     * main loop update.
     */
    public final void startApp()
    {
        running = true;
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Only notifies the canvas and the platform; running and paused keep their values.
     */
    public final void pauseApp()
    {
        canvas.hideNotify();
        notifyPaused();
    }

    /**
     * Clearing running ends the loop in run(), which also calls this method itself after that loop
     * exits.
     */
    public final void destroyApp(boolean allowUnconditional)
    {
        running = false;
        gameLogic.saveGame();
        SoundPlayer.shutdown();
        mainThread = null;
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Spends the whole app lifetime on the thread the constructor starts. Startup runs in order:
     * config, wait for logic state 2, fonts, sound, startGame, and optional splash holds. The
     * fixed-tick loop follows, and destroyApp comes last.
     */
    public final void run()
    {
        int skipRepaint;
        int canvasW = 0;
        int canvasH = 0;
        int transX = 0;
        int transY = 0;
        // Spins until startApp sets running, so config is not read before the MIDlet is active.
        while (!running)
        {
            try
            {
                Thread.yield();
            }
            catch (Exception e) {}
        }
        try
        {
            // Any exception while loading or reading config skips the settings after it and keeps
            // the defaults already in the fields.
            loadConfig("/res");
            MenuScreen.alphabet = getConfig("ABC");
            tickMs = getConfigInt("TICK", (int) tickMs);
            limitMs = getConfigInt("LIMIT", (int) limitMs);
            splashMs = getConfigInt("SPLASH", (int) splashMs);
            defaultSleepMs = getConfigInt("DEFSLP", (int) defaultSleepMs);
            softLeftKey = getConfigInt("LSK", softLeftKey);
            softLeftKey2 = getConfigInt("LSK2", softLeftKey2);
            softRightKey = getConfigInt("RSK", softRightKey);
            softRightKey2 = getConfigInt("RSK2", softRightKey2);
            menuKey = getConfigInt("MSK", menuKey);
            wapMode = getConfigBool("WAP", wapMode);
            GameCanvas.clipped = getConfigBool("CLIP", GameCanvas.clipped);
            defaultFont = getConfigBool("DFVAL", defaultFont);
            // Each of elseW, elseH, transX and transY overrides its GameCanvas field only when
            // positive, and doing so also turns clipping on.
            canvasW = getConfigInt("elseW", canvasW);
            if (canvasW > 0)
            {
                GameCanvas.screenWidth = canvasW;
                GameCanvas.clipped = true;
            }
            canvasH = getConfigInt("elseH", canvasH);
            if (canvasH > 0)
            {
                GameCanvas.screenHeight = canvasH;
                GameCanvas.clipped = true;
            }
            transX = getConfigInt("transX", transX);
            if (transX > 0)
            {
                GameCanvas.translateX = transX;
                GameCanvas.clipped = true;
            }
            transY = getConfigInt("transY", transY);
            if (transY > 0)
            {
                GameCanvas.translateY = transY;
                GameCanvas.clipped = true;
            }
        }
        catch (Exception e) {}
        try
        {
            // Keeps repainting until the logic reports state 2 or higher.
            while (gameLogic.getState() < 2)
            {
                canvas.refresh(false);
                try
                {
                    Thread.yield();
                }
                catch (Exception e) {}
            }
            // barMax is set to 4, and refresh(true) follows each of the four loading steps below.
            GameCanvas.barMax = 4;
            canvas.refresh(true);
            try
            {
                // Each step has its own try, so a failing font, sound or start step does not stop
                // the steps after it.
                loadFonts("/");
            }
            catch (Exception e) {}
            canvas.refresh(true);
            try
            {
                SoundPlayer player = new SoundPlayer();
                player.startWorker();
                SoundPlayer.setThreadPriority(getConfig("SP"));
            }
            catch (Exception e) {}
            canvas.refresh(true);
            try
            {
                gameLogic.startGame();
            }
            catch (Exception e) {}
            canvas.refresh(true);
            canvas.refresh(false);
            try
            {
                Thread.yield();
            }
            catch (Exception e) {}
            // Each check comes right after a repaint, and the start time is taken at the call, so
            // a match sleeps for about the full splashMs.
            if (gameLogic.getState() == 3)
            {
                enforceSplashDelay(System.currentTimeMillis());
            }
            canvas.refresh(false);
            try
            {
                Thread.yield();
            }
            catch (Exception e) {}
            if (gameLogic.getState() == 5)
            {
                enforceSplashDelay(System.currentTimeMillis());
            }
            canvas.refresh(false);
            try
            {
                Thread.yield();
            }
            catch (Exception e) {}
            if (gameLogic.getState() == 7)
            {
                enforceSplashDelay(System.currentTimeMillis());
            }
            // skipRepaint carries the late-frame flag from one pass into the next.
            skipRepaint = 0;
            lastFrameTime = System.currentTimeMillis();
            while (running)
            {
                // While paused the thread yields without updating and lastFrameTime is not
                // advanced, so after a long pause the first frame's delta includes the paused
                // time; a 5000 ms pause gives sleepTime near -4940 and pauses the logic.
                if (paused)
                {
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception e) {}
                    continue;
                }
                try
                {
                    gameLogic.update();
                    // a late frame skips one repaint
                    if (skipRepaint != 0)
                    {
                        skipRepaint = 0;
                    }
                    else
                    {
                        canvas.refresh(false);
                    }
                }
                catch (Exception e) {}
                // frameDelta covers only update and repaint, because lastFrameTime is reset after
                // each sleep.
                long frameDelta = System.currentTimeMillis() - lastFrameTime;
                sleepTime = tickMs - frameDelta;
                try
                {
                    Thread.yield();
                    // With tickMs 60, 45 ms of work gives sleepTime 15 and a 15 ms sleep. 75 ms
                    // gives -15, so the next repaint is skipped and the thread sleeps
                    // defaultSleepMs. 3100 ms gives -3040, which is below -limitMs (-3000), so the
                    // logic is paused instead of sleeping.
                    if (sleepTime >= defaultSleepMs)
                    {
                        Thread.sleep(sleepTime);
                    }
                    else if (sleepTime < -limitMs)
                    {
                        gameLogic.pause();
                    }
                    else
                    {
                        if (sleepTime < 0L)
                        {
                            skipRepaint = 1;
                        }
                        Thread.sleep(defaultSleepMs);
                    }
                }
                catch (Exception e) {}
                lastFrameTime = System.currentTimeMillis();
            }
        }
        catch (Exception e) {}
        // Reached when running goes false or when an exception escapes the startup steps outside
        // their own try blocks.
        destroyApp(true);
    }

    /**
     * Tries path plus ".png" and then ".jpg"; returns null if neither image can be created.
     */
    public static Image loadImage(String path)
    {
        Image img = null;
        try
        {
            img = Image.createImage(String.valueOf(path).concat(".png"));
        }
        catch (Exception ex)
        {
            try
            {
                img = Image.createImage(String.valueOf(path).concat(".jpg"));
            }
            catch (Exception e2) {}
        }
        return img;
    }

    /**
     * In binary mode a line is one readUTF record. In text mode bytes are read up to '\r' and one
     * more byte is consumed, so lines must end in CR LF, and each byte is cast straight to a char.
     * An empty line, or end of stream before any byte, returns null, which ends the loop in
     * loadConfig.
     */
    public static String readLine(DataInputStream in, boolean useBinary) throws IOException
    {
        if (useBinary)
        {
            return in.readUTF();
        }
        StringBuffer sb = new StringBuffer();
        try
        {
            byte ch;
            while ((ch = in.readByte()) != '\r')
            {
                sb.append((char) ch);
            }
            // skip the '\n' after '\r'
            in.readByte();
        }
        catch (Exception e) {}
        // A last line cut short by end of stream is still returned when it is non-empty.
        if (sb.length() > 0)
        {
            return sb.toString();
        }
        return null;
    }

    /**
     * Clears configTable and refills it from basePath.txt, or from basePath.dat in binary mode
     * when the text file is absent. The key is the text before the first separator and the value
     * is the rest, so TICK=60 maps "TICK" to "60". A later duplicate key overwrites the earlier
     * one, and lines without a separator are ignored.
     */
    public static void loadConfig(String basePath) throws IOException
    {
        configTable.clear();
        InputStream is = openResource(String.valueOf(basePath).concat(".txt"));
        if (is == null)
        {
            is = openResource(String.valueOf(basePath).concat(".dat"));
            binaryFormat = true;
        }
        DataInputStream dis = new DataInputStream(is);
        try
        {
            String line;
            while ((line = readLine(dis, binaryFormat)) != null)
            {
                // binary lines are "key: value", text lines are "key=value"
                int sep = line.indexOf(binaryFormat ? ':' : '=');
                if (sep > -1)
                {
                    String key = line.substring(0, sep);
                    // Binary values skip two characters: the ':' and the space after it.
                    String val = line.substring(sep + (binaryFormat ? 2 : 1), line.length());
                    configTable.put(key, val);
                }
            }
        }
        catch (EOFException e) {}
        dis.close();
        System.gc();
    }

    public static String getConfig(String key)
    {
        return (String) configTable.get(key);
    }

    /**
     * Returns fallback when the key is absent or its value does not parse as an int; "60" gives
     * 60, while "abc" gives fallback.
     */
    public static int getConfigInt(String key, int fallback)
    {
        String raw = (String) configTable.get(key);
        int result = fallback;
        if (raw != null)
        {
            try
            {
                result = Integer.parseInt(raw);
            }
            catch (Exception e) {}
        }
        return result;
    }

    /**
     * Parses the value as an int and returns whether it is non-zero; an absent or non-numeric
     * value, such as "true", gives fallback.
     */
    public static boolean getConfigBool(String key, boolean fallback)
    {
        String raw = (String) configTable.get(key);
        boolean result = fallback;
        if (raw != null)
        {
            try
            {
                int val = Integer.parseInt(raw);
                result = val != 0;
            }
            catch (Exception e) {}
        }
        return result;
    }

    /**
     * Counts delimiters to size the array, then peels parts off the end with lastIndexOf. For
     * "a,b,c" with ',' the count is 3, and parts[2] is "c", parts[1] "b" and parts[0] "a". Input
     * with no delimiter gives a one-element array holding it, and adjacent delimiters give empty
     * parts.
     */
    public static String[] splitString(String input, char delimiter)
    {
        int count = 1;
        int i;
        for (i = 0; i < input.length(); i++)
        {
            if (input.charAt(i) == delimiter)
            {
                count++;
            }
        }
        String[] parts = new String[count];
        while (--count > 0)
        {
            parts[count] = input.substring(input.lastIndexOf(delimiter) + 1);
            input = input.substring(0, input.lastIndexOf(delimiter));
        }
        parts[0] = input;
        return parts;
    }

    /**
     * Loads up to two fonts, each made of a font_N image and a font_N.fnt description under
     * basePath; a font whose description fails to read is not counted in fontCount.
     */
    public static void loadFonts(String basePath)
    {
        if (defaultFont)
        {
            return;
        }
        fontCount = 0;
        glyphChars = new String[2];
        fontImages = new Image[2];
        glyphOffsets = new int[2][];
        glyphWidths = new byte[2][];
        glyphSpacing = new int[2];
        for (int idx = 0; idx < fontImages.length; idx++)
        {
            try
            {
                fontImages[idx] = loadImage(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(basePath))).append("font_").append(idx))));
                StringBuffer chars = new StringBuffer();
                DataInputStream dis = new DataInputStream(openResource(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(basePath))).append("font_").append(idx).append(".fnt")))));
                try
                {
                    // The .fnt layout is a glyph count byte, a spacing byte, then for each glyph a
                    // UTF string and a width byte.
                    byte charCount = dis.readByte();
                    glyphSpacing[idx] = dis.readByte();
                    // The extra slot lets offset[i+1] hold the running sum; offset[0] stays 0, so
                    // widths 5 and 3 give offsets 0, 5 and 8.
                    glyphOffsets[idx] = new int[charCount + 1];
                    glyphWidths[idx] = new byte[charCount + 1];
                    for (int idx2 = 0; idx2 < charCount; idx2++)
                    {
                        chars.append(dis.readUTF());
                        glyphWidths[idx][idx2] = dis.readByte();
                        glyphOffsets[idx][idx2 + 1] = glyphOffsets[idx][idx2] + glyphWidths[idx][idx2];
                    }
                    dis.close();
                    fontCount++;
                }
                catch (Exception e) {}
                // glyphChars is set even after a read failure and then holds the characters read
                // so far.
                glyphChars[idx] = chars.toString();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Draws on the canvas's shared Graphics.
     */
    public static void drawText(String text, int x, int y, int anchor)
    {
        drawStyledText(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Shifts x and y by the anchor bits and then draws from the top-left. HCENTER moves left by
     * half the text width and RIGHT by the full width; BASELINE moves up by half the font height
     * and BOTTOM by the full height. Null text draws nothing.
     */
    public static void drawStyledText(Graphics g, String text, int x, int y, int anchor)
    {
        if (text == null)
        {
            return;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            x -= getTextWidth(text) >> 1;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            x -= getTextWidth(text);
        }
        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
        {
            y -= getFontHeight() >> 1;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            y -= getFontHeight();
        }
        if (defaultFont)
        {
            // black outline around the system font text
            try
            {
                // Eight black copies, one at each one-pixel offset, form the outline, and the
                // coloured fill is drawn over them.
                g.setColor(0);
                g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x468DE8);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            catch (Exception e) {}
        }
        else if (fontImages != null)
        {
            // The canvas Graphics clip is saved here and restored after the glyphs, because each
            // glyph narrows the clip.
            int clipX = GameCanvas.graphics.getClipX();
            int clipY = GameCanvas.graphics.getClipY();
            int clipW = GameCanvas.graphics.getClipWidth();
            int clipH = GameCanvas.graphics.getClipHeight();
            int glyphIdx = 0;
            int cursorX = x;
            for (int idx = 0; idx < text.length(); idx++)
            {
                if (text.charAt(idx) != ' ')
                {
                    for (int fontIdx = 0; fontIdx < fontCount; fontIdx++)
                    {
                        // Fonts are searched in order and the first one containing the character
                        // is used; a character found in none is skipped with no advance.
                        if ((glyphIdx = glyphChars[fontIdx].indexOf(text.charAt(idx))) != -1)
                        {
                            // Clipping to one glyph's width and drawing the whole strip shifted
                            // left by that glyph's offset exposes just that glyph. For example,
                            // offset 5 and width 3 at cursorX 20 draws the strip at 15 and shows x
                            // 20 to 22.
                            g.setClip(cursorX, y, glyphWidths[fontIdx][glyphIdx], fontImages[fontIdx].getHeight());
                            g.drawImage(fontImages[fontIdx], cursorX - glyphOffsets[fontIdx][glyphIdx], y, Graphics.TOP | Graphics.LEFT);
                            cursorX += glyphWidths[fontIdx][glyphIdx];
                            cursorX += glyphSpacing[fontIdx];
                            break;
                        }
                    }
                    continue;
                }
                // A space advances by the width of the first glyph in font 0 plus that font's
                // spacing.
                cursorX += glyphWidths[0][0];
                cursorX += glyphSpacing[0];
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * For bitmap fonts the height of font 0's strip image is the line height.
     */
    public static int getFontHeight()
    {
        if (defaultFont)
        {
            return Font.getDefaultFont().getHeight();
        }
        return fontImages[0].getHeight();
    }

    /**
     * Uses the same advance rules as drawStyledText, so the measured width equals how far drawing
     * moves the cursor, trailing spacing included.
     */
    public static int getTextWidth(String text)
    {
        if (defaultFont)
        {
            return Font.getDefaultFont().stringWidth(text);
        }
        int width = 0;
        int glyphIdx = 0;
        for (int idx = 0; idx < text.length(); idx++)
        {
            if (text.charAt(idx) != ' ')
            {
                for (int fontIdx = 0; fontIdx < fontCount; fontIdx++)
                {
                    if ((glyphIdx = glyphChars[fontIdx].indexOf(text.charAt(idx))) != -1)
                    {
                        width += glyphWidths[fontIdx][glyphIdx];
                        width += glyphSpacing[fontIdx];
                        break;
                    }
                }
                continue;
            }
            width += glyphWidths[0][0];
            width += glyphSpacing[0];
        }
        return width;
    }

    /**
     * Clears every held flag; lastKeyCode and the sequence history keep their values.
     */
    public static void resetKeyStates()
    {
        poundHeld = false;
        starHeld = false;
        softRightHeld = false;
        softLeftHeld = false;
        key7Held = false;
        key9Held = false;
        downHeld = false;
        fireHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
    }

    /**
     * Records the key, feeds presses to the sequence matcher, then maps the key to one held flag.
     * Soft-left codes are tried first, then soft-right, then menuKey as fire, then number keys,
     * then the canvas game action. Releases use the same mapping with isPress false.
     */
    public static void handleKeyEvent(int keyCode, boolean isPress, Canvas cv)
    {
        lastKeyCode = keyCode;
        if (isPress)
        {
            int shift;
            // match the pressed keys against the cheat sequences
            cheatHistory[cheatIndex] = keyCode;
            cheatMatch4 = true;
            cheatMatch3 = true;
            cheatMatch2 = true;
            cheatMatch1 = true;
            // Each sequence is checked as a prefix of slots 0 to cheatIndex; checking stops once
            // all four fail, and slots past a sequence's length are not compared for it.
            for (int idx = 0; idx <= cheatIndex && (cheatMatch1 || cheatMatch2 || cheatMatch3 || cheatMatch4); idx++)
            {
                if (idx < cheatCode1.length)
                {
                    cheatMatch1 &= cheatCode1[idx] == cheatHistory[idx];
                }
                if (idx < cheatCode2.length)
                {
                    cheatMatch2 &= cheatCode2[idx] == cheatHistory[idx];
                }
                if (idx < cheatCode3.length)
                {
                    cheatMatch3 &= cheatCode3[idx] == cheatHistory[idx];
                }
                if (idx < cheatCode4.length)
                {
                    cheatMatch4 &= cheatCode4[idx] == cheatHistory[idx];
                }
            }
            if (!cheatMatch1 && !cheatMatch2 && !cheatMatch3 && !cheatMatch4)
            {
                // drop keys up to the next one that could start a sequence
                for (shift = 0; ++shift <= cheatIndex && cheatCode1[0] != cheatHistory[shift] && cheatCode2[0] != cheatHistory[shift] && cheatCode3[0] != cheatHistory[shift] && cheatCode4[0] != cheatHistory[shift];)
                {
                }
                // cheatIndex drops by shift - 1. If no later slot qualifies, shift is cheatIndex +
                // 1 and cheatIndex becomes 0; for example, cheatIndex 0 and a non-starting key
                // give shift 1, and the next press overwrites slot 0.
                cheatIndex -= shift - 1;
                System.arraycopy(cheatHistory, shift, cheatHistory, 0, cheatHistory.length - shift);
            }
            else
            {
                // A prefix counts as a hit only when its length equals the sequence length;
                // shorter matches keep collecting keys.
                if (cheatIndex != cheatCode1.length - 1)
                {
                    cheatMatch1 = false;
                }
                if (cheatIndex != cheatCode2.length - 1)
                {
                    cheatMatch2 = false;
                }
                if (cheatIndex != cheatCode3.length - 1)
                {
                    cheatMatch3 = false;
                }
                if (cheatIndex != cheatCode4.length - 1)
                {
                    cheatMatch4 = false;
                }
                // applyCheats runs while the completed sequence's flag is still true, and the
                // history restarts at slot 0; otherwise the index advances and wraps after five
                // slots.
                if (cheatMatch1 || cheatMatch2 || cheatMatch3 || cheatMatch4)
                {
                    cheatIndex = 0;
                    if (gameLogic != null)
                    {
                        gameLogic.applyCheats();
                    }
                }
                else if (++cheatIndex >= cheatHistory.length)
                {
                    cheatIndex = 0;
                }
                // All four flags are cleared, so they read false outside this block.
                cheatMatch4 = false;
                cheatMatch3 = false;
                cheatMatch2 = false;
                cheatMatch1 = false;
            }
        }
        // A code equal to a soft-left key is treated only as soft left, even if it also equals
        // another configured key.
        if (keyCode != softLeftKey && keyCode != softLeftKey2)
        {
            if (keyCode != softRightKey && keyCode != softRightKey2)
            {
                if (keyCode == menuKey)
                {
                    fireHeld = isPress;
                    return;
                }
                switch (keyCode)
                {
                    case Canvas.KEY_POUND:
                        poundHeld = isPress;
                        return;
                    case Canvas.KEY_STAR:
                        starHeld = isPress;
                        return;
                    // Keys 0, 1 and 3 set no flag.
                    case Canvas.KEY_NUM0:
                        return;
                    case Canvas.KEY_NUM1:
                        return;
                    // Pressing a direction clears its opposite, so right after a direction press
                    // its opposite is not held; a release clears only its own flag.
                    case Canvas.KEY_NUM2:
                        upHeld = isPress;
                        if (isPress)
                        {
                            downHeld = false;
                        }
                        return;
                    case Canvas.KEY_NUM3:
                        return;
                    case Canvas.KEY_NUM4:
                        leftHeld = isPress;
                        if (isPress)
                        {
                            rightHeld = false;
                        }
                        return;
                    case Canvas.KEY_NUM5:
                        fireHeld = isPress;
                        return;
                    case Canvas.KEY_NUM6:
                        rightHeld = isPress;
                        if (isPress)
                        {
                            leftHeld = false;
                        }
                        return;
                    case Canvas.KEY_NUM7:
                        key7Held = isPress;
                        return;
                    case Canvas.KEY_NUM8:
                        downHeld = isPress;
                        if (isPress)
                        {
                            upHeld = false;
                        }
                        return;
                    case Canvas.KEY_NUM9:
                        key9Held = isPress;
                        return;
                    // Keys not handled above are mapped through the canvas game action with the
                    // same opposite-clearing rules; unmapped actions set nothing.
                    default:
                        switch (cv.getGameAction(keyCode))
                        {
                            case Canvas.UP:
                                upHeld = isPress;
                                if (isPress)
                                {
                                    downHeld = false;
                                }
                                return;
                            case Canvas.LEFT:
                                leftHeld = isPress;
                                if (isPress)
                                {
                                    rightHeld = false;
                                }
                                return;
                            case Canvas.RIGHT:
                                rightHeld = isPress;
                                if (isPress)
                                {
                                    leftHeld = false;
                                }
                                return;
                            case Canvas.DOWN:
                                downHeld = isPress;
                                if (isPress)
                                {
                                    upHeld = false;
                                }
                                return;
                            case Canvas.FIRE:
                                fireHeld = isPress;
                                return;
                            default:
                                return;
                        }
                }
            }
            // Reached only for soft-right codes, since every other branch returns first.
            softRightHeld = isPress;
        }
        else
        {
            softLeftHeld = isPress;
        }
    }
}
