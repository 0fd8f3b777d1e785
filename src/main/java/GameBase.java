/*
 * Runs the front end: a splash sequence drawn one step per render call, followed by a menu state
 * machine built on MenuScreen. render moves splashStep through clearing, size capture, an optional
 * logo and provider image, then sets up the menus. On each tick, update reads MenuScreen's
 * finished, cancelled and selected flags to change menus, hand control to a new game logic object,
 * open a URL or stop the midlet. currentMenu and splashStep are static and shared by these calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBase {
	/**
	 * Splash progress; any value below 7 means render is still stepping through the splash, and
	 * getState exposes it.
	 */
	private static int splashStep = 0;
	/**
	 * Tells update how to read MenuScreen: 0 game over, 1 main, 2 URL confirm, 3 about, 4 the
	 * screen shown by applyCheats, 5 exit confirm.
	 */
	private static int currentMenu = 0;

	public void startGame() {
		MenuScreen.open("", 0x55000F, 0xFF4800, 0xFFBD9E, 0x2D44FF, 0xFF4800, 0xFE0005);
		setMenu(1);
	}

	/**
	 * Clears MenuScreen's finished and cancelled flags before building the new screen, so an
	 * answer given on the previous screen cannot trigger this one.
	 */
	private static void setMenu(int menuId) {
		MenuScreen.cancelled = false;
		MenuScreen.finished = false;
		currentMenu = menuId;
		String[] menuItems = null;

		switch (menuId) {
			case 0:
				MenuScreen.initScreen(null, MenuScreen.MODE_GAMEOVER);
				break;

			case 1:
				// In wapMode the extra MOREGAME entry pushes ABOUT and EXIT down one index, which
				// is why update maps selections 3 to 5 differently for each mode.
				menuItems = GameMidlet.wapMode ? new String[] { "lode", "dig", "gal", "MOREGAME", "ABOUT", "EXIT" } : new String[] { "lode", "dig", "gal", "ABOUT", "EXIT" };
				String[] configuredItems = new String[menuItems.length];

				for (int i = 0; i < menuItems.length; i++) {
					// Each entry is a config key, and the text shown is whatever getConfig returns
					// for it.
					configuredItems[i] = GameMidlet.getConfig(menuItems[i]);
				}
				MenuScreen.initScreen(configuredItems, MenuScreen.MODE_SELECTION);
				break;

			case 2:
				menuItems = new String[] { GameMidlet.getConfig("OPEN") };
				MenuScreen.initScreen(menuItems, MenuScreen.MODE_CONFIRM);
				break;

			case 3:
				String version = GameMidlet.instance.getAppProperty("MIDlet-Version");

				// Uses a fixed version string when the application descriptor has no
				// MIDlet-Version.
				if (version == null) {
					version = "1.0.0";
				}
				menuItems = new String[] { "GAMESTUDIO", GameMidlet.getConfig("VERSION") + " : " + version, GameMidlet.getConfig("EMAIL") };
				MenuScreen.initScreen(menuItems, MenuScreen.MODE_INIT);
				break;

			case 4:
				menuItems = new String[] { "PORTING:", "ALEX SMITH", "ALEX@GAMESTUDIO.EXAMPLE" };
				MenuScreen.initScreen(menuItems, MenuScreen.MODE_INIT);
				break;

			case 5:
				menuItems = new String[] { GameMidlet.getConfig("ISEXIT") };
				MenuScreen.initScreen(menuItems, MenuScreen.MODE_CONFIRM);
				break;
		}
	}

	/**
	 * Frees sprites, menu resources and key state, then starts whichever gameLogic update has just
	 * assigned. Any exception from startGame is printed, not rethrown.
	 */
	public void releaseResources() {
		SpriteSet.clear();
		MenuScreen.release();
		GameMidlet.resetKeyStates();

		try {
			System.gc();
			Thread.yield();
			GameMidlet.gameLogic.startGame();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void update() {
		MenuScreen.update();

		switch (currentMenu) {
			case 0:
				break;

			case 1:
				// Selections 0 to 2 replace GameMidlet.gameLogic, so this object stops being the
				// active logic.
				if (MenuScreen.finished) {
					switch (MenuScreen.selected) {
						case 0:
							GameMidlet.gameLogic = new LodeRunnerScreen();
							releaseResources();
							break;

						case 1:
							GameMidlet.gameLogic = new DiggerGame();
							releaseResources();
							break;

						case 2:
							GameMidlet.gameLogic = new GameScreen();
							releaseResources();
							break;

						case 3:
							// Example: in wapMode index 3 is MOREGAME and leads to confirm screen
							// 2; otherwise index 3 is ABOUT and leads to screen 3.
							if (GameMidlet.wapMode) {
								setMenu(2);
							} else {
								setMenu(3);
							}
							break;

						case 4:
							if (GameMidlet.wapMode) {
								setMenu(3);
							} else {
								setMenu(5);
							}
							break;

						case 5:
							setMenu(5);
							break;
					}
				}
				return;

			case 2:
				// Either answer returns to the main menu, but only a confirmation opens the URL.
				if (MenuScreen.cancelled || MenuScreen.finished) {
					if (MenuScreen.finished) {
						// platformRequest returns true when the midlet must exit before the
						// request is served, so running is cleared in that case.
						GameMidlet.running = !GameCanvas.openUrl(GameMidlet.getConfig("URL"));
					}
					setMenu(1);
				} else {
					return;
				}
				break;

			case 3:
				if (MenuScreen.cancelled) {
					setMenu(1);
				}
				return;

			case 4:
				if (MenuScreen.cancelled) {
					setMenu(1);
				}
				return;

			case 5:
				if (MenuScreen.cancelled) {
					setMenu(1);
					return;
				}

				if (MenuScreen.finished) {
					// Confirming clears running so the midlet stops; cancelling was handled above.
					GameMidlet.running = false;
				}
				return;
		}
	}

	public void render() {
		if (splashStep < 7) {
			try {
				Image logoImage = null;
				// The post-increment makes each call perform one step and move on, so the splash
				// spans several frames.
				switch (splashStep++) {
					case 0:
						GameCanvas.graphics.setColor(0);
						// Clears a fixed 640 by 480 area because the screen size is only read in
						// step 1.
						GameCanvas.graphics.fillRect(0, 0, 640, 480);
						break;

					case 1:
						// Each dimension is read only while still zero, so values set earlier are
						// kept.
						if (GameCanvas.screenWidth == 0) {
							GameCanvas.screenWidth = GameMidlet.canvas.getWidth();
						}

						if (GameCanvas.screenHeight == 0) {
							GameCanvas.screenHeight = GameMidlet.canvas.getHeight();
						}
						break;

					case 2:
						if ((logoImage = GameMidlet.loadImage("/logo")) != null) {
							GameCanvas.graphics.setColor(0xFFFFFF);
							GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							// Minus binds tighter than shift, so y is (screenHeight - logoHeight)
							// / 2. Example: a 320 high screen and a 100 high logo give y 110.
							GameCanvas.graphics.drawImage(logoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
						} else {
							// With no logo, step 4 runs next and tries the provider image right
							// away.
							splashStep = 4;
						}
						break;

					case 3:
					case 4:
						if ((logoImage = GameMidlet.loadImage("/prov")) != null) {
							GameCanvas.graphics.setColor(GameMidlet.getConfigInt("provColor", 0));
							GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							GameCanvas.graphics.drawImage(logoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
							// Jumping to 5 leaves the provider image up for one frame before the
							// menu step; with no image, 6 goes straight to it.
							splashStep = 5;
							return;
						}
						splashStep = 6;
						break;

					case 5:
					case 6:
						// Ends the splash, paints the game-over screen once, then leaves the main
						// menu as the current screen for later updates and paints.
						splashStep = 7;
						setMenu(0);
						MenuScreen.paint();
						setMenu(1);
						break;
				}
			} catch (Exception ex) {
			}
		} else {
			MenuScreen.paint();
		}
	}

	public int getState() {
		return splashStep;
	}

	public void pause() {
	}

	/**
	 * Shows screen 4 when GameMidlet.cheatMatch4 is set; update returns to the main menu when it
	 * is cancelled.
	 */
	public void applyCheats() {
		if (GameMidlet.cheatMatch4) {
			setMenu(4);
		}
	}

	public void saveGame() {
	}

	public String getStoreName() {
		return null;
	}
}
