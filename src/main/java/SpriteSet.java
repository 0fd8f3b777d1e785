/*
 * Keeps a static table of named Sprite objects loaded from a packed resource, along with small
 * SpriteSet handles that draw them by name. load reads names, a shared header and the data for
 * each image from all.pck, and rebuilds each image as PNG bytes. loadSprite and loadAnimation
 * resolve names, creating transformed copies on demand from name suffixes. A handle is either one
 * named sprite or an animation that draw advances; every draw paints onto the static graphics the
 * canvas supplies.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSet {
	/**
	 * Maps names to Sprites; after clear it stays null until load rebuilds it, and meanwhile draw
	 * does nothing and the loaders return null.
	 */
	private static Hashtable sprites = new Hashtable();
	private static Graphics graphics;

	/**
	 * Selects draw's mode: true cycles through frameNames, false draws the single name.
	 */
	private boolean animated = false;

	public int width;
	public int height;

	private String name;

	public String[] frameNames;
	public int[] frameWidths;
	public int[] frameHeights;

	public int frameIndex;
	public int count;

	public int frameDelay = 2;
	private int frameTick;

	public boolean animating;
	public boolean looped;

	public SpriteSet() {
	}

	private SpriteSet(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public SpriteSet(boolean animated) {
		this.animated = animated;
	}

	/**
	 * The arrays hold exactly size frames; add and addFrame write at count, so a call past that
	 * throws.
	 */
	public SpriteSet(int size) {
		frameNames = new String[size];
		frameWidths = new int[size];
		frameHeights = new int[size];

		animated = true;
	}

	public final void add(SpriteSet set) {
		frameWidths[count] = set.width;
		frameHeights[count] = set.height;
		frameNames[count++] = set.name;
	}

	private void addFrame(String frameName, int frameWidth, int frameHeight) {
		frameWidths[count] = frameWidth;
		frameHeights[count] = frameHeight;
		frameNames[count++] = frameName;
	}

	/**
	 * Restarts at the first frame and turns frame advancing back on.
	 */
	public final void reset() {
		animating = true;
		frameTick = 0;
		frameIndex = 0;
	}

	public final void draw(int x, int y) {
		if (sprites == null) {
			return;
		}
		Sprite sprite = null;
		String spriteName = null;

		if (animated) {
			if (frameNames == null || frameNames.length == 0) {
				return;
			}
			// The frame is picked before advancing, so each frame is painted on frameDelay + 1
			// consecutive calls. Example: with frameDelay 2, frame 0 is drawn three times, and the
			// third call moves frameIndex to 1.
			spriteName = frameNames[frameIndex];

			// looped is true only on the call whose advance wraps back to frame 0.
			looped = false;

			if (animating && frameTick == frameDelay) {
				frameTick = 0;
				frameIndex++;

				if (frameIndex == frameNames.length) {
					frameIndex = 0;
					looped = true;
				}
			}
			frameTick++;
		} else {
			spriteName = name;
		}

		if ((sprite = (Sprite) sprites.get(spriteName)) != null) {
			sprite.setPosition(x, y);
			sprite.paint(graphics);
		}
	}

	public static void setGraphics(Graphics graphics) {
		SpriteSet.graphics = graphics;
	}

	public static void load(String path) {
		clear();

		// Example: "lvl" reads /lvl/all.pck; an empty path reads /all.pck.
		if (path.length() > 0) {
			path = "/" + path;
		}
		// Graphics is taken from the canvas again because clear set it to null.
		graphics = GameCanvas.graphics;
		sprites = new Hashtable();

		DataInputStream input = new DataInputStream(GameMidlet.openResource(path + "/all.pck"));

		try {
			// Layout: a count and that many names, shared header bytes, then a width, height and
			// int for each image, then length-prefixed data for each image in name order.
			String[] names = new String[input.readShort()];

			for (int i = 0; i < names.length; i++) {
				names[i] = input.readUTF();
			}
			byte[] header = new byte[input.readShort()];
			input.readFully(header);

			short[] widths = new short[names.length];
			short[] heights = new short[names.length];
			int[] offsets = new int[names.length];

			for (int i = 0; i < names.length; i++) {
				widths[i] = input.readShort();
				heights[i] = input.readShort();
				offsets[i] = input.readInt();
			}

			for (int i = 0; i < names.length; i++) {
				byte[] pixelData = new byte[input.readShort()];
				input.readFully(pixelData);

				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(byteStream);

				// Rebuild a palette PNG: signature, IHDR, shared header chunks, image data and IEND
				stream.writeInt(-1991225785);
				stream.writeInt(218765834);
				stream.writeInt(13);
				stream.writeInt(1229472850);
				stream.writeInt(widths[i]);
				stream.writeInt(heights[i]);
				stream.writeInt(134414336);
				stream.writeByte(0);
				stream.writeInt(offsets[i]);
				stream.write(header);
				stream.write(pixelData);
				stream.writeInt(0);
				stream.writeInt(1229278788);
				stream.writeInt(-1371381630);

				stream.close();

				byte[] pngData = byteStream.toByteArray();
				byteStream.close();

				// An exception stops the loop silently, so any name after a bad entry is left out
				// of the table.
				Sprite sprite = new Sprite(Image.createImage(pngData, 0, pngData.length));
				sprite.setTransform(Sprite.TRANS_NONE);

				sprites.put(names[i], sprite);
			}
		} catch (Exception ex) {
		}

		try {
			input.close();
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * Picks a transform from the name's last three characters; names without a known suffix get
	 * TRANS_NONE.
	 */
	private static int transformFor(String spriteName) {
		if (spriteName.endsWith("_dn")) {
			return Sprite.TRANS_ROT90;
		}
		if (spriteName.endsWith("_up")) {
			return Sprite.TRANS_ROT270;
		}
		if (spriteName.endsWith("_mr")) {
			return Sprite.TRANS_MIRROR;
		}
		return spriteName.endsWith("_lv") ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
	}

	public static void clear() {
		if (sprites != null) {
			sprites.clear();
		}
		sprites = null;
		graphics = null;

		System.gc();
	}

	/**
	 * Returns the name if the sprite exists, or if it can be derived by dropping the last three
	 * characters and applying transformFor; the derived copy is cached. Example: "man_dn" becomes
	 * "man" rotated 90 degrees. It returns null if the base cannot be copied.
	 */
	private static String ensureSprite(String spriteName) {
		Sprite sprite = (Sprite) sprites.get(spriteName);

		if (sprite == null && spriteName.length() > 3) {
			try {
				sprite = new Sprite((Sprite) sprites.get(spriteName.substring(0, spriteName.length() - 3)));
				sprite.setTransform(transformFor(spriteName));

				sprites.put(spriteName, sprite);
			} catch (Exception ex) {
				sprite = null;
			}
		}
		return sprite != null ? spriteName : null;
	}

	/**
	 * Gives back a handle sized from the sprite, or null if the table is cleared or the name
	 * cannot be resolved.
	 */
	public static SpriteSet loadSprite(String spriteName) {
		if (sprites == null) {
			return null;
		}
		SpriteSet spriteSet = null;
		String resolvedName = ensureSprite(spriteName);

		if (resolvedName != null) {
			spriteSet = new SpriteSet(resolvedName, ((Sprite) sprites.get(resolvedName)).getWidth(), ((Sprite) sprites.get(resolvedName)).getHeight());
		}
		return spriteSet;
	}

	public static SpriteSet loadAnimation(String[] spriteNames) {
		if (sprites == null) {
			return null;
		}
		// Unresolved names are dropped, so the animation keeps only the frames that exist, in
		// order; if none resolve, the arrays are empty and draw returns at once.
		String[] resolvedNames = new String[spriteNames.length];
		int validCount = 0;

		for (int i = 0; i < resolvedNames.length; i++) {
			resolvedNames[i] = ensureSprite(spriteNames[i]);

			if (resolvedNames[i] != null) {
				validCount++;
			}
		}
		SpriteSet spriteSet = new SpriteSet(validCount);

		for (int i = 0; i < resolvedNames.length; i++) {
			if (resolvedNames[i] != null) {
				spriteSet.addFrame(resolvedNames[i], ((Sprite) sprites.get(resolvedNames[i])).getWidth(), ((Sprite) sprites.get(resolvedNames[i])).getHeight());
			}
		}
		return spriteSet;
	}
}
