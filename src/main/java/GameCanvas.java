/*
 * A full-screen canvas that passes paint, key and visibility events to GameMidlet and its current
 * game logic. paint either draws one step of a loading bar, when refresh(true) asked for it, or
 * hands off to gameLogic.render. The static graphics, screen size and bar fields are shared with
 * the other classes that draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static int translateX = 0;
	public static int translateY = 0;

	public static Graphics graphics;

	/**
	 * barStep advances by one on each progress paint, up to barMax - 1; barMax must be above 1 for
	 * the width division in paint.
	 */
	public static int barHeight = 6;
	public static int barColor = 0xFF0000;
	public static int barBackColor = 0;
	public static int barStep = 0;
	public static int barMax = 0;

	public static boolean progressPending = false;
	public static boolean clipped = false;

	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * serviceRepaints paints synchronously, so the progress flag has been used up by the time this
	 * returns; in progress mode it then collects garbage and sleeps briefly.
	 */
	public final void refresh(boolean showProgress) {
		progressPending = showProgress;
		repaint();
		serviceRepaints();

		if (showProgress) {
			System.gc();
			try {
				Thread.sleep(15L);
			} catch (Exception ex) {
			}
		}
	}

	public final void paint(Graphics graphics) {
		GameCanvas.graphics = graphics;
		SpriteSet.setGraphics(graphics);

		if (clipped) {
			if (translateX != 0 || translateY != 0) {
				// translate is relative, so subtracting the current translation puts the origin at
				// exactly translateX, translateY.
				graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

		if (progressPending) {
			progressPending = false;

			MenuScreen.drawPanel(1, screenHeight - barHeight - 2, screenWidth - 3, barHeight, 0, barBackColor, barBackColor);
			graphics.setColor(barColor);
			// Width is screenWidth * barStep / (barMax - 1) minus 4. Example: screenWidth 240,
			// barMax 11 and barStep 5 give 240 * 5 / 10 - 4 = 116.
			graphics.fillRect(2, screenHeight - barHeight - 1, ((screenWidth * barStep) / (barMax - 1)) - 4, barHeight - 1);

			if (barStep < barMax - 1) {
				barStep++;
			}
		} else {
			if (GameMidlet.gameLogic != null) {
				// A normal frame resets barStep, so the next loading sequence starts from an empty
				// bar.
				barStep = 0;

				try {
					GameMidlet.gameLogic.render();
				} catch (Exception ex) {
				}
			}
		}
	}

	public final void keyPressed(int keyCode) {
		GameMidlet.handleKeyEvent(keyCode, true, this);
	}

	public final void keyReleased(int keyCode) {
		GameMidlet.handleKeyEvent(keyCode, false, this);
	}

	public final void showNotify() {
		GameMidlet.paused = false;
	}

	/**
	 * Losing visibility clears keys, marks the midlet paused, stops sound and lets the logic
	 * pause.
	 */
	public final void hideNotify() {
		GameMidlet.resetKeyStates();
		GameMidlet.paused = true;
		SoundPlayer.stopSound();

		if (GameMidlet.gameLogic != null) {
			GameMidlet.gameLogic.pause();
		}
	}

	public static boolean openUrl(String url) {
		try {
			// The URL is lowercased, and any exception is reported as false.
			return GameMidlet.instance.platformRequest(url.toLowerCase());
		} catch (Exception ex) {
			return false;
		}
	}
}
