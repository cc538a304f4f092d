/*
 * Runs a full-screen MIDP canvas that games draw into through a 240x320 off-screen buffer, which
 * paint copies to the screen, shifted sideways while a shake runs, or replaces with a black pause
 * screen. Key and pointer events are folded into static bit masks: keyPressed and keyReleased edit
 * keysDown, updateKeyEdges derives one-update triggers from it, and the isKey queries read the
 * result, so all callers share one input state. Text helpers position strings using ink metrics
 * measured by initFontMetrics and can add outlines. Bitmap glyph sets are read from a bundled
 * resource, expanded into coloured RGB images per character and style, and kept in a shared cache
 * until clearGlyph empties it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
	public static int frameTick;
	
	public static int screenWidth = 0;
	public static int fontHeight;
	
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
	
	/**
	 * drawRgb and drawImageRegion draw into this image through backGraphics; paint is where it
	 * reaches the screen.
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	private int canvasWidth = 320;
	
	/**
	 * Set by hideNotify and cleared only by the 0x1000 key bit in keyPressed; while true, paint
	 * shows the pause screen and key presses never reach keysDown.
	 */
	public static boolean paused = false;
	public static boolean connecting = false;

	/**
	 * Counts updateKeyEdges calls since the last clearInput.
	 */
	private static int inputTicks = 0;

	public static int keysDown = 0;
	/**
	 * Bits that went down since the previous updateKeyEdges call; each stays set for exactly one
	 * update.
	 */
	public static int keysTriggered = 0;

	/**
	 * keysDown as seen by the last updateKeyEdges; keyReleased uses it to tell whether a press has
	 * been noticed yet.
	 */
	private static int keysPrevious = 0;
	/**
	 * Releases of keys that updateKeyEdges had not yet seen, held back until releaseKeys.
	 */
	private static int keysReleased = 0;

	public static final boolean alphaSupported;
	
	static
	{
		// GameMIDlet.instance must already be set when this class is first loaded; more than two
		// alpha levels means partial transparency rather than only on/off.
		alphaSupported =
			Display.getDisplay(GameMIDlet.instance).numAlphaLevels()
			> 2;
	}
	
	/**
	 * Remaining shake frames; paint decrements it once per repaint while not paused.
	 */
	public static int shakeFrames = 0;
	public static int shakeOffset = 0;
	
	/**
	 * One saved clip slot for saveClip and restoreClip, so a nested save overwrites the outer one.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	
	public static boolean loading = false;
	
	public static GameCanvas instance;
	
	/**
	 * Allocates the back buffer with the small font preselected and publishes this object as
	 * instance.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		
		screenWidth = 320;
		fontHeight = smallFont.getHeight();
		
		backBuffer = Image.createImage(240,320);
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(smallFont);
		instance = this;
	}
	
	public Graphics getBackGraphics()
	{
		return backGraphics;
	}
	
	public void paint(Graphics g)
	{
		if(paused)
		{
			g.setFont(smallFont);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			g.setColor(0xffffff);
			if(connecting)
			{
				// tileH is the anchor here; its initial value 17 equals
				// Graphics.TOP|Graphics.HCENTER, the anchor of the other message.
				g.drawString("\u6b63\u5728\u8fde\u63a5...",240/2,320/2,tileH);
			}
			else
			{
				g.drawString("\u6309\u4e0b\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f",240/2,320/2,Graphics.TOP|Graphics.HCENTER);
				// Drawn in the bottom-left corner, where the touch area for code 6 (0..50,
				// 270..320) lies; that key resumes the game.
				g.drawString("\u8fd4\u56de\u6e38\u620f",0,294,0);
			}
		}
		else
		{
			// The offset alternates with the counter's parity, e.g. shakeFrames 4 paints at -3,
			// +3, -3, +3 and then stops at 0.
			if(shakeFrames > 0)
			{
				--shakeFrames;
				shakeOffset = ((shakeFrames & 1) == 0)?(3):(-3);
				
				g.drawImage(backBuffer,0 + shakeOffset,0,0);
			}
			else
			{
				g.drawImage(backBuffer,0,0,0);
			}
		}
		
	}
	
	/**
	 * The parameters shadow the static fields, so the class-qualified assignments record the
	 * Graphics' current clip before the new rectangle replaces it.
	 */
	public static void saveClip(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		GameCanvas.clipX		= g.getClipX();
		GameCanvas.clipY		= g.getClipY();
		GameCanvas.clipWidth	= g.getClipWidth();
		GameCanvas.clipHeight	= g.getClipHeight();
		g.setClip(clipX,clipY,clipWidth,clipHeight);
		g.clipRect(clipX,clipY,clipWidth,clipHeight);
	}
	
	/**
	 * Puts back the clip recorded by the last saveClip call.
	 */
	public static void restoreClip(Graphics g)
	{
		g.setClip(clipX,clipY,clipWidth,clipHeight);
		g.clipRect(clipX,clipY,clipWidth,clipHeight);
	}
	
	/**
	 * serviceRepaints blocks until the queued paint has run, so the finished buffer is on screen
	 * before the next frame draws into it.
	 */
	public void flushFrame()
	{
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping: (0,0)-(10,10) and
	 * (10,0)-(20,10) return true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int xa1, int ya1, int xa2, int ya2)
	{
		return(x1 <= xa2 && x2 >= xa1 && y1 <= ya2 && y2 >= ya1);
		
	}
	
	/**
	 * Packs two flags into a two-bit value with flag0 as the high bit: (true,false) gives 2.
	 */
	public static int combineFlags(final boolean flag0, final boolean flag1)
	{
		return flag0 ? (flag1 ? 3 : 2) : (flag1 ? 1 : 0);
	}
	
	/**
	 * The scan length equals w, so rgb must hold at least w*h pixels in row order.
	 */
	public void drawRgb(int[] rgb, int x, int y, int w, int h, boolean processAlpha)
	{
		backGraphics.drawRGB(rgb,0,w,x,y,w,h,processAlpha);
	}
	
	protected void sizeChanged(int w, int h)
	{
	}
	
	public void drawImage(final Image img, final int transform, final int x,
			final int y, final int anchor)
	{
		// Draws the whole image by delegating with a full-size source region.
		drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x,
				y, anchor);
	}
	
	public void drawImageRegion(Image img, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor)
	{
		// Shrinks the source region so it never runs past the image: a 32px image with x_src 24
		// and width 16 draws 8 columns.
		if(x_src + width > img.getWidth())
		{
			width = img.getWidth() - x_src;
		}
		if(y_src + height > img.getHeight())
		{
			height = img.getHeight() - y_src;
		}
		backGraphics.drawRegion(img, x_src, y_src, width, height, transform,
				x_dest, y_dest, anchor);
	}
	
	/**
	 * Stops the music and repaints so the pause screen appears while the canvas is hidden.
	 */
	protected void hideNotify()
	{
		paused = true;
		
		GameUtils.stopMusic();
		
		repaint();
	}
	
	/**
	 * Restarts the remembered sound but leaves paused set, so the pause screen stays until the
	 * resume key.
	 */
	protected void showNotify()
	{
		GameUtils.playSound(GameUtils.currentSound, GameUtils.soundLoop);
	}
	
	/**
	 * Also resets repeatCount, so the next isKeyPressed call acts as a fresh press.
	 */
	public static void clearInput()
	{
		inputTicks = 0;
		keysDown = 0;
		keysTriggered = 0;
		keysPrevious = 0;
		keysReleased = 0;
		repeatCount = 0;
	}
	
	/**
	 * Call once per frame; with keysPrevious 0b0001 and keysDown 0b0101, keysTriggered becomes
	 * 0b0100.
	 */
	public static void updateKeyEdges()
	{
		keysTriggered = ~keysPrevious & keysDown;
		keysPrevious = keysDown;
		inputTicks++;
	}
	
	/**
	 * Applies deferred releases; running it after updateKeyEdges lets a tap shorter than a frame
	 * still register as one trigger.
	 */
	public static void releaseKeys()
	{
		keysDown &= ~keysReleased;
		keysReleased = 0;
	}
	
	protected void keyPressed(int keyCode)
	{
		
		int realKeyCode = mapKeyCode(keyCode);
		
		
		// 0x2000, the bit isBackPressed tests, is swallowed while paused; 0x1000, produced by code
		// 6 and the left touch areas, resumes and restarts the sound looping.
		if(paused)
		{
			if(realKeyCode == 0x2000)
			{
			}
			else if(realKeyCode == 0x1000)
			{
				paused = false;
				GameUtils.playSound(GameUtils.currentSound, true);
			}
			
			// Clears all input so the resuming press is not also seen by the game.
			clearInput();
			
			return;
		}
		keysDown |= realKeyCode;
	}
	
	protected void keyReleased(int keyCode)
	{
		int realKeyCode = mapKeyCode(keyCode);
		
		// A key already seen by updateKeyEdges is released at once and ends auto-repeat; otherwise
		// the release waits so the press is not lost.
		if((keysPrevious & realKeyCode) != 0)
		{
			this.keysDown &= ~realKeyCode;
			this.repeatCount = 0;
		}
		else
		{
			keysReleased |= realKeyCode;
		}
	}
	
	/**
	 * With these values layoutMenu sets menuWidth 52, menuHeight 37, menuX -11, menuY 199 and
	 * menuRight 294.
	 */
	public void layoutDefault()
	{
		
		layoutMenu(0, 0, 240, 320, 30, 15);
	}
	
	/**
	 * Widens the given box and menu size by a 10px margin per side, saves the five layout fields,
	 * then derives new ones; inside, menuWidth and menuHeight mean the parameters and the fields
	 * are reached through GameCanvas.this.
	 */
	public void layoutMenu(int x, int y, int width, int height, int menuWidth, int menuHeight)
	{
		final int MARGIN_X = 10;
		final int MARGIN_Y = 10;
		
		x -= MARGIN_X;
		width += 2 * MARGIN_X;
		
		y -= MARGIN_Y;
		height += 2 * MARGIN_Y;
		
		menuWidth += 2 * MARGIN_X;
		menuHeight += 2 * MARGIN_Y;
		
		// keep the current layout so restoreLayout() can bring it back
		savedLeft = menuX;
		savedTop = menuY;
		savedRight = menuRight;
		savedBottom = GameCanvas.this.menuWidth;
		savedWidth = GameCanvas.this.menuHeight;
		
		GameCanvas.this.menuWidth = (menuWidth + 2);
		GameCanvas.this.menuHeight = (menuHeight + 2);
		GameCanvas.this.menuX = (x - 1);
		// menuY is derived from the horizontal extent: x + width minus the new menuWidth, plus
		// one.
		GameCanvas.this.menuY = (x + width - GameCanvas.this.menuWidth + 1);
		// Uses the widened menuHeight parameter, not the field set two lines above.
		GameCanvas.this.menuRight = (y + height - menuHeight - 1);
	}
	
	/**
	 * Undoes one layoutMenu call; the backup holds a single level, so two layoutMenu calls in a
	 * row lose the first layout.
	 */
	public void restoreLayout()
	{
		GameCanvas.this.menuWidth = savedBottom;
		GameCanvas.this.menuHeight = savedWidth;
		GameCanvas.this.menuX = savedLeft;
		GameCanvas.this.menuY = savedTop;
		GameCanvas.this.menuRight = savedRight;
	}
	
	/**
	 * Backup written by layoutMenu; savedBottom holds menuWidth and savedWidth holds menuHeight.
	 */
	int							savedLeft, savedTop, savedRight, savedBottom, savedWidth;
	int							menuWidth					= 50, menuHeight = 30;
	int							menuX						= 0, menuY = 240 - menuWidth;
	int							menuRight					= 320 - menuHeight;
	/**
	 * Origins of 50x30 touch buttons used by the pointer handlers, alongside the fixed
	 * bottom-corner areas.
	 */
	public static int			leftButtonX					= 0;
	public static int			rightButtonX				= 0;
	public static int			buttonY						= 0;
	/**
	 * Each array is {x, y, width, height}; the right one is mirrored from the 240px right edge,
	 * giving x 196..236.
	 */
	public static final int[]	leftSoftKeyRect	= { 3, 53, 40, 40 };
	public static final int[]	rightSoftKeyRect	= { 3 + 41, 53, 40, 40 };
	/**
	 * The simulated press goes through keyPressed, so on the pause screen a left tap resumes;
	 * clearInput then wipes any bit it set in keysDown.
	 */
	protected void pointerPressed(int x, int y)
	{
		
		if(GameUtils.pointInRect(x, y, leftButtonX, buttonY, leftButtonX + 50, buttonY + 30)
				|| GameUtils.pointInRect(x, y, 0, 270, 50, 320))
		{
			keyPressed(6);
		}
		else if(GameUtils.pointInRect(x, y, rightButtonX, buttonY, rightButtonX + 50, buttonY + 30)
				|| GameUtils.pointInRect(x, y, 190, 270, 240, 320))
		{
			keyPressed(7);
		}
		
		clearInput();
	}
	
	protected void pointerReleased(int x, int y)
	{
		// Clears first and presses after, so the key bit set here survives until the game reads or
		// clears it.
		clearInput();
		
		if(GameUtils.pointInRect(x, y, leftButtonX, buttonY, leftButtonX + 50, buttonY + 30)
				|| GameUtils.pointInRect(x, y, 0, 270, 50, 320))
		{
			keyPressed(6);
		}
		else if(GameUtils.pointInRect(x, y, rightButtonX, buttonY, rightButtonX + 50, buttonY + 30)
				|| GameUtils.pointInRect(x, y, 190, 270, 240, 320))
		{
			keyPressed(7);
		}
		else if(GameUtils.pointInRect(x, y, 0, 0, 50, 30))
		{
			keyPressed(KEY_NUM7);
		}
		else if(GameUtils.pointInRect(x, y, 240 - 50, 0, 240, 30))
		{
			keyPressed(KEY_NUM9);
		}
		else if(GameUtils.pointInRect(x, y, leftSoftKeyRect[0], leftSoftKeyRect[1], leftSoftKeyRect[0]
				+ leftSoftKeyRect[2], leftSoftKeyRect[1]
				+ leftSoftKeyRect[3]))
		{
			keyPressed(KEY_NUM1);
		}
		else if(GameUtils.pointInRect(x, y, 240 - rightSoftKeyRect[0], rightSoftKeyRect[1], 240
				- rightSoftKeyRect[0]
				+ rightSoftKeyRect[2], rightSoftKeyRect[1]
				+ rightSoftKeyRect[3]))
		{
			keyPressed(KEY_NUM3);
		}
	}
	
	public static boolean isKeyDown(int realKeyCode)
	{
		// True while any of the given bits is held.
		return (keysDown & realKeyCode) != 0;
	}
	
	public static boolean isKeyTriggered(int realKeyCode)
	{
		// Only a request for exactly 256 is blocked during the setIgnoreKeys window; masks that
		// include 256 with other bits are not.
		if(realKeyCode == 256
				&& System.currentTimeMillis() < ignoreKeysUntil)
		{
			return false;
		}
		return (keysTriggered & realKeyCode) != 0;
	}
	
	public static long			lastTime					= 0;
	public static int			repeatCount					= 0;
	public static int[]			keyTimers					= new int[14];
	public static boolean[]		keyHeld						= new boolean[14];
	public static int[]			keyCounts					= new int[14];
	
	/**
	 * Time in milliseconds before which confirm presses are ignored; set by setIgnoreKeys.
	 */
	public static long			ignoreKeysUntil				= 0;
	
	// Maps device key codes (negative soft/direction codes), number keys and
	// their QWERTY letter equivalents to the internal key bit masks.
	private static int mapKeyCode(int keyCode)		
	{
		// Folding the sign lets -1 and 1 both reach case 1, so the small numeric cases cover
		// negative device codes too.
		if(keyCode < 0)
		{
			keyCode = -keyCode;
		}
		
		switch(keyCode)
		{
		case 1:
		case KEY_NUM2:
		case 't':
			return 1;
			
		case 2:
		case KEY_NUM8:
		case 'b':
			return 16;
			
		case 3:
		case KEY_NUM4:
		case 'f':
			return 64;
			
		case 4:
		case KEY_NUM6:
		case 'h':
			return 4;
			
		case 5:
		case KEY_NUM5:
		case 'g':
			return 256;
			
		// Codes 6 and 7 have no number or letter alias; the pointer handlers feed them to
		// keyPressed for the touch soft keys.
		case 6:
			return 4096;
			
		case 7:
			return 8192;
			
		case KEY_NUM0:
		case 'm':
			return 1024;
			
		case KEY_NUM1:
		case 'r':
			return 128;
			
		case KEY_NUM3:
		case 'y':
			return 2;
			
		case KEY_NUM7:
		case 'v':
			return 32;
			
		case KEY_NUM9:
		case 'n':
			return 8;
			
		// Unknown codes give 0, so keyPressed sets no bit and keyReleased clears nothing.
		default:
			return 0;
		}
	}
	
	public static boolean isBackPressed()
	{
		return isKeyTriggered(8192);
	}
	
	public static void setIgnoreKeys()
	{
		// Opens a one-second window in which isConfirmPressed and isKeyTriggered(256) report
		// false.
		ignoreKeysUntil = System.currentTimeMillis() + 1000;
	}
	
	public static boolean isConfirmPressed()
	{
		if(System.currentTimeMillis() < ignoreKeysUntil)
		{
			return false;
		}
		
		// Confirm is either the 0x1000 key bit or the 0x100 bit from code 5, KEY_NUM5 or 'g'.
		return isKeyTriggered(0x1000 | 0x100);
	}
	
	/**
	 * Auto-repeat with one counter shared by all keys: true on the first call while held, false on
	 * the next ten calls, then true on every call while the key stays down.
	 */
	public static boolean isKeyPressed(int realKeyCode)
	{
		if(repeatCount == 0)
		{
			if((keysDown & realKeyCode) == 0)
			{
				return false;
			}
			
			++repeatCount;
			
			return true;
		}
		else if(repeatCount > 10)
		{
			return (keysDown & realKeyCode) != 0;
		}
		else
		{
			++repeatCount;
			
			return false;
		}
	}
	
	public static boolean anyKeyPressed()
	{
		// 0x3fff covers every bit mapKeyCode returns, from 1 up to 0x2000.
		return isKeyTriggered(0x3fff);
	}
	
	
	public static byte			tileA					= 20;
	public static byte			tileB					= 24;
	public static byte			tileC					= 36;
	public static byte			tileD					= 6;
	public static byte			tileE					= 40;
	public static byte			tileF					= 10;
	public static byte			textCenter					= 3;
	public static byte			tileH					= 17;
	public static byte			tileI					= 33;
	
	/**
	 * Defaults give a 12-pixel lineHeight until initFontMetrics measures the real font.
	 */
	public static int			textTop					= 0;
	public static int			textBottom				= 11;
	public static int			lineHeight				= textBottom - textTop + 1;
	public static int			ideographWidth			= smallFont.charWidth('\u54c8');
	public static int			backgroundColor			= 0, textColor = 0;
	
	// Measures the rows actually covered by ideographs in the given font.
	public void initFontMetrics(Font f)
	{
		int contentWidth = 50, contentHeight = 30;
		int starty = contentHeight, endy = 0;
		int[] data0 = new int[contentWidth * contentHeight];
		Image temp = Image.createImage(contentWidth, contentHeight);
		temp.getRGB(data0, 0, contentWidth, 0, 0, contentWidth, contentHeight);
		// The first pixel of the untouched image gives the background value; any pixel differing
		// after drawing counts as ink.
		backgroundColor = data0[0];
		Graphics tg = temp.getGraphics();
		tg.setFont(f);
		tg.setColor(0xff0000);
		tg.drawString("\u738b\u4e94", 0, 0, 0);
		temp.getRGB(data0, 0, contentWidth, 0, 0, contentWidth, contentHeight);
		// Finds the first and last pixel rows holding ink; textColor ends as the last ink pixel
		// scanned.
		for(int i = 0; i < contentHeight; i++)
		{
			for(int j = 0; j < contentWidth; j++)
			{
				if(data0[i * contentWidth + j] != backgroundColor)
				{
					textColor = data0[i * contentWidth + j];
					if(i < starty)
					{
						starty = i;
					}
					if(i > endy)
					{
						endy = i;
					}
				}
			}
		}
		// When nothing or only one row was found, falls back to rows 0..17, an 18-pixel line.
		if(starty >= endy)
		{
			starty = 0;
			endy = 17;
		}
		textTop = starty;
		textBottom = endy;
		lineHeight = textBottom - textTop + 1;
		ideographWidth = f.charWidth('\u9ad8');
	}
	
	/**
	 * Lays text out at a fixed pitch; glyph mode uses the current glyph set's cell size, otherwise
	 * ideographWidth and the measured lineHeight.
	 */
	public void drawTextAligned(Graphics g, String s, int x, int y, int anchor, boolean glyphs, boolean vertical, int shadow)
	{
		int charWidth = glyphs ? glyphWidths[currentGlyphSet] : ideographWidth;
		
		int xInc = vertical ? 0 : charWidth + shadow;
		int yInc = vertical ? charWidth + shadow : 0;
		
		// The trailing gap is dropped: 4 characters 12 wide with shadow 1 span 4*13-1 = 51, so
		// HCENTER moves the start left by 25.
		int totalWidth = s.length() * (charWidth + shadow) - shadow;
		int lineHeight = glyphs ? glyphHeights[currentGlyphSet] : GameCanvas.lineHeight;
		
		int startX = x;
		if((anchor & Graphics.RIGHT) != 0)
		{
			startX -= totalWidth;
		}
		else if((anchor & Graphics.HCENTER) != 0)
		{
			startX -= totalWidth >> 1;
		}
		
		int startY = glyphs ? y : y - textTop;
		if((anchor & Graphics.BOTTOM) != 0)
		{
			startY -= lineHeight;
		}
		else if((anchor & Graphics.VCENTER) != 0)
		{
			startY -= lineHeight >> 1;
		}
		
		for(int i = 0; i < s.length(); i++)
		{
			// Each character is drawn with anchor 0, since the string's anchoring was already
			// applied above.
			drawCharAligned(g, s.charAt(i), startX + i * xInc, startY + i * yInc, 0, glyphs);
		}
	}
	
	public void drawCharAligned(Graphics g, char c, int x, int y, int anchor, boolean glyphs)
	{
		// Glyph mode uses the fixed cell size of the current set; otherwise the font's own width
		// for this character.
		int width = glyphs ? glyphWidths[currentGlyphSet] : g.getFont().charWidth(c);
		int height = glyphs ? glyphHeights[currentGlyphSet] : lineHeight;
		
		int drawX = x, drawY = y;
		if((anchor & Graphics.RIGHT) != 0)
		{
			drawX = x - width;
		}
		else if((anchor & Graphics.HCENTER) != 0)
		{
			drawX = x - (width >> 1);
		}
		
		// Outside glyph mode the measured ink top is shifted up so the visible ink, not the font
		// cell, starts at y.
		drawY = glyphs ? y : y - textTop;
		if((anchor & Graphics.BOTTOM) != 0)
		{
			drawY = drawY - height;
		}
		else if((anchor & Graphics.VCENTER) != 0)
		{
			drawY = drawY - (height >> 1);
		}
		
		if(glyphs)
		{
			drawGlyph(g, c, drawX, drawY, 0);
		}
		else
		{
			g.drawChar(c, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Outlined text with the font, never with bitmap glyphs.
	 */
	public void drawStrokedText(Graphics g, String s, int x, int y, int anchor, int[] colors)
	{
		drawOutlinedText(g, s, x, y, anchor, colors, false);
	}
	
	/**
	 * colors[0] is the fill, colors[1] a one-pixel outline and an optional colors[2] a two-pixel
	 * outer ring; at least two entries are needed.
	 */
	public void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int[] colors, boolean glyphs)
	{
		if(s == null || s.length() <= 0)
		{
			return;
		}
		
		if(glyphs)
		{
			// Glyph mode builds the outline into cached bitmaps through drawTextWithColors instead
			// of redrawing the string.
			drawTextWithColors(g, s, x, y, anchor, colors);
			return;
		}
		
		if(colors.length >= 3)
		{
			g.setColor(colors[2]);
			// Traces the square two pixels out from the origin first, so the inner layers drawn
			// later cover it.
			for(int i = -2; i <= 2; i++)
			{
				drawPlainText(g, s, x + i, y - 2, anchor);
				drawPlainText(g, s, x + i, y + 2, anchor);
				drawPlainText(g, s, x - 2, y + i, anchor);
				drawPlainText(g, s, x + 2, y + i, anchor);
			}
		}
		
		// The eight-neighbour outline is skipped when it would match the fill.
		if(colors[0] != colors[1])
		{
			g.setColor(colors[1]);
			drawPlainText(g, s, x + 1, y, anchor);
			drawPlainText(g, s, x - 1, y, anchor);
			drawPlainText(g, s, x, y + 1, anchor);
			drawPlainText(g, s, x, y - 1, anchor);
			drawPlainText(g, s, x - 1, y - 1, anchor);
			drawPlainText(g, s, x + 1, y - 1, anchor);
			drawPlainText(g, s, x - 1, y + 1, anchor);
			drawPlainText(g, s, x + 1, y + 1, anchor);
		}
		
		g.setColor(colors[0]);
		drawPlainText(g, s, x, y, anchor);
	}
	
	/**
	 * Anchors by the measured ink: with textTop 3 and y 100 the string is drawn at 97 so its ink
	 * starts at 100.
	 */
	public void drawPlainText(Graphics g, String s, int x, int y, int anchor)
	{
		int drawX = x;
		if((anchor & Graphics.RIGHT) != 0)
		{
			drawX -= g.getFont().stringWidth(s);
		}
		else if((anchor & Graphics.HCENTER) != 0)
		{
			drawX -= g.getFont().stringWidth(s) >> 1;
		}
		
		int drawY = y - textTop;
		if((anchor & Graphics.BOTTOM) != 0)
		{
			drawY -= lineHeight;
		}
		else if((anchor & Graphics.VCENTER) != 0)
		{
			drawY -= lineHeight >> 1;
		}
		
		g.drawString(s, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawColorText(Graphics g, String s, int x, int y, int anchor, int color)
	{
		g.setColor(color);
		drawPlainText(g, s, x, y, anchor);
	}
	
	/**
	 * Each colour is inset one more pixel and only the innermost may be filled: three colours on
	 * 20x10 give boxes of 20x10, 18x8 and 16x6.
	 */
	public void drawNestedRects(Graphics g, int x, int y, int w, int h, boolean fill, int[] colors)
	{
		for(int i = 0; i < colors.length; i++)
		{
			drawBox(g, x + i, y + i, w - i * 2, h - i * 2, (i == colors.length - 1) ? fill : false, colors[i]);
		}
	}
	
	public void drawBox(Graphics g, int x, int y, int w, int h, boolean fill, int color)
	{
		g.setColor(color);
		if(fill)
		{
			g.fillRect(x, y, w, h);
		}
		else
		{
			// drawRect spans width+1 pixels, so w-1 makes the outline cover exactly w pixels like
			// fillRect.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}
	
	/**
	 * Draws the four edges shortened by r and joins them with diagonals, cutting each corner by r
	 * pixels.
	 */
	public void drawBorder(Graphics g, int x, int y, int w, int h, int r, int color)
	{
		g.setColor(color);
		
		g.drawLine(x + r, y, x + w - r - 1, y);
		g.drawLine(x + r, y + h - 1, x + w - r - 1, y + h - 1);
		g.drawLine(x, y + r, x, y + h - r - 1);
		g.drawLine(x + w - 1, y + r, x + w - 1, y + h - r - 1);
		
		if(r > 0)
		{
			g.drawLine(x + r, y, x, y + r);
			g.drawLine(x + w - r - 1, y, x + w - 1, y + r);
			g.drawLine(x + r, y + h - 1, x, y + h - r - 1);
			g.drawLine(x + w - r - 1, y + h - 1, x + w - 1, y + h - r - 1);
		}
	}
	
	/**
	 * Colours go from outer index 0 to inner, each one pixel further in; the value 1 skips a
	 * layer, and border fills the remaining interior with the last colour.
	 */
	public void drawShadedBox(Graphics g, int x, int y, int w, int h, int[] colors, boolean border)
	{
		for(int i = colors.length - 1; i >= 0; i--)
		{
			if(colors[i] != 1)
			{
				drawBevelRect(g, x + i, y + i, w - i * 2, h - i * 2, colors[i]);
			}
		}
		
		if(border)
		{
			drawBox(g, (x + colors.length), (y + colors.length), (w - colors.length * 2), (h - colors.length * 2), true, colors[colors.length - 1]);
		}
	}
	
	public void drawFrameBox(Graphics g, int x, int y, int w, int h, int color, boolean border)
	{
		drawShadedBox(g, x, y, w, h, new int[] { color }, border);
	}
	
	/**
	 * Draws an outline with its corner pixels left out and a single dot inside each corner,
	 * rounding the look by one pixel.
	 */
	public void drawBevelRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		--w;
		--h;
		g.drawLine(x + 1, y, x + w - 1, y);
		g.drawLine(x + w, y + 1, x + w, y + h - 1);
		g.drawLine(x + w - 1, y + h, x + 1, y + h);
		g.drawLine(x, y + h - 1, x, y + 1);
		
		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);
		g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
	}
	
	/**
	 * Per glyph set: the characters it holds in order, the cell size, and packed bitmaps, which
	 * are null until loaded.
	 */
	private String[]	glyphNames;
	public int[]			glyphWidths;
	public int[]			glyphHeights;
	private byte[][]		glyphData;
	
	/**
	 * Shared across instances and unbounded; keyed by set, character, shade, scale and colours,
	 * and emptied only by clearGlyph.
	 */
	private static Hashtable	imageCache					= new Hashtable();
	
	
	public void drawGlyph(Graphics g, char c, int x, int y, int anchor)
	{
		// Uses the Graphics' current colour and shade 0, a plain single-colour glyph.
		drawGlyphImage(g, currentGlyphSet, c, new int[] { g.getColor() }, 0, x, y, anchor);
	}
	
	public void drawGlyphImage(Graphics g, int glyph, char c, int[] color, int shade, int x, int y, int anchor)
	{
		g.drawImage(getGlyphImage(glyph, c, color, shade), x, y, anchor);
	}
	
	public void drawGlyphText(Graphics g, String s, int x, int y, int anchor)
	{
		// Glyph-mode text with a one-pixel gap between cells.
		drawTextAligned(g, s, x, y, anchor, true, false, 1);
	}
	public void drawTextWithColors(Graphics g, String s, int x, int y, int anchor, int[] colors)
	{
		drawBitmapText(g, currentGlyphSet, s, x, y, anchor, colors, false);
	}
	
	public void drawBitmapText(Graphics g, int grSetIndex, String s, int x, int y, int anchor, int colors[], boolean blankMeans1)
	{
		// Each cell is the glyph size plus 2*colors.length-1: an 8-pixel glyph with two colours
		// gives an 11-pixel cell for a 10-pixel shade-2 image, leaving a one-pixel gap.
		drawBitmapTextAt(g, grSetIndex, glyphWidths[grSetIndex] + colors.length * 2 - 1, glyphHeights[grSetIndex] + colors.length * 2 - 1, s, x, y, anchor, colors, blankMeans1);
	}
	
	public void drawBitmapTextAt(Graphics g, int grSetIndex, int summedGlyphWidth,
							int summedGlyphHeight, String s, int x, int y, int anchor,
							int colors[], boolean blankMeans1)
	{
		int xTransform = 0;
		int yTransform = 0;
		
		if((anchor & Graphics.HCENTER) != 0)
		{
			// Horizontal anchoring always uses the horizontal run length, s.length() cells wide.
			xTransform -= (s.length() * summedGlyphWidth) >> 1;
		}
		else if((anchor & Graphics.RIGHT) != 0)
		{
			xTransform -= (s.length() * summedGlyphWidth);
		}

		if((anchor & Graphics.VCENTER) != 0)
		{
			yTransform -= summedGlyphHeight >> 1;
		}
		else if((anchor & Graphics.BOTTOM) != 0)
		{
			yTransform -= summedGlyphHeight;
		}
		
		for(int i = 0; i < s.length(); i++)
		{
			final Image buffer = getGlyphImage(grSetIndex, s.charAt(i), colors, 2);
			
			// blankMeans1 lays the characters out vertically
			if(blankMeans1)
			{
				g.drawImage(buffer, x + xTransform, y + yTransform + i * summedGlyphHeight, 0);
			}
			else
			{
				g.drawImage(buffer, x + xTransform + i * summedGlyphWidth, y + yTransform, 0);
			}
		}
	}

	public void loadGlyphs(int cGlyphSet)
	{
		// Loads a single set; the loader below keeps bitmap data only for the sets it is given.
		loadGlyphData(new int[] { cGlyphSet });
	}
	
	/**
	 * The resource holds a header string, a set count, then per set its character string, width,
	 * height, byte count and packed bitmap; an IOException is swallowed, leaving arrays partly
	 * filled.
	 */
	public void loadGlyphData(int[] glyphs)
	{
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/ui.x6f"));
			
			dis.readUTF();
			int glyphCount = dis.readInt();
			
			// The arrays are reallocated on every call, so bitmaps loaded earlier are discarded
			// unless listed again.
			glyphNames = new String[glyphCount];
			glyphWidths = new int[glyphCount];
			glyphHeights = new int[glyphCount];
			glyphData = new byte[glyphCount][];
			
			for(int i = 0; i < glyphCount; i++)
			{
				glyphNames[i] = dis.readUTF();
				glyphWidths[i] = dis.readInt();
				glyphHeights[i] = dis.readInt();
				int bytes = dis.readInt();
				// only the requested glyph sets keep their bitmap data
				if((glyphData[i] == null || glyphData.length == 0) && GameUtils.containsValue(i, glyphs))
				{
					glyphData[i] = new byte[bytes];
					dis.readFully(glyphData[i]);
				}
				else
				{
					// Unrequested sets are skipped, keeping their names and sizes but no bitmap.
					dis.skipBytes(bytes);
				}
			}
			
			
			dis.close();
			
		}
		catch(IOException ioe)
		{
			
		}
	}

	public void clearGlyph(int glyph)
	{
		// Emptying the whole cache also drops images built from other sets.
		glyphData[glyph] = null;
		imageCache.clear();
		GameUtils.collectGarbage(200);
	}
	
	public int[] extractGlyphBits(int glyph, char c, int color)
	{
		// Loads the set on demand, which discards other sets' bitmap data.
		if(glyphData[glyph] == null || glyphData[glyph].length == 0)
		{
			loadGlyphs(glyph);
		}
		int gw = glyphWidths[glyph];
		int gh = glyphHeights[glyph];

		// Rows are padded to whole bytes: width 12 gives 2 bytes per row, and each character takes
		// bytesPerRow*gh bytes at its position in the set's character string.
		int bytesPerRow = (gw / 8) + ((gw % 8 == 0) ? 0 : 1);
		int charIndex = glyphNames[glyph].indexOf(c);
		if(charIndex < 0)
		{
			// Characters missing from the set give an all-zero, fully transparent bitmap.
			return new int[gw * gh];
		}
		byte[] dataBitmap = new byte[bytesPerRow * gh];
		for(int i = 0; i < dataBitmap.length; i++)
		{
			dataBitmap[i] = glyphData[glyph][charIndex * bytesPerRow * gh + i];
		}

		int result[] = new int[gw * gh];
		for(int i = 0; i < gh; i++)
		{
			for(int j = 0; j < gw; j++)
			{
				// The lowest bit of each byte is the leftmost pixel: column 9 of a 12-wide glyph
				// is bit 1 of the row's second byte.
				result[i * gw + j] = ((dataBitmap[i * bytesPerRow + (j / 8)] & (1 << (j % 8))) == 0) ? 0
						: color;
			}
		}
		
		return result;
	}

	public Image getGlyphImage(int glyph, char c, int[] colors, int shade)
	{
		return buildGlyphImage(glyph, c, colors, shade, 100);
	}


	/**
	 * Renders one character in a style and caches it; the colour array is modified in place,
	 * because opaque alpha is added to its entries.
	 */
	public Image buildGlyphImage(int glyph, char c, int[] colors, int shade, int scale)
	{
		StringBuffer key = new StringBuffer();
		key.append(glyph);
		key.append(c);
		key.append(shade);
		key.append(scale);
		for(int i = 0; i < colors.length; i++)
		{
			// A colour whose top byte is zero becomes fully opaque, e.g. 0xFF0000 becomes
			// 0xFFFF0000, so it shows through createRGBImage's alpha processing.
			colors[i] = (colors[i] >> 24 == 0) ? colors[i] = colors[i]
					| 0xFF000000 : colors[i];
			key.append(colors[i]);
		}
		String colorString = key.toString();
		// A hit returns the same Image object, so callers share cached images.
		if(imageCache.containsKey(colorString))
		{
			return (Image)imageCache.get(colorString);
		}

		int gw = glyphWidths[glyph];
		int gh = glyphHeights[glyph];

		int[] dataBitmap = null;

		Image tmp;

		switch(shade)
		{
		case 0:
		{
			gw = glyphWidths[glyph];
			gh = glyphHeights[glyph];
			dataBitmap = extractGlyphBits(glyph, c, colors[0]);
			
			break;
		}
		case 1:
		{
			// Shade 1 grows the image by len-1 pixels and places colour k of len at offset len-1-k
			// on both axes, giving a diagonal trail.
			gw += (colors.length - 1);
			gh += (colors.length - 1);

			dataBitmap = new int[gw * gh];
			
			int[][] cbm = new int[colors.length][];
			for(int i = 0; i < cbm.length; i++)
			{
				cbm[i] = extractGlyphBits(glyph, c, colors[i]);
			}

			for(int i = 0; i < cbm.length; i++)
			{
				GameUtils.copyTileRegion(dataBitmap, gw, cbm[cbm.length - i - 1], glyphWidths[glyph],i, i, true);
			}
			
			break;
		}
		case 2:
		{

			// Shade 2 grows the image by 2*(len-1) pixels for an outline ring per extra colour.
			gw += (colors.length - 1) * 2;
			gh += (colors.length - 1) * 2;

			dataBitmap = new int[gw * gh];
			int outlineIndex = 0;

			for(int i = colors.length - 1; i >= 0; i--)
			{
				int[] cbm = extractGlyphBits(glyph, c, colors[i]);
				int o = colors.length - i - 1;
				// Colour i is stamped over a (2i+1)-wide square of offsets starting at len-1-i:
				// with two colours, colour 1 fills offsets 0..2 and colour 0 sits once at (1,1).
				for(int y = 0; y < i * 2 + 1; y++)
				{
					for(int x = 0; x < i * 2 + 1; x++)
					{
						GameUtils.copyTileRegion(dataBitmap, gw, cbm, glyphWidths[glyph], o + x, o + y, true);
					}
				}
			}
			
			break;
		}
		case 3:
		case 4:
		{

			// Shades 3 and 4 use colors[0] and colors[1] for a gradient; a third or later colour
			// adds a one-pixel outline in the last colour and grows the image by 2.
			gw += (colors.length >= 3) ? 2 : 0;
			gh += (colors.length >= 3) ? 2 : 0;

			int[] shadowImage = extractGlyphBits(glyph, c, colors[colors.length - 1]);
			dataBitmap = new int[gw * gh];

			int shadowIndex = 0;
			if(colors.length >= 3)
			{
				for(int i = 0; i < 3; i++)
				{
					for(int j = 0; j < 3; j++)
					{
						GameUtils.copyTileRegion(dataBitmap, gw, shadowImage, glyphWidths[glyph], j, i, true);
					}
				}
				shadowIndex++;
			}

			// shade 3 blends the colours horizontally, shade 4 vertically
			for(int i = 0; i < glyphWidths[glyph]; i++)
			{
				for(int j = 0; j < glyphHeights[glyph]; j++)
				{
					int pixelIndex = i + j * glyphWidths[glyph];
					// Only ink pixels are recoloured; transparent pixels stay zero.
					if(shadowImage[pixelIndex] != 0)
					{
						if(shade == 3)
						{
							shadowImage[pixelIndex] = GameUtils.interpolateColor(i, glyphWidths[glyph], colors[0], colors[1]);
						}
						else
						{
							shadowImage[pixelIndex] = GameUtils.interpolateColor(j, glyphHeights[glyph], colors[0], colors[1]);
						}
					}
				}
			}

			// The gradient glyph lands at offset 1 when the outline was drawn, centring it inside
			// the ring, otherwise at 0.
			GameUtils.copyTileRegion(dataBitmap, gw, shadowImage, glyphWidths[glyph], shadowIndex, shadowIndex, true);
			break;
		}
		default:
			break;
		}

		// getGlyphImage always passes scale 100; the scale is also part of the cache key.
		tmp = Game.scaleImage(Image.createRGBImage(dataBitmap, gw, gh, true), scale);
		imageCache.put(colorString, tmp);

		return tmp;
	}
	
	/**
	 * Glyph set used by drawGlyph, drawTextWithColors and the glyph-mode layout code.
	 */
	public static int currentGlyphSet = 0;

}
