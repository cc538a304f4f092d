/*
 * Draws the game's screens and widgets (panels, tab strips, item grids, gauges, digit strings,
 * menus and animated text) with static helpers that share one GameCanvas and a set of static
 * fields. Most screens are built from a few primitives: setOrigin turns an anchor into a top-left
 * corner that callers read right away from originX/originY, and drawPanel, drawInsetPanelStyled
 * and drawBevelPanel build framed boxes from nested rectangles and mirrored corner images. The
 * text animations keep their progress in static fields (lastText/textLines/scroll*, list*,
 * lastTitle/title*, slideTick), so each one follows a single string at a time and restarts when
 * the string or box size changes. Helpers that narrow the clip call resetClip afterwards, which
 * restores the full 240 by 320 area on Game.graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiRenderer {
    /**
     * Shared canvas used for every composite draw call. It is captured once from Game.canvas when
     * the class initialises, so Game.canvas must already be set by then.
     */
    public static GameCanvas canvas = Game.canvas;
    /**
     * Evaluates to 176. It is the width of the centred content panel that most menu screens use as
     * their horizontal reference.
     */
    public static final int contentWidth = Math.min(176, 240);
    /**
     * (240 - 176) / 2 = 32, the left edge of the centred panel. Most layouts below offset from
     * this value.
     */
    public static final int panelX = (240 - contentWidth) / 2;
    /**
     * 32 + 176 = 208, the right edge of the centred panel.
     */
    public static final int panelRightX = panelX + contentWidth;
    public static int bgColor = 16439205;
    /**
     * The bar is twice the small font height plus 12 when that sum exceeds 54, and 49 otherwise.
     * For example, a 20 px font gives 52, which is not above 54, so the result is 49. A 22 px font
     * gives 56.
     */
    public static final int barHeight = GameCanvas.smallFont.getHeight() * 2 + 12 > 54 ? GameCanvas.smallFont.getHeight() * 2 + 12 : 49;
    private static final int[] tabPalette = new int[] { 2957568, 16438944, 5379080, 16438944 };
    public static int menuTop = 61;
    public static int buttonWidth = 21;
    public static int dialogY = 137;
    public static int[] shadowColors = new int[] { 9276018, 9184772, 0 };
    public static int iconBaseX = 33;
    /**
     * Copy of the string that drawTextInBox is showing. A different string resets the scroll state
     * below.
     */
    public static String lastText;
    /**
     * Lines from wrapping lastText at '|' and at the box width. drawTextInBox shows them one at a
     * time.
     */
    public static String[] textLines;
    /**
     * Pixel distance that can be set from outside. drawTextInBox itself steps by a fixed 2 px.
     */
    public static int scrollStep = 0;
    /**
     * Frames the current line has rested while aligned. At 15 the vertical scroll starts.
     */
    public static int scrollRepeat = 0;
    /**
     * Total scroll distance, which is box height times line count. scrollPos wraps modulo this
     * value.
     */
    public static int scrollLimit = 0;
    /**
     * Current vertical pixel offset into the stacked lines of drawTextInBox.
     */
    public static int scrollPos = 0;
    /**
     * First line index of the page that drawPagedText is showing.
     */
    private static int listOffset = 0;
    /**
     * Frames left before the current page starts scrolling. It is reset to 15 whenever a page
     * settles.
     */
    private static int listFrames = 0;
    /**
     * Row count, width and text that drawPagedText last wrapped. A change in any of them rebuilds
     * listLines and restarts paging.
     */
    private static int listRows = 0;
    private static int listCols = 0;
    private static int listPixel = 0;
    private static String listText = "";
    private static String[] listLines;
    /**
     * String that drawScrollingText is scrolling. titleTick and titleWrap belong to it.
     */
    public static String lastTitle = "";
    public static int titleTick = 0;
    public static int titleWrap = 0;
    /**
     * Labels for the four cells of the choice box, indexed by the cell number passed to
     * drawChoiceCell.
     */
    private static final String[] tabNames = new String[] { "状态", "装备", "行囊", "任务" };
    /**
     * Titles for the panel tab strip, indexed by the tab byte given to drawTabStrip.
     */
    public static final String[] menuTabs = new String[] { "状态", "装备", "商店", "任务", "系统", "行囊", "提示", "技能" };
    private static final int[] panelColors = new int[] { 5188105, 16777215, 13138433 };
    private static final int[] buttonColors = new int[] { 16777215, 7012610 };
    /**
     * Button captions indexed by the action byte. drawTradeDialog uses 9, 10 and 1, and
     * drawStatChanges uses 11.
     */
    private static final String[] actionLabels = new String[] { "确认", "取消", "返回", "发送", "点播", "技能", "替换", "卸下", "查看", "购买", "出售", "装备", "选择", "出阵", "休息", "继续", "挑战" };
    /**
     * Cached 24 by 24 pixel block (576 entries) of a single ARGB value. drawTranslucentRect tiles
     * it and rebuilds it only when the colour changes.
     */
    public static int[] bgTile;
    private static final int[] plainFill = new int[] { 3484416, 5456896 };
    private static final int[] barColors = new int[] { 14805950, 5201468, 11255407 };
    private static final int[] highlightColors = new int[] { 12870915, 16770660 };
    private static final int[] lightColors = new int[] { 10324796, 16373382 };
    private static int[] innerFrameColors = new int[] { 526088, 1643800, 2498339 };
    public static final int[] buttonFrame = new int[] { 16746496, 16777153 };
    /**
     * Output of setOrigin: the top-left corner for the last anchor it resolved. Readers must copy
     * it before the next setOrigin call overwrites it.
     */
    public static int originX = 0;
    public static int originY = 0;
    private static final int[] tabPaintA = new int[] { 5188105, 16373382, 13940120, 10324796 };
    private static final int[] tabPaintB = new int[] { 5188105, 16373382, 13940120, 16767644 };
    private static final int[] tableColors = new int[] { 16774765, 5511685, 5511685, 5511685, 5511685, 11571274 };
    /**
     * Fill colours for drawGaugeBar. The outer index is the gauge type (0 to 2), and each row
     * holds one colour per fill line, four lines in all.
     */
    private static final int[][] barPalettes = new int[][] { { 12332062, 12332062, 10227200, 10227200 }, { 1618369, 1618369, 36252, 228232 }, { 7680713, 7680713, 5708199, 3677019 } };
    public static final int[] markerColors = new int[] { 12870915, 1575178 };
    /**
     * Frame counter shared by every drawArrows call. It drives the one-pixel nudge of the arrows.
     */
    private static int slideTick = 0;
    /**
     * Display names indexed by a hero's type, which is also the column index into the portrait
     * strip.
     */
    public static final String[] characterNames = new String[] { "端木袭", "叶媚儿", "陆小凤" };
    /**
     * Animated hero figures indexed by hero type. These must be filled in before drawEquipSlots
     * runs, because it positions, draws and advances them.
     */
    public static Sprite[] heroSprites;
    public static final String[] statNames = new String[] { "低攻", "高攻", "生命", "精气", "防御", "暴击", "闪避" };
    public static int statBoxColor = 6560544;
    public static int rowSize = 18;
    public static int[] shadowColorsAlt = new int[] { 75295, 10347609 };
    public static int highlightColor = 1575178;
    private static final int[] titleColors = new int[] { 16510118, 10292736, 16774766 };
    static final int[] labelColors = new int[] { 16753701, 4859137 };
    private static final int[] statLabelColors = new int[] { 16767644, 1519154 };
    private static final int[] headerColors = new int[] { 9310208, 16767644 };
    private static final int[] selectedColors = new int[] { 9310208, 16767644 };
    public static final int[] normalColors = new int[] { 1458246, 16753701 };
    private static final int[] listColors = new int[] { 15524267, 341352 };
    static final int[] tabColors2 = new int[] { 75295, 10347609, 1575178 };
    private static final int[] frameColors = new int[] { 12870915, 1575178 };
    private static int[] gradientA = new int[] { 5378825, 16768411, 15638801 };
    private static int[] gradientB = new int[] { 16510117, 11827200, 16237927 };
    private static final int[] accentColors = new int[] { 469815, 2706003 };
    private static final int[] cardColorsA = new int[] { 1771266, 16755200, 5255977 };
    private static final int[] cardColorsB = new int[] { 1771266, 16709741, 5255977 };
    private static final int[] pairColorsA = new int[] { 407581, 8572747 };
    private static final int[] pairColorsB = new int[] { 15466403, 10777600 };
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static String pendingText = "";
    public static int pendingValue = 0;
    public static String pendingTitle = "";
    public static boolean flagC = false;
    public static String pendingMessage = "";
    public static int pendingCount = 0;
    public static boolean flagD = false;
    public static boolean flagE = false;
    public static boolean flagF = false;

    public static void drawScreen(Graphics paramGraphics) {
        // Draws the current stage and advances its actors by one step.
        drawScene(paramGraphics, Game.stage);
    }

    public static void drawScene(Graphics g, StageScene scene) {
        drawSceneIfReady(g, scene, true);
    }

    public static void drawSceneIfReady(Graphics g, StageScene scene, boolean advance) {
        // A scene whose resources or animation masks are not loaded yet is skipped silently, so
        // callers may draw before loading finishes.
        if (scene == null || scene.resources == null || scene.animMasks == null) {
            return;
        }
        // With advance false, the last frame is redrawn without moving the actors. This lets a
        // frozen background sit under overlays.
        if (advance) {
            scene.updateActors();
        }
        scene.renderFrame(g);
    }

    public static void drawDialogBox(Graphics g, String title) {
        // Places the box 26 px above the bottom bar. For example, with barHeight 49 this gives 320
        // - 49 - 26 = 245.
        int y = 320 - barHeight - 25 - 1;
        // Narrow ideographs get the 75 px box and wider fonts get 95 px, so the title still fits.
        int width = GameCanvas.ideographWidth < 18 ? 75 : 95;
        int[] colors = new int[] { 3086336, 16427294, 9195533, 3086336, 3496029 };
        // The nested rectangles are 28 px tall but clipped to 24 px, which hides their bottom
        // edge. The two lines drawn at y+24 and y+25 then close the box off.
        GameCanvas.saveClip(g, 0, y, width, 24);
        canvas.drawNestedRects(g, 0, y, width, 28, true, colors);
        // The clip is restored before the closing lines so they are not cut off.
        resetClip();
        drawHLine(g, 1, y + 25 - 1, width - 2, colors[1]);
        drawHLine(g, 1, y + 25, width - 2, colors[0]);
        Image image = Game.loadImage("/ui_21.png");
        // The same corner image is drawn mirrored at the left edge and unmirrored right-anchored
        // at x = width, framing both ends of the title box.
        canvas.drawImage(image, GameCanvas.combineFlags(true, false), 0, y - 4, 0);
        canvas.drawImage(image, 0, 0 + width, y - 4, 0x8 | 0x10);
        int[] textColors = new int[] { 16753701, 5056518 };
        canvas.drawStrokedText(g, title, 0 + width / 2, y + 12 + 2, 0x2 | 0x1, textColors);
        // The bottom bar is drawn last, so it overlaps the lower edge of the title box.
        drawBottomBar(g);
    }

    public static void drawBeveledFrame(Graphics g, int color, int corner, int x, int y, int width, int height) {
        // Width and height become the offsets of the far edges. This makes the outline cover
        // exactly width by height pixels.
        width--;
        height--;
        g.setColor(color);
        // Each straight edge stops corner+1 px short of the corners, and the four diagonal lines
        // below bridge the gaps. With corner 0, each corner is cut by a one-pixel diagonal step.
        g.drawLine(x + (corner + 1), y, x + width - (corner + 1), y);
        g.drawLine(x + (corner + 1), y + height, x + width - (corner + 1), y + height);
        g.drawLine(x, y + (corner + 1), x, y + height - (corner + 1));
        g.drawLine(x + width, y + (corner + 1), x + width, y + height - (corner + 1));
        g.drawLine(x + (corner + 1), y, x, y + (corner + 1));
        g.drawLine(x + width - (corner + 1), y, x + width, y + (corner + 1));
        g.drawLine(x, y + height - (corner + 1), x + (corner + 1), y + height);
        g.drawLine(x + width, y + height - (corner + 1), x + width - (corner + 1), y + height);
    }

    public static void drawGradientFrame(Graphics g, int[] colors, boolean fill, int x, int y, int width, int height) {
        // The number of rings equals the number of colours, and each ring is inset one pixel
        // further. For example, 3 colours on a 20 px wide box give a fill starting at x+2 that is
        // 16 px wide.
        int count = colors.length;
        if (fill) {
            // The fill uses the innermost ring's colour and covers only the area inside that ring.
            g.setColor(colors[count - 1]);
            g.fillRect(x + count - 1, y + count - 1, width - 2 * (count - 1), height - 2 * (count - 1));
        }
        for (int i = 0; i < count; i++) {
            drawBorderedRect(g, colors[i], x + i, y + i, width - 2 * i, height - 2 * i);
        }
    }

    public static void drawBorderedRect(Graphics g, int color, int x, int y, int width, int height) {
        // Drawing the corner-1 and corner-0 outlines together gives a solid two-step rounded
        // corner. The edges overlap and the two diagonals sit side by side.
        drawBeveledFrame(g, color, 1, x, y, width, height);
        drawBeveledFrame(g, color, 0, x, y, width, height);
    }

    public static void drawBottomBar(Graphics g) {
        // The bar sits flush with the bottom of the 320 px area and spans the full 240 px width.
        int y = 320 - barHeight;
        int height = barHeight;
        canvas.drawBorder(g, 0, y, 240, height, 1, 5188105);
        int[] colors = new int[] { 5056518, 16373382, 13940120, 16767644, 13940120, 10324796 };
        canvas.drawNestedRects(g, 0, y, 240, height, true, colors);
        drawCornerImages(g, Game.loadImage("/ui_22.png"), 0, y, 240, height);
    }

    public static void resetClip() {
        // The clip is reset on Game.graphics, not on any Graphics a caller passed in.
        GameCanvas.saveClip(Game.graphics, 0, 0, 240, 320);
    }

    public static void drawTextInBox(Graphics g, String text, int x, int y, int width, int height, int color, int[] colors, boolean plain) {
        if (text == null) {
            return;
        }
        // An even height keeps scrollPos, which moves 2 px per step, landing exactly on each
        // multiple of height. Those multiples are where the resting branch below is taken.
        if (height % 2 == 1) {
            height--;
        }
        g.setClip(x, y, width, height);
        // Only a new string resets the state, so calling this every frame with the same text
        // continues the animation.
        if (!text.equals(lastText)) {
            lastText = new String(text);
            // '|' forces a line break, and longer lines are split to the box width.
            textLines = GameUtils.wrapLinesBy(lastText, '|', width);
            scrollPos = 0;
            scrollRepeat = 0;
            // For example, a 16 px box with 3 lines gives scrollLimit 48.
            scrollLimit = height * textLines.length;
        }
        // When scrollPos is an exact multiple of height, one line rests centred in the box. Any
        // other value means a transition is in progress.
        if (scrollPos % height == 0) {
            g.setColor(color);
            int line = scrollPos / height;
            if (plain) {
                canvas.drawPlainText(g, textLines[line], x + width / 2, y + height / 2, 3);
            } else {
                canvas.drawStrokedText(g, textLines[line], x + width / 2, y + height / 2, 3, colors);
            }
            scrollRepeat++;
            // hold each line for a while before scrolling on
            if (scrollRepeat >= 15 && textLines.length > 1) {
                // A single-line text never leaves this resting branch, because it only starts
                // moving when there is more than one line.
                scrollPos += 2;
                scrollPos %= scrollLimit;
                scrollRepeat = 0;
            }
        } else {
            // Mid-transition: the current line rises by shift while the next one follows a full
            // box height below it. For example, with height 16, 3 lines and scrollPos 34, shift is
            // 2, current is 2 and next wraps to 0.
            int shift = scrollPos % height;
            int current = scrollPos / height;
            int next = current >= textLines.length - 1 ? 0 : current + 1;
            g.setColor(color);
            if (plain) {
                canvas.drawPlainText(g, textLines[current], x + width / 2, y + height / 2 - shift, 3);
                canvas.drawPlainText(g, textLines[next], x + width / 2, y + height / 2 - shift + height, 3);
            } else {
                canvas.drawStrokedText(g, textLines[current], x + width / 2, y + height / 2 - shift, 3, colors);
                canvas.drawStrokedText(g, textLines[next], x + width / 2, y + height / 2 - shift + height, 3, colors);
            }
            scrollPos += 2;
            scrollPos %= scrollLimit;
        }
        // Ends the clip that was set to the box at the start.
        resetClip();
    }

    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor, int rows) {
        // Passing a single colour taken from g's current colour selects the plain-text path in
        // drawPagedText. Callers must therefore set the colour beforehand.
        drawPagedText(g, text, x, y, width, anchor, rows, new int[] { g.getColor() });
    }

    public static void drawPagedText(Graphics g, String text, int x, int y, int width, int anchor, int rows, int[] colors) {
        if (text != null && text.length() != 0) {
            // Changing the row count, width or text rewraps the text and starts again at the first
            // page with a 15-frame hold.
            if (listRows != rows || listCols != width || !text.equals(listText)) {
                listText = text;
                listLines = GameUtils.wrapLinesBy(listText, '|', width);
                listRows = rows;
                listCols = width;
                listOffset = 0;
                listPixel = 0;
                listFrames = 15;
            }
            // The visible area is rows lines of fontHeight each. The scroll phase below moves
            // through exactly this distance per page.
            int height = rows * GameCanvas.fontHeight;
            setOrigin(x, y, width, height, anchor);
            int left = originX;
            int top = originY;
            // Clips to a full-width band of the text's height, so lines that scroll outside the
            // band are cut off.
            GameCanvas.saveClip(g, 0, top, 240, height);
            // When all lines fit, they are drawn without paging. Each line is also centred in its
            // row by half the gap between fontHeight and lineHeight.
            if (rows >= listLines.length) {
                for (int i = 0; i < rows && i + listOffset < listLines.length; i++) {
                    // A single colour means plain text. More colours go to stroked text, which
                    // uses the whole array.
                    if (colors.length == 1) {
                        canvas.drawPlainText(g, listLines[i + listOffset], left, top + (GameCanvas.fontHeight - GameCanvas.lineHeight) / 2 + i * GameCanvas.fontHeight, 0);
                    } else {
                        canvas.drawStrokedText(g, listLines[i + listOffset], left, top + (GameCanvas.fontHeight - GameCanvas.lineHeight) / 2 + i * GameCanvas.fontHeight, 0, colors);
                    }
                }
            } else if (listFrames > 0) {
                for (int i = 0; i < rows && i + listOffset < listLines.length; i++) {
                    if (colors.length == 1) {
                        canvas.drawPlainText(g, listLines[i + listOffset], left, top + i * GameCanvas.fontHeight, 0);
                    } else {
                        canvas.drawStrokedText(g, listLines[i + listOffset], left, top + i * GameCanvas.fontHeight, 0, colors);
                    }
                }
                listFrames--;
            } else {
                // scroll the current page up and the next one in
                for (int i = 0; i < rows * 2 && i + listOffset < listLines.length; i++) {
                    if (colors.length == 1) {
                        canvas.drawPlainText(g, listLines[i + listOffset], left, top - listPixel + i * GameCanvas.fontHeight, 0);
                    } else {
                        canvas.drawStrokedText(g, listLines[i + listOffset], left, top - listPixel + i * GameCanvas.fontHeight, 0, colors);
                    }
                }
                listPixel += 2;
                // The page finishes after moving height pixels. For example, with 2 rows at
                // fontHeight 16 the move is 32 px, taking 16 frames at 2 px each.
                if (listPixel >= height) {
                    listOffset += rows;
                    // With 5 lines and 2 rows, the offset runs 0, 2, 4 and then wraps to 0,
                    // because 6 is past the end.
                    if (listOffset >= listLines.length) {
                        listOffset = 0;
                    }
                    listFrames = 15;
                    listPixel = 0;
                }
            }
            resetClip();
        }
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int[] colors) {
        // Any string other than the one last shown restarts the marquee. titleWrap is the text
        // width plus 10 px of spacing.
        if (lastTitle != text) {
            lastTitle = text;
            titleTick = 0;
            titleWrap = GameUtils.measureTextWidth(text) + 10;
        }
        GameCanvas.saveClip(g, x, y, width, height);
        // For the first 10 ticks the text stays at x. After that it moves left by one pixel per
        // tick. For example, a 50 px text wraps at 60, so tick 59 draws at x - 49 and the next
        // tick starts over at x.
        canvas.drawStrokedText(g, text, (titleTick < 10 ? 0 : 10 - titleTick) + x, y + height / 2, 2 | 4, colors);
        titleTick++;
        titleTick %= titleWrap;
        resetClip();
    }

    public static void drawHLine(Graphics g, int x, int y, int length, int color) {
        g.setColor(color);
        // The length counts pixels including both ends, so a length of 1 plots a single point.
        g.drawLine(x, y, x + length - 1, y);
    }

    public static void drawVLine(Graphics g, int x, int y, int length, int color) {
        g.setColor(color);
        g.drawLine(x, y, x, y + length - 1);
    }

    public static void animateChoiceBox(Graphics g, int x, int y, boolean opening) {
        // Blocks the caller for 7 frames. Each frame redraws the scene, draws the choice box at
        // that frame with no cell selected, and pushes the result to the screen. Closing plays the
        // same frames in reverse.
        if (opening) {
            for (int frame = 0; frame <= 6; frame++) {
                drawScreen(g);
                drawChoiceBox(g, -1, frame);
                GameUi.refreshScreen();
            }
        } else {
            for (int frame = 6; frame >= 0; frame--) {
                drawScreen(g);
                drawChoiceBox(g, -1, frame);
                GameUi.refreshScreen();
            }
        }
    }

    public static void drawStatusMenu(Graphics g, int x, int y, int selected) {
        // Frame 100 falls into the final fully open layout of drawChoiceBox.
        drawChoiceBox(g, selected, 100);
    }

    public static void drawChoiceBox(Graphics g, int selected, int frame) {
        // The four cells are centred vertically on y 231.
        int centerY = 320 - 89;
        int cellHeight = 18;
        int slideWidth = 58;
        int gap;
        int x;
        int y;
        // Frames 0 to 3 slide the box in from the right edge by 58 px in quarter steps. For
        // example, frame 2 gives x = 240 - 29 = 211.
        if (frame < 4) {
            gap = 3;
            int total = (cellHeight + gap) * 4 - gap;
            x = 240 - slideWidth * frame / 4;
            y = centerY - total / 2;
        } else if (frame < 6) {
            gap = 3 + (frame - 4) * 2;
            int total = (cellHeight + gap) * 4 - gap;
            x = 240 - slideWidth;
            y = centerY - total / 2;
        } else {
            // Frame 6 and later use the final 7 px gap. The total height is 25 * 4 - 7 = 93, so y
            // = 231 - 46 = 185.
            gap = 7;
            int total = (cellHeight + gap) * 4 - gap;
            x = 240 - slideWidth;
            y = centerY - total / 2;
        }
        drawChoiceGrid(g, x, y, selected, gap);
    }

    public static void drawChoiceGrid(Graphics g, int x, int y, int selected, int gap) {
        // Each cell is 18 px tall plus the gap. The overall height leaves out the gap after the
        // last cell.
        int step = 18 + gap;
        int height = step * 4 - gap;
        Image image = Game.loadImage("/ui_2.png");
        // The same image caps the top right (mirrored) and the bottom left (flipped). The
        // three-colour vertical lines then join these caps down each side.
        canvas.drawImage(image, GameCanvas.combineFlags(true, false), x + 54 + 3, y, 0x20 | 0x8);
        canvas.drawImage(image, GameCanvas.combineFlags(false, true), x - 2, y + height, 0x10 | 0x4);
        drawVLine(g, x + 54, y, height - 9, 7421953);
        drawVLine(g, x + 54 + 1, y, height - 9, 16692579);
        drawVLine(g, x + 54 + 2, y, height - 9, 2888705);
        drawVLine(g, x + 54 + 2, y + height - 9, 1, 2888705);
        drawVLine(g, x - 2, y + 9, height - 9, 2888705);
        drawVLine(g, x - 1, y + 9, height - 9, 16692579);
        drawVLine(g, x, y + 9, height - 9, 7421953);
        drawVLine(g, x - 1, y + 8, 1, 2888705);
        // Cells are drawn after the side lines, so they cover the inner edge of the frame.
        for (int i = 0; i < 4; i++) {
            drawChoiceCell(g, x, y + step * i, i, selected == i);
        }
    }

    public static void drawChoiceCell(Graphics g, int x, int y, int index, boolean selected) {
        // The selected cell extends 3 px further left and 6 px wider, so it stands out from the
        // column.
        int left = x - (selected ? 3 : 0);
        drawBevelPanel(g, left, y, 55 + (selected ? 6 : 0), 0, selected);
        Image image = Game.loadImage("/ui_13.png");
        // The icon image holds four equal rows, one per cell index, and the row is picked by
        // index.
        int iconHeight = image.getHeight() / 4;
        canvas.drawImageRegion(image, 0, index * iconHeight, image.getWidth(), iconHeight, 0, left, y - 1, 0);
        int[] activeText = new int[] { 8194304, 16768668 };
        int[] idleText = new int[] { 1065538, 16754466 };
        canvas.drawOutlinedText(g, tabNames[index], x + 22, y + 2, 0, selected ? activeText : idleText, true);
    }

    public static void drawPanelBackground(Graphics g, byte tab, byte leftAction, byte rightAction) {
        // A negative tab skips the tab strip. Only values below -1 also switch to the plain box
        // without the top offset and decorations.
        if (tab >= 0) {
            drawTabStrip(g, tab);
        }
        int offset = 20;
        if (tab < -1) {
            offset = 0;
        }
        if (offset != 0) {
            Image image = Game.loadImage("/ui_6.png");
            // Repeats the strip image from panelX + 7 until it covers 166 px, with each copy
            // bottom-anchored at y 257.
            for (int i = 0; i * image.getWidth() < 166; i++) {
                canvas.drawImage(image, 0, panelX + 7 + i * image.getWidth(), 257, 0x4 | 0x20);
            }
            Image bottom = Game.loadImage("/ui_3.png");
            canvas.drawImage(bottom, 0, 120, 240, 0x1 | 0x20);
        } else {
            canvas.drawBox(g, panelX, 56 + offset, contentWidth, 208 - offset, true, 10324796);
        }
        int[] frame = new int[] { 3086336, 16373382, 7685120 };
        int[] clippedFrame = new int[] { 3086336, 16373382, 7685120, 16756224, 13803340, 16373382, 13138433 };
        if (offset == 0) {
            canvas.drawNestedRects(g, panelX, 56, contentWidth, 208, false, frame);
        } else {
            // The frame is drawn 3 px above the clip, so its top rings are hidden and the panel
            // joins the tab strip above it.
            GameCanvas.saveClip(g, panelX, 56 + offset, contentWidth, 208 - offset);
            canvas.drawNestedRects(g, panelX, 56 + offset - 3, contentWidth, 208 - offset + 3, false, clippedFrame);
            resetClip();
        }
        // The two action buttons go at the bottom edge of the panel, at y 264.
        drawHintKeys(g, leftAction, rightAction);
    }

    public static void drawTabStrip(Graphics g, byte tab) {
        int[] lineColors = new int[] { 16767644, 3086336, 13803340, 7685120, 16756224 };
        int[] textColors = new int[] { 1458246, 16767644 };
        Image image = Game.loadImage("/ui_2.png");
        int height = image.getHeight();
        int width = image.getWidth();
        // A filled box under the strip, inset 35 px on each side.
        canvas.drawBox(g, panelX + 35, 62, contentWidth - 70, height - 6, true, 3496029);
        // Five horizontal colour lines form the strip's top band between the two corner images.
        for (int i = 0; i < lineColors.length; i++) {
            drawHLine(g, panelX + width - 1, 57 + i, contentWidth - width * 2 + 2, lineColors[i]);
        }
        canvas.drawImage(image, 0, panelX, 56, 0);
        // The same corner image is drawn mirrored and right-anchored at the panel's right edge.
        canvas.drawImage(image, GameCanvas.combineFlags(true, false), panelX + contentWidth, 56, 0x10 | 0x8);
        // The tab title is centred on the screen just below the strip image.
        canvas.drawTextWithColors(g, menuTabs[tab], 240 / 2, 56 + height + 1, 0x1 | 0x20, textColors);
    }

    public static void drawActionButtons(Graphics g, byte leftAction, byte rightAction, int x, int y, int width) {
        // Publishes both button positions to GameCanvas before drawing. The right button position
        // is width - 50 from x, and buttonY is 30 px above y.
        GameCanvas.leftButtonX = x;
        GameCanvas.rightButtonX = x + width - 50;
        GameCanvas.buttonY = y - 30;
        // Anchor 36 is BOTTOM|LEFT for the left button, and 40 is BOTTOM|RIGHT at x + width for
        // the right one.
        drawActionButton(g, leftAction, x, y, 36);
        drawActionButton(g, rightAction, x + width, y, 40);
    }

    public static void drawActionButton(Graphics g, byte action, int x, int y, int anchor) {
        // A negative action means there is no button on that side.
        if (action < 0) {
            return;
        }
        // Buttons are 34 by 17 px. The caption is centred at (17, 9) inside the button.
        setOrigin(x, y, 34, 17, anchor);
        int left = originX;
        int top = originY;
        canvas.drawNestedRects(g, left, top, 34, 17, true, panelColors);
        canvas.drawTextWithColors(g, actionLabels[action], left + 17, top + 8 + 1, 0x2 | 0x1, buttonColors);
    }

    public static void drawHintKeys(Graphics g, byte leftAction, byte rightAction) {
        // Puts the buttons at the bottom of the centred panel, at y 264 and 176 px wide.
        drawActionButtons(g, leftAction, rightAction, panelX, 264, contentWidth);
    }

    public static void drawSoftkeys(Graphics g, byte leftAction, byte rightAction) {
        // Puts the buttons at the bottom corners of the full 240 by 320 area.
        drawActionButtons(g, leftAction, rightAction, 0, 320, 240);
    }

    public static void drawTranslucentRect(Graphics g, int x, int y, int width, int height, int argb) {
        // The cache is rebuilt only when its first pixel differs from argb, so repeated calls with
        // the same colour reuse the 576-entry array.
        if (bgTile == null || bgTile[0] != argb) {
            bgTile = new int[576];
            for (int i = 0; i < bgTile.length; i++) {
                bgTile[i] = argb;
            }
        }
        GameCanvas.saveClip(g, x, y, width, height);
        // Uses one extra tile column and row to cover remainders, and the last tile is trimmed
        // with Math.min. For example, a width of 50 gives 3 columns of 24, 24 and 2 px.
        int cols = width / 24 + 1;
        int rows = height / 24 + 1;
        // translucency off in the settings falls back to a solid fill
        if (GameUi.settings[1] == 0) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    canvas.drawRgb(bgTile, x + col * 24, y + row * 24, Math.min(24, width - col * 24), Math.min(24, height - row * 24), true);
                }
            }
        } else {
            // Solid fallback: the alpha byte is dropped and only the RGB part is used.
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, width, height);
        }
        resetClip();
    }

    public static void drawScrollBar(Graphics g, int position, int count, int x, int y, int height) {
        // Passing visible -1 keeps the fixed 20 px thumb.
        drawScrollTrack(g, position, count, -1, x, y, height, false);
    }

    public static void drawScrollBarDark(Graphics g, int position, int count, int x, int y, int height) {
        drawScrollTrack(g, position, count, -1, x, y, height, true);
    }

    public static void drawScrollTrack(Graphics g, int position, int count, int visible, int x, int y, int height, boolean dark) {
        Image image = Game.loadImage("/ui_12.png");
        image.getWidth();
        // The light style uses a shaded box and the dark style a single-colour box, both 10 px
        // wide.
        if (!dark) {
            canvas.drawShadedBox(g, x, y, 10, height, plainFill, true);
        } else {
            canvas.drawBox(g, x, y, 10, height, true, 7971);
        }
        // The end-cap image is drawn at the top and again flipped at the bottom, both centred on
        // the track.
        canvas.drawImage(image, GameCanvas.combineFlags(false, false), x + 5, y + 1, 0x1 | 0x10);
        canvas.drawImage(image, GameCanvas.combineFlags(false, true), x + 5, y + height - 1, 0x20 | 0x1);
        // Zero or one position needs no thumb, so only the empty track is drawn.
        if (count <= 1) {
            return;
        }
        int clamped = GameUtils.clampToBounds(position, 0, count - 1);
        int thumbHeight = 20;
        if (visible > 0) {
            // A positive visible count sizes the thumb to the visible share of the 14-px-shortened
            // track.
            thumbHeight = (height - 14) * visible / count;
        }
        int[] lightThumb = new int[] { 10324796, 16767644, 10324796 };
        int[] darkThumb = new int[] { 3496029, 5800841, 3496029 };
        int thumbX = x + 1;
        // The thumb moves linearly between the caps. For example, height 100, count 5 and position
        // 2 give 7 + 2 * 66 / 4 = 40 px below y.
        int thumbY = y + 7 + clamped * (height - 14 - thumbHeight) / (count - 1);
        canvas.drawShadedBox(g, thumbX, thumbY, 8, thumbHeight, dark ? darkThumb : lightThumb, true);
    }

    public static void drawInventory(Graphics g, int rows, int cols, int tab, int scroll, int cursor, UnitData[] items, int phase, UnitData selected) {
        int x = panelX + 9;
        // Fixed inventory layout: outer panel, category tabs on the left, item grid in the middle
        // and gold total at the bottom.
        drawPanel(g, x, 82, 158, 164, 0);
        // The tabs are shown as focused whenever a grid cursor exists (cursor > -1).
        drawSideTabs(g, new String[] { "\u88c5\u5907", "\u836f\u54c1", "\u5176\u4ed6", "\u793c\u5305" }, tab, cursor > -1, false,
                true, 20);
        canvas.drawBox(g, panelX + 58, 100, 76, 102, true, 10324796);
        // Draws the grid with count badges, a scroll bar 1 px to the right, default 20 px cells
        // and tooltips.
        drawItemGrid(g, panelX + 50, 93, items, true, scroll, cursor, true, 1, rows, cols, -1, -1, phase, true, (byte) 0);
        int barX = panelX + 49;
        drawBevelPanel(g, barX, 216, 100, 0, false);
        Image coin = Game.loadImage("/ui_18.png");
        canvas.drawImage(coin, 0, barX + 10, 218, 0);
        canvas.drawFrameBox(g, barX + 31, 218, 55, 14, 10324796, true);
        // The gold amount is centred in the 55 px box.
        drawNumber(g, "" + Game.playerState.getGold(), barX + 31 + 27, 225, 0x2 | 0x1);
    }

    public static void drawItemGrid(Graphics g, int x, int y, UnitData[] items, boolean showCount, int scroll, int cursor,
            boolean showScrollBar, int barGap, int rows, int cols, int cellWidth, int cellHeight, int phase,
            boolean showTooltip, byte mode) {
        // A null item array counts as -1 items, so no index is in range and every cell is drawn
        // empty.
        int count = -1;
        if (items != null) {
            count = items.length;
        }
        if (cellWidth == -1) {
            cellWidth = 20;
        }
        if (cellHeight == -1) {
            cellHeight = 20;
        }
        // The background box is only drawn for true multi-row, multi-column grids with small
        // cells. It is inset 4 px and shortened by 10 px.
        if (rows > 1 && cols > 1 && cellWidth < 22 && cellHeight < 22) {
            g.setColor(10324796);
            canvas.drawBox(g, x + 4, y + 4, cols * cellWidth - 10, rows * cellHeight - 10, true, 10324796);
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int cell = row * cols + col;
                // scroll is measured in whole rows. For example, with 4 columns, scroll 2 and cell
                // 5, the index is 13.
                int index = cell + scroll * cols;
                UnitData item;
                if (index >= 0 && index < count && items != null && items[index] != null) {
                    item = items[index];
                } else {
                    item = null;
                }
                // cursor is an absolute item index, so it is mapped into visible cells by
                // subtracting the scrolled rows. Only the matching cell gets the animated border.
                if (cursor >= 0 && cursor - scroll * cols == cell) {
                    drawItemSlot(g, x + col * cellWidth, y + row * cellHeight, item, phase);
                } else {
                    drawItemSlot(g, x + col * cellWidth, y + row * cellHeight, item, -1);
                }
                if (index < count) {
                    drawItemIcon(items[index], x + col * cellWidth + 2, y + row * cellHeight + 2, 0);
                }
                // The count badge shows turnOrder, anchored BOTTOM|RIGHT (40) in the cell's
                // bottom-right corner.
                if (item != null && showCount && item != null) {
                    drawSmallNumber(g, "" + item.turnOrder, x + col * cellWidth + 18, y + row * cellHeight + 18, 40);
                }
            }
        }
        if (showScrollBar) {
            // The scroll range is the number of rows beyond the visible ones. For example, 23
            // items in 4 columns need 6 rows, so 3 visible rows give a range of 3.
            drawScrollBar(g, scroll, Math.max(rows, (count + cols - 1) / cols) - rows, x + cols * cellWidth + barGap, y,
                    rows * cellHeight - 2);
        }
        if (showTooltip && cursor >= 0 && cursor < count) {
            // Visible row of the cursor. The tooltip opens downward (anchor 0) for rows in the
            // upper half when the row is above y 160, and otherwise opens upward with its bottom
            // at the row (anchor 36, BOTTOM|LEFT).
            int row = cursor / cols - scroll;
            if (row < rows / 2 && y + 18 * row < 160) {
                drawTooltip(g, items[cursor].name + "|" + items[cursor].desc, x - 4, y + cellHeight * row + 18,
                        115, 0, 2);
            } else {
                drawTooltip(g, items[cursor].name + "|" + items[cursor].desc, x - 4, y + cellHeight * row, 115,
                        36, 2);
            }
        }
        if (cursor >= 0) {
            // The marker image is drawn right-anchored at the cursor cell's lower-left area, using
            // the same scroll-adjusted row.
            g.drawImage(Game.loadImage("/ui_171.png"), x + cursor % cols * cellWidth + 5,
                    y + (cursor / cols - scroll) * cellHeight + 18 - 5, 0x8 | 0x10);
        }
    }

    public static void drawItemSlot(Graphics g, int x, int y, UnitData item, int phase) {
        int size = 18;
        // A slot is an 18 px square: a shaded outer frame one pixel larger on each side, then
        // nested dark rings inside.
        canvas.drawShadedBox(g, x - 1, y - 1, size + 2, size + 2, lightColors, false);
        canvas.drawNestedRects(g, x + 1, y + 1, size - 2, size - 2, true, innerFrameColors);
        // A negative phase skips the animated border, which callers use for slots that are not
        // selected.
        drawMarchingBorder(g, x, y, size, size, 4, buttonFrame, phase);
        if (item != null) {
            // The icon is inset 3 px inside the slot.
            drawItemIcon(item, x + 3, y + 3, 0);
        }
    }

    public static void drawItemIcon(UnitData item, int x, int y, int anchor) {
        // A null item draws nothing, so callers can pass empty slots directly.
        if (item == null) {
            return;
        }
        drawIcon(item.iconId, x, y, anchor);
    }

    public static void drawIcon(int iconId, int x, int y, int anchor) {
        // Negative icon ids mean no icon.
        if (iconId < 0) {
            return;
        }
        setOrigin(x, y, 12, 12, anchor);
        int left = originX;
        int top = originY;
        Image image = Game.loadImage("/ui_icon.png");
        // Icons are 12 by 12 px tiles stacked in one column. The id selects the row, so id 5
        // starts at y 60.
        canvas.drawImageRegion(image, 0 * 12, iconId * 12, 12, 12, 0, left, top, 0);
    }

    // animated dotted border that runs around the rectangle
    private static void drawMarchingBorder(Graphics g, int x, int y, int width, int height, int segment, int[] colors, int phase) {
        // A negative phase disables the effect.
        if (phase < 0) {
            return;
        }
        width--;
        height--;
        // Counts the outline pixels, with each corner counted once. For example, an 18 by 18 slot
        // becomes 17 by 17, which gives 68 steps and a 17-entry gradient when segment is 4.
        int perimeter = (width + height) * 2;
        int[] gradient = GameUtils.makeGradient(perimeter / segment, colors[0], colors[1], true);
        for (int i = 0; i < perimeter; i++) {
            // The gradient repeats around the outline, and adding phase shifts it along. Calling
            // with phase + 1 each frame makes the pattern move round the rectangle.
            drawBorderDot(g, x, y, width, height, i, gradient[(i + phase) % perimeter % gradient.length]);
        }
        g.drawImage(Game.loadImage("/ui_171.png"), x + 5, y + height - 5, 0x8 | 0x10);
    }

    private static void drawBorderDot(Graphics g, int x, int y, int width, int height, int step, int color) {
        // Steps walk the outline clockwise from the top-left: the top edge left to right, then the
        // right edge down, the bottom edge right to left, and the left edge up. For example, with
        // width and height 17, step 20 lands at (x + 17, y + 3).
        if (step < width) {
            x += step;
        } else if (step < width + height) {
            x += width;
            y += step - width;
        } else if (step < width + height + width) {
            x += width + width + height - step;
            y += height;
        } else {
            y += height + width + width + height - step;
        }
        g.setColor(color);
        g.drawLine(x, y, x, y);
    }

    private static void drawSideTabs(Graphics g, String[] labels, int selected, boolean focused, boolean unusedA,
            boolean unusedB, int unusedC) {
        int x = panelX + 17;
        // Unselected tabs are drawn first, 19 px apart from y 85.
        for (int i = 0; i < labels.length; i++) {
            int rowY = 85 + i * 19;
            if (i != selected) {
                drawBevelPanel(g, x, rowY, 39, 0, false);
                canvas.drawOutlinedText(g, labels[i], x + 19, rowY + 9, 3, normalColors, true);
            }
        }
        int[] frame = new int[] { 5188105, 16767644 };
        // The content box goes over the unselected tabs' right ends, and the selected tab is drawn
        // afterwards so it sits on top.
        canvas.drawShadedBox(g, panelX + 43, 86, 120, 154, frame, true);
        int selectedY = 85 + selected * 19;
        // The selected tab is pulled 6 px left when the grid has no focus, and 4 px left when it
        // has.
        drawBevelPanel(g, x - (!focused ? 6 : 4), selectedY, 39, 0, true);
        canvas.drawOutlinedText(g, labels[selected], x - (!focused ? 4 : 2) + 19, selectedY + 9, 3, selectedColors, true);
    }

    public static void drawSmallNumber(Graphics g, String text, int x, int y, int anchor) {
        Image image = Game.loadImage("/ui_58.png");
        int height = image.getHeight();
        // The glyph image holds 11 equal columns. Digits map to columns 0 to 9, and '/' and ':'
        // both map to column 10.
        int glyphWidth = image.getWidth() / 11;
        // The total width is the character count times the glyph width, so anchors align the whole
        // string.
        setOrigin(x, y, text.length() * glyphWidth, height, anchor);
        int top = originY;
        int penX = originX;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            // Characters outside the digits that have no mapping keep their raw offset from '0'.
            if (glyph < 0 || glyph > 9) {
                if (ch == '/') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == '-') {
                    glyph = 12;
                } else if (ch == ':') {
                    glyph = 10;
                }
            }
            // A space leaves a gap, because the pen still advances by one glyph width.
            if (ch != ' ') {
                canvas.drawImageRegion(image, glyphWidth * glyph, 0, glyphWidth, height, 0, penX, top, 0);
            }
            penX += glyphWidth;
        }
    }

    public static void drawNumber(Graphics g, String text, int x, int y, int anchor) {
        Image image = Game.loadImage("/UI_shuzi02.png");
        int height = image.getHeight();
        // This strip has 13 columns, and here ':' gets its own index, 13.
        int glyphWidth = image.getWidth() / 13;
        setOrigin(x, y, text.length() * glyphWidth, height, anchor);
        int top = originY;
        int penX = originX;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            if (glyph < 0 || glyph > 9) {
                if (ch == '/') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == '-') {
                    glyph = 12;
                } else if (ch == ':') {
                    glyph = 13;
                }
            }
            if (ch != ' ') {
                canvas.drawImageRegion(image, glyphWidth * glyph, 0, glyphWidth, height, 0, penX, top, 0);
            }
            penX += glyphWidth;
        }
    }

    public static void drawBarNumber(Graphics g, String text, int x, int y, int anchor) {
        // Same layout and character mapping as drawNumber, read from a different digit strip.
        Image image = Game.loadImage("/UI_shuzi01.png");
        int height = image.getHeight();
        int glyphWidth = image.getWidth() / 13;
        setOrigin(x, y, text.length() * glyphWidth, height, anchor);
        int top = originY;
        int penX = originX;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            if (glyph < 0 || glyph > 9) {
                if (ch == '/') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == '-') {
                    glyph = 12;
                } else if (ch == ':') {
                    glyph = 13;
                }
            }
            if (ch != ' ') {
                canvas.drawImageRegion(image, glyphWidth * glyph, 0, glyphWidth, height, 0, penX, top, 0);
            }
            penX += glyphWidth;
        }
    }

    public static void drawTinyNumber(Graphics g, String text, int x, int y, int anchor) {
        Image image = Game.loadImage("/ui_58.png");
        int height = image.getHeight();
        // Glyphs are a fixed 5 px wide here, not derived from the image width, and ':' maps to
        // index 13.
        setOrigin(x, y, text.length() * 5, height, anchor);
        int top = originY;
        int penX = originX;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            if (glyph < 0 || glyph > 9) {
                if (ch == '/') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == '-') {
                    glyph = 12;
                } else if (ch == ':') {
                    glyph = 13;
                }
            }
            if (ch != ' ') {
                canvas.drawImageRegion(image, 5 * glyph, 0, 5, height, 0, penX, top, 0);
            }
            penX += 5;
        }
    }

    // resolves the anchor into the top-left corner stored in originX/originY
    public static void setOrigin(int x, int y, int width, int height, int anchor) {
        // RIGHT takes precedence over HCENTER, and BOTTOM over VCENTER. For example, width 34,
        // height 17 and HCENTER|VCENTER give x - 17 and y - 8.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        originX = x;
        originY = y;
    }

    public static void drawBevelPanel(Graphics g, int x, int y, int width, int anchor, boolean dark) {
        Image image = Game.loadImage("/ui_4.png");
        // Bars are always 18 px tall, and only the width varies.
        setOrigin(x, y, width, 18, anchor);
        int left = originX;
        int top = originY;
        // The fill is inset 2 px at each end, where the end-cap images go. dark selects the first
        // palette.
        canvas.drawNestedRects(g, left + 2, top, width - 4, 18, true, dark ? tabPaintA : tabPaintB);
        canvas.drawImage(image, 0, left, top, 0);
        // Anchor 24 is TOP|RIGHT, so the mirrored cap ends exactly at left + width.
        canvas.drawImage(image, GameCanvas.combineFlags(true, false), left + width, top, 24);
    }

    public static void drawGaugeBar(Graphics g, byte type, int value, int max, int x, int y, int width, int anchor) {
        setOrigin(x, y, width, 7, anchor);
        int left = originX;
        int top = originY;
        int inner = width - 2;
        int fill;
        // A zero maximum shows a 1 px stub, which avoids dividing by zero.
        if (max == 0) {
            fill = 1;
        } else {
            // Fill width scales to the inner width. For example, width 43 with 50 out of 200 gives
            // 41 * 50 / 200 = 10 px.
            fill = inner * value / max;
        }
        // Six background lines form the 7 px tall trough, with one line per tableColors entry.
        for (int i = 0; i < tableColors.length; i++) {
            drawHLine(g, left, top + i, width, tableColors[i]);
        }
        Image image = Game.loadImage("/ui_44.png");
        canvas.drawImage(image, 0, left, top, 0);
        canvas.drawImage(image, GameCanvas.combineFlags(true, false), left + width, top, 24);
        if (fill > 0) {
            for (int i = 0; i < barPalettes[type].length; i++) {
                drawHLine(g, left + 1, top + 1 + i, fill, barPalettes[type][i]);
            }
        }
    }

    public static void drawHeroSummary(Graphics g, PlayerCharacter[] heroes, int index) {
        // Draws the portrait, vitals and level boxes for the hero at index. Each box loads the
        // same hero from the array.
        drawPortraitBox(g, heroes, index);
        drawVitalsBox(g, heroes, index);
        drawLevelBox(g, heroes, index);
    }

    public static void drawHeroStats(Graphics g, PlayerCharacter[] heroes, int index) {
        int x = panelX + 76;
        drawBevelPanel(g, x, 121, 92, 0, true);
        canvas.drawOutlinedText(g, "\u57fa\u672c\u5c5e\u6027", x + 46, 124, 0x1 | 0x10, headerColors, true);
        drawInsetPanel(g, x, 140, 92, 106, 0);
        // labels and values are parallel arrays, so both must keep the same length and order.
        String[] labels = { "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f", "\u6297\u6027" };
        String[] values = { "" + heroes[index].attack + "/" + heroes[index].defense,
                "" + heroes[index].speed,
                "" + heroes[index].evasion / 100,
                "" + heroes[index].accuracy / 100,
                "" + heroes[index].dodgeRate };
        for (int i = 0; i < labels.length; i++) {
            canvas.drawOutlinedText(g, labels[i], x + 5, 149 + i * 18, 0, statLabelColors, true);
            canvas.drawFrameBox(g, x + 33, 149 + i * 18 + 3, 50, 9, 10324796, true);
            // The number style is chosen once for all rows, based on whether the second stat is
            // above 1000.
            if (heroes[index].defense > 1000) {
                drawSmallNumber(g, values[i], x + 33 + 25, 149 + i * 18 + 4, 0x10 | 0x1);
            } else {
                drawNumber(g, values[i], x + 33 + 25, 149 + i * 18 + 3, 0x10 | 0x1);
            }
        }
    }

    public static void drawSkillDetails(Graphics g, PlayerCharacter hero, UnitData[] skills, int first, int cursor, int phase) {
        int x = panelX + 76;
        drawBevelPanel(g, x, 121, 92, 0, true);
        canvas.drawOutlinedText(g, "\u6218\u6597\u6280\u80fd", x + 46, 124, 0x1 | 0x10, headerColors, true);
        drawInsetPanel(g, x, 140, 92, 106, 0);
        int rowX = x + 4;
        // Always draws four row frames, but only fills the ones that have a skill at first + row.
        for (int row = 0; row < 4; row++) {
            drawGradientFrame(g, markerColors, true, rowX, 145 + 24 * row, 75, 22);
            canvas.drawFrameBox(g, rowX, 145 + 24 * row, 75, 22, 10324796, true);
            int index = first + row;
            if (index < skills.length) {
                if (index == cursor) {
                    drawItemSlot(g, rowX + 1, 145 + 24 * row + 2, skills[index], phase);
                } else {
                    drawItemSlot(g, rowX + 1, 145 + 24 * row + 2, skills[index], -1);
                }
                GameCanvas.saveClip(g, rowX + 18, 145 + 24 * row, 56, 22);
                if (index == cursor) {
                    // Names shorter than 56 px are drawn still. Longer ones scroll through the
                    // marquee, which keeps one shared state.
                    if (GameUtils.measureTextWidth(skills[index].name) < 56) {
                        canvas.drawStrokedText(g, skills[index].name, rowX + 21, 145 + 24 * row + 11, 0x2 | 0x4, selectedColors);
                    } else {
                        drawScrollingText(g, skills[index].name, rowX + 18, 145 + 24 * row, 56, 22, selectedColors);
                    }
                } else {
                    canvas.drawStrokedText(g, skills[index].name, rowX + 21, 145 + 24 * row + 11, 0x2 | 0x4, normalColors);
                }
                resetClip();
            }
        }
        drawScrollBar(g, cursor, skills.length, rowX + 75 + 1, 145, 96);
        int tipX = rowX - 2;
        // The cursor must be a valid index whenever the list is non-empty, because its name and
        // description are read directly.
        if (skills != null && skills.length > 0) {
            // When the cursor is in the top two visible rows, the tooltip hangs down from y 175
            // (TOP|RIGHT). Otherwise it ends at y 246 (BOTTOM|RIGHT). Either way it extends left
            // from tipX.
            if (cursor - first < 2) {
                drawTooltip(g, skills[cursor].name + "|" + skills[cursor].desc, tipX, 175, 74, 24, 3);
            } else {
                drawTooltip(g, skills[cursor].name + "|" + skills[cursor].desc, tipX, 246, 74, 40, 3);
            }
        }
    }

    public static void drawLevelBox(Graphics g, PlayerCharacter[] heroes, int index) {
        int x = panelX + 76;
        drawInsetPanel(g, x, 81, 92, 39, 0);
        canvas.drawOutlinedText(g, "\u7b49\u7ea7", x + 1, 102, 0x4 | 0x20, labelColors, true);
        canvas.drawOutlinedText(g, "\u7ecf\u9a8c", x + 1, 102, 0x4 | 0x10, labelColors, true);
        canvas.drawFrameBox(g, x + 31, 90, 50, 9, 10324796, true);
        drawNumber(g, String.valueOf(heroes[index].level), x + 31 + 25, 99, 0x1 | 0x20);
        canvas.drawFrameBox(g, x + 29, 104, 60, 9, 10324796, true);
        // Shows experience capped at the table's last entry, against the table value at the hero's
        // current level. The table must therefore have an entry at that level.
        drawSmallNumber(g,
                String.valueOf(Math.min(heroes[index].exp, Game.expTable[Game.expTable.length - 1])) + "/"
                        + Game.expTable[heroes[index].level], x + 29 + 30, 105, 0x1 | 0x10);
    }

    public static void drawVitalsBox(Graphics g, PlayerCharacter[] heroes, int index) {
        int x = panelX + 8;
        drawInsetPanel(g, x, 175, 67, 71, 0);
        String[] labels = { "\u8840", "\u6c14", "\u6012" };
        for (int i = 0; i < labels.length; i++) {
            canvas.drawOutlinedText(g, labels[i], x + 4, 183 + i * 20, 0, statLabelColors, true);
            canvas.drawFrameBox(g, x + 18, 183 + i * 20, 43, 7, 10324796, true);
        }
        // Gauge types 0, 1 and 2 pick the three colour palettes. The readout is centred over each
        // bar with anchor 33 (BOTTOM|HCENTER).
        drawGaugeBar(g, (byte) 0, heroes[index].hp, heroes[index].maxHp, x + 18, 190, 43, 0);
        drawTinyNumber(g, heroes[index].hp + "/" + heroes[index].maxHp, x + 18 + 21, 190, 33);
        drawGaugeBar(g, (byte) 1, heroes[index].mp, heroes[index].maxMp, x + 18, 210, 43, 0);
        drawTinyNumber(g, heroes[index].mp + "/" + heroes[index].maxMp, x + 18 + 21, 210, 33);
        drawGaugeBar(g, (byte) 2, heroes[index].rage, heroes[index].maxRage, x + 18, 230, 43, 0);
        drawSmallNumber(g, heroes[index].rage + "/" + heroes[index].maxRage, x + 18 + 21, 230, 33);
    }

    public static void drawPortraitBox(Graphics g, PlayerCharacter[] heroes, int index) {
        int x = panelX + 8;
        drawInsetPanel(g, x, 81, 67, 74, 0);
        Image image = Game.loadImage("/xiaotouxiang.png");
        // The portrait strip has three equal columns, and the hero's type selects one.
        canvas.drawImageRegion(image, image.getWidth() / 3 * heroes[index].type, 0, image.getWidth() / 3,
                image.getHeight(), 0, x + 33, 118, 0x2 | 0x1);
        drawBevelPanel(g, x, 156, 67, 0, false);
        canvas.drawOutlinedText(g, characterNames[heroes[index].type], x + 33, 159, 0x1 | 0x10, headerColors, true);
        // Arrows appear only when there is a hero before or after the current one.
        drawArrows(g, 6, x + 33, 165, 61, 3, heroes.length > 1 && index != 0, heroes.length > 1 && index < heroes.length - 1);
    }

    public static void drawArrows(Graphics g, int period, int x, int y, int width, int anchor, boolean left, boolean right) {
        Image image = Game.loadImage("/ui_19.png");
        // The arrow row spans width and is anchored as a whole. The left arrow sits at its start
        // and the mirrored right arrow at its end.
        setOrigin(x, y, width, image.getHeight(), anchor);
        int arrowX = originX;
        int arrowY = originY;
        if (left) {
            // For the second half of each period, both arrows move 1 px inward. With period 6,
            // ticks 0 to 2 are still and ticks 3 to 5 are nudged.
            canvas.drawImage(image, GameCanvas.combineFlags(false, false), arrowX + (slideTick < period / 2 ? 0 : 1), arrowY, 0);
        }
        if (right) {
            canvas.drawImage(image, GameCanvas.combineFlags(true, false), arrowX + width - (slideTick < period / 2 ? 0 : 1), arrowY, 24);
        }
        // Each call advances the shared counter, so the speed depends on how many arrow rows a
        // frame draws.
        slideTick++;
        slideTick %= period;
    }

    public static void drawEquipSlots(Graphics g, PlayerCharacter[] heroes, int index, int unused, int cols, UnitData[] slots, int cursor, int phase) {
        BattleUnit hero = heroes[index];
        int x = panelX + 9;
        drawPanel(g, x, 82, 75, 100, 0);
        drawBevelPanel(g, x + 4, 86, 67, 0, false);
        canvas.drawOutlinedText(g, characterNames[hero.type], x + 4 + 33, 89, 0x10 | 0x1, labelColors, true);
        drawArrows(g, 5, x + 4 + 33, 95, 61, 3, heroes.length > 1 && index != 0, heroes.length > 1 && index < heroes.length - 1);
        int boxX = x + 4;
        int boxY = 105;
        int boxWidth = 67;
        int boxHeight = 73;
        drawInsetPanel(g, boxX, boxY, boxWidth, boxHeight, 0);
        canvas.drawBox(g, boxX + 13, boxY + 9, boxWidth - 26, boxHeight - 18, true, 10324796);
        // Clips to the preview box so the animated figure cannot draw outside it.
        GameCanvas.saveClip(g, boxX, boxY, boxWidth, boxHeight);
        // The figure is placed at the box's horizontal centre, 17 px above its bottom, then drawn
        // and stepped one animation frame.
        heroSprites[hero.type].x = boxX + boxWidth / 2;
        heroSprites[hero.type].y = boxY + boxHeight - 17;
        heroSprites[hero.type].draw(g, 0, 0);
        heroSprites[hero.type].advance();
        resetClip();
        int gridX = boxX + 2;
        int gridY = boxY + 2;
        // The first 2 * cols slots use 45 by 25 cells. slots must have at least six entries,
        // because entries 4 and 5 are read below.
        drawItemGrid(g, gridX, gridY, slots, false, 0, cursor, false, 0, 2, cols, 45, 25, phase, false, (byte) 0);
        // Slots 4 and 5 are drawn as separate one-cell grids. Subtracting 4 or 5 from the cursor
        // makes cursor value 4 or 5 select that cell, as index 0 of the one-cell grid.
        drawItemGrid(g, gridX, gridY + 50, new UnitData[] { slots[4] }, false, 0, cursor - 4, false, 0, 1, 1, 45, 25, phase, false, (byte) 0);
        if (slots[5] != null) {
            drawItemGrid(g, gridX + 45, gridY + 50, new UnitData[] { slots[5] }, false, 0, cursor - 5, false, 0, 1, 1, 45, 25, phase, false,
                    (byte) 0);
        }
    }

    public static void drawEquipCompare(Graphics g, PlayerCharacter hero, UnitData current, UnitData candidate) {
        int x = panelX + 86;
        drawInsetPanel(g, x, 82, 81, 100, 0);
        int labelX = x + 4;
        int valueX = x + 32;
        for (int i = 0; i < statNames.length; i++) {
            canvas.drawOutlinedText(g, statNames[i], labelX, 86 + i * 13, 0, statLabelColors, true);
            canvas.drawShadedBox(g, valueX, 86 + i * 13 + 2, 42, 9, new int[] { 10324796 }, true);
        }
        // With no candidate, a fresh UnitData is used, so the default field values are shown.
        if (candidate == null) {
            candidate = new UnitData();
        }
        // Eight values are collected but only the first statNames.length (7) are shown. Crit and
        // dodge are divided by 100.
        int[] next = { candidate.str, candidate.agi, candidate.intel, candidate.luck, candidate.resist,
                candidate.crit / 100, candidate.dodge / 100,
                candidate.equipIds != null && candidate.equipIds.length != 0 ? candidate.equipIds[0] : 0 };
        int[] now = null;
        if (current != null) {
            now = new int[] { current.str, current.agi, current.intel, current.luck, current.resist,
                    current.crit / 100, current.dodge / 100,
                    current.equipIds != null && current.equipIds.length != 0 ? current.equipIds[0] : 0 };
        }
        for (int i = 0; i < statNames.length; i++) {
            if (now == null) {
                drawNumber(g, "" + next[i], valueX + 21, 86 + i * 13 + 4 + 2, 3);
            } else {
                // With a current item, each row shows a signed difference. For example, current 12
                // and candidate 9 give "-3", and equal values give "+0".
                drawNumber(g, "" + (next[i] - now[i] >= 0 ? "+" : "-") + Math.abs(next[i] - now[i]), valueX + 21,
                        86 + i * 13 + 4 + 2, 3);
            }
        }
    }

    public static void drawEquipSlotInfo(Graphics g, PlayerCharacter hero, UnitData item, int slot) {
        String[] slotNames = { "\u6b66\u5668", "\u94e0\u7532", "\u9774\u5b50", "\u6212\u6307", "\u9879\u94fe",
                "\u5957\u88c5\u5c5e\u6027" };
        int x = panelX + 9;
        drawPanel(g, x, 183, 158, 64, 0);
        int innerX = x + 3;
        drawBevelPanel(g, innerX, 186, 152, 0, false);
        int levelX = innerX + 12;
        canvas.drawOutlinedText(g, "\u7b49\u7ea7", levelX, 189, 0, labelColors, true);
        int levelBoxX = levelX + 28;
        canvas.drawShadedBox(g, levelBoxX, 190, 25, 10, new int[] { 10324796 }, true);
        // A null item shows 0 for both level and price, and the text area below falls back to the
        // slot's name.
        drawNumber(g, String.valueOf(item == null ? 0 : item.useLevel), levelBoxX + 12, 195, 3);
        int coinX = x + 72;
        Image coin = Game.loadImage("/ui_18.png");
        canvas.drawImage(coin, GameCanvas.combineFlags(false, false), coinX, 195, 6);
        int priceX = coinX + 22;
        canvas.drawShadedBox(g, priceX, 190, 45, 11, new int[] { 10324796 }, true);
        drawNumber(g, String.valueOf(item == null ? 0 : item.cost), priceX + 22, 195, 3);
        canvas.drawShadedBox(g, innerX, 206, 150, 36, new int[] { 1519154 }, true);
        g.setColor(9310208);
        int textX = innerX + 75;
        if (item != null) {
            String text = item.name + "|" + item.desc;
            // Uses two text rows for fonts shorter than 17 px and one row otherwise, so taller
            // fonts still fit the 36 px box.
            drawWrappedText(g, text, textX, 224, 142, 3, GameCanvas.fontHeight < 17 ? 2 : 1);
        } else {
            String text = slotNames[slot];
            drawWrappedText(g, text, textX, 224, 142, 3, GameCanvas.fontHeight < 17 ? 2 : 1);
        }
    }

    public static void drawTooltipBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(highlightColor);
        // The fill is drawn first, and the standard panel then goes over it at the same rectangle.
        g.fillRect(x + 1, y + 1, width - 3, height - 3);
        drawFramedPanel(g, shadowColorsAlt, 1, x, y, width, height);
    }

    public static void drawFramedPanel(Graphics g, int[] colors, int thickness, int x, int y, int width, int height) {
        // Draws the standard panel at this rectangle with anchor 0.
        drawPanel(g, x, y, width, height, 0);
    }

    public static void drawStyledPanel(Graphics g, int[] colors, int thickness, int x, int y, int width, int height, boolean fill) {
        drawPanel(g, x, y, width, height, 0);
    }

    // draws the image in all four corners, mirrored as needed
    private static void drawCornerImages(Graphics g, Image image, int x, int y, int width, int height) {
        // Anchors 0, 0x8|0x10, 0x4|0x20 and 0x8|0x20 pin each copy to its own corner. The flip
        // flags mirror the image so every copy faces outward.
        canvas.drawImage(image, 0, x, y, 0);
        canvas.drawImage(image, GameCanvas.combineFlags(true, false), x + width, y, 0x8 | 0x10);
        canvas.drawImage(image, GameCanvas.combineFlags(false, true), x, y + height, 0x4 | 0x20);
        canvas.drawImage(image, GameCanvas.combineFlags(true, true), x + width, y + height, 0x8 | 0x20);
    }

    public static void drawItemGrid(Graphics g, int rows, int cols, int scroll, int cursor, int slot, UnitData[] items, int phase, UnitData selected) {
        String[] slotNames = { "\u6b66\u5668", "\u94e0\u7532", "\u9774\u5b50", "\u6212\u6307", "\u9879\u94fe",
                "\u5957\u88c5\u5c5e\u6027" };
        int x = panelX + 9;
        drawInsetPanel(g, x, 183, 158, 64, 0);
        drawBevelPanel(g, x + 7, 187, 60, 0, false);
        canvas.drawOutlinedText(g, slotNames[slot], x + 7 + 30, 190, 17, labelColors, true);
        // Uses 19 px cells with count badges and a scroll bar. Tooltips are drawn below from
        // selected instead of by the grid.
        drawItemGrid(g, x + 8, 206, items, true, scroll, cursor, true, -1, rows, cols, 19, 19, phase, false, (byte) 0);
        if (selected != null) {
            // A cursor on the first grid row puts the tooltip below y 224 (TOP|HCENTER). Other
            // rows put it above, with its bottom at y 224 (BOTTOM|HCENTER).
            if (cursor < cols) {
                drawTooltip(g, selected.name + " " + selected.desc, 120, 205 + 38 / 2, 158, 17, 1);
            } else {
                drawTooltip(g, selected.name + " " + selected.desc, 120, 205 + 38 / 2, 158, 33, 1);
            }
        }
    }

    public static void drawTooltip(Graphics g, String text, int x, int y, int width, int anchor, int rows) {
        // Height is 4 px of padding above and below plus one fontHeight per text row. For example,
        // 2 rows at 16 px give 40.
        int height = 8 + rows * GameCanvas.fontHeight;
        setOrigin(x, y, width, height, anchor);
        int left = originX;
        int top = originY;
        drawTooltipBox(g, left, top, width, height);
        // This colour must be set before drawWrappedText, which reads the text colour back from g.
        g.setColor(16777124);
        drawWrappedText(g, text, left + 4, top + 4, width - 8, 0, rows);
    }

    public static void drawChoiceMenu(Graphics g, int selected, String title, String[] options, StageScene scene) {
        int itemWidth = 55;
        // Options starting with any of these four prefixes get the wider 100 px item width.
        if (options[0].startsWith("\u6cf0\u5c71") || options[0].startsWith("\u7384\u5929\u51dd\u9732")
                || options[0].startsWith("\u7aef\u6728\u88ad") || options[0].startsWith("\u79ef\u5206\u4e0a\u4f20")) {
            itemWidth = 100;
        }
        int boxWidth = itemWidth + 18;
        // Reserves room for at least three options, even for shorter lists.
        int boxHeight = 19 * (options.length < 3 ? 3 : options.length) + 22;
        int boxX = (240 - boxWidth) / 2;
        int boxY = (320 - boxHeight) / 2;
        // The options are centred inside the box. For example, two options at width 55 give a 73
        // by 79 box at (83, 120), with the first option at y 140.
        int firstY = boxY + (boxHeight - 19 * options.length) / 2;
        drawPanel(g, boxX, boxY, boxWidth, boxHeight, 0);
        for (int i = 0; i < options.length; i++) {
            if (i == selected) {
                drawBevelPanel(g, boxX + 9, firstY + i * 19, itemWidth, 0, true);
            } else {
                drawBevelPanel(g, boxX + 9, firstY + i * 19, itemWidth, 0, false);
            }
            canvas.drawOutlinedText(g, options[i], 120, firstY + i * 19 + 9, 3, listColors, true);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int anchor) {
        // Delegates to the standard panel. The anchor is not applied here.
        drawStyledPanel(g, tabColors2, 1, x, y, width, height, true);
    }

    public static void drawTradeDialog(Graphics g, String title, int count, int max, int price, boolean buying) {
        drawPanel(g, 52, 110, 136, 100, 0);
        drawInsetPanel(g, 61, 116, 118, 24, 0);
        canvas.drawStrokedText(g, title, 240 / 2, 128, 0x2 | 0x1, titleColors);
        drawBevelPanel(g, 120, 146, 61, 0x10 | 0x1, false);
        // The left arrow is hidden at count 1 and the right one at max, which marks the limits of
        // the selection.
        drawArrows(g, 6, 240 / 2, 155, 81, 0x2 | 0x1, count != 1, count != max);
        drawNumber(g, "" + count + "/" + max, 240 / 2, 155, 0x1 | 0x2);
        Image coin = Game.loadImage("/ui_18.png");
        drawBevelPanel(g, 240 / 2 + 6, 166, 61, 0x10 | 0x1, false);
        drawNumber(g, "" + price, 240 / 2 + 6, 174, 0x1 | 0x2);
        canvas.drawImage(coin, 0, 240 / 2 - 46, 175, 0x4 | 0x2);
        // The left button is action 10 when buying and 9 otherwise, and the right one is action 1.
        drawActionButtons(g, buying ? (byte) 10 : (byte) 9, (byte) 1, 54, 208, 132);
    }

    public static void drawStatChanges(Graphics g, PlayerCharacter hero, String[] values, boolean unused, boolean withButtons) {
        String[] labels = { "\u4f4e\u653b", "\u9ad8\u653b", "\u751f\u547d", "\u7cbe\u6c14", "\u9632\u5fa1", "\u66b4\u51fb",
                "\u547d\u4e2d", "\u95ea\u907f", "\u6297\u6027" };
        int shown = 0;
        for (int i = 0; i < values.length; i++) {
            // Rows whose value is the string "0" are left out, both when sizing the box and when
            // drawing rows.
            if (!values[i].equals("0")) {
                shown++;
            }
        }
        int height = 38 + shown * 13 + (withButtons ? 10 : 0);
        int x = (240 - 100) / 2;
        // The box sits two fifths of the way down the free space. For example, 3 shown rows
        // without buttons give height 77 and y = 243 * 2 / 5 = 97.
        int y = (320 - height) * 2 / 5;
        drawInsetPanel(g, x, y, 100, height, 0);
        drawPanel(g, x, y, 100, height, 0);
        if (withButtons) {
            drawActionButtons(g, (byte) 11, (byte) 1, x, y + height, 100);
        }
        drawBevelPanel(g, 240 / 2, y + 18, 80, 0x2 | 0x1, false);
        canvas.drawTextWithColors(g, hero.name, 240 / 2, y + 18, 0x2 | 0x1, titleColors);
        int rowY = y + 28;
        // Loops over all nine labels, so values needs at least nine entries.
        for (int i = 0; i < labels.length; i++) {
            if (!values[i].equals("0")) {
                canvas.drawTextWithColors(g, labels[i], x + 10, rowY, 0, titleColors);
                drawNumber(g, values[i], x + 100 - 10, rowY + 2, 0x8 | 0x10);
                rowY += 13;
            }
        }
    }

    public static void drawQuestList(Graphics g, int found, UnitData[] items, int first, int cursor, int phase) {
        int x = panelX + 9;
        drawPanel(g, x, 82, 158, 164, 0);
        int[] frame = { 5188105, 16767644, 16767644, 16756224, 7685120, 10324796 };
        canvas.drawShadedBox(g, x + 4, 86, 150, 156, frame, true);
        int innerX = x + 10;
        drawInsetPanel(g, innerX, 92, 139, 25, 0);
        int[] textColors = { 1458246, 16753701 };
        // items must be non-empty, because the header wording and its 7 px shift depend on the
        // first entry's type (6 and 5).
        canvas.drawOutlinedText(g, items[0].type == 6 ? "\u5b8c\u6210\u5ea6" : "\u83b7\u5f97\u6570\u91cf",
                133 + (items[0].type == 5 ? 7 : 0), 101, 10, textColors, true);
        drawNumber(g, "" + found + "/" + items.length, 135 + (items[0].type == 5 ? 7 : 0), 101, 6);
        // The progress gauge shows found out of the total entries, using palette 0.
        drawGaugeBar(g, (byte) 0, found, items.length, 120, 108, 123, 17);
        Image check = Game.loadImage("/ui_10.png");
        // Always five row frames. Rows past the end of the list stay empty.
        for (int row = 0; row < 5; row++) {
            int rowY = 118 + row * 24;
            drawGradientFrame(g, frameColors, true, innerX, rowY, 126, 22);
            drawInsetPanelStyled(g, innerX, rowY, 126, 22, 0, cursor == row + first);
            if (row + first < items.length) {
                g.setColor(8873111);
                // entries not yet discovered are shown as question marks
                if (Game.questStep[items[row + first].level] < 0 && !Game.questFinished[items[row + first].level]) {
                    canvas.drawStrokedText(g, "\uff1f\uff1f\uff1f", innerX + 63, rowY + 11, GameCanvas.textCenter,
                            cursor == row + first ? selectedColors : normalColors);
                } else {
                    canvas.drawStrokedText(g, items[first + row].name, innerX + 63, rowY + 11, GameCanvas.textCenter,
                            cursor == row + first ? selectedColors : normalColors);
                    if (Game.questFinished[items[row + first].level]) {
                        canvas.drawImage(check, 0, innerX + 126 - 4, rowY + 11, 10);
                    }
                }
            }
        }
        // The scroll bar follows the cursor, not the first visible row.
        drawScrollBar(g, cursor, items.length, innerX + 126 + 2, 118, 118);
    }

    public static void drawQuestHeader(Graphics g, UnitData item) {
        int x = panelX + 8;
        int width = contentWidth - 16;
        drawPanel(g, x, 82, width, 164, 0);
        drawInsetPanelStyled(g, x + 5, 87, width - 10, 25, 0, true);
        canvas.drawStrokedText(g, item.name, 120, 99, 3, selectedColors);
        drawInsetPanelStyled(g, x + 5, 113, width - 10, 127, 0, false);
    }

    public static void drawJournalPage(Graphics g, int page, int pageCount, String[] lines, int first, int visible) {
        int x = panelX + 9;
        int[] frame = { 5188105, 16767644, 16767644, 16756224, 7685120, 16767644 };
        canvas.drawShadedBox(g, x, 82, 158, 164, frame, true);
        int top = 92;
        // Shows at most visible lines starting at first. When a scroll bar is present, text shifts
        // 5 px left to make room.
        for (int i = first; i < lines.length && i - first < visible; i++) {
            int shift = lines.length > visible ? 5 : 0;
            canvas.drawColorText(g, lines[i], 240 / 2 - shift, top + (i - first) * GameCanvas.fontHeight, 0x10 | 0x1, 9310208);
        }
        if (lines.length > visible) {
            // The number of scroll positions is one more than the hidden line count. For example,
            // 10 lines with 6 visible give 5 positions, 0 to 4.
            int steps = lines.length - visible + 1;
            int barX = panelX + contentWidth - 26;
            drawScrollTrack(g, first, steps, -1, barX, top, visible * GameCanvas.fontHeight, false);
        }
        String pageText = "" + (page + 1) + "/" + pageCount;
        canvas.drawColorText(g, pageText, 240 / 2, 236 - GameCanvas.fontHeight / 2, 0x1 | 0x2, 9310208);
        // The arrow row is 16 px wider than the page text, with arrows only where a previous or
        // next page exists.
        drawArrows(g, 6, 240 / 2, 236 - GameCanvas.fontHeight / 2, GameUtils.measureTextWidth(pageText) + 16, 0x2 | 0x1,
                page > 0, page < pageCount - 1);
    }

    public static void drawPauseMenu(Graphics g, int[] options, String[] labels, int selected) {
        int boxX = panelX + (contentWidth - 110) / 2;
        int pad = 10;
        int itemX = boxX + 5;
        int step = 20;
        // Box height is 20 px per option, minus 2, plus 10 px of padding at top and bottom. It is
        // centred in the band from 76 to 264. For example, 4 options give 98 px at y 121.
        int boxHeight = step * options.length - 2 + pad * 2;
        int boxY = 76 + (188 - boxHeight) / 2;
        int firstY = boxY + pad;
        int[] activeText = { 1458246, 16767644 };
        int[] normalText = { 16753701, 4859137 };
        int[] warningText = { 16711680, 4859137 };
        drawPanel(g, boxX, boxY, 110, boxHeight, 0);
        for (int i = 0; i < options.length; i++) {
            drawBevelPanel(g, itemX, firstY + step * i, 100, 0, i == selected);
            if (i == selected) {
                // options holds indices into labels, so the order shown is set by the caller.
                canvas.drawTextWithColors(g, labels[options[i]], 120, firstY + step * i + 9 + 1, 3, activeText);
            } else {
                // Unselected entries whose label index is 2, 3, 7 or 8 use the alternate colour
                // pair.
                canvas.drawTextWithColors(g, labels[options[i]], 120, firstY + step * i + 9 + 1, 3,
                        options[i] != 2 && options[i] != 3 && options[i] != 7 && options[i] != 8 ? normalText : warningText);
            }
        }
    }

    public static void drawPortraitPanel(Graphics g, int height, int side, int width, int[] spriteIds, int[] offsetsX, int[] offsetsY) {
        int left;
        // Side 0 anchors the sprites to the left edge, and any other side to the right edge minus
        // width.
        if (side == 0) {
            left = 0;
        } else {
            left = 240 - width;
        }
        int top = (320 - height) / 2;
        int bottom = top + height;
        // The same setting flag as drawTranslucentRect picks the translucent tiled fill or a solid
        // fill with colour 0.
        if (GameUi.settings[1] == 0) {
            drawTranslucentRect(g, 2, top + 2, 236, height - 4, 1879048192);
        } else {
            canvas.drawBox(g, 2, top + 2, 236, height - 4, true, 0);
        }
        int[] border = { 15837527, 16750899 };
        canvas.drawShadedBox(g, 0, top, 240, height, border, false);
        for (int i = 0; i < spriteIds.length; i++) {
            if (spriteIds[i] >= 0) {
                // Negative ids are skipped. Others index the stage's actors and are placed from
                // the left edge and upward from the panel bottom.
                Sprite sprite = Game.stage.actors[spriteIds[i]];
                sprite.x = left + offsetsX[i];
                sprite.y = bottom - offsetsY[i];
                sprite.draw(g);
                // move it off screen again once drawn
                sprite.x = 10000;
            }
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int anchor) {
        // The panel is anchored through setOrigin, then filled with four nested rings and capped
        // with corner images.
        setOrigin(x, y, width, height, anchor);
        int left = originX;
        int top = originY;
        int[] colors = { 5188105, 16373382, 6832653, 3496029 };
        canvas.drawNestedRects(g, left, top, width, height, true, colors);
        drawCornerImages(g, Game.loadImage("/ui_1.png"), left, top, width, height);
    }

    public static void drawInsetPanel(Graphics g, int x, int y, int width, int height, int anchor) {
        drawInsetPanelStyled(g, x, y, width, height, anchor, false);
    }

    public static void drawInsetPanelStyled(Graphics g, int x, int y, int width, int height, int anchor, boolean dark) {
        setOrigin(x, y, width, height, anchor);
        int left = originX;
        int top = originY;
        // Draws a 1 px border, then the nested fill. dark swaps only the innermost fill colour.
        canvas.drawBorder(g, left, top, width, height, 1, 5188105);
        int[] normalFill = { 5056518, 16373382, 13940120, 16767644 };
        int[] darkFill = { 5056518, 16373382, 13940120, 10324796 };
        canvas.drawNestedRects(g, left, top, width, height, true, dark ? darkFill : normalFill);
        // Two-colour vertical rails, 3 to 4 px inside each side edge, run the full height.
        drawVLine(g, left + 3, top, height, 16373382);
        drawVLine(g, left + 4, top, height, 13940120);
        drawVLine(g, left + width - 3, top, height, 13940120);
        drawVLine(g, left + width - 2, top, height, 16373382);
        drawCornerImages(g, Game.loadImage("/ui_22.png"), left, top, width, height);
    }

    public static void drawSlotMenu(Graphics g, String title, int cursor, boolean[] plain, Image[] images, String[] values,
            String[] labels, int phase) {
        int boxX = panelX + (contentWidth - 142) / 2;
        int rowX = boxX + 5;
        // Draws the background for tab 4, with left action 0 and right action 2, before the slot
        // list.
        drawPanelBackground(g, (byte) 4, (byte) 0, (byte) 2);
        drawPanel(g, boxX, 83, 142, 164, 0);
        drawBevelPanel(g, boxX + 5, 88, 132, 0, false);
        canvas.drawTextWithColors(g, title, 120, 90, 17, labelColors);
        for (int i = 0; i < values.length; i++) {
            // Rows are 40 px tall and 45 px apart from y 113. plain, labels and values must be at
            // least as long as values.
            int rowY = 113 + i * 45;
            drawInsetPanelStyled(g, rowX, rowY, 132, 40, 0, cursor == i);
            int[] colors = cursor == i ? selectedColors : normalColors;
            // Plain rows centre a single label. The others put the label higher and a small number
            // below it.
            if (plain[i]) {
                canvas.drawStrokedText(g, labels[i], rowX + 66, rowY + 20, GameCanvas.textCenter, colors);
            } else {
                canvas.drawStrokedText(g, labels[i], rowX + 66, rowY + 14, GameCanvas.textCenter, colors);
                drawSmallNumber(g, values[i], rowX + 66, rowY + 25, 17);
            }
        }
        // Only the cursor row gets the animated border.
        drawMarchingBorder(g, rowX, 113 + cursor * 45, 132, 40, 4, buttonFrame, phase);
    }

    public static void drawCommandHint(Graphics paramGraphics, int paramInt) {
        GameUi.commandSprite.draw(paramGraphics);
    }

    public static void drawSkillPicker(Graphics g, PlayerCharacter hero, UnitData[] skills, int first, int cursor, int phase) {
        int height = 151;
        int width = 142;
        int extra;
        // Fonts taller than 12 px make each row taller by the excess. Fonts taller than 14 px also
        // grow the whole box by five times that excess. For example, a 16 px font gives rows of 23
        // and a box of 171.
        if (GameCanvas.fontHeight > 12) {
            extra = GameCanvas.fontHeight - 12;
        } else {
            extra = 0;
        }
        int rowHeight = 19 + extra;
        if (GameCanvas.fontHeight > 14) {
            height += (GameCanvas.fontHeight - 12) * 5;
        }
        // Wide ideographs widen the picker by 40 px.
        if (GameCanvas.ideographWidth > 17) {
            width += 40;
        }
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawPanel(g, x, y, width, height, 0);
        int[] titleText = { 16753701, 5056518 };
        drawBevelPanel(g, x + 6, y + 5, width - 12 + 1, 0, false);
        canvas.drawOutlinedText(g, "\u6b66\u6280", 240 / 2, y + 5 + 9, 0x2 | 0x1, titleText, true);
        int listY = y + 5 + 19 + 1;
        int listX = x + 6 - 2;
        int listWidth = width - 12 + 2;
        // The list frame holds three rows plus 8 px of padding.
        int listHeight = 8 + rowHeight * 3;
        int[] listFrame = { 5800841, 12600 };
        canvas.drawShadedBox(g, listX, listY, listWidth, listHeight, listFrame, true);
        int rowX = listX + 2;
        int rowWidth = width - 6 - 23;
        int rowsTop = listY + 2;
        int[] redText = { 9310208, 16767644 };
        int[] tealText = { 1458246, 16753701 };
        for (int row = 0; row < 3; row++) {
            int rowTop = rowsTop + row * (rowHeight + 1);
            drawInsetPanelStyled(g, rowX, rowTop, rowWidth, rowHeight, 0, first + row == cursor);
            int index = first + row;
            // Only three rows are shown, from first. The scroll bar tracks the cursor across the
            // whole list.
            if (index < skills.length) {
                canvas.drawStrokedText(g, skills[index].name, rowX + rowWidth / 2, rowTop + rowHeight / 2 + 1, 0x2 | 0x1,
                        first + row == cursor ? redText : tealText);
            }
        }
        drawScrollBarDark(g, cursor, skills.length, listX + listWidth - 11, listY + 1, listHeight - 2);
        int descY = listY + listHeight + 1;
        int descWidth = listWidth;
        int descX = listX;
        int descHeight = 41;
        if (GameCanvas.fontHeight > 14) {
            descHeight += (GameCanvas.fontHeight - 14) * 2;
        }
        canvas.drawShadedBox(g, descX, descY, descWidth, descHeight, listFrame, true);
        drawInsetPanelStyled(g, descX + 1, descY + 1, descWidth - 2, descHeight, 0, false);
        g.setColor(16115891);
        // The description pages two rows at a time, using the shared paging state.
        drawPagedText(g, skills[cursor].desc, descX + descWidth / 2, descY + descHeight / 2 + 1, descWidth - 12, 0x2 | 0x1, 2, tealText);
        String cost = "";
        String kind = "";
        // Cost type 0 uses the mp pool and type 1 the rage pool. The cost is a percentage of the
        // maximum plus a flat amount, shown as a positive number over the current value. Other
        // types leave both strings empty.
        if (skills[cursor].costType == 0) {
            kind = "\u7cbe";
            cost = "" + Math.abs(skills[cursor].mpCostPercent * hero.maxMp / 100 + skills[cursor].mpCost) + "/" + hero.mp;
        } else if (skills[cursor].costType == 1) {
            kind = "\u6012";
            cost = "" + Math.abs(skills[cursor].rageCostPercent * hero.maxRage / 100 + skills[cursor].rageCost) + "/" + hero.rage;
        }
        int[] costColors = { 16767644, 1519154 };
        canvas.drawOutlinedText(g, kind, 240 / 2 - 10, descY + descHeight + 8, 0x8 | 0x2, costColors, true);
        // The cost label ends 10 px left of centre, and the number starts 1 px after it.
        drawBarNumber(g, cost, 240 / 2 - 10 + 1, descY + descHeight + 8, 0x4 | 0x2);
    }

    public static void drawSkillList(Graphics g, PlayerCharacter[] heroes, int index, UnitData[] skills, int first, int cursor, int phase) {
        PlayerCharacter hero = heroes[index];
        int panelHeight = 164;
        int panelWidth = 142;
        int x = (240 - panelWidth) / 2;
        int y = 82;
        drawPanel(g, x, y, panelWidth, panelHeight, 0);
        int[] titleText = { 16753701, 5056518 };
        drawBevelPanel(g, x + 6, y + 5, panelWidth - 12 + 1, 0, false);
        canvas.drawOutlinedText(g, heroes[index].name, 240 / 2, y + 5 + 9, 0x2 | 0x1, titleText, true);
        drawArrows(g, 5, 240 / 2, y + 5 + 9, 62, 0x2 | 0x1, index > 0, index < heroes.length - 1);
        int listY = y + 5 + 19 + 1;
        int listX = x + 6 - 2;
        int listWidth = panelWidth - 12 + 2;
        int listHeight = 83;
        int[] listFrame = { 5800841, 12600 };
        canvas.drawShadedBox(g, listX, listY, listWidth, listHeight, listFrame, true);
        int rowX = listX + 2;
        int rowWidth = panelWidth - 6 - 23;
        int rowsTop = listY + 2;
        int[] redText = { 9310208, 16767644 };
        int[] tealText = { 1458246, 16753701 };
        Image learnedIcon = Game.loadImage("/ui_skill.png");
        for (int row = 0; row < 3; row++) {
            int rowTop = rowsTop + row * 26;
            drawInsetPanelStyled(g, rowX, rowTop, rowWidth, 25, 0, first + row == cursor);
            int skill = first + row;
            if (skill < skills.length) {
                drawItemSlot(g, rowX + 5, rowTop + 3, skills[skill], first + row == cursor ? phase : -1);
                // learnableFlags is indexed by the skill's list index, so it must be at least as
                // long as skills.
                if (hero.learnableFlags[skill]) {
                    canvas.drawImage(learnedIcon, 0, rowX + rowWidth - 4, rowTop + 12, 0x8 | 0x2);
                }
                // Unselected names are clipped between the slot and the icon. Only the cursor row
                // switches to the marquee when its name is too wide.
                if (first + row != cursor) {
                    GameCanvas.saveClip(g, rowX + 24, rowTop, rowWidth - 24 - 18, 25);
                    canvas.drawStrokedText(g, skills[skill].name, rowX + rowWidth / 2, rowTop + 12 + 1, 0x2 | 0x1, redText);
                    resetClip();
                } else if (GameUtils.measureTextWidth(skills[skill].name) > rowWidth - 24 - 18) {
                    drawScrollingText(g, skills[skill].name, rowX + 24, rowTop, rowWidth - 24 - 18, 25, tealText);
                } else {
                    canvas.drawStrokedText(g, skills[skill].name, rowX + rowWidth / 2, rowTop + 12 + 1, 0x2 | 0x1, tealText);
                }
            }
        }
        drawScrollBarDark(g, cursor, skills.length, listX + listWidth - 11, listY + 1, listHeight - 2);
        int descY = listY + listHeight + 1;
        int descWidth = listWidth;
        int descX = listX;
        int descHeight = 35;
        if (GameCanvas.fontHeight > 14) {
            descHeight += (GameCanvas.fontHeight - 14) * 2;
        }
        canvas.drawShadedBox(g, descX, descY, descWidth, descHeight, listFrame, true);
        drawInsetPanelStyled(g, descX + 1, descY + 1, descWidth - 2, descHeight, 0, false);
        g.setColor(16115891);
        String description = skills[cursor].desc;
        String text;
        // A skill with a linked id shows text for the linked entry from table 2. The header
        // depends on whether that entry's previousLevelId matches this skill's level.
        if (skills[cursor].linkedSkillId >= 0) {
            UnitData next = DataLoader.getEntry(2, skills[cursor].linkedSkillId);
            String header;
            if (next.previousLevelId == skills[cursor].level) {
                header = description + "|\u4e0b\u7ea7\u5a01\u529b";
            } else {
                header = description + "|\u9886\u609f " + next.name;
            }
            text = header + "|" + next.desc;
            // If the hero's level already reaches the linked entry's learnLevel, a positive
            // learnCost is appended. Otherwise the required level is appended.
            if (next.learnLevel <= hero.level) {
                if (skills[cursor].learnCost > 0) {
                    text = text + "|\u82b1\u8d39:" + skills[cursor].learnCost;
                }
            } else {
                text = text + "|\u9700\u8981\u7b49\u7ea7:" + next.learnLevel;
            }
        } else {
            // Without a linked entry, only a fixed suffix is added to the description.
            text = description + "|\u5df2\u63d0\u5347\u81f3\u9876\u7ea7";
        }
        // Fonts taller than 16 px get one row per page, and smaller fonts get two, within the 35
        // px description box.
        if (GameCanvas.fontHeight > 16) {
            drawPagedText(g, text, descX + descWidth / 2, descY + descHeight / 2 + 1, descWidth - 12, 0x2 | 0x1, 1, tealText);
        } else {
            drawPagedText(g, text, descX + descWidth / 2, descY + descHeight / 2 + 1, descWidth - 12, 0x2 | 0x1, 2, tealText);
        }
    }

    public static void drawItemPicker(Graphics g, int scroll, int cursor, UnitData[] items, int rows, int cols, int phase, boolean owned) {
        int gridWidth = cols * 20;
        int gridHeight = rows * 20;
        int boxWidth = gridWidth + 16;
        // The box is the grid plus 8 px of padding on each side and 35 px for the title and gold
        // bar.
        int boxHeight = gridHeight + 16 + 35;
        int x = (240 - boxWidth) / 2;
        int y = (320 - boxHeight) / 2;
        int[] colors = { 5188105, 16373382, 6832653, 3496029 };
        canvas.drawNestedRects(g, x, y, boxWidth, boxHeight, true, colors);
        int titleX = (boxWidth - 72) / 2;
        drawBevelPanel(g, x + titleX, y + 3, 72, 0, false);
        g.setColor(1458246);
        canvas.drawGlyphText(g, owned ? "\u7269\u54c1" : "\u5546\u5e97", x + titleX + 36, y + 3 + 4, 0x10 | 0x1);
        int[] gridFrame = { 5188105, 16767644 };
        canvas.drawShadedBox(g, x + 3, y + 22, boxWidth - 6, gridHeight + 8, gridFrame, true);
        // Count badges are shown only when owned is true, that is, for the player's own items.
        drawItemGrid(g, x + 8 + 1, y + 26, items, owned, scroll, cursor, false, 1, rows, cols, -1, -1, phase, true, (byte) 0);
        int barX = x + 3;
        int barY = y + boxHeight - 20;
        drawBevelPanel(g, barX, barY, boxWidth - 6, 0, false);
        Image coin = Game.loadImage("/ui_18.png");
        canvas.drawImage(coin, 0, barX + 10, barY + 2, 0);
        canvas.drawFrameBox(g, barX + 35, barY + 3, 55, 12, 10324796, true);
        drawNumber(g, "" + Game.playerState.getGold(), barX + 35 + 27, barY + 9, 0x2 | 0x1);
    }

    public static void drawBattleHeroes(Graphics g, PlayerCharacter[] heroes, int role) {
        drawInsetPanelStyled(g, 0, 320 - 50, 240, 50, 0, true);
        int found = 0;
        // Picks the first hero whose type equals role. If none matches, found stays 0 and the
        // first hero is shown.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].type == role) {
                found = i;
                break;
            }
        }
        int centerX = 240 / 2;
        int top = 320 - 50 + 2;
        drawBarNumber(g, "" + heroes[found].hp + "/" + heroes[found].maxHp, centerX + 32, top, 0x1 | 0x10);
        drawMiniGauge(g, (byte) 0, heroes[found].hp, heroes[found].maxHp, centerX + 32, top + 9, 0x1 | 0x10);
        drawBarNumber(g, "" + heroes[found].mp + "/" + heroes[found].maxMp, centerX + 32, top + 9 + 6, 0x1 | 0x10);
        drawMiniGauge(g, (byte) 1, heroes[found].mp, heroes[found].maxMp, centerX + 32, top + 18 + 6, 0x1 | 0x10);
        drawBarNumber(g, "" + heroes[found].rage + "/" + heroes[found].maxRage, centerX + 32, top + 18 + 12, 0x1 | 0x10);
        drawMiniGauge(g, (byte) 2, heroes[found].rage, heroes[found].maxRage, centerX + 32, top + 27 + 12, 0x1 | 0x10);
        BattleUnit actor = heroes[found];
        int[] portraitIds = { 0, 1, 4 };
        // Portrait sprites are created on first use through the type-to-id table {0, 1, 4} and
        // then reused.
        if (GameUi.portraits[portraitIds[actor.type]] == null) {
            GameUi.portraits[portraitIds[actor.type]] = new Sprite(Game.portraitNames[portraitIds[actor.type]], 0, true);
        }
        GameUi.portraits[portraitIds[actor.type]].x = 240 / 2 - 80;
        GameUi.portraits[portraitIds[actor.type]].y = 320 - 80;
        GameUi.portraits[portraitIds[actor.type]].looping = true;
        GameUi.portraits[portraitIds[actor.type]].setAnimation(0, true);
        GameUi.portraits[portraitIds[actor.type]].draw(g);
    }

    public static void drawUnitInfo(Graphics g, BattleUnit actor) {
        drawInsetPanelStyled(g, 0, 320 - 50, 240, 50, 0, true);
        int centerX = 240 / 2;
        int top = 320 - 50 + 4;
        drawBarNumber(g, "" + actor.hp + "/" + actor.maxHp, centerX + 32, top, 0x1 | 0x10);
        drawMiniGauge(g, (byte) 0, actor.hp, actor.maxHp, centerX + 32, top + 9 + 1, 0x1 | 0x10);
        // The actor must be an EnemyUnit, because the cast fails for any other BattleUnit.
        EnemyUnit combatant = (EnemyUnit) actor;
        // The eight slots match the 4 by 2 icon sheet, but only slots 0, 2 and 3 are set, from
        // burn, frozen and confused turns.
        boolean[] statuses = { combatant.burnTurns > 0, false, combatant.frozenTurns > 0, combatant.confusedTurns > 0,
                false, false, false, false };
        Image icons = Game.loadImage("/ui_26.png");
        int iconWidth = icons.getWidth() / 4;
        int iconHeight = icons.getHeight() / 2;
        int iconX = centerX;
        int iconY = 320 - 8;
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i]) {
                // Active icons are placed left to right from the screen centre, bottom-anchored at
                // y 312.
                canvas.drawImageRegion(icons, i % 4 * iconWidth, i / 4 * iconHeight, iconWidth, iconHeight, 0, iconX, iconY, 0x4 | 0x20);
                iconX += iconWidth;
            }
        }
    }

    public static void drawMiniGauge(Graphics g, byte type, int value, int max, int x, int y, int anchor) {
        Image image = Game.loadImage("/ui_23.png");
        int width = image.getWidth();
        int inner = width - 4;
        setOrigin(x, y, width, 6, anchor);
        int left = originX;
        int top = originY;
        // Fill scales to the image width minus 4. Callers must pass a non-zero max. For example, a
        // 44 px image with 30 out of 60 gives 20 px.
        int fill = inner * value / max;
        canvas.drawImageRegion(image, 0, 0, width, 6, 0, left, top, 0);
        // Row 0 of the image is the empty frame, and row type + 1 holds that gauge's fill, cut to
        // the fill width.
        canvas.drawImageRegion(image, 2, (type + 1) * 6, fill, 6, 0, left + 2, top, 0);
    }

    public static void drawDarkInsetPanel(Graphics g, int x, int y, int width, int height) {
        drawInsetPanelStyled(g, x, y, width, height, 0, true);
    }

    public static void drawShopGrid(Graphics g, int scroll, int cursor, UnitData[] items, int rows, int cols, int phase, UnitData selected) {
        int gridWidth = cols * 20 + 4;
        // The grid block is centred in the panel and moved 2 px left. It is drawn with mode 1 and
        // no count badges.
        int x = panelX + (contentWidth - gridWidth - 10) / 2 - 2;
        int[] frame = { 5188105, 16767644 };
        canvas.drawShadedBox(g, x - 4 - 4, 82, gridWidth + 18 + 8, 157, frame, true);
        if (selected != null) {
            new StringBuffer().append("").append(selected.sellPrice).toString();
        }
        drawItemGrid(g, x + 3, 95, items, false, scroll, cursor, true, 2, rows, cols, -1, -1, phase, true, (byte) 1);
        int barX = x + 1;
        drawBevelPanel(g, barX, 217, gridWidth + 10, 0, false);
        Image coin = Game.loadImage("/ui_18.png");
        canvas.drawImage(coin, 0, barX + 10, 219, 0);
        canvas.drawFrameBox(g, barX + 35, 220, 55, 12, 10324796, true);
        drawNumber(g, "" + Game.playerState.getGold(), barX + 35 + 27, 226, 0x2 | 0x1);
    }

    public static void drawSettings(Graphics g, int[] values, int cursor, int phase) {
        int boxX = panelX + (contentWidth - 120) / 2;
        int rowX = boxX + 5;
        int[] titleText = { 15524267, 341352 };
        drawPanel(g, boxX, 84, 120, 162, 0);
        drawBevelPanel(g, rowX, 94, 110, 0, false);
        canvas.drawOutlinedText(g, "\u8bbe\u7f6e", 120, 103, 3, titleText, true);
        int volumeY = 131;
        drawBevelPanel(g, rowX, volumeY, 110, 0, cursor == 0);
        canvas.drawOutlinedText(g, "\u97f3\u91cf", rowX + 6, volumeY + 9, 6, cursor == 0 ? selectedColors : normalColors, true);
        Image volume = Game.loadImage("/ui_11.png");
        canvas.drawImageRegion(volume, 0, 0, volume.getWidth(), volume.getHeight() / 2, 0, boxX + 56, volumeY + 9, 6);
        // The lower half of the volume image is revealed 5 px per volume step, so values[0] = 4
        // shows 20 px.
        canvas.drawImageRegion(volume, 0, volume.getHeight() / 2, 5 * values[0], volume.getHeight() / 2, 0, boxX + 56, volumeY + 9, 6);
        drawMarchingBorder(g, rowX, volumeY, 110, 18, 4, buttonFrame, cursor == 0 ? phase : -1);
        int alphaY = 168;
        drawBevelPanel(g, rowX, alphaY, 110, 0, cursor == 1);
        drawMarchingBorder(g, rowX, alphaY, 110, 18, 4, buttonFrame, cursor == 1 ? phase : -1);
        canvas.drawOutlinedText(g, "\u534a\u900f\u660e", rowX + 6, alphaY + 9, 6, cursor == 1 ? selectedColors : normalColors, true);
        canvas.drawOutlinedText(g, "\u5f00", rowX + 50, alphaY + 9, 6, cursor == 1 ? selectedColors : normalColors, true);
        canvas.drawOutlinedText(g, "\u5173", rowX + 78, alphaY + 9, 6, cursor == 1 ? selectedColors : normalColors, true);
        Image check = Game.loadImage("/ui_10.png");
        // values[1] == 0 puts the check mark on the first choice (x + 50) and any other value on
        // the second (x + 78). values[2] below works the same way.
        canvas.drawImage(check, 0, rowX + (values[1] == 0 ? 50 : 78) + 12, alphaY + 9, 6);
        int vibrateY = 205;
        drawBevelPanel(g, rowX, vibrateY, 110, 0, cursor == 2);
        drawMarchingBorder(g, rowX, vibrateY, 110, 18, 4, buttonFrame, cursor == 2 ? phase : -1);
        canvas.drawOutlinedText(g, "\u9707\u52a8", rowX + 6, vibrateY + 9, 6, cursor == 2 ? selectedColors : normalColors, true);
        canvas.drawOutlinedText(g, "\u5f00", rowX + 50, vibrateY + 9, 6, cursor == 2 ? selectedColors : normalColors, true);
        canvas.drawOutlinedText(g, "\u5173", rowX + 78, vibrateY + 9, 6, cursor == 2 ? selectedColors : normalColors, true);
        canvas.drawImage(check, 0, rowX + (values[2] == 0 ? 50 : 78) + 12, vibrateY + 9, 6);
    }
}
