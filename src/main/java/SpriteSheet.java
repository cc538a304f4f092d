import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations of one sprite image, read from "/"+name+".spr". Shared by every Sprite that shows it.
 */
public class SpriteSheet {

	/** Sheet name; the data file is "/"+name+".spr" */
	public String name;

	/** Colour variant of the image (GameUtils.loadImageWithEffect); 0 or less = plain */
	public int variant;

	public String imagePath;

	public Image image;

	/** Frame rectangles in the image and where they are drawn relative to the sprite's x,y */
	public short[] frameX, frameY, frameW, frameH, offsetX, offsetY;

	/** Per animation: does it start over after its last step */
	public boolean[] animLoop;

	/** Per animation and step: frame index and how many ticks the step lasts */
	public byte[][] animFrames;
	public byte[][] animTicks;

	/** Frame drawn by draw(); set by the Sprite that uses the sheet */
	public int frame;

	public SpriteSheet(String name, int variant, boolean loadNow) {
		this.name = name;
		this.variant = variant;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".spr"));
			load(in);
			in.close();
		} catch (IOException e) {
			Game.logError(name, e);
		}
		if (loadNow) {
			loadImages();
		}
	}

	/**
	 * Read the sheet. Layout of "/"+name+".spr" (big-endian, DataInputStream):
	 * <pre>
	 * UTF   imagePath            e.g. "/a_role01.png", loaded with Game.loadImage
	 * i8    frameCount
	 *       frameCount x { i16 sx, sy, w, h;   rectangle in the image
	 *                      i16 ox, oy }        top-left drawn at (x+ox, y+oy); x,y is the sprite's anchor (feet)
	 * i8    animCount
	 *       animCount x  { bool loop;          false = stops on its last step
	 *                      i8 stepCount (>= 1)
	 *                      stepCount x { i8 frame; i8 ticks (>= 1) } }
	 * </pre>
	 * Flipped horizontally a frame is drawn at (x-ox-w, y+oy), flipped vertically at (x+ox, y-oy-h).
	 */
	public void load(DataInputStream in) throws IOException {
		imagePath = in.readUTF();
		int count = in.readByte();
		frameX = new short[count];
		frameY = new short[count];
		frameW = new short[count];
		frameH = new short[count];
		offsetX = new short[count];
		offsetY = new short[count];
		for (int i = 0; i < count; i++) {
			frameX[i] = in.readShort();
			frameY[i] = in.readShort();
			frameW[i] = in.readShort();
			frameH[i] = in.readShort();
			offsetX[i] = in.readShort();
			offsetY[i] = in.readShort();
		}
		count = in.readByte();
		animLoop = new boolean[count];
		animFrames = new byte[count][];
		animTicks = new byte[count][];
		for (int i = 0; i < count; i++) {
			animLoop[i] = in.readBoolean();
			int steps = in.readByte();
			animFrames[i] = new byte[steps];
			animTicks[i] = new byte[steps];
			for (int j = 0; j < steps; j++) {
				animFrames[i][j] = in.readByte();
				animTicks[i][j] = in.readByte();
			}
		}
	}

	/**
	 * Sheets of a scene: bit b of masks[i] set means sheet i*64+b is used; sheet n is read from "/sheet"+n+".spr".
	 * The result is indexed by sheet number (Sprite.actorId).
	 */
	public static SpriteSheet[] loadSheets(long[] masks) {
		SpriteSheet[] sheets = new SpriteSheet[masks.length * 64];
		for (int i = 0; i < masks.length; i++) {
			for (int b = 0; b < 64; b++) {
				if ((masks[i] & (1L << b)) != 0) {
					sheets[i * 64 + b] = new SpriteSheet("sheet" + (i * 64 + b), 0, true);
				}
			}
		}
		return sheets;
	}

	public void loadImages() {
		if (image == null) {
			if (variant > 0) {
				image = GameUtils.loadImageWithEffect(variant, imagePath);
			} else {
				image = Game.loadImage(imagePath);
			}
		}
	}

	public void unloadImages() {
		Game.releaseImage(imagePath);
		image = null;
	}

	/** Drop the image and the frame tables */
	public void freeImages() {
		unloadImages();
		frameX = frameY = frameW = frameH = offsetX = offsetY = null;
		animLoop = null;
		animFrames = animTicks = null;
	}

	/**
	 * Draw the current frame with its anchor at x,y. The scale (percent) is not applied: images are drawn at their
	 * own size (Game.scaleImage keeps them as they are).
	 */
	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int scale) {
		int w = frameW[frame];
		int h = frameH[frame];
		int dx = flipX ? x - offsetX[frame] - w : x + offsetX[frame];
		int dy = flipY ? y - offsetY[frame] - h : y + offsetY[frame];
		g.drawRegion(image, frameX[frame], frameY[frame], w, h, GameCanvas.combineFlags(flipX, flipY), dx, dy, 0);
	}
}
