import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The map of a scene: a stack of MapLayers seen through a camera.
 */
public class Level {

	/** Size in cells */
	public int columns;
	public int rows;

	/** Size of a cell in pixels */
	public int tileWidth;
	public int tileHeight;

	/** Size of the view on the screen */
	public int viewWidth;
	public int viewHeight;

	/** Left top corner of the view on the map */
	public int cameraX;
	public int cameraY;

	/** Frames since the map was loaded; drives blinking layers */
	public int tick;

	public MapLayer[] layers;
	public int layerCount;

	/** Every layer up to the first actor layer is a tile or attribute layer */
	public boolean singleLayer;

	/** Fills the screen behind the layers when the map is not single-layer */
	public int backColor;

	public boolean sceneEnded;

	/**
	 * Read the map "/"+"m"+mapId. Layout (big-endian, DataInputStream):
	 * <pre>
	 * i16 columns; i16 rows;           size in cells
	 * i16 tileWidth; i16 tileHeight;   cell size in pixels
	 * i32 backColor                    0xRRGGBB
	 * i8  layerCount
	 * layerCount x MapLayer.load record (type, image name, patch, then the data of its type)
	 * </pre>
	 * By convention the last layer is the type-3 attribute layer (non-zero cell = blocked).
	 */
	public static Level loadLevel(int mapId, int viewW, int viewH) throws IOException {
		Level level = new Level();
		level.viewWidth = viewW;
		level.viewHeight = viewH;
		DataInputStream in = new DataInputStream(level.getClass().getResourceAsStream("/m" + mapId));
		level.columns = in.readShort();
		level.rows = in.readShort();
		level.tileWidth = in.readShort();
		level.tileHeight = in.readShort();
		level.backColor = in.readInt();
		level.layerCount = in.readByte();
		level.layers = new MapLayer[level.layerCount];
		for (int i = 0; i < level.layerCount; i++) {
			level.layers[i] = new MapLayer(level);
			level.layers[i].load(in);
		}
		in.close();
		return level;
	}

	public void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/** Draw the layers from..to (inclusive) */
	public void drawRange(Graphics g, int from, int to) {
		for (int i = from; i <= to; i++) {
			drawOneLayer(g, i);
		}
	}

	public void drawOneLayer(Graphics g, int i) {
		layers[i].draw(g, cameraX, cameraY);
	}

	/** One frame: moves the animated layers */
	public void tick() {
		tick++;
		for (int i = 0; i < layerCount; i++) {
			layers[i].animate();
		}
	}

	/**
	 * Attribute of the cell under the map pixel px,py from the type-3 layer: 0 = free. Outside the map -1; 0 when
	 * the map has no attribute layer.
	 */
	public int getCell(int px, int py) {
		if (px < 0 || py < 0 || px >= columns * tileWidth || py >= rows * tileHeight) {
			return -1;
		}
		for (int i = 0; i < layerCount; i++) {
			if (layers[i].type == 3) {
				return layers[i].tiles[(py / tileHeight) * columns + px / tileWidth];
			}
		}
		return 0;
	}

	public void reloadAssets() {
		for (int i = 0; i < layerCount; i++) {
			layers[i].loadImage();
		}
	}

	public void unloadAssets() {
		for (int i = 0; i < layerCount; i++) {
			layers[i].unloadImage();
		}
	}

	public void releaseAssets() {
		for (int i = 0; i < layerCount; i++) {
			layers[i].unload();
		}
	}
}
