/*
 * Drives a full-screen menu for a phone game: a bordered, scrollable list panel for selection,
 * info, help, high-score, confirm and status screens, plus a name-entry screen. All state is
 * static, so only one screen exists at a time. The caller first calls open, which clears old
 * tables, sets colours, margin and resource path. It then provides scores through initScores or
 * setScores, and help through loadText. initScreen lays out and fills a screen for a mode, and
 * each frame update consumes the held-key flags and paint draws. A small upload state machine,
 * stepped in update, can take over the scores screen to confirm, post the table over HTTP and show
 * progress or error text.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nothing here is per-instance; every member is static and shared by whoever calls it.
 */
public final class MenuScreen {
    /**
     * Mode values passed to initScreen and read back from mode; value 0 and MODE_GAMEOVER paint
     * only the background, and MODE_STATUS is only entered by the upload flow.
     */
    public static final int MODE_SELECTION = 1;
    public static final int MODE_SCORES    = 2;
    public static final int MODE_HELP      = 3;
    public static final int MODE_ENTERNAME = 4;
    public static final int MODE_INFO      = 5;
    public static final int MODE_CONFIRM   = 6;
    public static final int MODE_INIT      = 7;
    public static final int MODE_GAMEOVER  = 8;
    private static final int MODE_STATUS    = 9;
    /**
     * Recomputed by open as 1 + screenWidth/32 with a floor of 4, then used for panel insets,
     * border widths and row spacing.
     */
    private static       int margin          = 4;
    // 0 = idle, 1 = confirm, 2 = sending, 3 = error shown, 4 = done
    private static       int uploadState = 0;
    /**
     * names and scores are parallel arrays where index i is rank i, kept in descending score order
     * by insertScore; lines holds the rows actually shown by paint.
     */
    public static String[] lines, names;
    private static String[] helpText;
    public static int[] scores;
    public static int backColor, borderColor, highlightColor, panelColor;
    public static int cursorBorderColor, cursorFillColor;
    /**
     * originX/originY and width/height describe the outer panel, listX/listY the top-left of the
     * first row, contentHeight the row area, textWidth the widest a row may be, scrollOffset the
     * first shown row and visibleCount how many rows fit.
     */
    private static int originX, originY, listX, listY,
                      height, width, contentHeight, textWidth,
                      lineHeight, scrollOffset, visibleCount;
    /**
     * Rows are horizontally centred unless the help screen clears this.
     */
    private static boolean centered;
    /**
     * selected is the cursor row, or -1 for no cursor; in name entry it instead indexes alphabet
     * at the letter currently under edit.
     */
    public static int mode, selected;
    /**
     * One-shot results for the caller: update clears both at its start and sets at most one of
     * them per key press.
     */
    public static boolean finished, cancelled;
    private static SpriteSet logoSprite;

    /**
     * Holds "/dir/" as built by open; when null no splash or logo is loaded for the menu screens.
     */
    private static String resourcePath;
    private static Image splashImage, backMenuImage, logoImage;

    /**
     * alphabet must be set before entering MODE_ENTERNAME, since initScreen and update index into
     * it; playerName is edited one trailing character at a time.
     */
    public static String playerName, alphabet;
    /**
     * Remembered by isHighScore and inserted into the table when name entry is confirmed or
     * cancelled.
     */
    private static int score;

    /**
     * Builds a screen in five passes that must run in this order: per-mode panel geometry,
     * trimming the row area to whole rows, filling lines, shrinking the panel to short content,
     * then loading or pre-rendering images that depend on that final geometry.
     */
    public static void initScreen(String[] items, int mode) {
        MenuScreen.mode = mode;
        cancelled = finished = false;
        // Clearing every layout field means full-screen modes start from origin 0,0 and nothing
        // carries over from the previous screen.
        visibleCount = scrollOffset = textWidth = contentHeight = width = height = listY = listX = originY = originX = 0;
        selected = -1;
        centered = true;
        lines = null;
        logoSprite = null;
        backMenuImage = logoImage = splashImage = null;

        // Row pitch is font height plus margin; for example a 12 pixel font with margin 6 gives 18
        // pixel rows.
        lineHeight = GameMidlet.getFontHeight() + margin;

        // First pass: panel size and position per mode; several cases fall through on purpose, so
        // help and scores share the title-row offset and all three share the full-screen size.
        switch (mode) {
            case MODE_INIT:
            case MODE_SELECTION:
                // Tested against the stored mode because MODE_INIT shares this case but shows no
                // cursor.
                if (MenuScreen.mode == MODE_SELECTION) {
                    selected = 0;
                }
                // Selection and init use the lower half of the screen, leaving the top half for
                // the logo or splash.
                contentHeight = height = GameCanvas.screenHeight >> 1;
                width = GameCanvas.screenWidth - (margin << 1);
                listY  = originY = GameCanvas.screenHeight >> 1;
                listX  = originX = margin;
                break;
            case MODE_HELP:
                centered = false;
            case MODE_SCORES:
                // With originY still 0, the list starts one row down so the title fits above it.
                listY = originY + lineHeight;
            case MODE_INFO:
                if (MenuScreen.mode == MODE_INFO) {
                    selected = 0;
                }
                height = GameCanvas.screenHeight;
                width = GameCanvas.screenWidth;
                // For help and scores this leaves out the title row; for info listY equals
                // originY, so the whole height is used.
                contentHeight = height - (listY - originY);
                break;
            case MODE_ENTERNAME:
                playerName = GameMidlet.getConfig("PLAYER");
                // Starts the cursor on the last letter of the stored player name, or -1 when that
                // letter is not in alphabet.
                selected = alphabet.indexOf(playerName.charAt(playerName.length() - 1));
                break;
            case MODE_STATUS:
            case MODE_CONFIRM:
                height = GameCanvas.screenHeight;
                width = GameCanvas.screenWidth - (margin << 1);
                listX = originX = margin;

                listY = originY + lineHeight;
                // Two rows are held back from the row area for the title row and the bottom edge.
                contentHeight = height - (lineHeight << 1);
                break;
        }

        // Second pass, skipped by modes that draw no list panel: reserve a font height for
        // soft-key labels and margins, then round the row area down to whole rows and split the
        // leftover. Example: contentHeight 100 with 18 pixel rows gives visibleCount 5, remainder
        // 10, so height drops by 10, origin and list move down 5 and contentHeight becomes 90.
        switch (mode) {
            case 0:
            case MODE_ENTERNAME:
            case MODE_GAMEOVER:
                break;
            default:
                width -= margin;
                height -= GameMidlet.getFontHeight();
                contentHeight -= GameMidlet.getFontHeight();
                contentHeight -= (margin << 1);

                listY += margin;
                listX += margin;

                visibleCount = contentHeight / lineHeight;
                height -= contentHeight % lineHeight;
                originY += (contentHeight % lineHeight) >> 1;
                listY += (contentHeight % lineHeight) >> 1;
                contentHeight -= contentHeight % lineHeight;

                textWidth = width - (margin << 1);
                break;
        }

        // Third pass: produce lines for the mode.
        switch (mode) {
            case MODE_INFO:
            case MODE_SELECTION:
                lines = items;
                // lines is the caller's array itself, so shortened entries are written back into
                // items; an entry wider than textWidth loses characters from the end until it plus
                // "..." fits.
                for (int i = 0; lines != null && i < lines.length; i++) {
                    if (GameMidlet.getTextWidth(lines[i]) > textWidth) {
                        int j = lines[i].length();
                        for (; GameMidlet.getTextWidth(String.valueOf(String.valueOf(lines[i].substring(0, j)))
										.concat("...")) > textWidth; j--);
                        
						lines[i] = String.valueOf(String.valueOf(lines[i].substring(0, j))).concat("...");
                    }
                }
                break;
            // Each row is name, dot leaders, then score. When name plus score fits, dots are added
            // until one more would overflow; otherwise the name is cut until name, "..", score
            // fits.
            case MODE_SCORES:
                if (scores == null || names == null) {
                    break;
                }

                // Only as many rows as the shorter of the two arrays.
                lines = new String[scores.length > names.length ? names.length : scores.length];

                for (int i = 0; i < scores.length && i < names.length; i++) {
                    String scoreText = ".".concat(String.valueOf(String.valueOf(scores[i])));
                    // The loop tests one more dot than is kept, so when it stops, name + scoreText
                    // is the widest version that still fits.
                    if (GameMidlet.getTextWidth(String.valueOf(String.valueOf(names[i])).concat(String.valueOf(String.valueOf(scoreText)))) < textWidth) {
                        for(; GameMidlet.getTextWidth(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(names[i])))
                                .append(".").append(scoreText)))) <= textWidth;
                                scoreText = ".".concat(String.valueOf(String.valueOf(scoreText))));

                        lines[i] = String.valueOf(String.valueOf(names[i])).concat(String.valueOf(String.valueOf(scoreText)));
                    } else {
                        int j = names[i].length();
                        for (; GameMidlet.getTextWidth(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(names[i].substring(0, j))))
                                .append("..").append(scoreText)))) > textWidth; j--);
                                lines[i] = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(names[i].substring(0, j)))).append("..")
                                .append(scoreText)));
                    }
                }
                break;
            // Help text comes from loadText; without it wrapText gets null and the screen has no
            // rows.
            case MODE_HELP:
                lines = wrapText(helpText);
                break;
            // Confirm, status, init, name entry and game over wrap items; the last two still have
            // textWidth 0 here, so wrapText gives an empty array for non-null items.
            default:
                lines = wrapText(items);
                break;
        }

        // When every row fits, remove the unused rows from the panel and centre it. Example: 5
        // visible slots, 2 rows, 18 pixel rows gives heightDiff 54, so height shrinks by 54 and
        // the panel moves down 27.
        if (lines != null && lines.length <= visibleCount) {
            originX += margin >> 1;
            listX += margin >> 1;
            int heightDiff = (visibleCount - lines.length) * lineHeight;
            height -= heightDiff;
            contentHeight -= heightDiff;
            originY += heightDiff >> 1;
            listY += heightDiff >> 1;
            visibleCount = lines.length;
        }
        // Requests a collection so the images dropped above can be reclaimed before new ones are
        // created.
        System.gc();
        // Fourth pass, background art: try a "splash" image from the resource path, else compose
        // one from tiled "back" sprites plus the logo, else keep the logo sprite to draw on every
        // paint.
        switch (mode) {
            case MODE_ENTERNAME:
            case MODE_SELECTION:
            case MODE_GAMEOVER:
                SpriteSet backSprite;
                if (resourcePath == null) {
                    break;
                }
                if (splashImage == null) {
                    splashImage = GameMidlet.loadImage(String.valueOf(String.valueOf(resourcePath)).concat("splash"));
                }
                if (splashImage == null && (backSprite = SpriteSet.loadSprite("back")) != null) {
                    try {
                        splashImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                    } catch (Exception e) { }
                    if (splashImage != null) {
                        SpriteSet.setGraphics(splashImage.getGraphics());
                        // Loops run one tile past the screen size so partial tiles cover the right
                        // and bottom edges.
                        for (int x = 0; x < GameCanvas.screenWidth + backSprite.width; x += backSprite.width) {
                            for (int y = 0; y < GameCanvas.screenHeight + backSprite.height; y += backSprite.height) {
                                backSprite.draw(x, y);
                            }
                        }
                        SpriteSet logo = SpriteSet.loadSprite("logo");
                        if (logo != null) {
                            // Logo centred horizontally and vertically within the top half; a 208
                            // pixel screen and 40 pixel logo give y = (104 - 40) / 2 = 32.
                            logo.draw((GameCanvas.screenWidth - logo.width) >> 1, ((GameCanvas.screenHeight >> 1) - logo.height) >> 1);
                        }
                        // SpriteSet draws onto whatever graphics was last set, so it is pointed
                        // back at the screen before anything else draws sprites.
                        SpriteSet.setGraphics(GameCanvas.graphics);
                    }
                }
                if (splashImage == null) {
                    logoSprite = SpriteSet.loadSprite("logo");
                }
                break;
            // The init logo is loaded from the resource root, not from resourcePath.
            case MODE_INIT:
                try {
                    logoImage = GameMidlet.loadImage("/logo");
                } catch (Exception e) { }
                break;
        }
        System.gc();

        // Fifth pass: pre-render the inner panel face once, since it has the final size and origin
        // computed above; help, name entry and game over keep the flat fill drawn by paint.
        switch (mode) {
            case MODE_SELECTION:
            case MODE_SCORES:
            case MODE_INFO:
            case MODE_CONFIRM:
            case MODE_INIT:
            case MODE_STATUS:
                SpriteSet backMenu = SpriteSet.loadSprite("back_menu");
                if (backMenu != null) {
                    try {
                        backMenuImage = Image.createImage(width - (margin << 1), height - (margin << 1));
                    } catch (Exception e) { }
                    if (backMenuImage != null) {
                        Graphics g = backMenuImage.getGraphics();
                        SpriteSet.setGraphics(g);
                        g.setColor(backColor);
                        g.fillRect(0, 0, width - (margin << 1), height - (margin << 1));
                        if (splashImage != null) {
                            // The splash is offset by the panel position, and by half its width
                            // overflow, so its pixels line up with the splash paint draws centred
                            // behind the panel.
                            g.drawImage(splashImage, -margin - originX - ((splashImage.getWidth() - GameCanvas.screenWidth) >> 1), -margin - originY, Graphics.TOP | Graphics.LEFT);
                        }
                        for (int x = 0; x < width - (margin << 1) + backMenu.width; x += backMenu.width) {
                            for (int y = 0; y < height - (margin << 1) + backMenu.height; y += backMenu.height) {
                                backMenu.draw(x, y);
                            }
                        }
                        SpriteSet.setGraphics(GameCanvas.graphics);
                    }
                }
                break;
            default:
                break;
        }
        System.gc();
        // Keys still held from the previous screen must not act on the new one.
        GameMidlet.resetKeyStates();
    }

    /**
     * Finds the first rank with a strictly lower score, shifts that rank and those below down one
     * so the last entry falls off, then writes the new entry there. Ties go below existing equal
     * scores, and a score not above any entry is dropped. Example: scores 50,30,10 with 30
     * inserted become 50,30,30. Any exception, such as unset tables, is swallowed.
     */
    private static void insertScore(String n, int s) {
        try {
            for (int i = 0; i < names.length; i++) {
                if (scores[i] < s) {
                    System.arraycopy(names, i, names, i + 1, names.length - i - 1);
                    System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
                    names[i] = n;
                    scores[i] = s;
                    return;
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Sets theme colours and margin, then lands on MODE_GAMEOVER, which paints only the
     * background; because release runs first, tables and help text must be supplied again
     * afterwards.
     */
    public static void open(String resourcePath, int backColor, int highlightColor, int panelColor, int borderColor, int cursorBorderColor, int cursorFillColor) {
        release();
        MenuScreen.backColor        = backColor;
        MenuScreen.highlightColor   = highlightColor;
        MenuScreen.panelColor       = panelColor;
        MenuScreen.borderColor      = borderColor;
        MenuScreen.cursorBorderColor  = cursorBorderColor;
        MenuScreen.cursorFillColor    = cursorFillColor;
        // Example: a 176 pixel wide screen gives 1 + 5 = 6; a 96 pixel screen gives 4.
        margin = 1 + (GameCanvas.screenWidth >> 5);
        if (margin < 4) {
            margin = 4;
        }
        // SpriteSet receives the path as passed in, before the slashes are added.
        SpriteSet.load(resourcePath);
        // "game" becomes "/game/", while an empty path becomes just "/".
        if (resourcePath.length() > 0) {
            resourcePath = "/".concat(String.valueOf(String.valueOf(resourcePath)));
        }
        MenuScreen.resourcePath = String.valueOf(String.valueOf(resourcePath)).concat("/");
        initScreen(null, MODE_GAMEOVER);
    }

    /**
     * Draws one frame of the current mode; while an upload is active it draws the confirm or
     * status screen instead, then switches mode back to scores.
     */
    public static void paint() {
        switch (uploadState) {
            case 1:
                mode = MODE_CONFIRM;
                break;
            case 2:
                mode = MODE_STATUS;
                break;
            case 3:
                mode = MODE_STATUS;
                break;
        }
        // Any drawing exception ends the frame early with whatever was already drawn.
        try {
            switch (mode) {
                // Init uses a white background with the logo centred in the space above the panel.
                case MODE_INIT:
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (logoImage != null) {
                        GameCanvas.graphics.drawImage(logoImage, (GameCanvas.screenWidth - logoImage.getWidth()) >> 1, (originY - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    GameCanvas.graphics.setColor(backColor);
                    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (splashImage != null) {
                        GameCanvas.graphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                    } else if (logoSprite != null) {
                        logoSprite.draw((GameCanvas.screenWidth - logoSprite.width) >> 1, ((GameCanvas.screenHeight >> 1) - logoSprite.height) >> 1);
                    }
                    break;
            }

            switch (mode) {
                case MODE_ENTERNAME:
                    // Name entry stacks the score, prompt, name box and hint upward from about
                    // five rows above the bottom.
                    int yPos = GameCanvas.screenHeight - (lineHeight * 5) - 4;
                    GameMidlet.drawStyledText(GameCanvas.graphics, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(GameMidlet.getConfig("SCORE"))))
                            .append(" ").append(score))), GameCanvas.screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                    yPos += lineHeight;

                    GameMidlet.drawStyledText(GameCanvas.graphics, GameMidlet.getConfig("ENTERNAME"), GameCanvas.screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                    yPos += lineHeight;

                    // The box fits ten wide letters, matching the ten-letter name limit enforced
                    // in update.
                    int panelWidth = GameMidlet.getTextWidth("WWWWWWWWWW") + lineHeight;

                    GameCanvas.graphics.setColor(highlightColor);
                    // The highlight-coloured rounded rect is 2 pixels larger on each side than the
                    // panel-coloured one, so it shows as an outline.
                    GameCanvas.graphics.fillRoundRect((GameCanvas.screenWidth - panelWidth) >> 1, yPos - 2, panelWidth, lineHeight + 4, 8, 8);
                    GameCanvas.graphics.setColor(panelColor);
                    GameCanvas.graphics.fillRoundRect((GameCanvas.screenWidth - panelWidth) >> 1, yPos, panelWidth, lineHeight, 8, 8);

                    GameMidlet.drawStyledText(GameCanvas.graphics, playerName, GameCanvas.screenWidth >> 1, yPos + (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);

                    yPos += lineHeight + 4;

                    GameMidlet.drawStyledText(GameCanvas.graphics, GameMidlet.getConfig("USE_ARROWS"), GameCanvas.screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 0:
                case MODE_GAMEOVER:
                    return;
                default:
                    // List frame built in layers: dotted outer line, a bordered band margin-3
                    // pixels thick, then the inner face, flat or pre-rendered.
                    GameCanvas.graphics.setColor(borderColor);
                    GameCanvas.graphics.setStrokeStyle(Graphics.DOTTED);
                    GameCanvas.graphics.drawRect(originX, originY, width - 1, height - 1);
                    GameCanvas.graphics.setStrokeStyle(Graphics.SOLID);

                    drawPanel(originX + 2, originY + 2, width - 4, height - 4, margin - 3, borderColor, highlightColor);

                    if (backMenuImage == null) {
                        drawPanel(originX + margin, originY + margin, width - (margin << 1), height - (margin << 1), 0,
                                  panelColor, panelColor);
                    } else {
                        GameCanvas.graphics.drawImage(backMenuImage, originX + margin, originY + margin, Graphics.TOP | Graphics.LEFT);
                    }

                    GameCanvas.graphics.setColor(0);

                    String title = null;
                    // Only help and scores get a title and a rule under it at listY.
                    if (mode == MODE_HELP) {
                        title = GameMidlet.getConfig("HELP");
                        GameCanvas.graphics.drawLine(listX, listY, listX + textWidth, listY);
                    } else if (mode == MODE_SCORES) {
                        title = GameMidlet.getConfig("HIGHSCORES");
                        GameCanvas.graphics.drawLine(listX, listY, listX + textWidth, listY);
                    }

                    GameMidlet.drawText(title, listX + (textWidth >> 1), originY + margin + (lineHeight >> 1),
								Graphics.BASELINE | Graphics.HCENTER);

                    // Cursor row is placed relative to scrollOffset as two nested panels, an outer
                    // ring in backColor and an inner one in the cursor colours.
                    if (selected >= 0) {
                        int selectedY = listY + lineHeight * (selected - scrollOffset);
                        drawPanel(listX - 1, selectedY - 1, textWidth + 2, lineHeight + 2, 1, backColor, borderColor);
                        drawPanel(listX + 1, selectedY + 1, textWidth - 2, lineHeight - 2, margin >> 1, cursorFillColor, cursorBorderColor);
                    }

                    if (lines != null) {
                        int anchor, textX;
                        if (centered) {
                            anchor = Graphics.BASELINE | Graphics.HCENTER;
                            textX = listX + (textWidth >> 1);
                        } else {
                            anchor = Graphics.BASELINE | Graphics.LEFT;
                            textX = listX;
                        }

                        // Draws at most visibleCount rows from scrollOffset, each with its
                        // baseline at the middle of its row.
                        for (int j = scrollOffset, textY = listY; j < scrollOffset + visibleCount && j < lines.length; j++) {
                            GameMidlet.drawText(lines[j], textX, textY + (lineHeight >> 1), anchor);
                            textY += lineHeight;
                        }
                    }
                    break;
            }

            // Scroll bar only when rows exceed the visible slots, which also keeps the divisor
            // below above zero; it sits in the strip right of the panel.
            if (lines != null && lines.length > 0 && lines.length > visibleCount) {
                int scrollBarWidth = margin / 3;
                // Minus binds tighter than shift, so this is (margin - barWidth) / 4 with a
                // minimum of 1; margin 6 gives barWidth 2 and spacing 1.
                int scrollBarMargin = (margin - scrollBarWidth >> 2) > 0 ? (margin - scrollBarWidth >> 2) : 1;
                // Thumb length is proportional; height 90 with 5 of 20 rows visible gives 22.
                int scrollBarHeight = height * visibleCount / lines.length;
                drawPanel(originX + width + scrollBarWidth + scrollBarMargin, originY, margin - scrollBarWidth - (scrollBarMargin << 1),
                          height, 0, panelColor, panelColor);

                // Thumb travels from top to bottom as scrollOffset goes from 0 to its last page;
                // with the numbers above, offset 15 gives y 68.
                int scrollBarY = (height - scrollBarHeight) * scrollOffset / (lines.length - visibleCount);
                drawPanel(originX + width + scrollBarWidth, scrollBarY + originY, margin - scrollBarWidth, scrollBarHeight, scrollBarMargin,
                          highlightColor, borderColor);
            }

            String buttonLeft = null;
            String buttonRight = null;

            // Soft-key labels; help falls through to also get QUIT, and scores offers UPLOAD only
            // under the same conditions update checks before starting an upload.
            switch (mode) {
                case MODE_SCORES:
                    buttonLeft = GameMidlet.getConfig("QUIT");
                    if (GameMidlet.wapMode && scores != null && names != null && scores.length > 0
							&& names.length > 0 && scores[0] > 0 && names[0].length() > 0) {
                        buttonRight = GameMidlet.getConfig("UPLOAD");
                    }
                    break;
                case MODE_INFO:
                case MODE_SELECTION:
                    buttonRight = GameMidlet.getConfig("OK");
                    break;
                case MODE_CONFIRM:
                    buttonRight = GameMidlet.getConfig("YES");
                    buttonLeft = GameMidlet.getConfig("NO");
                    break;
                case MODE_HELP:
                    buttonRight = GameMidlet.getConfig("DOWN");
                case MODE_INIT:
                case MODE_ENTERNAME:
                    buttonLeft = GameMidlet.getConfig("QUIT");
                    break;
            }
            GameMidlet.drawText(buttonLeft, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            GameMidlet.drawText(buttonRight, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } catch (Exception e) { }

        // Keeps mode at scores between frames while an upload is in progress, so outside code sees
        // the scores screen.
        if (uploadState > 0) {
            mode = MODE_SCORES;
            cancelled = finished = false;
        }
    }

    /**
     * Handles at most one key per call, in priority up, down, right, left, fire or right soft key,
     * then left soft key; afterwards it clears key states and steps the upload state machine.
     */
    public static void update() {
        cancelled = finished = false;

        // State 3 maps to init here, although paint shows it as status; in init mode fire finishes
        // and the left soft key cancels, and both end the error display below.
        switch (uploadState) {
            case 1:
                mode = MODE_CONFIRM;
                break;
            case 2:
                mode = MODE_STATUS;
                break;
            case 3:
                mode = MODE_INIT;
                break;
        }

        // Up scrolls text screens, moves the cursor in lists and cycles the letter in name entry.
        if (GameMidlet.upHeld) {
            switch (mode) {
                case MODE_SCORES:
                case MODE_HELP:
                case MODE_CONFIRM:
                case MODE_INIT:
                case MODE_STATUS:
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
                case MODE_SELECTION:
                case MODE_INFO:
                    selected--;
                    if (selected < 0) {
                        // Wrapping from the top selects the last row and scrolls so it sits at the
                        // bottom: 20 rows with 5 visible give selected 19 and scrollOffset 15.
                        scrollOffset = 1 - visibleCount + (selected = lines.length - 1);
                    } else if (selected < scrollOffset) {
                        scrollOffset = selected;
                    }
                    break;
                // Up moves forward through alphabet, wrapping to its start, and replaces the final
                // letter of the name.
                case MODE_ENTERNAME:
                    selected++;
                    if (selected >= alphabet.length()) {
                        selected = 0;
                    }
                    playerName = String.valueOf(String.valueOf(playerName.substring(0, playerName.length() - 1)))
									.concat(String.valueOf(String.valueOf(alphabet.charAt(selected))));
                    break;
            }
        } else if (GameMidlet.downHeld) {
            switch (mode) {
                case MODE_HELP:
                case MODE_CONFIRM:
                case MODE_INIT:
                case MODE_SCORES:
                case MODE_STATUS:
                    // Scrolling stops once the last row is visible.
                    if (scrollOffset + visibleCount < lines.length) {
                        scrollOffset++;
                    }
                    break;
                case MODE_SELECTION:
                case MODE_INFO:
                    selected++;
                    // Moving past the last row wraps back to the first and resets the scroll.
                    if (selected >= lines.length) {
                        scrollOffset = selected = 0;
                    } else if (selected >= scrollOffset + visibleCount) {
                        scrollOffset++;
                    }
                    break;
                case MODE_ENTERNAME:
                    selected--;
                    if (selected < 0) {
                        selected = alphabet.length() - 1;
                    }
                    playerName = String.valueOf(String.valueOf(playerName.substring(0, playerName.length() - 1))).concat(String.valueOf(String.valueOf(alphabet.charAt(selected))));
                    break;
            }
        } else if (GameMidlet.rightHeld && mode == MODE_ENTERNAME) {
            if (playerName.length() < 10) {
                playerName = String.valueOf(String.valueOf(playerName)).concat(String.valueOf(String.valueOf(alphabet.charAt(selected))));
            }

        } else if (GameMidlet.leftHeld && mode == MODE_ENTERNAME) {
            if (playerName.length() > 1) {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
        } else if (GameMidlet.softRightHeld || GameMidlet.fireHeld) {
            switch (mode) {
                case MODE_HELP:
                    // Paging is clamped to the last full page; 20 rows with 5 visible from offset
                    // 15 go to 20 and are set back to 15.
                    scrollOffset += visibleCount;
                    if (scrollOffset + visibleCount > lines.length) {
                        scrollOffset = lines.length - visibleCount;
                    }
                    break;
                case MODE_ENTERNAME:
                    insertScore(playerName, score);
                    finished = true;
                    break;
                case MODE_SCORES:
                    // An upload starts only in WAP mode, with a real top entry and no upload
                    // already running; the confirm screen is built here and state 1 keeps it
                    // shown.
                    if (GameMidlet.wapMode && scores != null && names != null && scores.length > 0
							&& names.length > 0 && scores[0] > 0 && names[0].length() > 0 && uploadState == 0) {
                        uploadState = 1;
                        initScreen(new String[]{ GameMidlet.getConfig("AGREE") }, MODE_CONFIRM);
                    }
                    break;
                default:
                    finished = true;
                    break;
            }
        } else if (GameMidlet.softLeftHeld) {
            switch (mode) {
                case MODE_ENTERNAME:
                    insertScore(playerName, score);
                    break;
            }
            cancelled = true;
        }
        GameMidlet.resetKeyStates();
        // Upload states: 1 confirm, 2 sending, 3 error shown, 4 done. Each step reads the flags
        // set by the key handling above, so it must follow it.
        switch (uploadState) {
            case 1:
                // NO on the confirm screen ends the flow; YES moves to sending and builds the wait
                // screen.
                if (cancelled) {
                    uploadState = 4;
                }
                if (finished) {
                    uploadState = 2;
                    initScreen(new String[]{ GameMidlet.getConfig("WAIT"), GameMidlet.getConfig("SENDDATA") }, MODE_STATUS);
                }
                break;
            case 2:
                // The wait screen has been painted by the time this runs on the next update,
                // because the upload blocks until the request completes.
                if (uploadScores()) {
                    uploadState = 4;
                } else {
                    uploadState = 3;
                    initScreen(new String[]{GameMidlet.getConfig("ERROR")}, MODE_STATUS);
                }
                break;
            case 3:
                // Any confirm or cancel dismisses the error screen.
                if (finished || cancelled) {
                    uploadState = 4;
                }
                break;
        }

        // During an upload the caller must not see finished or cancelled, so they are cleared; on
        // completion the scores screen is rebuilt to show the current table.
        if (uploadState > 0) {
            mode = MODE_SCORES;
            cancelled = finished = false;
            if (uploadState == 4) {
                uploadState = 0;
                initScreen(null, MODE_SCORES);
            }
        }
    }

    /**
     * Drops tables, help text and images; open calls this first, so tables and help must be set
     * after open.
     */
    public static void release() {
        helpText = lines = null;
        scores = null;
        names = null;
        logoSprite = null;
        resourcePath = null;
        splashImage = backMenuImage = logoImage = null;
        System.gc();
    }

    // Splits the text into lines that fit textWidth, breaking after spaces or punctuation where possible
    private static String[] wrapText(String[] text) {
        // Each entry is joined with a trailing newline so every entry ends its own line; narrow
        // panels (textWidth not above the width of "WWW") give an empty array, and an exception
        // returns that empty array.
        if (text == null || text.length == 0) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            buffer.append(String.valueOf(String.valueOf(text[i])).concat(String.valueOf(String.valueOf('\n'))));
        }
        
		String str = buffer.toString();
        String[] wrapped = new String[0];
        if (textWidth <= GameMidlet.getTextWidth("WWW") || str == null) {
            return wrapped;
        }
        try {
            Vector lines = new Vector();
            int x = 0;
            while (x < str.length()) {
                int y;
                // Grows the candidate line one character at a time until it overflows, then backs
                // off one, or stops just after a newline.
                for (y = x + 1; y <= str.length(); y++) {
                    if (GameMidlet.getTextWidth(str.substring(x, y)) > textWidth) {
                        y--;
                        break;
                    }
                    if (str.charAt(y - 1) == '\n') {
                        break;
                    }
                }

                // nxtChar remembers where the line would end if no break point is found.
                int nxtChar = y;
                // Walks backward for a break point: a space or newline is dropped, punctuation
                // stays on the line.
                while (y > x) {
                    boolean matched = false;
                    switch (str.charAt(y - 1)) {
                        case ' ':
                        case '\n':
                            lines.addElement(str.substring(x, y - 1));
                            matched = true;
                            break;
                        case '!': case '&': case ',': case ':': case ';': case '?': case '@':
                            lines.addElement(str.substring(x, y));
                            matched = true;
                            break;
                        case '-': case '.':
                            // do not break inside an address after '@'
                            String sub = str.substring(x, y);
                            // The '@' counts only when it comes after the last space or listed
                            // punctuation in the candidate line; the '.' or '-' is then skipped
                            // and the walk continues.
                            int atIndex = sub.lastIndexOf('@');
                            if (atIndex > -1
									&& atIndex > sub.lastIndexOf(' ')
									&& atIndex > sub.lastIndexOf(',')
									&& atIndex > sub.lastIndexOf('!')
									&& atIndex > sub.lastIndexOf('?')
									&& atIndex > sub.lastIndexOf(':')
									&& atIndex > sub.lastIndexOf(';')
									&& atIndex > sub.lastIndexOf('&')) {
                                break;
                            }
							lines.addElement(str.substring(x, y));
							matched = true;
                            break;
                    }
                    if (matched) {
                        break;
                    }
                    y--;
                }
                // No break point found: cut one character early and add a hyphen. Example:
                // "abcdefghij" where only six characters fit gives "abcde-", and the next line
                // starts at "f".
                if (y == x && nxtChar > x) {
                    String substring = str.substring(x, y = nxtChar - 1);
                    lines.addElement(String.valueOf(String.valueOf(substring)).concat("-"));
                }
                x = y;
                // Leading spaces of the next line are skipped so wrapped lines do not start
                // indented.
                while (x < str.length() && str.charAt(x) == ' ') {
                    x++;
                }
            }
            wrapped = new String[lines.size()];
            lines.copyInto(wrapped);
            return wrapped;
        } catch (Exception e) {
            return wrapped;
        }        
    }

    /**
     * Reads consecutive UTF strings from a resource, each followed by a newline, into a single
     * help entry that initScreen wraps for MODE_HELP.
     */
    public static void loadText(String path) {
        String text = null;
        StringBuffer buffer = new StringBuffer();
        DataInputStream in = new DataInputStream(GameMidlet.openResource(path));
        try {
            while ((text = in.readUTF()) != null) {
                buffer.append(String.valueOf(String.valueOf(text)).concat(String.valueOf(String.valueOf('\n'))));
            }
        } catch (Exception e) { }
        // readUTF ends the text by throwing at the end of the stream
        try {
            in.close();
        } catch (Exception e) { }

        // Help text is replaced, not appended, on each call.
        helpText = new String[]{ buffer.toString() };
    }

    /**
     * Requires a non-empty table and compares only with the lowest entry, needing a strictly
     * higher score; it also stores myScore for the name-entry screen, so it must be called before
     * that screen.
     */
    public static boolean isHighScore(int myScore) {
        int lastScore = scores[scores.length - 1];
        score = myScore;
        if (lastScore < myScore) {
            return true;
        }
        return false;
    }

    /**
     * Paints the whole rectangle in borderColor, then the inset area in fillColor; with borderSize
     * 0 only borderColor shows, so callers pass the same colour twice.
     */
    public static void drawPanel(int x, int y, int width, int height, int borderSize, int fillColor, int borderColor) {
        GameCanvas.graphics.setColor(borderColor);
        GameCanvas.graphics.fillRect(x, y, width, height);
        if (borderSize > 0) {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.graphics.fillRect(x + borderSize, y + borderSize, width - (borderSize << 1), height - (borderSize << 1));
        }
    }

    public static void initScores() {
        // An existing table is kept when both arrays are set and equal in length; uploadScores
        // clears scores first to force a fresh table.
        if (scores != null && names != null && scores.length == names.length) {
            return;
        }
        // Fresh table: 20 ranks with score 0 and the EMPTY text, or a single space when that text
        // is missing.
        scores = new int[20];
        names = new String[scores.length];
        String emptyText = GameMidlet.getConfig("EMPTY");
        if (emptyText == null || emptyText.length() == 0) {
            emptyText = " ";
        }

        for (int i = 0; i < scores.length; i++) {
            names[i] = emptyText;
            scores[i] = 0;
        }
    }

    /**
     * Sends the table as query parameters in an HTTP POST and, on a 200 reply, replaces the table
     * with the rows the server returns; returns whether a 200 status was seen.
     */
    private static boolean uploadScores() {
        String url = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(GameMidlet.getConfig("SCRIPT"))))
                .append("?rr=").append(GameMidlet.gameLogic.getStoreName()).append("&tmp=")
                .append(GameMidlet.getConfig("EMPTY"))));
        // Records names already sent, filled in the order entries are accepted.
        String[] sentNames = new String[scores.length];
        
        // each name is sent only once
		boolean found = false;
        int i = -1;
        int j = 0;
        // Only the leading run of positive scores is sent. Because the table is in descending
        // order, each repeated name is sent once with its best score; names ann,bob,ann with
        // 90,80,70 give &n0=ann&s0=90&n1=bob&s1=80.
        while (++i < scores.length && scores[i] > 0) {
            for (int k = 0; k < j; k++) {
                if (sentNames[k] != null && names[i].equals(sentNames[k])) {
                    found = true;
                    break;
                }
            }
            if (found) {
                found = false;
            } else {
                sentNames[j] = names[i];
                url = String.valueOf(String.valueOf(url)).concat(String.valueOf(String.valueOf(new StringBuffer("&n").append(j).append("=").append(names[i]).append("&s").append(j).append("=").append(scores[i]))));
                j++;
            }
        }
        HttpConnection conn = null;
        InputStream in = null;
        boolean uploaded = false;
        try {
            // The current displayable is cleared before the connection is opened, and the game
            // canvas is set again afterwards only if it is no longer current.
            Display.getDisplay(GameMidlet.instance).setCurrent(null);
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            // setting the shown canvas once more makes MicroEmulator hide it afterwards, which pauses the game for good
            if (Display.getDisplay(GameMidlet.instance).getCurrent() != GameMidlet.canvas) {
                Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.canvas);
            }
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Accept-Language", "en");
            conn.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "close");
            in = ((InputConnection) conn).openInputStream();
            // On 200 the local table is rebuilt from empty before the reply is read, so it holds
            // only server rows.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                uploaded = true;
                DataInputStream data = new DataInputStream(in);
                scores = null;
                initScores();
                
				// Each reply line is expected as name, this separator, then a decimal score; lines
				// without it or with a bad number are skipped.
				String delimiter = "-*-";
                try {
					String line;
                    while ((line = GameMidlet.readLine(data, false)) != null) {
					    int k = -1;
                        if ((k = line.indexOf(delimiter)) > -1) {
                            try {
								int sc = Integer.parseInt(line.substring(k + delimiter.length(), line.length()), 10);
                                        
                                // Rows are placed by insertScore into the empty table, so only
                                // scores above 0 are kept and rank order does not depend on reply
                                // order.
                                insertScore(line.substring(0, k), sc);
                            } catch (Exception e) { }
                        }
                    }
                } catch (Exception e) { }
                data.close();
                System.gc();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) { }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) { }
            conn = null;
            in = null;
        }
        return uploaded;
    }

    /**
     * The arrays are stored as given, not copied, so insertScore and uploads change the caller's
     * arrays.
     */
    public static void setScores(String[] inames, int[] iscores) {
        scores = iscores;
        names  = inames;
    }
}
