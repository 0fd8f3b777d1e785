/*
 * Drives the game MIDlet through its top menu with key presses, then checks the static state
 * MenuScreen exposes (mode, lines, selected, names, scores) after each step. The setup returns to
 * GameBase at menu 1 before every test, so no test depends on where another left off. The tests
 * cover list navigation, the about screen, a typed credits code, the more-games confirmation that
 * hands the address to the platform, and score upload against a local server process on the port
 * taken from the SCRIPT address.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class TopMenuTest extends MidletDriver {
    /**
     * Values of MenuScreen.mode for the confirmation and information screens, compared directly as
     * the tests read them.
     */
    static final int CONFIRM = 6, INFO = 7;

    @Before
    public void toTopMenu() throws Exception {
        // The logic is restarted only when a game has replaced GameBase; otherwise resetting the
        // menu is enough.
        if (GameMidlet.gameLogic.getClass() != GameBase.class) {
            frozen(GameMidlet::restartLogic);
        }
        frozen(() -> call(GameBase.class, "setMenu", 1));
    }

    @Test
    public void startsToTheTopMenuOfThreeGamesAboutAndExit() throws Exception {
        assertEquals(GameBase.class, GameMidlet.gameLogic.getClass());
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
        assertArrayEquals(new String[] {text("lode"), text("dig"), text("gal"), text("MOREGAME"), text("ABOUT"), text("EXIT")},
                MenuScreen.lines);
        // From entry 0, two DOWNs land on 2 and one UP on 1, so each key moves the selection by
        // one.
        press(DOWN, DOWN);
        assertEquals(2, MenuScreen.selected);
        press(UP);
        assertEquals(1, MenuScreen.selected);
    }

    @Test
    public void aboutShowsTheStudioTheVersionAndTheMail() throws Exception {
        // Four DOWNs from entry 0 reach index 4, ABOUT in the list checked above.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(INFO, MenuScreen.mode);
        assertEquals("GAMESTUDIO", MenuScreen.lines[0]);
        assertEquals(text("VERSION") + " : 1.0.0", MenuScreen.lines[1]);
        // Only a prefix of the EMAIL text has to appear on the third line.
        assertTrue(text("EMAIL").startsWith(MenuScreen.lines[2]));
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
        assertEquals(text("lode"), MenuScreen.lines[0]);
    }

    @Test
    public void theCreditsCheatShowsThePortingCredits() throws Exception {
        type("66629");
        assertEquals(INFO, MenuScreen.mode);
        assertEquals("PORTING:", MenuScreen.lines[0]);
        press(LEFT_SOFT);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
    }

    @Test
    public void moreGamesAsksThenHandsTheAddressToThePhoneAndGoesOn() throws Exception {
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(CONFIRM, MenuScreen.mode);
        assertEquals(text("OPEN"), MenuScreen.lines[0]);
        // LEFT_SOFT cancels the confirmation and returns to the list.
        press(LEFT_SOFT);
        assertEquals(text("lode"), MenuScreen.lines[0]);
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(CONFIRM, MenuScreen.mode);
        // the phone without a window answers a platform request with a message, and cannot open the page
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener is added before FIRE so no message is missed, and the copy-on-write list
        // lets waitFor read it while messages are added.
        Message.addListener((level, title, text, cause) -> messages.add(text));
        press(FIRE);
        waitFor("the address at the phone", 3000, () -> messages.stream().anyMatch(
                message -> message.endsWith(text("URL").toLowerCase())));
        assertTrue(GameMidlet.running);
        assertEquals(MenuScreen.MODE_SELECTION, MenuScreen.mode);
        press(DOWN);
        // The selection is back at entry 0 after the confirmation, so one DOWN gives 1.
        assertEquals(1, MenuScreen.selected);
    }

    @Test
    public void uploadSendsTheScoresAndShowsTheServersTableOrAnError() throws Exception {
        String script = text("SCRIPT");
        // The server runs in its own JVM as a single-file source program, listening on the port of
        // the SCRIPT address.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                String.valueOf(new URL(script).getPort())).inheritIO().start();
        try {
            // Polls by opening a socket until the server accepts, for up to 30 seconds.
            waitFor("the score server", 30000, () -> {
                try (Socket socket = new Socket("localhost", new URL(script).getPort())) {
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            });
            // Seeds game lode with ZED at 500, so the table that comes back differs from the local
            // one.
            HttpURLConnection other = (HttpURLConnection) new URL(script + "?rr=lode&n0=ZED&s0=500").openConnection();
            try (InputStream in = other.getInputStream()) {
                assertEquals(200, other.getResponseCode());
            }
            enterGame(0, LodeRunnerScreen.class);
            frozen(() -> {
                MenuScreen.names[0] = "AB";
                MenuScreen.scores[0] = 120;
            });
            press(DOWN, FIRE);
            assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
            press(RIGHT_SOFT);
            assertTrue(text("AGREE").startsWith(MenuScreen.lines[0]));
            press(FIRE);
            // The server merges AB 120 into its table and sorts by score: ZED 500, then AB 120,
            // which the menu takes over.
            waitFor("the server's table", 10000, () -> "ZED".equals(MenuScreen.names[0]));
            assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
            assertEquals(500, MenuScreen.scores[0]);
            assertEquals("AB", MenuScreen.names[1]);
            assertEquals(120, MenuScreen.scores[1]);
        } finally {
            // Waiting for the process to end closes the port before the second upload.
            server.destroy();
            server.waitFor();
        }
        // With the server gone, this upload must fail; FIRE dismisses the error, uploadState
        // returns to 0, and the server's table stays shown.
        press(RIGHT_SOFT, FIRE);
        waitFor("the error", 10000, () -> text("ERROR").startsWith(MenuScreen.lines[0]));
        press(FIRE);
        assertEquals(0, getInt(MenuScreen.class, "uploadState"));
        assertEquals(MenuScreen.MODE_SCORES, MenuScreen.mode);
        assertTrue(MenuScreen.lines[0].startsWith("ZED"));
    }
}
