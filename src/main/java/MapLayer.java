import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layer of a Level. Type 0 is a single image that can move, type 1 repeats its image across the
 * view, type 2 is a tile map of shorts, and type 3 holds one byte per cell and has no image.
 */
public class MapLayer {

	/** Уровень, в котором размещается этот слой */
	public Level map;

	/** Тип слоя */
	public byte type;

	/** Имя ресурса, на котором базируется слой */
	public String imageName;

	/** Само изображение */
	public Image image;

	/** Признак заплатки в изображении слоя */
	public boolean patched = false;

	/** Заплатка изображения: смещение и байты */
	public int patchOffset;
	public byte[] patchBytes;

	/** Координаты слоя */
	public int posX;
	public int posY;

	/** Начальные координаты слоя */
	public int startX;
	public int startY;

	/** Номер фрейма анимации */
	public int frameIndex;

	/** Признак прямого порядка кадров */
	public boolean forward = true;

	/** Время, сколько он бывает отключен */
	public int offTime;

	/** Время, сколько слой включен */
	public int onTime;

	/** Параметры слоя */
	public short[] data;

	/** Данные тайлов */
	public byte[] tiles;

	public MapLayer(Level map) {
		this.map = map;
	}

	/**
	 * Зачитать слой.
	 * 
	 * @param stream
	 *            Поток, откуда слой считывается
	 * @throws IOException
	 *             Если что-то не так с вводом-выводом
	 */
	public void load(final DataInputStream stream) throws IOException {
		// The stream order is fixed: type, image name, patch flag, optional patch, then a body
		// that depends on the type. Reading out of this order shifts every later field.
		type = stream.readByte();
		imageName = stream.readUTF();
		GameUi.setBattleBackground(imageName);
		StageScene.setSunShine(imageName);
		patched = stream.readBoolean();
		if (patched) {
			// Patch offset and length are signed 16-bit values, so a patch holds at most 32767
			// bytes. A negative length makes the array allocation throw.
			patchOffset = stream.readShort();
			patchBytes = new byte[stream.readShort()];
			stream.readFully(patchBytes);
		}
		switch (type) {
		case 0:
		case 1: {
				posX = stream.readShort();
				posY = stream.readShort();

			startX = posX;
			startY = posY;

			/** Для анимирующихся слоев необходимо прочитать стандартный набор заголовков */
			offTime = stream.readShort();
			onTime = stream.readShort();
			// Type 0 reads six values: flip bits, motion kind, step or radius, vertical step,
			// frame count or angle step, and end mode. Type 1 reads two values: repeat bits and a
			// scale in percent.
			int dataCount = type == 0 ? 6 : 2;
			/** Статические характеристики слоев */
			data = new short[dataCount];
			for (int i = 0; i < data.length; i++) {
				data[i] = stream.readShort();
			}
			break;
		}

		case 2:
			// There is one value per cell in row-major order. -1 marks an empty cell, bits 0x4000
			// and 0x2000 are flip flags, and the low 12 bits are the tile index.
			data = new short[map.columns * map.rows];
			for (int i = 0; i < data.length; i++) {
				data[i] = stream.readShort();
			}
			break;

		case 3:
			tiles = new byte[map.columns * map.rows];
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = stream.readByte();
			}
			break;
		}
	}

	/** Загрузить изображение слоя; у слоя типа 3 изображения нет */
	public void loadImage() {
		// Type 3 keeps image null, so it must never reach the drawing methods; draw already skips
		// it.
		if (type != 3) {
			if (patched) {
				image = Game.loadImage(imageName, patchOffset, patchBytes);
			} else {
				image = Game.loadImage(imageName);
			}
		}
	}

	public void unloadImage() {
		if (patched) {
			// A patched layer is released with the same offset and bytes it was loaded with.
			Game.releaseImage(imageName, patchOffset, patchBytes);
		} else {
			Game.releaseImage(imageName);
		}
		image = null;
	}

	public void unload() {
		Game.releaseImage(imageName);
		imageName = null;
		image = null;
		data = null;
		tiles = null;
	}

	/**
	 * Нарисовать слой немного совместив его с текущей позицией
	 * 
	 * @param g
	 *            Графический контекст
	 * @param mapX
	 *            Положение области вывода на уровне
	 * @param mapY
	 */
	public void draw(final Graphics g, final int mapX, final int mapY) {
		/** Если необходимо, смотрим про состояние слоя */
		if (offTime > 0 && onTime > 0) {
			// The layer blinks. With on 10 and off 5 the cycle is 15: ticks with tick%15 in 0..9
			// draw and 10..14 skip. If either time is 0 the layer always draws.
			if (map.tick % (offTime + onTime) >= onTime) {
				/** Слой не должен показываться */
				return;
			}
		}
		/** Выбираем фунцию отрисовки */
		if (type == 0) {
			drawStatic(g, mapX, mapY);
		} else
			/** Выбираем фунцию отрисовки */
			if (type == 1) {
				drawPattern(g, mapX, mapY);
			} else
				/** Выбираем фунцию отрисовки */
				if (type == 2) {
					drawTileMap(g, mapX, mapY);
				}
	}

	/**
	 * Нарисовать статический слой
	 * 
	 * @param g
	 *            Графический контекст
	 * @param mapX
	 *            координаты системы уровня
	 * @param mapY
	 */
	public void drawStatic(final Graphics g, final int mapX, final int mapY) {
		final int x, y;
		/** Рисуем слой только в том случае, когда он попадает в экран */
		x = posX - mapX;
		y = posY - mapY;
		// The visibility test runs in level coordinates, while x and y are screen coordinates.
		if (GameCanvas.rectsOverlap(posX, posY, posX + image.getWidth(), posY
				+ image.getHeight(), mapX, mapY, mapX + map.viewWidth, mapY
				+ map.viewHeight)) {
			// Bits 0x01 and 0x02 of data[0] select the transform. A result of 0 takes the plain
			// drawImage path.
			final int transform = GameCanvas.combineFlags(
					(data[0] & 0x01) != 0, (data[0] & 0x02) != 0);
			if (transform == 0) {
				g.drawImage(image, x, y, 0);
			} else {
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						transform, x, y, 0);
			}
		}
	}

	/**
	 * The clip is set to the window and left set, so the caller must restore it. Level coordinates
	 * are shifted so that mapOffX, mapOffY lands at left, top.
	 */
	public void drawClipped(final Graphics g, final int left, final int top,
			final int mapOffX, final int mapOffY, final int w, final int h) {
		/** Ножницы открываются! */
		g.setClip(left, top, w, h);
		g.clipRect(left, top, w, h);
		/**
		 * Координаты рассчитываются относительно левого верхнего угла области
		 * вывода
		 */
		final int x = posX - mapOffX + left;
		final int y = posY - mapOffY + top;
		final int transform = GameCanvas.combineFlags(
				(data[0] & 0x01) != 0, (data[0] & 0x02) != 0);
		if (transform == 0) {
			g.drawImage(image, x, y, 0);
		} else {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
					transform, x, y, 0);
		}
	}

	/**
	 * Нарисовать мозаичный слой, т.е. заполнить экран изображением в
	 * горизонтальном и/или вертикальном направлениях
	 * 
	 * @param g
	 *            Графический контекст
	 * @param mapX
	 *            Положение левого края экрана
	 * @param mapY
	 *            Положение верхней границы экрана
	 */
	public void drawPattern(final Graphics g, final int mapX, final int mapY) {
		final boolean horiz, vert;
		int x = 0, y = 0, sx, sy, scaleX, scaleY;

		horiz = (data[0] & 0x01) != 0;
		vert = (data[0] & 0x02) != 0;
		// Both axes use the single scale data[1] as a percent: a 64 px image at 50 gives a 32 px
		// period. If size*scale/100 is 0, the % throws ArithmeticException.
		scaleX = data[1];
		scaleY = data[1];
		sx = image.getWidth();
		sy = image.getHeight();
		/** Без повторения слой рисуется как статический */
		if (!horiz && !vert) {
			drawStatic(g, mapX, mapY);
			return;
		}

		if (horiz) {
			// If mapX-posX is 70 and the period is 32, then x is -6, so the first copy starts
			// partly off screen. Later copies step by the unscaled image width.
			x = -((mapX - posX) % (sx * scaleX / 100));
			y = -((mapY - posY) % (sy * scaleY / 100));
			/** Рисуем слои, пока кантик не закончится */
			for (; x < map.viewWidth; x += sx) {
				g.drawImage(image, x, y, 0);
				if (vert) {
					/** Если нужно рисуем вертикально */
					for (int rowY = y + sy; rowY < map.viewHeight; rowY += sy) {
						g.drawImage(image, x, rowY, 0);
					}
				}
			}
		} else
		/** Горизонтальное заполнение мы уже обработали */
		if (!horiz && vert) {
			/** Только по вертикали */
			x = -((mapX - posX) % (sx * scaleX / 100));
			y = -((mapY - posY) % (sy * scaleY / 100));
			/** Рисуем слои, пока кантик не закончится */
			for (; y < map.viewHeight; y += sy) {
				g.drawImage(image, x, y, 0);
			}
		}

	}



	/**
	 * Нарисовать слой, состоящий из тайлов.
	 * 
	 * @param g
	 *            Графический контекст
	 * @param mapOffX
	 *            Смещение в системе локации относительно экрана
	 * @param mapOffY
	 */
	public void drawTileMap(final Graphics g, final int mapOffX,
			final int mapOffY) {
		/** Сохраним текущий кантик */
		final int left, top, w, h;

		int x, y, dstX, dstY, srcX, srcY, k;
		int colNbr, rowNbr;
		int flags;
		int tilesInRow;

		// Every tile overwrites the clip, so the caller's clip is saved here and restored at the
		// end.
		left = g.getClipX();
		top = g.getClipY();
		w = g.getClipWidth();
		h = g.getClipHeight();

		/** Смещение первого тайла относительно края экрана */
		x = mapOffX % map.tileWidth == 0 ? 0 : -(mapOffX % map.tileWidth);
		y = mapOffY % map.tileHeight == 0 ? 0 : -(mapOffY % map.tileHeight);

		dstY = y;
		// The bound is inclusive, which covers the partial tile at the far edge. Indices past the
		// map size stop the loop.
		for (rowNbr = mapOffY / map.tileHeight; rowNbr <= (mapOffY + map.viewHeight)
				/ map.tileHeight; rowNbr++) {
			if (rowNbr >= map.rows) {
				break;
			}
			dstX = mapOffX % map.tileWidth == 0 ? 0
					: -(mapOffX % map.tileWidth);
			for (colNbr = mapOffX / map.tileWidth; colNbr <= (mapOffX + map.viewWidth)
					/ map.tileWidth; colNbr++) {
				if (colNbr >= map.columns) {
					break;
				}
				k = data[rowNbr * map.columns + colNbr];
				// An empty cell still advances dstX so that later columns stay aligned.
				if (k == -1) {
					/** Пустая ячейка */
					dstX += map.tileWidth;
					continue;
				}
				flags = GameCanvas.combineFlags((k & 0x4000) != 0,
						(k & 0x2000) != 0);
				k = (short) (k & 0xfff);
				tilesInRow = image.getWidth() / map.tileWidth;
				// An image 128 wide with 16 px tiles gives 8 tiles per row, so tile 19 is at srcX
				// 48, srcY 32.
				srcX = (k % tilesInRow) * map.tileWidth;
				srcY = (k / tilesInRow) * map.tileHeight;
				// Clipping to one cell lets the whole sheet be drawn shifted so that only the
				// chosen tile shows.
				g.setClip(dstX, dstY, map.tileWidth, map.tileHeight);
				g.clipRect(dstX, dstY, map.tileWidth, map.tileHeight);
				if (flags == 0) {
					g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT
							| Graphics.TOP);
				} else {
					g.drawRegion(image, srcX, srcY, map.tileWidth, map.tileHeight, flags,
							dstX, dstY, 0);
				}
				dstX = dstX + map.tileWidth;
			}
			dstY = dstY + map.tileHeight;
		}

		/** Восстановим границы */
		g.setClip(left, top, w, h);
		g.clipRect(left, top, w, h);

	}

	/**
	 * Нарисовать на слое такой-то тайл
	 * 
	 * @param g
	 *            Канва для рисования
	 * @param left
	 *            Координаты положения тайла на канве
	 * @param top
	 * @param tile
	 *            Какой тайл рисуется
	 */
	public void drawTile(final Graphics g, final int left, final int top,
			final int tile) {
		final int x;
		final int y;
		/** Сохраним текущий кантик */
		final int ll, tt, www, hh;
		int flags, k, srcX, srcY, tilesInRow;

		ll = g.getClipX();
		tt = g.getClipY();
		www = g.getClipWidth();
		hh = g.getClipHeight();

		/** Обработаем информацию, пришедшую об изображении */
		flags = GameCanvas.combineFlags((tile & 0x4000) != 0,
				(tile & 0x2000) != 0);
		k = tile & 0xfff;
		tilesInRow = image.getWidth() / map.tileWidth;
		srcX = (k % tilesInRow) * map.tileWidth;
		srcY = (k / tilesInRow) * map.tileHeight;
		x = left - srcX;
		y = top - srcY;
		if (flags == 0) {
			g.setClip(left, top, map.tileWidth, map.tileHeight);
			g.clipRect(left, top, map.tileWidth, map.tileHeight);
			g.drawImage(image, x, y, 0);
		} else {
			// The flipped path draws just the tile region, so it needs no per-tile clip.
			g.drawRegion(image, srcX, srcY, this.map.tileWidth, this.map.tileHeight, flags,
					left, top, 0);
		}

		/** Восстановим границы */
		g.setClip(ll, tt, www, hh);
		g.clipRect(ll, tt, www, hh);
	}

	public void animate() {
		/** Вычисляем координаты движущихся слоев */
		if (type == 0) {
			/** Вид движения */
			if (data[1] == 1) {
				/** Инкрементируем текущее значение */
				frameIndex++;
				// data[4] is the frame count. End mode 0 holds the last frame, 1 restarts and
				// reverses direction, and 2 restarts in the same direction. With 4 frames, a step
				// of 2 and mode 1, the offsets run 0,2,4,6,8,6,4,2,0.
				if (frameIndex == data[4]) {
					/** Достигнут последний кадр */
					if (data[5] == 0) {
						frameIndex--;
					} else
						if (data[5] == 1) {
							frameIndex = 0;
							forward = !forward;
						} else
							if (data[5] == 2) {
								frameIndex = 0;
							}
				}

				posX = startX
						+ (forward ? frameIndex * data[2]
								: (data[4] - frameIndex) * data[2]);
				posY = startY
						+ (forward ? frameIndex * data[3]
								: (data[4] - frameIndex) * data[3]);
			} else if (data[1] == 2) {
				/** Движение по кругу */
				int angle;
				// A non-positive frame has 360 added to it before the table lookup.
				angle = frameIndex > 0 ? frameIndex
						: frameIndex + 360;

				// The math is in 1/256 units: startX is shifted up 8 bits, radius times sine is
				// added, and the sum is shifted back. data[4] is the angle step per call.
				posX = (short) ((startX << 8) + data[2]
						* GameUtils.sineOf(angle) >> 8);
				posY = (short) ((startY << 8) + data[2]
						* GameUtils.cosineOf(angle) >> 8);
				frameIndex += data[4];
			}
		}
	}

}
