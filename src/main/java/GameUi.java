/*
 * Runs the game's whole user interface as blocking, static screens: menus, dialogs, typed and
 * scrolling text, the hero, equipment, inventory, quest, journal and shop screens, battle command
 * and target pickers, and effects such as flashes, shakes, particles and subtitles. Most
 * interactive methods share one loop: GameCanvas.updateKeyEdges, react to the key edges,
 * GameCanvas.releaseKeys, redraw through UiRenderer, then refreshScreen; they return only when the
 * player confirms or backs out. Static state links the methods, so setup must come before use and
 * release after: heroes from loadHeroSprites, battleHeroes and commandSprite from initBattleUi,
 * the shake and flash timers read by drawBattleScreen, and textColor, remainWidth and remainHeight
 * written by parseMarkupChar. Text uses '|' as a line break and '#' plus one digit as a colour
 * switch.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUi {
    public static int highlightColor = 15654848;
    public static int alertColor = 16711680;
    /**
     * Current glyph colour for the character-by-character text routines; parseMarkupChar rewrites
     * it on every '#n', and showMessage and showDialogue reset it to Game.textColors[0] before
     * drawing, so a colour left by one message never carries into the next.
     */
    public static int textColor = 3086336;
    public static int whiteColor = 16777215;
    /**
     * Space left in the current row and column of drawTypedText. parseMarkupChar sets one of them
     * to one pixel less than a character so that the next character fails the fit test and wraps.
     */
    public static int remainWidth = 0;
    public static int remainHeight = 0;
    /**
     * Delay passed to Game.sleepUnlessKey at each dialogue page turn; showDialogue overwrites it
     * with speed * 80, so 10000 applies only until the first dialogue runs.
     */
    public static int messageDelay = 10000;
    public static long lastTickMillis = 0L;
    /**
     * Both values are read once, when the class is first loaded, so Game.canvas must already exist
     * by then; graphics is the back-buffer context that most screens here draw into.
     */
    public static GameCanvas canvas = Game.canvas;
    private static Graphics graphics = canvas.getBackGraphics();
    /**
     * Works out to 176 on the fixed 240-pixel-wide screen, and menuX to (240 - 176) / 2 = 32,
     * which centres menu-width boxes.
     */
    public static final int menuWidth = Math.min(176, 240);
    public static final int menuX = (240 - menuWidth) / 2;
    /**
     * Gradient arrays from getCachedGradient, keyed by start colour, end colour and step count;
     * nothing in this class removes entries, so each distinct request stays cached.
     */
    private static Hashtable colorCache = new Hashtable();
    public static Image loadingImage;
    public static Image loadingBarImage;
    public static boolean dialogActive = false;
    /**
     * When set, showMessage clears pending input and resets it to false after the message box
     * closes.
     */
    public static boolean paused = false;
    public static boolean redrawEnabled = true;
    /**
     * Item ids chosen by initMenus; each id is the row of the label strip that drawMainMenu shows
     * and the case that handleMainMenu runs, so initMenus must run before showMainMenu.
     */
    private static byte[] mainMenuItems;
    private static Image menuLabels = null;
    private static Image[] menuImages;
    private static Sprite menuSprite = null;
    /**
     * Indexed by the main-menu item ids that mainMenuItems holds.
     */
    public static final String[] mainMenuTexts = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5173\u4e8e",
            "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u4e50\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f", "Nova\u4ff1\u4e50\u90e8",
            "\u66f4\u591a\u6e38\u620f", "QQ\u6e38\u620f\u4e2d\u5fc3", "\u7cbe\u54c1\u6e38\u620f",
            "\u66f4\u591a\u7cbe\u5f69", "QQ", "QQ"};
    /**
     * Ids of the pause-menu entries in display order, set by initMenus; handlePauseMenu switches
     * on these ids, and drawPauseMenu receives them together with pauseMenuTexts.
     */
    private static int[] pauseMenuItems = null;
    private static String[] pauseMenuTexts = {"\u5373\u65f6\u5b58\u6863", "\u8bfb\u53d6\u8fdb\u5ea6", "\u591a\u500d\u7ecf\u9a8c",
            "\u8d2d\u4e70\u91d1\u94b1", "\u6253\u6298\u5361\u7247", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f", "\u51cc\u6ce2\u5fae\u6b65", "\u8fde\u5347\u4e09\u7ea7",
            "\u79ef\u5206\u8bba\u575b"};
    /**
     * Party snapshot filled by loadHeroSprites and nulled by releaseHeroSprites; the status,
     * skill, equipment and item screens index into it, so they only work between those two calls.
     */
    public static PlayerCharacter[] heroes = null;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Units that initBattleUi took from the party lineup; the battle pickers pass it to
     * UiRenderer.drawBattleHeroes.
     */
    private static PlayerCharacter[] battleHeroes;
    private static Image battleBackground;
    private static Image battleOverlay;
    private static Image battleForeground;
    /**
     * Set by setBattleBackground to 2 or 3 from the image path; initialBackgroundType keeps the
     * value set there.
     */
    public static int backgroundType = 0;
    public static int initialBackgroundType = 0;
    private static int backgroundColor = 0;
    public static Sprite commandSprite;
    private static String topBarText;
    public static boolean topBarVisible = true;
    /**
     * Evaluates to 120; centerY works out to 29 + 230 / 2 = 144.
     */
    public static int centerX = 240 / 2;
    public static int centerY = 29 + (320 - 25 - 65) / 2;
    /**
     * When true, drawBattleScreen lays a translucent rectangle over the battle scene;
     * chooseCommand turns it on for as long as the command menu is open, provided settings[1] is
     * 0.
     */
    public static boolean dimScreen = false;
    private static boolean blackScreen = false;
    /**
     * Frames of screen shake left; startShake sets 4 and drawBattleScreen pre-decrements it, so
     * three frames are offset by 3 pixels with alternating sign.
     */
    public static int shakeTimer = 0;
    private static boolean shakeVertical = false;
    private static boolean shakeHorizontal = false;
    /**
     * Twice the number of flash frames; drawBattleScreen decrements it every frame and fills the
     * screen with flashColor only on even remaining values, so flash frames alternate with normal
     * frames.
     */
    public static int flashTimer = 0;
    private static int flashColor = 0;
    public static int effectCounter = 0;
    /**
     * Number of rows in particles and the random spawn area that resetParticle uses;
     * particleAreaHeight also sets the lower limit at which drawParticles respawns a particle.
     */
    private static short particleCount = 10;
    private static short particleMinX = 0;
    private static short particleMinY = 0;
    private static short particleAreaWidth = 240;
    private static short particleAreaHeight = 320;
    /**
     * One row per particle: [0] x, [1] y, [2] row of particleFrames, [3] horizontal direction, [4]
     * flag bits changed at random in drawParticles.
     */
    private static short[][] particles;
    /**
     * Each row gives source x, y, width and height within the particle image, and the row is
     * picked by a particle's [2] entry.
     */
    private static final byte[][] particleFrames = {{20, 10, 10, 10}, {30, 20, 10, 10}, {20, 30, 20, 10}, {0, 30, 20, 10}};
    private static Image particleImage;
    /**
     * Particle effect state: effectArea is x, y, width and height of the region; each
     * effectParticles row is x, y, dx and dy; effectType selects the motion in resetEffectParticle
     * and drawEffect.
     */
    private static int[] effectArea = null;
    private static short[][] effectParticles;
    private static int effectParticleCount = 20;
    private static int effectType = 0;
    /**
     * Source offset within the particle image of the 10x10 cell drawn for effect particles, set by
     * initEffect from a frame index.
     */
    private static int effectFrameX = 0;
    private static int effectFrameY = 0;
    /**
     * Phase spread for effect type 4; drawEffect advances it by one per call and keeps it between
     * 1 and 359.
     */
    private static int effectAngle = 6;
    public static Image speedImage;
    public static int speedOffsetX = 0;
    public static int speedOffsetY = 0;
    public static boolean subtitleAtTop = true;
    public static String[] subtitleLines;
    public static Sprite[] portraits = new Sprite[Game.portraitNames.length];
    /**
     * Settings in row order: [0] music level 0 to 6, multiplied by 16 into GameUtils.musicVolume;
     * [1] 0 or 1, where 0 turns on the dim overlays of the status and command menus; [2] 0 or 1.
     * settingMin and settingMax hold the bounds that showSettings clamps each row to.
     */
    public static int[] settings = {3, 0, 0};
    public static int[] settingMin = {0, 0, 0};
    public static int[] settingMax = {6, 1, 1};

    // '|' ends the current line, '#n' switches to text color n; returns the characters consumed
    private static int parseMarkupChar(String text, int direction, int charWidth, int charHeight, int index) {
        // Callers use the count to skip markup: 0 means a normal glyph, 1 a '|' break, 2 a '#' and
        // its digit. direction 0 means rows are filled left to right, and any other value means
        // columns are filled top to bottom.
        int consumed = 0;
        char ch = text.charAt(index);
        if (ch == '|') {
            if (direction == 0) {
                // One pixel short of a whole character, so the caller's next test remainWidth <
                // charWidth succeeds and wraps. showMessage and showDialogue pass 0 or their own
                // widths here, and only drawTypedText reads the result; it resets both fields on
                // entry.
                remainWidth = charWidth - 1;
            } else {
                remainHeight = charHeight - 1;
            }
            consumed = 1;
        } else if (ch == '#') {
            // The character after '#' must be a single decimal digit that indexes Game.textColors;
            // any other character makes Integer.parseInt throw NumberFormatException.
            int colorIndex = Integer.parseInt(text.substring(index + 1, index + 2), 10);
            textColor = Game.textColors[colorIndex];
            consumed = 2;
        }
        return consumed;
    }

    /**
     * Blocks until back or confirm is pressed and returns true only for confirm; confirm is tested
     * second, so if both arrive in one frame the answer is true.
     */
    private static boolean waitForAnswer(boolean flag) {
        boolean confirmed = false;
        boolean done = false;
        // Clears any input left from the previous screen, so the key that opened this prompt
        // cannot answer it at once.
        GameCanvas.clearInput();
        while (!done) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isBackPressed()) {
                done = true;
                confirmed = false;
            }
            if (GameCanvas.isConfirmPressed()) {
                done = true;
                confirmed = true;
            }
            GameCanvas.releaseKeys();
            Game.refreshScreen();
        }
        // Records when the prompt ended.
        lastTickMillis = System.currentTimeMillis();
        return confirmed;
    }

    /**
     * Presents the back buffer with canvas.flushFrame and then hands control to
     * Game.refreshScreen; the modal loops here call it once per frame as their frame step.
     */
    public static void refreshScreen() {
        canvas.flushFrame();
        Game.refreshScreen();
    }

    /**
     * Draws the shadow at offsets (1,1), (1,0) and (0,1), then the main text on top, which gives a
     * shadow two pixels thick to the lower right.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int shadowColor, int mainColor, int anchor) {
        g.setColor(shadowColor);
        Game.canvas.drawPlainText(g, text, x + 1, y + 1, anchor);
        Game.canvas.drawPlainText(g, text, x + 1, y, anchor);
        Game.canvas.drawPlainText(g, text, x, y + 1, anchor);
        g.setColor(mainColor);
        Game.canvas.drawPlainText(g, text, x, y, anchor);
    }

    /**
     * Draws the text at all eight neighbouring pixels in the outline colour and then in the
     * centre; the ring is skipped when both colours are equal, because it would not show.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int mainColor, int anchor) {
        if (outlineColor != mainColor) {
            g.setColor(outlineColor);
            Game.canvas.drawPlainText(g, text, x + 1, y, anchor);
            Game.canvas.drawPlainText(g, text, x - 1, y, anchor);
            Game.canvas.drawPlainText(g, text, x, y + 1, anchor);
            Game.canvas.drawPlainText(g, text, x, y - 1, anchor);
            Game.canvas.drawPlainText(g, text, x - 1, y - 1, anchor);
            Game.canvas.drawPlainText(g, text, x + 1, y - 1, anchor);
            Game.canvas.drawPlainText(g, text, x - 1, y + 1, anchor);
            Game.canvas.drawPlainText(g, text, x + 1, y + 1, anchor);
        }
        g.setColor(mainColor);
        Game.canvas.drawPlainText(g, text, x, y, anchor);
    }

    /**
     * Interpolates each 8-bit channel of two packed RGB ints separately, as start + (end - start)
     * * t / steps with integer division. For example, t 1 and steps 2 from 0 to 0xFF0000 gives a
     * red channel of 255 / 2 = 127. Only t == steps gives endColor exactly, and bits above the low
     * 24 are dropped.
     */
    public static int blendColor(int t, int steps, int startColor, int endColor) {
        return ((((startColor >> 16) & 255) + ((((endColor >> 16) & 255) - ((startColor >> 16) & 255)) * t) / steps) << 16) + ((((startColor >> 8) & 255) + ((((endColor >> 8) & 255) - ((startColor >> 8) & 255)) * t) / steps) << 8) + ((startColor & 255) + (((endColor & 255) - (startColor & 255)) * t) / steps);
    }

    /**
     * Entries run from t 0 to steps - 1, so the first is startColor and the last stops one step
     * short of endColor; with 5 steps from 0 the values are 0, 1/5, 2/5, 3/5 and 4/5 of each
     * channel.
     */
    public static int[] buildGradient(int steps, int startColor, int endColor) {
        int[] gradient = new int[steps];
        for (int i = 0; i < steps; i++) {
            gradient[i] = blendColor(i, steps, startColor, endColor);
        }
        return gradient;
    }

    private static int[] getCachedGradient(int steps, int startColor, int endColor) {
        // The key joins the three decimal values with no separator.
        String key = "" + startColor + endColor + String.valueOf(steps);
        if (colorCache.containsKey(key)) {
            return (int[]) colorCache.get(key);
        }
        int[] gradient = buildGradient(steps, startColor, endColor);
        colorCache.put(key, gradient);
        return gradient;
    }

    /**
     * Draws a 32-pixel-high bar whose top sits at offsetY - 32, so an offsetY of 32 puts it at the
     * top of the screen, with the title centred in the bar.
     */
    public static void drawTitleBar(Graphics g, String title, int offsetY) {
        int x = 0;
        int y = 0;
        int height = 32;
        int width = 240;
        UiRenderer.drawDarkInsetPanel(g, x, (y - 32) + offsetY, width, height);
        drawShadowedText(g, title, x + (width / 2), ((y - 32) + offsetY) + (height / 2), 16777215, 0, 2 | 1);
    }

    /**
     * Draws digits as cells from one of three image strips. A leading '+' selects the plus strip,
     * otherwise small picks between the two others. In a strip, '0' to '9' are cells 0 to 9, '/'
     * is 10, '+' is 11, '-' is 12, and the single ideograph tested below is cell 13, which is
     * wider.
     */
    public static void drawNumberText(Graphics g, String text, int centerX, int y, boolean small) {
        Image bigDigits = Game.loadImage("/UI_shuzi03.png");
        Image smallDigits = Game.loadImage("/UI_shuzi04.png");
        Image plusDigits = Game.loadImage("/UI_shuzi05.png");
        int digitWidth = small ? 17 : 21;
        int digitHeight = small ? 28 : 26;
        int specialWidth = small ? 47 : 53;
        Image baseImage = small ? smallDigits : bigDigits;
        Image digitImage = text.startsWith("+") ? plusDigits : baseImage;
        // The text is centred on centerX; for example "12" with the large strip is 2 * 21 = 42
        // pixels wide, so it starts at 120 - 21 = 99 when centred on 120.
        int totalWidth = text.equals("\u95ea\u907f") ? specialWidth : text.length() * digitWidth;
        int startX = centerX - (totalWidth / 2);
        // Keeps a string that is too wide from starting at or left of the screen edge, at the cost
        // of no longer being centred.
        if (startX <= 0) {
            startX = 1;
        }
        int drawX = startX;
        int i = 0;
        while (i < text.length()) {
            int index;
            if (text.charAt(i) == '-') {
                index = 12;
            } else if (text.charAt(i) == '+') {
                index = 11;
            } else if (text.charAt(i) == '/') {
                index = 10;
            } else if (text.charAt(i) == '\u95ea') {
                index = 13;
            } else {
                index = text.charAt(i) - '0';
            }
            canvas.drawImageRegion(digitImage, index * digitWidth, 0, index == 13 ? specialWidth : digitWidth, digitHeight, 0, drawX, y, 0);
            // The wide special cell fills the whole width reserved for that text, so drawing stops
            // after it.
            if (index == 13) {
                return;
            }
            drawX += digitWidth;
            i++;
        }
    }

    /**
     * Scrolls the lines upward through a clipped box as frameIndex grows and repeats once the text
     * has passed; each line gets lineHeight + 5 pixels.
     */
    private static void drawScrollingText(Graphics g, int frameIndex, String[] texts, int x, int y, int width, int height, int outlineColor, int mainColor) {
        int lineStep = GameCanvas.lineHeight + 5;
        if (texts == null) {
            return;
        }
        int offset = frameIndex % ((texts.length * lineStep + height) / 1) * 1 - height;
        GameCanvas.saveClip(g, x, y, width, height);
        for (int i = 0; i < texts.length; i++) {
            // Draws only lines within half a line step of the visible band; the clip trims the
            // edges.
            if ((i * lineStep) - offset > (-lineStep) / 2 && (i * lineStep) - offset < height + (lineStep / 2)) {
                drawOutlinedText(g, texts[i], x + (width / 2), (y - offset) + (i * lineStep), outlineColor, mainColor, 3);
            }
        }
        GameCanvas.restoreClip(g);
    }

    /**
     * Paints a whole loading frame itself and flushes it, so it can be called repeatedly during
     * loading without a game loop running.
     */
    public static void drawLoadingScreen(int progress) {
        Graphics g = Game.graphics;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Both images are loaded together on the first call and reused after that.
        if (loadingBarImage == null) {
            loadingImage = Game.loadImage("/laoding.png");
            loadingBarImage = Game.loadImage("/loading2.png");
        }
        if (240 > 176) {
            g.drawImage(loadingImage, 240 / 2, 320 / 3 + 2, 1 | 2);
        }
        // The bar and the percentage label share the centre point (120, 228).
        g.drawImage(loadingBarImage, 240 / 2, 320 * 2 / 3 + 15, 1 | 2);
        canvas.drawGlyphText(g, progress + "%", 240 / 2, 320 * 2 / 3 + 15 - 1, 1 | 2);
        g.setColor(16777215);
        canvas.drawPlainText(g, Game.loadingTips[Game.tipIndex], 120, 280, 3);
        canvas.flushFrame();
        Game.pause(30L);
    }

    /**
     * Shows wrapped text in a panel and returns true on confirm or false on back; lines wrap at
     * menuWidth - 25, and 184 / lineHeight lines fit on screen.
     */
    public static boolean showScrollableDialog(Graphics g, String content, boolean flag) {
        boolean centered = true;
        String[] texts = GameUtils.wrapLinesBy(content, '|', menuWidth - 25);
        int lineCount = 184 / GameCanvas.lineHeight;
        int startIndex = 0;
        boolean closed = false;
        while (!closed) {
            GameCanvas.updateKeyEdges();
            // Key code 1 scrolls back and key code 16 scrolls forward, each stopping at the ends
            // so the window never passes the last line.
            if (GameCanvas.isKeyPressed(1) && startIndex > 0) {
                startIndex--;
            }
            if (GameCanvas.isKeyPressed(16) && startIndex + lineCount < texts.length) {
                startIndex++;
            }
            // Input is handled before drawing, so the frame in which the player answers is never
            // drawn.
            if (GameCanvas.isConfirmPressed()) {
                return true;
            }
            if (GameCanvas.isBackPressed()) {
                return false;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawPanelBackground(g, (byte) -2, (byte) 0, (byte) 1);
            for (int i = 0; i < lineCount; i++) {
                g.setColor(16041818);
                if (startIndex + i >= texts.length) {
                    break;
                }
                if (centered) {
                    canvas.drawPlainText(g, texts[startIndex + i], 120, 65 + (i * GameCanvas.lineHeight), 1);
                } else {
                    canvas.drawPlainText(g, texts[startIndex + i], 10, 60 + (i * GameCanvas.lineHeight), 0);
                }
            }
            refreshScreen();
        }
        return false;
    }

    /**
     * Asks whether to pay skill.learnCost to learn the linked skill entry and returns true once
     * the payment and learning are done, or false on back.
     */
    public static boolean confirmSkillUpgrade(Graphics g, UnitData skill, PlayerCharacter hero) {
        int frameX = menuX + 8;
        int frameWidth = menuWidth - 16;
        int innerX = frameX + 4;
        int innerWidth = frameWidth - 8;
        int textX = menuX + 16;
        int textY = 92;
        int textWidth = menuWidth - 44;
        int textHeight = 114;
        // next is the table-2 entry named by skill.linkedSkillId. When its previousLevelId equals
        // skill.level, the entry is treated as the next level of this skill, and otherwise as a
        // different skill to learn; the wording, the lines that follow and the final message all
        // depend on this test.
        UnitData next = DataLoader.getEntry(2, skill.linkedSkillId);
        StringBuffer buffer = new StringBuffer();
        if (next.previousLevelId == skill.level) {
            buffer.append("\u5347\u7ea7\u201c");
        } else {
            buffer.append("\u9886\u609f\u201c");
        }
        buffer.append(next.name + "\u201d\u6280\u80fd\u9700\u82b1\u8d39" + skill.learnCost + "\u94f6\u3002\u786e\u8ba4\u5347\u7ea7\u5417\uff1f");
        if (next.previousLevelId == skill.level) {
            buffer.append("|\u4e0b\u7ea7\u5a01\u529b\uff1a|" + next.desc);
        } else {
            buffer.append("|" + next.name + "|" + next.desc);
        }
        String[] lines = GameUtils.wrapLinesBy(buffer.toString(), '|', textWidth);
        // Example: with a lineHeight of 19, 114 / 19 gives 6 visible lines.
        int visibleLines = textHeight / GameCanvas.lineHeight;
        int top = 0;
        boolean done = false;
        while (!done) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1) && top > 0) {
                top--;
            }
            if (GameCanvas.isKeyPressed(16) && top + visibleLines < lines.length) {
                top++;
            }
            // Confirm only takes effect if spendGold succeeds; when the gold is short the press is
            // ignored and the dialog stays open.
            if (GameCanvas.isConfirmPressed() && Game.playerState.spendGold(skill.learnCost)) {
                // Adds to Game.moneySpent in units of Game.priceUnit, so with a learnCost of 500
                // and a priceUnit of 100 it grows by 5.
                Game.moneySpent += skill.learnCost / Game.priceUnit;
                hero.learnSkill(skill.linkedSkillId);
                // The hero is refreshed and checkSkillUpgrades runs right after learning, so
                // values derived from the new skill set are current before the message shows.
                hero.refresh();
                Game.playerState.checkSkillUpgrades();
                if (next.previousLevelId == skill.level) {
                    showMessage(Game.graphics, skill.name + "\u7b49\u7ea7\u63d0\u5347\u4e86", 15, 0);
                } else {
                    showMessage(Game.graphics, "\u9886\u609f" + next.name, 15, 0);
                }
                return true;
            }
            if (GameCanvas.isBackPressed()) {
                return false;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawPanelBackground(g, (byte) 7, (byte) 0, (byte) 2);
            UiRenderer.drawFrame(g, frameX, 78, frameWidth, 164, 0);
            UiRenderer.drawInsetPanel(g, innerX, 82, innerWidth, 143, 0);
            int[] colors = {1326918, 16753701};
            for (int i = 0; i < visibleLines && top + i < lines.length; i++) {
                canvas.drawTextWithColors(g, lines[top + i], textX, textY + i * GameCanvas.lineHeight, 0, colors);
            }
            int scrollHeight = visibleLines * GameCanvas.lineHeight;
            // The track has one position for each possible top line, lines.length - visibleLines +
            // 1.
            UiRenderer.drawScrollTrack(g, top, lines.length - visibleLines + 1, -1, innerX + innerWidth - 15, textY, scrollHeight, false);
            UiRenderer.drawBevelPanel(g, innerX, 218, innerWidth, 0, false);
            Image coinImage = Game.loadImage("/ui_18.png");
            canvas.drawImage(coinImage, 0, innerX + 10, 220, 0);
            // With the 176-pixel menu, innerWidth is 152, so the gold field is 152 - 56 = 96
            // pixels wide and starts 31 pixels right of the inner panel.
            int moneyWidth = innerWidth - 36 - 20;
            canvas.drawFrameBox(g, innerX + 31, 220, moneyWidth, 14, 10324796, true);
            UiRenderer.drawNumber(g, "" + Game.playerState.getGold(), innerX + 31 + moneyWidth / 2, 227, 2 | 1);
            refreshScreen();
        }
        return false;
    }

    /**
     * Shows a titled box with up to four lines; it returns false at once when the text wraps to
     * nothing and true once the player confirms or backs out.
     */
    public static boolean showTitledMessage(Graphics g, String title, String text) {
        Image arrowImage = Game.loadImage("/ui_12.png");
        String[] lines = GameUtils.wrapLinesBy(text, '|', 134);
        if (lines.length <= 0) {
            return false;
        }
        int visibleLines = Math.min(4, lines.length);
        // Each line gets 20 pixels plus 60 for title and margins; 3 lines give 120, and because >>
        // binds looser than -, boxY is (320 - 120) >> 1 = 100.
        int boxHeight = visibleLines * 20 + 60;
        int boxY = 320 - boxHeight >> 1;
        int top = 0;
        boolean closed = false;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            // Scroll keys and the closing keys are exclusive in one frame, because this is an
            // else-if chain.
            if (GameCanvas.isKeyPressed(1)) {
                if (top > 0) {
                    top--;
                }
            } else if (GameCanvas.isKeyPressed(16)) {
                if (top + visibleLines < lines.length) {
                    top++;
                }
            } else if (GameCanvas.isConfirmPressed()) {
                closed = true;
                running = false;
            } else if (GameCanvas.isBackPressed()) {
                closed = true;
                running = false;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawFrame(g, 40, boxY, 160, boxHeight, 0);
            int[] colors = {16753701, 5056518};
            if (title != null && title.length() > 0) {
                canvas.drawTextWithColors(g, title, 120, boxY + 10, 17, colors);
            }
            g.setColor(13571840);
            for (int i = 0; i < visibleLines; i++) {
                // The first line gets the alert colour only when it equals the marker string below
                // and the view is at the top.
                if (top == 0 && i == 0 && lines[0].equals("\uff08\u5df2\u5b8c\u6210\uff09")) {
                    g.setColor(16711680);
                } else {
                    g.setColor(13571840);
                }
                canvas.drawPlainText(g, lines[top + i], 120, boxY + 20 * i + 50, 3);
            }
            // The unflipped arrow shows that lines are hidden above, and the copy flipped with
            // combineFlags(false, true) near the bottom shows that lines are hidden below.
            if (top > 0) {
                canvas.drawImageRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 240 / 2, boxY + 31, 2 | 1);
            }
            if (top + visibleLines < lines.length) {
                int width = arrowImage.getWidth();
                int height = arrowImage.getHeight();
                int transform = GameCanvas.combineFlags(false, true);
                canvas.drawImageRegion(arrowImage, 0, 0, width, height, transform, 240 / 2, boxY + boxHeight - 14, 2 | 1);
            }
            refreshScreen();
        }
        // Drops the closing key so the caller's loop does not see it again.
        GameCanvas.clearInput();
        return closed;
    }

    /**
     * Shows a centred box of wrapped text for duration frames. A duration below 1 waits for a key,
     * and null or empty text, or GameUtils.paused, only logs the text to System.err.
     */
    public static void showMessage(Graphics g, String text, int duration, int style) {
        if (!GameUtils.paused && text != null && text.length() != 0) {
            if (duration < 1) {
                duration = -1;
            }
            // While the canvas is paused, the duration is forced to 30 frames, and the wait loop
            // below ends the message early.
            if (GameCanvas.paused) {
                duration = 30;
            }
            // With the 176-pixel menu, the box is 175 wide, text wraps at 145, x is (240 - 175) >>
            // 1 = 32, and the box sits two fifths of the way down the free height.
            int boxWidth = menuWidth - 1;
            String[] lines = GameUtils.wrapLinesBy(text, '|', boxWidth - 30);
            int boxHeight = 8 + GameCanvas.lineHeight * lines.length;
            int boxX = 240 - boxWidth >> 1;
            int boxY = (320 - boxHeight) * 2 / 5;
            // grow the box in two steps before showing the text
            for (int step = 2; step < 4; step++) {
                // Steps 2 and 3 draw the box at 2/4 and 3/4 of its size before the full box below.
                UiRenderer.drawDarkInsetPanel(g, (240 - boxWidth / 4 * step) / 2, (320 - boxHeight / 4 * step) * 2 / 5, boxWidth / 4 * step, boxHeight / 4 * step);
                textColor = Game.textColors[0];
                g.setColor(textColor);
                refreshScreen();
            }
            textColor = Game.textColors[0];
            UiRenderer.drawDarkInsetPanel(g, boxX, boxY, boxWidth, boxHeight);
            for (int j = 0; j < lines.length; j++) {
                int lineY = boxY;
                // Centres each line by its visible width, so '#n' codes do not shift it.
                int charX = (240 - measureTextWidth(lines[j])) / 2;
                for (int charIndex = 0; charIndex < lines[j].length(); charIndex++) {
                    // A '#n' pair changes textColor and is skipped here; the next loop step then
                    // passes the colour digit.
                    if (parseMarkupChar(lines[j], 0, 0, 0, charIndex) == 2) {
                        charIndex++;
                    } else {
                        g.setColor(textColor);
                        int[] colors = {16753701, 5056518};
                        canvas.drawTextWithColors(g, "" + lines[j].charAt(charIndex), charX, lineY + 4 + GameCanvas.lineHeight / 2 + j * GameCanvas.lineHeight, 6, colors);
                        // Glyphs are drawn one at a time so that a colour change can take effect
                        // in the middle of a line, which means x has to advance by each glyph's
                        // own width.
                        charX += GameCanvas.smallFont.charWidth(lines[j].charAt(charIndex));
                    }
                }
            }
            canvas.flushFrame();
            int count = 0;
            // A positive duration gives that many frames, and a negative one loops until a key.
            // Keys are only read once more than 8 frames have passed, or from the start when
            // duration <= 0, so a key still held from before cannot close a timed message at once.
            while (count++ < duration || duration < 0) {
                if (duration <= 0 || count > 8) {
                    GameCanvas.updateKeyEdges();
                    if (!GameCanvas.paused && GameCanvas.anyKeyPressed()) {
                        break;
                    }
                    GameCanvas.releaseKeys();
                    if (GameCanvas.paused) {
                        // With duration 0, the loop condition fails at the next test, so pausing
                        // ends the message after this frame.
                        duration = 0;
                    }
                }
                Game.refreshScreen();
            }
            canvas.restoreLayout();
            if (paused) {
                GameCanvas.clearInput();
                paused = false;
            }
            return;
        }
        System.err.println("showMessage: " + text);
    }

    /**
     * Sums smallFont character widths and skips each '#' with the digit after it; for example
     * "#1ab" measures only "ab".
     */
    public static int measureTextWidth(String text) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '#') {
                i += 2;
            } else {
                width += GameCanvas.smallFont.charWidth(text.charAt(i));
                i++;
            }
        }
        return width;
    }

    /**
     * Types text into the dialogue box one glyph per cell of a grid ideographWidth + 2 wide, and
     * turns a page when the box is full. Any key press makes the rest of the page appear at once,
     * and the wait before each page turn lasts messageDelay, which is speed * 80. The call is
     * skipped for null or empty text or while GameUtils.paused.
     */
    public static void showDialogue(Graphics g, String speaker, String text, int speed) {
        if (!GameUtils.paused && text != null && text.length() != 0) {
            int margin = 8;
            int baseY = 293 - GameCanvas.lineHeight - 2;
            int boxHeight = GameCanvas.lineHeight * 2 + 5;
            // Right limit of the text; a glyph wraps when it would pass maxX - 3.
            int maxX = 240 - 2 * margin;
            messageDelay = speed * 80;
            UiRenderer.drawDialogBox(g, speaker);
            textColor = Game.textColors[0];
            int letterWidth = GameCanvas.ideographWidth;
            int letterHeight = GameCanvas.lineHeight;
            int offsetY = (boxHeight - 6) / 2 - letterHeight;
            int currentX = margin + 3 + 4;
            int currentY = baseY + 3 + offsetY;
            boolean immediate = false;
            for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                GameCanvas.updateKeyEdges();
                if (GameCanvas.anyKeyPressed()) {
                    immediate = true;
                }
                GameCanvas.releaseKeys();
                int offset = parseMarkupChar(text, 0, letterWidth, letterHeight, charIndex);
                if (offset != 0) {
                    if (text.charAt(charIndex) == '|') {
                        // Moving x to the limit makes the next glyph fail the fit test, so a '|'
                        // starts a new line.
                        currentX = maxX; // the next letter starts a new line
                    }
                    charIndex += offset - 1;
                } else {
                    if (currentX + letterWidth > maxX - 3) {
                        currentX = margin + 3 + 4;
                        currentY += letterHeight + 2;
                    }
                    // When the next line would pass the bottom of the box, the finished page is
                    // shown, then the screen and the empty box are redrawn and typing starts again
                    // at the top; immediate is cleared so that the new page is animated again.
                    if (currentY + letterHeight > baseY + boxHeight - 3) {
                        immediate = false;
                        canvas.flushFrame();
                        Game.sleepUnlessKey(messageDelay, 12544);
                        UiRenderer.drawScreen(g);
                        UiRenderer.drawDialogBox(g, speaker);
                        currentX = margin + 3 + 4;
                        currentY = baseY + 3 + offsetY;
                    }
                    if (!immediate) {
                        // reveal the letter in three growing clip steps
                        for (int i = 3; i > 0; i--) {
                            // Each pass widens the clip to a third, a half and then all of the
                            // glyph cell, so the glyph is revealed from its top-left corner in
                            // three frames.
                            GameCanvas.saveClip(g, currentX - 1, currentY - 1, (letterWidth + 2) / i + 2, (letterHeight + 2) / i + 2);
                            g.setColor(textColor);
                            canvas.drawTextWithColors(g, "" + text.charAt(charIndex), currentX, currentY, 0, new int[]{textColor, 16767644});
                            GameCanvas.restoreClip(g);
                            canvas.flushFrame();
                        }
                        Game.refreshScreen();
                    } else {
                        g.setColor(textColor);
                        canvas.drawTextWithColors(g, "" + text.charAt(charIndex), currentX, currentY, 0, new int[]{textColor, 16767644});
                    }
                    currentX += letterWidth + 2;
                }
            }
            canvas.flushFrame();
            // Holds the last page for the same delay before the layout is restored.
            Game.sleepUnlessKey(messageDelay, 12544);
            canvas.restoreLayout();
            return;
        }
    }

    /**
     * Types text into a box with a fade-in per glyph. direction 0 fills rows left to right and
     * then downward; direction 1 fills columns top to bottom, starting at the right edge and
     * moving left. When the box is full it waits for confirm, redraws Game.stage and starts again
     * at the origin, and at the end it shows the continue marker and waits once more.
     */
    public static void drawTypedText(StageScene scene, Graphics g, String text, int style, int direction, int x, int y, int width,
            int height, int charWidth, int charHeight) {
        if (!GameUtils.paused && text != null) {
            remainWidth = width;
            remainHeight = height;
            int drawX = x;
            int drawY = y;
            if (direction == 1) {
                drawX = x + width - charWidth;
            }
            int fillColor = 1035179;
            int outlineColor = 12115;
            // Five-step fades from black to the fill and outline colours; each glyph is drawn once
            // per step and then once more in the full colours.
            int[] fillFade = getCachedGradient(5, 0, fillColor);
            int[] outlineFade = getCachedGradient(5, 0, outlineColor);
            boolean immediate = false;
            for (int i = 0; i < text.length(); i++) {
                int consumed = parseMarkupChar(text, direction, charWidth, charHeight, i);
                if (consumed != 0) {
                    i += consumed - 1;
                } else {
                    if (direction == 0) {
                        // Horizontal example: width 100 and charWidth 20 give 5 glyphs per row,
                        // because after the fifth glyph remainWidth is 0 < 20. With height 40 and
                        // charHeight 20, the second wrap leaves remainHeight at 0, which starts a
                        // new page.
                        if (remainWidth < charWidth) {
                            remainHeight -= charHeight;
                            remainWidth = width;
                            drawX = x;
                            drawY += charHeight;
                        }
                        if (remainHeight < charHeight) {
                            immediate = false;
                            canvas.flushFrame();
                            waitConfirm();
                            Game.stage.refresh();
                            remainHeight = height;
                            remainWidth = width;
                            drawX = x;
                            drawY = y;
                        }
                    } else {
                        // Vertical mode mirrors this: a full column moves drawX one character to
                        // the left, and when no room is left for another column, a new page
                        // starts.
                        if (remainHeight < charHeight) {
                            remainWidth -= charWidth;
                            remainHeight = height;
                            drawY = y;
                            drawX -= charWidth;
                        }
                        if (remainWidth < charWidth) {
                            immediate = false;
                            canvas.flushFrame();
                            waitConfirm();
                            Game.stage.refresh();
                            remainHeight = height;
                            remainWidth = width;
                            drawX = x + width - charWidth;
                            drawY = y;
                        }
                    }
                    if (!immediate) {
                        for (int step = 0; step < fillFade.length; step++) {
                            drawOutlinedText(g, text.substring(i, i + 1), drawX, drawY, outlineFade[step], fillFade[step], 0);
                            GameCanvas.updateKeyEdges();
                            // Confirm during a fade ends the animation for the rest of this page,
                            // and the remaining glyphs are drawn at once until the next page turn
                            // resets immediate.
                            if (GameCanvas.isConfirmPressed()) {
                                immediate = true;
                                break;
                            }
                            GameCanvas.releaseKeys();
                            canvas.flushFrame();
                        }
                        drawOutlinedText(g, text.substring(i, i + 1), drawX, drawY, outlineColor, fillColor, 0);
                        refreshScreen();
                    } else {
                        drawOutlinedText(g, text.substring(i, i + 1), drawX, drawY, outlineColor, fillColor, 0);
                    }
                    if (direction == 0) {
                        drawX += charWidth;
                        remainWidth -= charWidth;
                    } else {
                        drawY += charHeight;
                        remainHeight -= charHeight;
                    }
                }
            }
            drawContinueMarker(g);
            canvas.flushFrame();
            waitConfirm();
            return;
        }
    }

    /**
     * Full-screen text reader: lines wrap at 215 pixels, 291 / lineHeight lines are visible, and
     * only the back key closes it.
     */
    public static void showTextPage(Graphics g, String text, boolean centered) {
        g.setFont(GameCanvas.smallFont);
        String[] lines = GameUtils.wrapLinesBy(text, '|', 215);
        int visibleLines = 291 / GameCanvas.lineHeight;
        int top = 0;
        boolean done = false;
        while (!done) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1) && top > 0) {
                top--;
            }
            if (GameCanvas.isKeyPressed(16)) {
                if (top + visibleLines < lines.length) {
                    top++;
                }
            } else if (GameCanvas.isBackPressed()) {
                done = true;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawFrame(g, 0, 0, 240, 320, 0);
            UiRenderer.drawSoftkeys(g, (byte) -1, (byte) 2);
            g.setColor(16041818);
            for (int i = 0; i < visibleLines && top + i < lines.length; i++) {
                if (centered) {
                    canvas.drawPlainText(g, lines[top + i], 240 / 2, 10 + i * GameCanvas.lineHeight, 1);
                } else {
                    canvas.drawPlainText(g, lines[top + i], 10, 10 + i * GameCanvas.lineHeight, 0);
                }
            }
            refreshScreen();
        }
    }

    /**
     * Skill upgrade screen for the loaded heroes; loadHeroSprites runs first because the list and
     * hero switching index the heroes array. cursor[0] is the first visible row and cursor[1] the
     * selected one, in a window three rows tall.
     */
    public static void showSkillMenu() {
        loadHeroSprites();
        int[] cursor = {0, 0};
        boolean running = true;
        int frame = 0;
        int heroIndex = 0;
        // Takes the hero's skill ids from table 2, filtered by the mask argument.
        UnitData[] skills = DataLoader.getEntriesFiltered(2, heroes[heroIndex].skillIds, 29360128);
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1)) {
                if (cursor[1] > 0) {
                    cursor[1]--;
                    if (cursor[0] > cursor[1]) {
                        cursor[0]--;
                    }
                }
            } else if (GameCanvas.isKeyPressed(16)) {
                if (cursor[1] + 1 < skills.length) {
                    cursor[1]++;
                    // The window moves down once the selection is more than two rows below its top
                    // row.
                    if (cursor[0] + 2 < cursor[1]) {
                        cursor[0]++;
                    }
                }
            } else if (GameCanvas.isKeyPressed(64)) {
                heroIndex--;
                // Switching heroes stops at the first and last heroes rather than wrapping, and
                // each switch reloads the list and resets both cursor values.
                heroIndex = GameUtils.clampToBounds(heroIndex, 0, heroes.length - 1);
                skills = DataLoader.getEntriesFiltered(2, heroes[heroIndex].skillIds, 29360128);
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (GameCanvas.isKeyPressed(4)) {
                heroIndex++;
                heroIndex = GameUtils.clampToBounds(heroIndex, 0, heroes.length - 1);
                skills = DataLoader.getEntriesFiltered(2, heroes[heroIndex].skillIds, 29360128);
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (GameCanvas.isConfirmPressed()) {
                // Confirm only opens the upgrade prompt when the selected row's learnableFlags
                // entry is set; after a successful upgrade the list is reloaded to show the new
                // state.
                if (cursor[1] < skills.length && heroes[heroIndex].learnableFlags[cursor[1]]
                        && confirmSkillUpgrade(graphics, skills[cursor[1]], heroes[heroIndex])) {
                    skills = DataLoader.getEntriesFiltered(2, heroes[heroIndex].skillIds, 29360128);
                }
            } else if (GameCanvas.isBackPressed()) {
                running = false;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawPanelBackground(graphics, (byte) 7, (byte) 0, (byte) 2);
            UiRenderer.drawSkillList(graphics, heroes, heroIndex, skills, cursor[0], cursor[1], frame++);
            refreshScreen();
        }
    }

    /**
     * Shows text page by page next to a portrait panel; side 0 starts the text at portraitWidth,
     * any other side at the padding. Only the back key advances a page, and between pages the
     * finished text scrolls up.
     */
    public static void showSideText(int height, int side, int portraitWidth, int[] portraitIds, int[] portraitActions,
            int[] portraitFlags, String text) {
        int panelTop = (320 - height) / 2;
        int padding = 5;
        int spacing = 2;
        int textX = side == 0 ? portraitWidth : padding;
        int textY = panelTop + padding;
        String[] lines = GameUtils.wrapLinesBy(text, '|', 240 - portraitWidth - padding);
        // Number of lines of lineHeight + 2 that fit in the panel after the top padding.
        int visibleLines = (height - padding + spacing) / (GameCanvas.lineHeight + spacing);
        int first = 0;
        while (first < lines.length) {
            UiRenderer.drawScreen(graphics);
            UiRenderer.drawPortraitPanel(graphics, height, side, portraitWidth, portraitIds, portraitActions, portraitFlags);
            boolean waiting = true;
            while (waiting) {
                GameCanvas.updateKeyEdges();
                if (GameCanvas.isBackPressed()) {
                    waiting = false;
                }
                GameCanvas.releaseKeys();
                UiRenderer.drawScreen(graphics);
                UiRenderer.drawPortraitPanel(graphics, height, side, portraitWidth, portraitIds, portraitActions, portraitFlags);
                for (int line = first; line - first < visibleLines && line < lines.length; line++) {
                    graphics.setColor(16777215);
                    canvas.drawPlainText(graphics, lines[line], textX, textY + (line - first) * (GameCanvas.lineHeight + spacing), 4 | 0x10);
                }
                if (!waiting) {
                    // first moves on to the next page only after the release frame has been drawn,
                    // and it stops at the line count, which ends the outer loop.
                    first = Math.min(first + visibleLines, lines.length);
                }
                if (waiting) {
                    UiRenderer.drawSoftkeys(graphics, (byte) -1, (byte) 15);
                }
                refreshScreen();
            }
            if (first < lines.length) {
                // scroll the finished page up to make room for the next one
                int stepsPerLine = 4;
                // Runs visibleLines * 4 + 1 steps and moves lineHeight / 4 pixels each step,
                // drawing the finished page and the next one together within the text clip.
                for (int step = 0; step <= visibleLines * stepsPerLine; step++) {
                    UiRenderer.drawScreen(graphics);
                    UiRenderer.drawPortraitPanel(graphics, height, side, portraitWidth, portraitIds, portraitActions, portraitFlags);
                    for (int line = first - visibleLines; line < lines.length && line < first + visibleLines; line++) {
                        graphics.setColor(16777215);
                        GameCanvas.saveClip(graphics, 0, textY, 240, (GameCanvas.lineHeight + spacing) * visibleLines - spacing);
                        int scrollY = textY - step * GameCanvas.lineHeight / stepsPerLine;
                        canvas.drawPlainText(graphics, lines[line], textX, scrollY + (line - (first - visibleLines)) * (GameCanvas.lineHeight + spacing), 4 | 0x10);
                        // Resets the clip to the full screen after each line, so drawing done
                        // elsewhere is not clipped.
                        GameCanvas.saveClip(graphics, 0, 0, 240, 320);
                    }
                    refreshScreen();
                }
            }
        }
    }

    /**
     * Sets the main and pause menu item ids. A branded build adds a sixth entry, item 6 or item 7
     * depending on the Channel-ID application property, which counts as 0 when absent. Other
     * builds get five entries. Must run before showMainMenu or showPauseMenu.
     */
    public static void initMenus() {
        if (GameUtils.isBrandedBuild()) {
            int channel = 0;
            if (GameMIDlet.instance.getAppProperty("Channel-ID") != null) {
                // Integer.parseInt throws NumberFormatException if the property is not a plain
                // decimal number.
                channel = Integer.parseInt(GameMIDlet.instance.getAppProperty("Channel-ID"));
            }
            if (channel != 144 && channel != 130 && channel != 190 && channel != 352 && channel != 248) {
                mainMenuItems = new byte[]{0, 1, 3, 2, 6, 5};
            } else {
                mainMenuItems = new byte[]{0, 1, 3, 2, 7, 5};
            }
        } else {
            mainMenuItems = new byte[]{0, 1, 3, 2, 5};
        }
        pauseMenuItems = new int[]{0, 1, 2, 8, 3, 5, 6};
    }

    /**
     * Grants the feature only when Game.billing.purchase returns 0, and reports whether that
     * happened.
     */
    public static boolean purchase(Graphics g, int featureId) {
        boolean bought = Game.billing.purchase(featureId) == 0;
        if (bought) {
            Game.grantPurchase(featureId);
        }
        return bought;
    }

    /**
     * Runs the title menu until handleMainMenu reports a choice that leaves it, then switches Game
     * to mode 0 and frees the menu images, the sprite and cache group 2. The images and sprite are
     * loaded again on the next call.
     */
    public static void showMainMenu(Graphics g) {
        GameUtils.playSound(1, true);
        int imageCount = 3;
        if (menuImages == null) {
            menuImages = new Image[imageCount];
            menuImages[0] = Game.loadImage("/c_1.png");
            menuImages[1] = Game.loadImage("/c_2.png");
            menuImages[2] = Game.loadImage("/UI_29.png");
            menuSprite = new Sprite("ui_27", 0, true);
            menuSprite.x = 240;
            menuSprite.y = 320;
            menuSprite.playAnimation(0, true, false, false);
            menuLabels = Game.loadImage("/UI_30.png");
        }
        menuImages[0].getHeight();
        int labelWidth = menuLabels.getWidth();
        int labelHeight = 20;
        int labelX = (240 - menuLabels.getWidth()) / 2;
        int labelY = 320 - labelHeight - 10;
        int selection = 0;
        int scroll = 0;
        boolean done = false;
        while (!done) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isConfirmPressed()) {
                done = handleMainMenu(g, selection);
                continue;
            }
            // Code 65 is 1 + 64 and code 20 is 4 + 16, the codes that step back and forward on the
            // other screens here; selection wraps at both ends, and each move restarts the
            // sprite's animation.
            if (GameCanvas.isKeyPressed(65)) {
                menuSprite.playAnimation(0, true, false, false);
                selection = (selection > 0 ? selection : mainMenuItems.length) - 1;
            } else if (GameCanvas.isKeyPressed(20)) {
                menuSprite.playAnimation(0, true, false, false);
                selection = selection < mainMenuItems.length - 1 ? selection + 1 : 0;
            }
            GameCanvas.releaseKeys();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawMainMenu(g, imageCount, labelWidth, labelHeight, labelX, labelY, selection, scroll);
            refreshScreen();
        }
        Game.setMode(0);
        GameUtils.clearArray(menuImages);
        menuImages = null;
        menuLabels = null;
        if (menuSprite != null) {
            menuSprite.release();
        }
        menuSprite = null;
        Game.releaseCache(2);
    }

    /**
     * Draws the backdrop, the title, the bottom bar, the selected entry's label and the corner
     * sprite.
     */
    private static void drawMainMenu(Graphics g, int imageCount, int labelWidth, int labelHeight, int labelX, int labelY,
            int selection, int scroll) {
        g.drawImage(menuImages[0], 120, 160, 3);
        int titleX = 240 / 2 + 4;
        canvas.drawImage(menuImages[1], 0, titleX, 5, 1 | 0x10);
        canvas.drawImage(menuImages[2], 0, 240 / 2 + 13, 320 - 7, 0x20 | 1);
        // Labels are 20-pixel rows of one strip, and the row is the item id, not the menu
        // position.
        canvas.drawImageRegion(menuLabels, 0, mainMenuItems[selection] * labelHeight, labelWidth, labelHeight, 0, 240 / 2,
                320 - 7 - 2, 0x20 | 1);
        menuSprite.draw(g);
    }

    /**
     * Runs the chosen main-menu item and returns true when the menu loop should end, either
     * because a game started or loaded, or because the game is exiting.
     */
    private static boolean handleMainMenu(Graphics g, int selection) {
        boolean done = false;
        switch (mainMenuItems[selection]) {
            case 0:
                // Item 0 starts a new game, and item 1 only ends the menu if loading succeeds.
                Game.newGame();
                done = true;
                break;
            case 1:
                if (Game.loadGame()) {
                    done = true;
                }
                break;
            case 2:
                showTextPage(g, GameUtils.getInfoText((byte) 1), true);
                break;
            case 3:
                showTextPage(g, GameUtils.getInfoText((byte) 0), false);
                break;
            case 5:
                // In branded builds, after the exit prompt is confirmed, a second prompt chosen by
                // the channel id may open a link, and Game.exit runs in every branch once the
                // first prompt is confirmed.
                if (GameUtils.isBrandedBuild()) {
                    if (showScrollableDialog(g, "\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", true)) {
                        int channel = 0;
                        if (GameUtils.getInfoText((byte) 5) != null) {
                            channel = Integer.parseInt(GameUtils.getInfoText((byte) 5));
                        }
                        if (channel == 130) {
                            if (showScrollableDialog(g, "\u662f\u5426\u8df3\u8f6c\u81f3\u66f4\u591a\u6e38\u620f\uff1f", true)) {
                                GameUtils.openUrl(GameUtils.getInfoText((byte) 25), true);
                                Game.exit();
                            }
                        } else if (channel == 144) {
                            if (showScrollableDialog(g, "\u662f\u5426\u8df3\u8f6c\u81f3\u66f4\u591a\u6e38\u620f\uff1f", true)) {
                                GameUtils.openUrl(GameUtils.getInfoText((byte) 26), true);
                                Game.exit();
                            }
                        } else if (channel != 190 && channel != 352) {
                            if (channel == 248) {
                                if (showScrollableDialog(g, "\u662f\u5426\u8df3\u8f6c\u81f3\u66f4\u591a\u6e38\u620f\uff1f", true)) {
                                    GameUtils.openUrl(GameUtils.getInfoText((byte) 27), true);
                                    Game.exit();
                                }
                            } else if (showScrollableDialog(g,
                                    "\u66f4\u591a\u6e38\u620f\u5fc3\u5f97\uff0c\u767e\u4e07\u7ecf\u5178\u5927\u4f5c|\u5c3d\u5728wap.nova.example|\u662f\u5426\u8df3\u8f6cNova\u5b98\u7f51\uff1f",
                                    true)) {
                                GameUtils.openUrl(GameUtils.getInfoText((byte) 21), true);
                            }
                        } else if (showScrollableDialog(g, "\u662f\u5426\u8df3\u8f6c\u81f3UCWEB\u6e38\u620f\u4e2d\u5fc3\uff1f",
                                true)) {
                            GameUtils.openUrl(GameUtils.getInfoText((byte) 29), true);
                            Game.exit();
                        }
                        done = true;
                        Game.exit();
                    }
                    break;
                }
                if (showScrollableDialog(g, "\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", true)) {
                    done = true;
                    Game.exit();
                }
                break;
            case 6:
                {
                    GameUtils.openUrl(GameUtils.getInfoText((byte) 21), true);
                    Game.exit();
                    done = true;
                    break;
                }
            case 7:
                {
                    int channel = Integer.parseInt(GameUtils.getInfoText((byte) 5));
                    if (channel == 130) {
                        GameUtils.openUrl(GameUtils.getInfoText((byte) 25), true);
                    } else if (channel == 144) {
                        GameUtils.openUrl(GameUtils.getInfoText((byte) 26), true);
                    } else if (channel != 190 && channel != 352) {
                        if (channel == 248) {
                            GameUtils.openUrl(GameUtils.getInfoText((byte) 27), true);
                        } else if (channel != 128) {
                            GameUtils.openUrl(GameUtils.getInfoText((byte) 21), true);
                        }
                    } else {
                        GameUtils.openUrl(GameUtils.getInfoText((byte) 29), true);
                    }
                    Game.exit();
                    done = true;
                    break;
                }
            case 8:
                // Item 8 exits only if the link opens; otherwise the menu stays.
                done = GameUtils.openUrl(GameUtils.getInfoText((byte) 20), true);
                if (!done) {
                    break;
                }
                Game.exit();
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Lets the player pick a save slot and returns its index, or -1 on back. When loading, an
     * empty slot shows a notice and the picker reopens. When saving, an occupied slot needs
     * confirmation to be overwritten, and a refusal reopens the picker.
     */
    public static int selectSaveSlot(boolean loading, int index, Image[] images, boolean[] emptySlots, String[] names,
            String[] details, boolean hideLast) {
        String[] detailCopy = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            detailCopy[i] = details[i];
        }
        int slot = Game.saveSlot;
        boolean choosing = true;
        while (choosing) {
            slot = runSlotMenu(loading ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6", index, emptySlots, images, names, details, hideLast);
            if (slot < 0) {
                break;
            }
            if (emptySlots[slot]) {
                if (loading) {
                    showMessage(graphics, "\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a", -1, 0);
                    continue;
                }
            } else if (!loading && !showScrollableDialog(graphics, "\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f", true)) {
                continue;
            }
            break;
        }
        return slot;
    }

    /**
     * Slot picker loop that returns the confirmed index, or -1 on back. With hideLast the final
     * slot cannot be chosen, so the highest index is emptySlots.length - 2; for example, with 3
     * slots only 0 and 1 can be picked.
     */
    public static int runSlotMenu(String title, int index, boolean[] emptySlots, Image[] images, String[] names,
            String[] details, boolean hideLast) {
        int result = -1;
        int frame = 0;
        // A start index of 2 or more is reset to 0 when the last slot is hidden.
        if (hideLast && index >= 2) {
            index = 0;
        }
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1)) {
                index = GameUtils.clampTo(index - 1, hideLast ? emptySlots.length - 2 : emptySlots.length - 1);
            } else if (GameCanvas.isKeyPressed(16)) {
                index = GameUtils.clampTo(index + 1, hideLast ? emptySlots.length - 2 : emptySlots.length - 1);
            } else if (GameCanvas.isConfirmPressed()) {
                running = false;
                result = index;
            } else if (GameCanvas.isBackPressed()) {
                running = false;
                result = -1;
            }
            GameCanvas.releaseKeys();
            frame++;
            if (240 > 176) {
                UiRenderer.drawScreen(graphics);
            }
            UiRenderer.drawSlotMenu(graphics, title, index, emptySlots, images, names, details, frame);
            refreshScreen();
        }
        return result;
    }

    /**
     * Pause menu loop; selection wraps, so with 7 entries key 1 from entry 0 goes to entry 6. It
     * ends on back or when handlePauseMenu returns true.
     */
    public static void showPauseMenu(Graphics g, StageScene scene) {
        int selection = 0;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1)) {
                if (--selection < 0) {
                    selection = pauseMenuItems.length - 1;
                }
            } else if (GameCanvas.isKeyPressed(16)) {
                selection++;
                selection %= pauseMenuItems.length;
            } else if (GameCanvas.isBackPressed()) {
                running = false;
            } else if (GameCanvas.isConfirmPressed()) {
                running = !handlePauseMenu(g, pauseMenuItems[selection]);
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawScreen(g);
            if (240 > 176) {
                UiRenderer.drawScreen(g);
            }
            UiRenderer.drawPanelBackground(g, (byte) 4, (byte) 0, (byte) 2);
            UiRenderer.drawPauseMenu(g, pauseMenuItems, pauseMenuTexts, selection);
            refreshScreen();
        }
    }

    /**
     * Runs one pause-menu item by id and returns true when the pause menu should close: only after
     * a successful load, or after confirming a return to the main menu.
     */
    private static boolean handlePauseMenu(Graphics g, int item) {
        boolean closeMenu = false;
        switch (item) {
            case 0:
                {
                    // Item 0 saves into slot 1 at once without asking.
                    Game.save(1);
                    break;
                }
            case 1:
                if (Game.loadGame()) {
                    Game.startLoadedGame();
                    closeMenu = true;
                }
                break;
            case 2:
                {
                    // The experience purchase is refused once Game.expRate is 3 or more.
                    if (Game.expRate >= 3) {
                        showMessage(g,
                                "\u5f53\u524d\u7ecf\u9a8c\u4e3a\u4e09\u500d|\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70",
                                10, 0);
                        break;
                    }
                    purchase(g, 1);
                    break;
                }
            case 3:
                {
                    purchase(g, 2);
                    break;
                }
            case 5:
                // showSettings always returns false, so the pause menu stays open after it.
                closeMenu = showSettings(g);
                break;
            case 6:
                if (showScrollableDialog(g, "\u662f\u5426\u786e\u5b9a\u9000\u56de\u4e3b\u83dc\u5355?", false)) {
                    Game.changeScene(0, -1, -1, -1);
                    closeMenu = true;
                }
                break;
            case 7:
                {
                    if (Game.isTrial) {
                        showMessage(g, "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f", 10, 0);
                        break;
                    }
                    purchase(Game.graphics, 3);
                    break;
                }
            case 8:
                {
                    PlayerCharacter[] members = Game.playerState.getAllUnits();
                    // The level purchase is only offered while at least one party member is below
                    // the top level, which is Game.expTable.length - 1.
                    boolean allMaxLevel = true;
                    for (int i = 0; i < members.length; i++) {
                        if (members[i].level < Game.expTable.length - 1) {
                            allMaxLevel = false;
                            break;
                        }
                    }
                    if (!allMaxLevel) {
                        purchase(Game.graphics, 4);
                        break;
                    }
                    showMessage(Game.graphics, "\u6240\u6709\u89d2\u8272\u5747\u6ee1\u7ea7\uff0c\u65e0\u9700\u5347\u7ea7", 18, 0);
                    break;
                }
            default:
                break;
        }
        return closeMenu;
    }

    /**
     * Copies the first unitCount party units into heroes and creates the three menu sprites the
     * first time; the sprites are kept until releaseHeroSprites.
     */
    public static void loadHeroSprites() {
        heroes = new PlayerCharacter[Game.playerState.unitCount];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = Game.playerState.units2[i];
        }
        if (UiRenderer.heroSprites == null) {
            UiRenderer.heroSprites = new Sprite[3];
            for (int i = 0; i < UiRenderer.heroSprites.length; i++) {
                if (i == 0) {
                    UiRenderer.heroSprites[i] = new Sprite("a_role01", 0, true);
                } else if (i == 1) {
                    UiRenderer.heroSprites[i] = new Sprite("a_role02", 0, true);
                } else if (i == 2) {
                    UiRenderer.heroSprites[i] = new Sprite("a_npc08", 0, true);
                }
                UiRenderer.heroSprites[i].setAnimation(1, true);
            }
        }
    }

    /**
     * Undoes loadHeroSprites and also frees cache group 2 and canvas glyph cache 0, so any screen
     * that needs heroes must call loadHeroSprites again.
     */
    public static void releaseHeroSprites() {
        if (UiRenderer.heroSprites != null) {
            for (int i = 0; i < UiRenderer.heroSprites.length; i++) {
                UiRenderer.heroSprites[i].release();
            }
        }
        UiRenderer.heroSprites = null;
        GameUtils.clearArray(heroes);
        heroes = null;
        Game.releaseCache(2);
        canvas.clearGlyph(0);
    }

    /**
     * Status hub that opens the hero info, equipment, item and quest screens; it needs the heroes
     * from loadHeroSprites and opens and closes with the choice-box animation.
     */
    public static void showStatusMenu() {
        loadHeroSprites();
        int selection = 0;
        UiRenderer.animateChoiceBox(graphics, 60, 15, true);
        UiRenderer.drawScreen(graphics);
        UiRenderer.drawStatusMenu(graphics, 240, 310, selection);
        refreshScreen();
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isConfirmPressed()) {
                // When settings[1] is 0, the hub is dimmed before the sub-screen opens.
                if (settings[1] == 0) {
                    UiRenderer.drawTranslucentRect(graphics, 0, 0, 240, 320, Integer.MIN_VALUE);
                    refreshScreen();
                }
                switch (selection) {
                    case 0:
                        {
                            showHeroInfo();
                            break;
                        }
                    case 1:
                        {
                            showEquipment();
                            break;
                        }
                    case 2:
                        {
                            showInventory();
                            break;
                        }
                    case 3:
                        {
                            showQuests(true);
                            break;
                        }
                    case 4:
                        {
                            showQuests(false);
                            break;
                        }
                    default:
                        break;
                }
            } else if (GameCanvas.isBackPressed()) {
                running = false;
            } else if (GameCanvas.isKeyPressed(1)) {
                selection = GameUtils.wrapAround(selection - 1, 0, 3);
            } else if (GameCanvas.isKeyPressed(16)) {
                selection = GameUtils.wrapAround(selection + 1, 0, 3);
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawScreen(graphics);
            UiRenderer.drawStatusMenu(graphics, 240, 310, selection);
            refreshScreen();
        }
        UiRenderer.animateChoiceBox(graphics, 60, 15, false);
    }

    /**
     * Hero info screen with two modes: stats, and a skill list shown four rows at a time. In skill
     * mode, the keys that scrollList handles move the list; other keys switch heroes, confirm
     * enters skill mode, and back leaves skill mode or, in stats mode, returns true.
     */
    private static boolean showHeroInfo() {
        int frame = 0;
        int heroIndex = 0;
        PlayerCharacter hero = heroes[heroIndex];
        UnitData[] skills = hero.getSkills();
        int[] cursor = {0, 0};
        boolean showSkills = false;
        boolean running = true;
        while (running) {
            // Snapshot used to notice a hero switch after input, so the skill list and cursor are
            // reset only when the hero really changed.
            int previousIndex = heroIndex;
            GameCanvas.updateKeyEdges();
            if (!showSkills || !scrollList(cursor, 4, skills.length)) {
                if (GameCanvas.isKeyPressed(64)) {
                    if (heroIndex > 0) {
                        heroIndex--;
                    }
                } else if (GameCanvas.isKeyPressed(4)) {
                    if (heroIndex < Game.playerState.unitCount - 1) {
                        heroIndex++;
                    }
                } else if (GameCanvas.isConfirmPressed()) {
                    if (!showSkills) {
                        showSkills = !showSkills;
                        cursor[1] = 0;
                        cursor[0] = 0;
                    }
                } else if (GameCanvas.isBackPressed()) {
                    if (showSkills) {
                        showSkills = !showSkills;
                        GameCanvas.releaseKeys();
                        // Skips the redraw so the mode change shows on the next frame, after fresh
                        // input.
                        continue;
                    }
                    return true;
                }
            }
            GameCanvas.releaseKeys();
            if (heroIndex != previousIndex) {
                hero = heroes[heroIndex];
                cursor[1] = 0;
                cursor[0] = 0;
                skills = hero.getSkills();
            }
            frame++;
            UiRenderer.drawPanelBackground(graphics, (byte) 0, (byte) 5, (byte) 2);
            UiRenderer.drawHeroSummary(graphics, heroes, heroIndex);
            if (showSkills) {
                UiRenderer.drawSkillDetails(graphics, hero, skills, cursor[0], cursor[1], frame);
            } else {
                UiRenderer.drawHeroStats(graphics, heroes, heroIndex);
            }
            refreshScreen();
        }
        return false;
    }

    // cursor[0] is the first visible row, cursor[1] the selected row
    public static boolean scrollList(int[] cursor, int visibleRows, int count) {
        // Moves the selection by one row and keeps it inside the window. For example, with 4
        // visible rows, selection 3 and top 0, key 16 gives selection 4 and top 1. It returns
        // false when neither key was pressed, so the caller can handle its own keys.
        if (GameCanvas.isKeyPressed(1)) {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1]) {
                    cursor[0]--;
                }
            }
        } else {
            if (!GameCanvas.isKeyPressed(16)) {
                return false;
            }
            if (cursor[1] < count - 1) {
                cursor[1]++;
                if (cursor[0] + visibleRows <= cursor[1]) {
                    cursor[0]++;
                }
            }
        }
        return true;
    }

    /**
     * Lists quests of type 6 when finishedTab is true and type 5 otherwise, and returns at once
     * when there are none. After sorting, started and finished quests come first, and only those
     * rows open a detail view.
     */
    private static boolean showQuests(boolean finishedTab) {
        int frame = 0;
        UnitData[] quests = getQuests(finishedTab ? 6 : 5);
        if (quests != null && quests.length != 0) {
            int[] cursor = {0, 0};
            int finishedCount = countFinished(quests);
            int startedCount = countStarted(quests);
            sortQuests(quests, startedCount);
            boolean running = true;
            while (running) {
                GameCanvas.updateKeyEdges();
                if (!scrollList(cursor, 5, quests.length)) {
                    if (GameCanvas.isConfirmPressed()) {
                        if (cursor[1] < quests.length && cursor[1] > -1 && cursor[1] < startedCount) {
                            showQuestDetail(quests[cursor[1]]);
                            GameCanvas.releaseKeys();
                            continue;
                        }
                    } else if (GameCanvas.isBackPressed()) {
                        return false;
                    }
                }
                GameCanvas.releaseKeys();
                frame++;
                // finishedTab picks the count the list is drawn with: finishedCount for the
                // finished tab, startedCount otherwise.
                UiRenderer.drawPanelBackground(graphics, finishedTab ? (byte) 3 : (byte) 3, (byte) 8, (byte) 2);
                if (finishedTab) {
                    UiRenderer.drawQuestList(graphics, finishedCount, quests, cursor[0], cursor[1], frame);
                } else {
                    UiRenderer.drawQuestList(graphics, startedCount, quests, cursor[0], cursor[1], frame);
                }
                refreshScreen();
            }
            return false;
        }
        return false;
    }

    /**
     * Shows one stage of a quest with its rewards. quest.level indexes Game.questFinished and
     * Game.questStep; the shown stage is the last one for a finished quest, the current questStep
     * when it is 0 or more, and stage 0 otherwise.
     */
    private static void showQuestDetail(UnitData quest) {
        int panelX = menuX + 8;
        int visibleLines = 115 / GameCanvas.lineHeight;
        String[] stages = GameUtils.wrapLines(quest.desc);
        int length = stages.length;
        int stage = 0;
        if (Game.questFinished[quest.level]) {
            stage = length - 1;
        } else if (Game.questStep[quest.level] >= 0) {
            stage = Game.questStep[quest.level];
        }
        StringBuffer buffer = new StringBuffer();
        if (Game.questFinished[quest.level]) {
            buffer.append("(\u5df2\u5b8c\u6210)|");
        }
        buffer.append(stages[stage] + "|");
        buffer.append("\u4efb\u52a1\u5956\u52b1\uff1a|");
        // Each positive per-stage value adds a reward line: skillIds and skillLevels are printed
        // as numbers, itemIds names a table-1 entry with its itemCounts, and buffIds names a
        // table-0 entry with its buffTurns.
        if (quest.skillIds[stage] > 0) {
            buffer.append("\u94f6\u4e24:" + quest.skillIds[stage] + "|");
        }
        if (quest.skillLevels[stage] > 0) {
            buffer.append("\u7ecf\u9a8c:" + quest.skillLevels[stage] + "|");
        }
        if (quest.itemIds[stage] > 0) {
            UnitData item = DataLoader.getEntry(1, quest.itemIds[stage]);
            buffer.append(item.name + "X" + quest.itemCounts[stage] + "|");
        }
        if (quest.buffIds[stage] > 0) {
            UnitData item = DataLoader.getEntry(0, quest.buffIds[stage]);
            buffer.append(item.name + "X" + quest.buffTurns[stage] + "|");
        }
        String[] lines = GameUtils.wrapPipeLines(buffer.toString(), 120);
        int color = 10324796;
        int top = 0;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1) && top > 0) {
                top--;
            }
            if (GameCanvas.isKeyPressed(16) && top + visibleLines < lines.length) {
                top++;
            }
            if (GameCanvas.isBackPressed()) {
                running = false;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawPanelBackground(graphics, (byte) 3, (byte) -1, (byte) 2);
            UiRenderer.drawQuestHeader(graphics, quest);
            graphics.setColor(color);
            for (int i = 0; i < visibleLines && top + i < lines.length; i++) {
                // The header line and the line right after it get their own colours, and that
                // second colour stays in effect for the lines after it in the same frame.
                if (lines[top + i].startsWith("\u4efb\u52a1\u5956\u52b1")) {
                    graphics.setColor(9310208);
                } else if (top + i > 0 && lines[top + i - 1].startsWith("\u4efb\u52a1\u5956\u52b1")) {
                    graphics.setColor(3496029);
                }
                int indent = lines.length <= visibleLines ? 6 : 6;
                canvas.drawPlainText(graphics, lines[top + i], panelX + 6 + indent, 122 + i * GameCanvas.lineHeight, 0);
            }
            if (lines.length > visibleLines) {
                UiRenderer.drawScrollBar(graphics, top, lines.length - visibleLines + 1, panelX + 138, 120, visibleLines * GameCanvas.lineHeight);
            }
            refreshScreen();
        }
    }

    // started quests before untouched ones, then finished ones behind the running ones
    private static void sortQuests(UnitData[] quests, int startedCount) {
        // Repeated adjacent swaps move a quest with a negative step behind a started or finished
        // one. Swaps happen only for strict inversions, so quests in the same group keep their
        // order; running as many passes as there are quests lets every item reach its place.
        for (int pass = 0; pass < quests.length; pass++) {
            for (int i = 0; i < quests.length - 1; i++) {
                if (Game.questStep[quests[i].level] < 0 && (Game.questStep[quests[i + 1].level] >= 0 || Game.questFinished[quests[i + 1].level])) {
                    UnitData swap = quests[i + 1];
                    quests[i + 1] = quests[i];
                    quests[i] = swap;
                }
            }
        }
        // The second sort touches only the first startedCount entries and moves finished quests
        // behind unfinished ones.
        for (int pass = 0; pass < startedCount; pass++) {
            for (int i = 0; i < startedCount - 1; i++) {
                if (Game.questFinished[quests[i].level] && !Game.questFinished[quests[i + 1].level]) {
                    UnitData swap = quests[i + 1];
                    quests[i + 1] = quests[i];
                    quests[i] = swap;
                }
            }
        }
    }

    /**
     * Journal reader that returns at once when there are no entries. Keys 64 and 4 move between
     * entries and reset the scroll; moving forward and closing both raise Game.journalRead to the
     * highest index viewed.
     */
    public static void showJournal() {
        if (Game.journalCount <= 0) {
            return;
        }
        boolean done = false;
        int top = 0;
        String[] lines = GameUtils.wrapPipeLines(Game.journalEntries[Game.journalIndex], 131);
        int length = lines.length;
        // Scrolling is only allowed when an entry has more lines than the 124 / lineHeight that
        // fit.
        int visibleLines = 124 / GameCanvas.lineHeight;
        while (!done) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(64)) {
                if (Game.journalIndex > 0) {
                    Game.journalIndex--;
                    top = 0;
                    lines = GameUtils.wrapPipeLines(Game.journalEntries[Game.journalIndex], 131);
                    length = lines.length;
                }
            } else if (GameCanvas.isKeyPressed(4)) {
                if (Game.journalIndex < Game.journalCount - 1) {
                    Game.journalIndex++;
                    Game.journalRead = (short) Math.max(Game.journalRead, Game.journalIndex);
                    top = 0;
                    lines = GameUtils.wrapPipeLines(Game.journalEntries[Game.journalIndex], 131);
                    length = lines.length;
                }
            } else if (GameCanvas.isKeyPressed(16)) {
                if (length > visibleLines && top < length - visibleLines) {
                    top++;
                }
            } else if (GameCanvas.isKeyPressed(1)) {
                if (length > visibleLines && top > 0) {
                    top--;
                }
            } else if (GameCanvas.isBackPressed()) {
                done = true;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawPanelBackground(graphics, (byte) 6, (byte) -1, (byte) 2);
            UiRenderer.drawJournalPage(graphics, Game.journalIndex, Game.journalCount, lines, top, visibleLines);
            refreshScreen();
        }
        Game.journalRead = (short) Math.max(Game.journalRead, Game.journalIndex);
    }

    private static int countFinished(UnitData[] quests) {
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (Game.questFinished[quests[i].level]) {
                count++;
            }
        }
        return count;
    }

    private static int countStarted(UnitData[] quests) {
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            // A finished quest counts as started even when its step is negative, so startedCount
            // includes finishedCount.
            if (Game.questStep[quests[i].level] >= 0 || Game.questFinished[quests[i].level]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Equipment screen with two modes: a slot list, and a candidate grid two rows high and seven
     * columns wide for the chosen slot. Confirm in the grid equips, replaces or removes as the
     * player chooses, and back in slot mode returns true.
     */
    private static boolean showEquipment() {
        int frame = 0;
        int heroIndex = 0;
        int slot = 0;
        PlayerCharacter hero = heroes[heroIndex];
        boolean choosing = false;
        int[] cursor = {0, 0};
        UnitData[] equipped = hero.getEquipment();
        UnitData[] candidates = null;
        for (int i = 0; i < UiRenderer.heroSprites.length; i++) {
            UiRenderer.heroSprites[i].setAnimation(1, false, false, true, false, UiRenderer.panelX + 43, 166);
        }
        UnitData emptyItem = new UnitData();
        UnitData current = null;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (choosing) {
                if (!scrollGrid(cursor, 2, 7, candidates.length)) {
                    if (GameCanvas.isConfirmPressed()) {
                        UnitData picked = itemAt(candidates, cursor);
                        int choice;
                        // The options shown depend on what is picked and what is worn, and the
                        // choice is remapped so that 0 means equip or replace, 1 means remove and
                        // 2 means cancel. For example, with nothing picked but the slot filled,
                        // the two options become 1 and 2. With an item picked and an empty slot,
                        // the cancel option 1 becomes 2. With neither, the press is ignored.
                        if (picked != null && equipped[slot] != null) {
                            choice = showChoice(null, "\u66ff\u6362|\u5378\u4e0b|\u53d6\u6d88");
                        } else if (picked == null && equipped[slot] != null) {
                            choice = showChoice(null, "\u5378\u4e0b|\u53d6\u6d88");
                            if (choice >= 0) {
                                choice++;
                            }
                        } else {
                            if (picked == null || equipped[slot] != null) {
                                GameCanvas.releaseKeys();
                                continue;
                            }
                            choice = showChoice(null, "\u88c5\u5907|\u53d6\u6d88");
                            if (choice == 1) {
                                choice++;
                            }
                        }
                        if (choice == 0 || choice == 1) {
                            if (choice == 1) {
                                picked = null;
                            }
                            // canUse is asked with category 2; a refusal shows the hero's
                            // lastMessage and keeps the grid open.
                            if (picked != null && !hero.canUse(2, picked)) {
                                showMessage(graphics, hero.lastMessage, -1, 0);
                                GameCanvas.releaseKeys();
                                continue;
                            }
                            // Equips, or removes when picked is null, then reloads the worn list
                            // and the candidates from the hero and goes back to slot mode.
                            hero.equip(slot, picked);
                            equipped[slot] = picked;
                            equipped = hero.getEquipment();
                            Game.playerState.getCardsOfTypes(new int[]{slot});
                            candidates = hero.getEquipableItems(slot);
                            choosing = !choosing;
                        }
                        GameCanvas.releaseKeys();
                        continue;
                    }
                    if (GameCanvas.isBackPressed()) {
                        choosing = false;
                        current = null;
                    }
                }
            } else {
                int slotCount = 6;
                if (GameCanvas.isBackPressed()) {
                    return true;
                }
                // Only slots 0 to 4 open the grid; slot 5 can only be viewed.
                if (GameCanvas.isConfirmPressed() && slot < 5) {
                    choosing = !choosing;
                    if (choosing) {
                        cursor[1] = 0;
                        cursor[0] = 0;
                        candidates = hero.getEquipableItems(slot);
                    }
                    current = hero.getEquippedItem(slot);
                } else if (GameCanvas.isKeyDown(1)) {
                    if (slot > 0) {
                        slot--;
                    }
                } else if (GameCanvas.isKeyDown(16)) {
                    if (slot < slotCount - 1) {
                        slot++;
                    }
                    // Slot 5 is only reachable when something is worn in it; otherwise moving down
                    // stops at slot 4.
                    if (slot == 5 && equipped[5] == null) {
                        slot = 4;
                    }
                } else if (GameCanvas.isKeyDown(64)) {
                    heroIndex = heroIndex > 0 ? heroIndex - 1 : heroIndex;
                    hero = heroes[heroIndex];
                    equipped = hero.getEquipment();
                    // A hero switch moves the selection back to slot 0 when it was on slot 4 or 5.
                    if (slot >= 4) {
                        slot = 0;
                    }
                } else if (GameCanvas.isKeyDown(4)) {
                    heroIndex = heroIndex + 1 < heroes.length ? heroIndex + 1 : heroIndex;
                    hero = heroes[heroIndex];
                    equipped = hero.getEquipment();
                    if (slot >= 4) {
                        slot = 0;
                    }
                }
            }
            GameCanvas.releaseKeys();
            frame++;
            UiRenderer.drawPanelBackground(graphics, (byte) 1, (byte) -1, (byte) 2);
            UiRenderer.drawEquipSlots(graphics, heroes, heroIndex, 3, 2, equipped, slot, choosing ? 0 : frame);
            if (choosing) {
                // When the selection is past the last candidate, the comparison is drawn against
                // an empty UnitData and the grid gets no highlighted item.
                if (cursor[1] < candidates.length && slot < 5) {
                    UiRenderer.drawEquipCompare(graphics, hero, current, candidates[cursor[1]]);
                    UiRenderer.drawItemGrid(graphics, 2, 7, cursor[0], cursor[1], slot, candidates, frame, candidates[cursor[1]]);
                    UiRenderer.drawHintKeys(graphics, (byte) 6, (byte) 2);
                } else {
                    UiRenderer.drawEquipCompare(graphics, hero, current, emptyItem);
                    UiRenderer.drawItemGrid(graphics, 2, 7, cursor[0], cursor[1], slot, candidates, frame, null);
                    UiRenderer.drawHintKeys(graphics, (byte) 7, (byte) 2);
                }
            } else {
                UiRenderer.drawEquipCompare(graphics, hero, null, equipped[slot]);
                UiRenderer.drawEquipSlotInfo(graphics, hero, equipped[slot], slot);
                UiRenderer.drawHintKeys(graphics, (byte) 6, (byte) 2);
            }
            refreshScreen();
        }
        return false;
    }

    /**
     * Splits '|'-separated options and returns the chosen index, or -1 on back; for example
     * "A|B|C" returns 0, 1 or 2.
     */
    public static int showChoice(String title, String options) {
        return showChoiceText(0, title, options, true, null);
    }

    public static int showChoiceText(int index, String title, String options, boolean cancellable, StageScene scene) {
        return showChoiceList(index, title, GameUtils.wrapLinesBy(options, '|', 240), cancellable, scene);
    }

    public static int showChoiceList(int index, String title, String[] options, boolean cancellable, StageScene scene) {
        // Clears the key that opened the list so it is not taken as the choice.
        GameCanvas.clearInput();
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyDown(1)) {
                // The index is clamped, not wrapped, so it stops at the first and last options.
                index = GameUtils.clampToBounds(index - 1, 0, options.length - 1);
            } else if (GameCanvas.isKeyDown(16)) {
                index = GameUtils.clampToBounds(index + 1, 0, options.length - 1);
            } else if (GameCanvas.isConfirmPressed()) {
                running = false;
            } else if (cancellable && GameCanvas.isBackPressed()) {
                index = -1;
                running = false;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawChoiceMenu(Game.graphics, index, title, options, scene);
            refreshScreen();
        }
        return index;
    }

    /**
     * Inventory screen with four categories. In category mode, keys 1 and 16 change the category
     * with wrap-around, confirm or key 4 enters the item grid (six rows, five columns), and back
     * returns true. In the grid, back, or key 64 on the first cell, returns to category mode.
     */
    private static boolean showInventory() {
        int frame = 0;
        int category = 0;
        UnitData[] items = getInventoryPage(category);
        UnitData selected = null;
        // cursor[1] of -1 means no cell is selected, which is the state while the player is
        // choosing a category.
        int[] cursor = {0, -1};
        boolean browsing = false;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (browsing) {
                if (cursor[0] == 0 && cursor[1] == 0 && GameCanvas.isKeyDown(64)) {
                    browsing = !browsing;
                    cursor[1] = -1;
                    selected = null;
                } else if (items != null && scrollGrid(cursor, 6, 5, items.length)) {
                    selected = itemAt(items, cursor);
                } else if (GameCanvas.isConfirmPressed()) {
                    // After a successful action the page is reloaded and the cursor is reset if
                    // its cell no longer exists, for example when the last item of a stack was
                    // used.
                    if (handleItemAction(category, selected)) {
                        items = getInventoryPage(category);
                        if (cursor[1] >= items.length) {
                            cursor[0] = 0;
                            cursor[1] = 0;
                        }
                        selected = itemAt(items, cursor);
                    }
                } else if (GameCanvas.isBackPressed()) {
                    browsing = !browsing;
                    cursor[1] = -1;
                    selected = null;
                }
            } else if (GameCanvas.isKeyDown(1)) {
                category = GameUtils.wrapAround(category - 1, 0, 3);
                items = getInventoryPage(category);
            } else if (GameCanvas.isKeyDown(16)) {
                category = GameUtils.wrapAround(category + 1, 0, 3);
                items = getInventoryPage(category);
            } else if (!GameCanvas.isConfirmPressed() && !GameCanvas.isKeyDown(4)) {
                if (GameCanvas.isBackPressed()) {
                    return true;
                }
            } else {
                cursor[0] = 0;
                cursor[1] = 0;
                selected = itemAt(items, cursor);
                browsing = !browsing;
            }
            GameCanvas.releaseKeys();
            frame++;
            UiRenderer.drawPanelBackground(graphics, (byte) 5, (byte) 8, (byte) 2);
            UiRenderer.drawInventory(graphics, 6, 5, category, cursor[0], cursor[1], items, frame, selected);
            refreshScreen();
        }
        return false;
    }

    /**
     * Offers the actions for an item in its category and returns true when one was carried out.
     * Category 2 has no actions. The choice indices mean: category 0 is 0 equip, 1 sell, 2 back;
     * category 1 is 0 use, 1 sell, unless item.type is 2, where it is 0 sell, 1 back; category 3
     * is 0 open, 1 back.
     */
    private static boolean handleItemAction(int category, UnitData item) {
        if (item != null && category != 2) {
            String options = "";
            if (category == 0) {
                options = "\u88c5\u5907|";
            } else if (category == 1 && item.type != 2 || category == 3) {
                options = "\u4f7f\u7528|";
            }
            if (category == 0 || category == 1) {
                options = options + "\u51fa\u552e|";
            }
            int choice = showChoice(null, options + "\u8fd4\u56de");
            if (choice >= 0 && choice != 2 && (category != 1 || item.type != 2 || choice != 1) && (category != 3 || choice != 1)) {
                if (choice != 1 && (category != 1 || item.type != 2 || choice != 0)) {
                    switch (category) {
                        case 0:
                            {
                                // Equipping asks for a hero, shows that hero the stat changes, and
                                // equips into slot item.type only if the player confirms;
                                // compareEquipment returning null shows the hero's lastMessage
                                // instead.
                                PlayerCharacter hero = chooseHero();
                                if (hero == null) {
                                    return false;
                                }
                                String[] changes = hero.compareEquipment(item);
                                if (null == changes) {
                                    showMessage(Game.graphics, hero.lastMessage, -1, 0);
                                    break;
                                }
                                if (showStatChanges(graphics, hero, changes, true, true)) {
                                    hero.equip(item.type, item);
                                }
                                break;
                            }
                        case 1:
                            {
                                Game.playerState.useOnTeam(item);
                                break;
                            }
                        case 3:
                            Game.playerState.openPack(item);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Selling goes through the quantity dialog; true is returned even if that
                    // dialog was cancelled.
                    tradeItem(item, true);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Shows stat changes and returns whether the player confirmed. When every entry is "0", it
     * only shows a notice and returns true, as if confirmed.
     */
    public static boolean showStatChanges(Graphics g, PlayerCharacter hero, String[] changes, boolean showNames, boolean showArrows) {
        int changed = 0;
        for (int i = 0; i < changes.length; i++) {
            if (!changes[i].equals("0")) {
                changed++;
            }
        }
        if (changed == 0) {
            showMessage(g, "\u5c5e\u6027\u65e0\u53d8\u5316", 10, 0);
            return true;
        }
        UiRenderer.drawStatChanges(g, hero, changes, showNames, showArrows);
        canvas.flushFrame();
        return waitConfirm();
    }

    public static boolean waitConfirm() {
        return waitForAnswer(false);
    }

    /**
     * Returns the hero picked from a list of names, or null if the player backs out.
     */
    public static PlayerCharacter chooseHero() {
        String[] names = new String[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            names[i] = heroes[i].name;
        }
        PlayerCharacter hero = null;
        int choice = showChoiceList(0, null, names, true, null);
        if (choice >= 0) {
            hero = heroes[choice];
        }
        return hero;
    }

    /**
     * Quantity dialog for buying or selling; it returns true once a trade is made. The price per
     * unit is sellPrice when selling and cost / priceUnit when buying, and the count runs from 1
     * up to the limit from getStockValue. For example, 3 units at 25 show a total of 75.
     */
    public static boolean tradeItem(UnitData item, boolean selling) {
        PlayerState party = Game.playerState;
        byte category = item.endY;
        int unitPrice = selling ? item.sellPrice : item.cost / Game.priceUnit;
        int maxCount = party.getStockValue(item.level, category, selling);
        // A limit of 0 or less means there is nothing to trade, so only a notice is shown.
        if (maxCount <= 0) {
            showMessage(Game.graphics, "\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u6570\u91cf", 10, 0);
            return false;
        }
        String title = (selling ? "\u51fa\u552e" : "\u8d2d\u4e70") + item.name;
        int count = 1;
        boolean traded = false;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(64)) {
                if (count > 1) {
                    count--;
                }
            } else if (GameCanvas.isKeyPressed(4)) {
                if (count < maxCount) {
                    count++;
                }
            } else if (GameCanvas.isConfirmPressed()) {
                party.tradeItem(item, selling, count);
                traded = true;
                running = false;
            } else if (GameCanvas.isBackPressed()) {
                traded = false;
                running = false;
            }
            GameCanvas.releaseKeys();
            // The frame in which the dialog closes is not drawn.
            if (running) {
                UiRenderer.drawTradeDialog(graphics, title, count, maxCount, unitPrice * count, selling);
                refreshScreen();
            }
        }
        return traded;
    }

    /**
     * Category 0 lists cards of types 0 to 4, and categories 1, 2 and 3 list filtered items of
     * types {0, 2}, {3} and {7}; any other category gives null.
     */
    private static UnitData[] getInventoryPage(int category) {
        UnitData[] items = null;
        switch (category) {
            case 0:
                items = Game.playerState.getCardsOfTypes(new int[]{0, 1, 2, 3, 4});
                break;
            case 1:
                items = Game.playerState.getFilteredItems(new int[]{0, 2}, true, true);
                break;
            case 2:
                items = Game.playerState.getFilteredItems(new int[]{3}, true, true);
                break;
            case 3:
                items = Game.playerState.getFilteredItems(new int[]{7}, true, true);
                break;
            default:
                break;
        }
        return items;
    }

    private static UnitData itemAt(UnitData[] items, int[] cursor) {
        UnitData item = null;
        // A cursor of -1 or past the end gives null, which callers treat as an empty cell.
        if (cursor[1] >= 0 && cursor[1] < items.length) {
            item = items[cursor[1]];
        }
        return item;
    }

    // cursor[0] is the first visible row, cursor[1] the selected cell index
    public static boolean scrollGrid(int[] cursor, int visibleRows, int columns, int count) {
        // rows is one more than the rows filled by at least one full page, so the cursor can move
        // onto empty cells after the last item. For example, 12 items with 6 rows and 5 columns
        // give 30 / 5 + 1 = 7 rows. Callers check cells against the item count.
        int rows = Math.max(count, visibleRows * columns) / columns + 1;
        if (GameCanvas.isKeyPressed(1)) {
            // Key 1 moves up one row and key 16 down one; key 64 steps back one cell and key 4
            // forward one, crossing rows. The top row follows the selection and never scrolls past
            // the last row.
            if (cursor[1] / columns > 0) {
                cursor[1] -= columns;
                if (cursor[0] > cursor[1] / columns) {
                    cursor[0]--;
                }
            }
        } else if (GameCanvas.isKeyPressed(16)) {
            if (cursor[1] / columns + 1 < rows) {
                cursor[1] += columns;
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows) {
                    cursor[0]++;
                }
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1] / columns) {
                    cursor[0]--;
                }
            }
        } else {
            // Returns false when no movement key was pressed, so the caller can handle confirm and
            // back.
            if (!GameCanvas.isKeyPressed(4)) {
                return false;
            }
            if (cursor[1] + 1 < rows * columns) {
                cursor[1]++;
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rows) {
                    cursor[0]++;
                }
            }
        }
        return true;
    }

    private static UnitData[] getQuests(int type) {
        return DataLoader.getEntriesByType(type);
    }

    /**
     * Shop grid of six rows and five columns for one shop entry. It loads the hero sprites on
     * entry and releases them on exit, and only items with a positive cost can be bought.
     */
    public static void showShop(Graphics g, int shopIndex, StageScene scene) {
        loadHeroSprites();
        // The first value of the shop's first row and its whole second row are passed to
        // DataLoader.getEntries; the first result is taken as the starting selection, so the shop
        // must list at least one item.
        UnitData[] items = DataLoader.getEntries(Game.shopItems[shopIndex][0][0], Game.shopItems[shopIndex][1]);
        UnitData selected = items[0];
        int[] cursor = {0, 0};
        int frame = 0;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (scrollGrid(cursor, 6, 5, items.length)) {
                selected = itemAt(items, cursor);
            } else if (GameCanvas.isConfirmPressed() && selected != null && selected.cost > 0) {
                tradeItem(selected, false);
            } else if (GameCanvas.isBackPressed()) {
                running = false;
            }
            GameCanvas.releaseKeys();
            frame++;
            UiRenderer.drawSceneIfReady(g, scene, false);
            UiRenderer.drawPanelBackground(g, (byte) 2, (byte) 9, (byte) 2);
            UiRenderer.drawShopGrid(g, cursor[0], cursor[1], items, 6, 5, frame, selected);
            refreshScreen();
        }
        releaseHeroSprites();
    }

    public static void setBattleBackground(String path) {
        // Only "/b_" paths other than "/000" change the type: "/b_1" prefixes give 2 and other
        // "/b_" paths give 3. Any other path leaves both fields unchanged.
        if (!path.startsWith("/000") && path.startsWith("/b_")) {
            if (path.startsWith("/b_1")) {
                backgroundType = 2;
            } else {
                backgroundType = 3;
            }
            initialBackgroundType = backgroundType;
            return;
        }
    }

    /**
     * Prepares battle drawing: the command sprite in the screen centre, the lineup heroes in
     * battleHeroes, and the background image that drawBattleScreen tiles. It must run before
     * drawBattleScreen or releaseBattleUi.
     */
    public static void initBattleUi() {
        commandSprite = new Sprite("a_zhiling", 0, true);
        commandSprite.x = 240 / 2;
        commandSprite.y = 320 / 2;
        commandSprite.setAnimation(1, true);
        commandSprite.flipped = false;
        PlayerState party = Game.playerState;
        int count = 0;
        for (int i = 0; i < party.unitCount; i++) {
            if (Game.playerState.units2[i].inLineup && count <= 3) {
                count++;
            }
        }
        battleHeroes = new PlayerCharacter[count];
        int index = 0;
        for (int i = 0; i < party.unitCount; i++) {
            if (Game.playerState.units2[i].inLineup && count <= 3) {
                battleHeroes[index++] = Game.playerState.units2[i];
            }
        }
        int backgroundIndex = 3;
        battleBackground = Game.loadImage("/b_bat" + backgroundIndex + ".png");
        backgroundColor = (new int[]{0, 5777943, 5600906, 14734686, 14734686})[backgroundIndex];
        backgroundColor = 0;
    }

    /**
     * Needs the commandSprite created by initBattleUi; it then frees the battle images and cache
     * group 2.
     */
    public static void releaseBattleUi() {
        battleForeground = null;
        battleBackground = null;
        battleOverlay = null;
        battleHeroes = null;
        commandSprite.release();
        commandSprite = null;
        Game.releaseCache(2);
    }

    public static void setTopBarText(String text) {
        topBarText = text;
    }

    /**
     * Draws the bar at the top of the battle screen with topBarText. The bar is 24 pixels high, or
     * 30 when the font line is taller than 18, and it has a mirrored corner image at each end.
     */
    public static void drawTopBar(Graphics g) {
        int barHeight = 24;
        if (GameCanvas.lineHeight > 18) {
            barHeight = 30;
        }
        int[] colors = {3020801, 16427294, 9524230, 3020801, 3496029};
        GameCanvas.saveClip(g, 0, 1, 240, barHeight);
        // The shaded box starts 5 pixels above the screen, and the clip set above cuts it off at
        // the top of the bar.
        canvas.drawShadedBox(g, 0, -5, 240, barHeight + 5, colors, true);
        UiRenderer.resetClip();
        UiRenderer.drawHLine(g, 1, 0, 240 - 2, colors[0]);
        UiRenderer.drawHLine(g, 1, 1, 240 - 2, colors[1]);
        int[] textColors = {16753701, 4797734};
        UiRenderer.drawTextInBox(g, topBarText, 5, 2, 240 - 10, barHeight - 4, 0, textColors, false);
        Image cornerImage = Game.loadImage("/ui_21.png");
        canvas.drawImage(cornerImage, GameCanvas.combineFlags(true, true), 0, barHeight - 6, 0);
        int transform = GameCanvas.combineFlags(false, true);
        canvas.drawImage(cornerImage, transform, 240, barHeight - 6, 8 | 0x10);
    }

    /**
     * Lets the player move a window of up to maxCount consecutive units, wrapping at the end, and
     * returns the units marked when confirm is pressed. It returns null on cancel and an empty
     * array when there are no units or maxCount is 0. The attacking flag of every unit is cleared
     * before it returns.
     */
    public static BattleUnit[] selectTargets(BattleUnit[] units, int maxCount, boolean cancellable) {
        if (units.length != 0 && maxCount != 0) {
            GameCanvas.clearInput();
            int count = Math.min(maxCount, units.length);
            Vector chosen = new Vector();
            int index = 0;
            // When the first unit is a type-0 PlayerCharacter and other units exist, the start
            // moves to the next unit.
            if (units[index] instanceof PlayerCharacter && units[index].type == 0 && units.length > 1) {
                index = 1;
            }
            setTopBarText(units[index].describe());
            boolean done = false;
            while (!done) {
                GameCanvas.updateKeyEdges();
                if (GameCanvas.isKeyPressed(128)) {}
                if (GameCanvas.isKeyPressed(1)) {
                    if (--index < 0) {
                        index += units.length;
                    }
                    setTopBarText(units[index].describe());
                } else if (GameCanvas.isKeyPressed(16)) {
                    index++;
                    index %= units.length;
                    setTopBarText(units[index].describe());
                } else if (GameCanvas.isConfirmPressed()) {
                    for (int i = 0; i < units.length; i++) {
                        if (units[i].attacking) {
                            chosen.addElement(units[i]);
                        }
                    }
                    done = true;
                } else if (cancellable) {
                    if (GameCanvas.isBackPressed()) {
                        for (int i = 0; i < units.length; i++) {
                            units[i].attacking = false;
                        }
                        GameCanvas.releaseKeys();
                        return null;
                    }
                }
                GameCanvas.releaseKeys();
                // mark the targets covered by the selection window starting at index
                for (int i = 0; i < units.length; i++) {
                    // Marks the units from index to index + count - 1, wrapping to the front. For
                    // example, with 5 units, count 2 and index 4, units 4 and 0 are marked: 0
                    // fails i >= 2 - 1, and 1 through 3 are excluded.
                    if (i >= count - (units.length - index) && (i < index || i >= index + count)) {
                        units[i].attacking = false;
                    } else {
                        units[i].attacking = true;
                    }
                }
                drawBattleScreen(Game.graphics);
                if (units[index] instanceof PlayerCharacter) {
                    UiRenderer.drawBattleHeroes(graphics, battleHeroes, units[index].type);
                } else {
                    UiRenderer.drawUnitInfo(graphics, units[index]);
                }
                refreshScreen();
            }
            for (int i = 0; i < units.length; i++) {
                units[i].attacking = false;
            }
            BattleUnit[] result = new BattleUnit[chosen.size()];
            for (int i = 0; i < chosen.size(); i++) {
                result[i] = (BattleUnit) chosen.elementAt(i);
            }
            return result;
        }
        return new BattleUnit[0];
    }

    /**
     * Battle command picker over commands 1 to 6, where a value of 0 or less starts at 1. It
     * returns the confirmed command, or -1 on back, and the screen is dimmed while it is open when
     * settings[1] is 0.
     */
    public static int chooseCommand(PlayerCharacter hero, int command) {
        if (command <= 0) {
            command = 1;
        }
        Graphics g = Game.graphics;
        boolean running = true;
        if (settings[1] == 0) {
            dimScreen = true;
        }
        // Maps a command number to the command sprite's animation; command 6 uses the same
        // animation as 5 but flipped.
        int[] actions = {-1, 1, 3, 4, 5, 2, 0};
        commandSprite.setAnimation(actions[command], true);
        commandSprite.flipped = command == 6;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyDown(128)) {}
            // 85 is 1 + 4 + 16 + 64, the four movement codes tested below. The moves form a fixed
            // graph: key 1 goes 6 to 5, 5 to 6, 1, 2 or 4 to 5, and 3 to 1. Key 16 goes 6 to 5, 5
            // to 1, and 1, 2 or 4 to 3. Key 64 goes 1, 3, 5 or 6 to 2, and 4 to 1. Key 4 goes 1,
            // 3, 5 or 6 to 4, and 2 to 1.
            if (GameCanvas.isKeyDown(85)) {
                if (GameCanvas.isKeyDown(1)) {
                    if (command == 6) {
                        command = 5;
                    } else if (command == 5) {
                        command = 6;
                    } else if (command != 1 && command != 2 && command != 4) {
                        if (command == 3) {
                            command = 1;
                        }
                    } else {
                        command = 5;
                    }
                } else if (GameCanvas.isKeyDown(16)) {
                    if (command == 6) {
                        command = 5;
                    } else if (command == 5) {
                        command = 1;
                    } else if (command == 1 || command == 2 || command == 4) {
                        command = 3;
                    }
                } else if (GameCanvas.isKeyDown(64)) {
                    if (command != 1 && command != 3 && command != 5 && command != 6) {
                        if (command == 4) {
                            command = 1;
                        }
                    } else {
                        command = 2;
                    }
                } else if (GameCanvas.isKeyDown(4)) {
                    if (command != 1 && command != 3 && command != 5 && command != 6) {
                        if (command == 2) {
                            command = 1;
                        }
                    } else {
                        command = 4;
                    }
                }
                commandSprite.setAnimation(actions[command], true);
                commandSprite.flipped = command == 6;
            } else if (GameCanvas.isConfirmPressed()) {
                running = false;
            } else if (GameCanvas.isBackPressed()) {
                command = -1;
                running = false;
            }
            drawBattleScreen(g);
            UiRenderer.drawBattleHeroes(g, battleHeroes, hero.type);
            UiRenderer.drawCommandHint(g, command - 1);
            refreshScreen();
        }
        dimScreen = false;
        return command;
    }

    /**
     * Skill picker for battle in a window three rows tall. Confirm only closes it when hero.canUse
     * accepts the skill under its endY category, otherwise the hero's lastMessage is shown; back
     * returns null.
     */
    public static UnitData chooseSkill(UnitData[] skills, PlayerCharacter hero) {
        int[] cursor = {0, 0};
        UnitData chosen = null;
        boolean running = true;
        int frame = 0;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyPressed(1)) {
                if (cursor[1] > 0) {
                    cursor[1]--;
                    if (cursor[0] > cursor[1]) {
                        cursor[0]--;
                    }
                }
            } else if (GameCanvas.isKeyPressed(16)) {
                if (cursor[1] + 1 < skills.length) {
                    cursor[1]++;
                    if (cursor[0] + 2 < cursor[1]) {
                        cursor[0]++;
                    }
                }
            } else if (GameCanvas.isConfirmPressed()) {
                if (cursor[1] < skills.length) {
                    chosen = skills[cursor[1]];
                }
                if (!hero.canUse(chosen.endY, chosen)) {
                    showMessage(graphics, hero.lastMessage, 15, 0);
                } else {
                    running = false;
                }
            } else if (GameCanvas.isBackPressed()) {
                chosen = null;
                running = false;
            }
            GameCanvas.releaseKeys();
            drawBattleScreen(graphics);
            UiRenderer.drawSkillPicker(graphics, hero, skills, cursor[0], cursor[1], frame++);
            refreshScreen();
        }
        return chosen;
    }

    /**
     * Battle-screen item grid of five rows and five columns; confirm on a filled cell opens the
     * buy dialog, and only back closes it.
     */
    public static void browseItems(PlayerCharacter hero, UnitData[] items) {
        int frame = 0;
        int[] cursor = {0, 0};
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (!scrollGrid(cursor, 5, 5, items.length)) {
                if (GameCanvas.isConfirmPressed()) {
                    if (cursor[1] < items.length) {
                        tradeItem(items[cursor[1]], false);
                    }
                } else if (GameCanvas.isBackPressed()) {
                    running = false;
                }
            }
            GameCanvas.releaseKeys();
            frame++;
            drawBattleScreen(graphics);
            UiRenderer.drawItemPicker(graphics, cursor[0], cursor[1], items, 5, 5, frame, false);
            refreshScreen();
        }
    }

    /**
     * Delegates to pickItem with a five-by-five grid drawn over the battle screen.
     */
    public static UnitData chooseItem(UnitData[] items, PlayerCharacter hero) {
        return pickItem(items, 5, 5, true);
    }

    /**
     * Returns the item under the cursor on confirm, null when confirm is pressed on an empty cell,
     * and null on back.
     */
    public static UnitData pickItem(UnitData[] items, int visibleRows, int columns, boolean drawBattle) {
        UnitData chosen = null;
        int[] cursor = {0, 0};
        int frame = 0;
        boolean running = true;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (!scrollGrid(cursor, visibleRows, columns, items.length)) {
                if (GameCanvas.isConfirmPressed()) {
                    if (cursor[1] < items.length) {
                        chosen = items[cursor[1]];
                    }
                    running = false;
                } else if (GameCanvas.isBackPressed()) {
                    chosen = null;
                    running = false;
                }
            }
            GameCanvas.releaseKeys();
            if (drawBattle) {
                drawBattleScreen(graphics);
            }
            UiRenderer.drawItemPicker(graphics, cursor[0], cursor[1], items, visibleRows, columns, frame, true);
            refreshScreen();
        }
        return chosen;
    }

    /**
     * Plays count frames of the battle scene with no input.
     */
    public static void drawBattleFrames(int count) {
        for (int i = 0; i < count; i++) {
            drawBattleScreen(Game.graphics);
            refreshScreen();
        }
    }

    public static void drawBattleFramesFor(int count, PlayerCharacter hero) {
        for (int i = 0; i < count; i++) {
            drawBattleScreen(Game.graphics);
            if (Battle.inBattle) {}
            refreshScreen();
        }
    }

    /**
     * Draws one battle frame. A black screen comes first, then a pending flash, then the tiled
     * background with any shake. Battle.mode 1 suppresses both the black screen and the flash, but
     * the flash timer still counts down.
     */
    public static void drawBattleScreen(Graphics g) {
        if (blackScreen && Battle.mode != 1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else if (flashTimer-- > 0 && flashTimer % 2 == 0 && Battle.mode != 1) {
            if (flashTimer < 3) {
                onFlashEnding();
            }
            g.setColor(flashColor);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 240, 320);
            int shakeX = 0;
            int shakeY = 0;
            // With the 4 set by startShake, the frames with 3, 2 and 1 remaining are offset by -3,
            // +3 and -3 pixels.
            if (--shakeTimer > 0) {
                if (shakeHorizontal) {
                    shakeX = (shakeTimer & 1) == 0 ? 3 : -3;
                }
                if (shakeVertical) {
                    shakeY = (shakeTimer & 1) == 0 ? 3 : -3;
                }
            }
            int width = battleBackground.getWidth();
            // Enough tiles to cover 240 pixels, rounding up; a 100-pixel image needs 3. The anchor
            // 36 is Graphics.BOTTOM | Graphics.LEFT, so the tiles stand on the bottom edge of the
            // screen.
            int tiles = 240 / width + (240 % width > 0 ? 1 : 0);
            // tile the background, mirroring every second tile
            for (int i = 0; i < tiles; i++) {
                int tileWidth = battleBackground.getWidth();
                int tileHeight = battleBackground.getHeight();
                int transform;
                if (i % 2 == 0) {
                    transform = 0;
                } else {
                    transform = GameCanvas.combineFlags(true, false);
                }
                canvas.drawImageRegion(battleBackground, 0, 0, tileWidth, tileHeight, transform, shakeX + i * width, shakeY + 320, 36);
            }
        }
        // Units are sorted every frame, before the dim overlay and the top bar are drawn over
        // them.
        Battle.instance.sortUnits();
        if (dimScreen) {
            UiRenderer.drawTranslucentRect(g, 0, 0, 240, 320, Integer.MIN_VALUE);
        }
        drawTopBar(g);
    }

    public static void resetShake() {
        shakeTimer = 0;
        shakeVertical = false;
        shakeHorizontal = false;
        flashColor = 0;
    }

    public static void setBlackScreen(boolean black) {
        blackScreen = black;
    }

    /**
     * Starts a four-frame shake on the chosen axes and vibrates the device through
     * GameUtils.vibrate.
     */
    public static void startShake(boolean horizontal, boolean vertical) {
        GameUtils.vibrate(500);
        shakeTimer = 4;
        shakeVertical = vertical;
        shakeHorizontal = horizontal;
    }

    /**
     * Stores twice the flash count because drawBattleScreen flashes only on even remaining values.
     */
    public static void startFlash(int count, int color) {
        flashColor = color;
        flashTimer = count * 2;
    }

    public static void onFlashEnding() {}

    /**
     * Runs only while particles is null, so repeated calls keep the running particles until
     * releaseParticles.
     */
    public static void initParticles() {
        if (particles == null) {
            particleImage = Game.loadImage("/u_lizi.png");
            particles = new short[particleCount][5];
            for (int i = 0; i < particles.length; i++) {
                resetParticle(i);
            }
        }
    }

    /**
     * Spawns a particle at a random x in the area and a y above the top, up to one area height up,
     * so particles drift in from above at different times.
     */
    private static void resetParticle(int i) {
        particles[i][0] = (short) GameUtils.randomRange(0, particleAreaWidth);
        particles[i][1] = (short) GameUtils.randomRange(-particleAreaHeight, 0);
        particles[i][2] = (short) GameUtils.randomUpTo(3);
        particles[i][3] = (short) GameUtils.randomRange(-1, 1);
    }

    public static void releaseParticles() {
        particleImage = null;
        particles = null;
    }

    /**
     * Each frame a particle may reverse its horizontal direction at random, with a chance that
     * depends on its frame row, then moves sideways by its direction times a random step and
     * falls. A particle is drawn while it is inside the limits below; otherwise it is spawned
     * again.
     */
    public static void drawParticles(Graphics g) {
        for (int i = 0; i < particles.length; i++) {
            if (GameUtils.randomUpTo(30 - particles[i][2]) == 0) {
                if ((particles[i][4] & 8) != 0) {
                    particles[i][4] &= 8;
                    particles[i][4] |= 0x10;
                } else {
                    particles[i][4] &= 0x10;
                    particles[i][4] |= 8;
                }
                particles[i][3] *= -1;
            } else if (GameUtils.randomUpTo(50) == 0) {
                if ((particles[i][4] & 2) != 0) {
                    particles[i][4] &= 2;
                    particles[i][4] |= 4;
                } else {
                    particles[i][4] &= 4;
                    particles[i][4] |= 2;
                }
            }
            particles[i][0] += particles[i][3] * GameUtils.randomRange(1, 4);
            particles[i][1] += GameUtils.randomRange(2, 2);
            if (particles[i][0] + 20 >= particleMinX && particles[i][1] + 20 <= particleAreaHeight) {
                byte[] frame = particleFrames[particles[i][2]];
                canvas.drawImageRegion(particleImage, frame[0], frame[1], frame[2], frame[3], GameCanvas.combineFlags(false, false),
                        particles[i][0], particles[i][1], 0);
            } else {
                resetParticle(i);
            }
        }
    }

    /**
     * Uses the same colours as drawTypedText's fully faded-in glyphs.
     */
    private static void drawContinueMarker(Graphics g) {
        drawOutlinedText(g, "\u7ee7\u7eed", 10, 300, 12115, 1035179, 0);
    }

    /**
     * Ending screen: an image, scrolling text and a falling particle effect, with effect 6 and its
     * own colours for type -1 and effect 7 otherwise. The image path uses -type, so type -2 loads
     * "/u_cg2.png". It loops until confirm or back, and keys are read only once the frame counter
     * has passed 10, about 31 frames after the start at -20.
     */
    public static void showEnding(int type, String text) {
        int[] area = new int[4];
        area[0] = 0;
        area[1] = 0;
        area[2] = 240;
        area[3] = 320;
        initEffect(type == -1 ? 6 : 7, 0, 20, area);
        Graphics g = Game.graphics;
        int imageHeight = 166;
        // A 166-pixel image at y (320 - 166) / 4 = 38, with the text in the space below it from y
        // 204.
        int imageY = (320 - imageHeight) / 4;
        Image image = Game.loadImage("/u_cg" + -type + ".png");
        String[] lines = GameUtils.wrapLinesBy(text, '|', 180);
        int frame = -20;
        int outlineColor = type == -1 ? 6957584 : 21491;
        int mainColor = type == -1 ? 16688933 : 6216446;
        while (true) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(image, 120, imageY, 17);
            drawScrollingText(g, frame++, lines, 30, imageY + imageHeight, 180, 320 - imageHeight, outlineColor, mainColor);
            drawEffect(g, frame);
            if (frame > 10) {
                drawContinueMarker(g);
                GameCanvas.updateKeyEdges();
                if (GameCanvas.isConfirmPressed()) {
                    clearEffect();
                    return;
                }
                if (GameCanvas.isBackPressed()) {
                    clearEffect();
                    return;
                }
                GameCanvas.releaseKeys();
            }
            refreshScreen();
        }
    }

    /**
     * Types 0, 6 and 7 spawn above the area and fall 1 to 2 pixels per frame; types 1 and 2 spawn
     * below it and rise; type 3 starts at the centre with a random speed of 1 to 4 and a random
     * sign on each axis.
     */
    private static void resetEffectParticle(int i) {
        switch (effectType) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                effectParticles[i][0] = (short) (effectArea[0] + GameUtils.randomUpTo(effectArea[2]));
                effectParticles[i][2] = (short) GameUtils.randomRange(-1, 1);
                if (effectType != 0 && effectType != 6 && effectType != 7) {
                    effectParticles[i][1] = (short) (effectArea[1] + effectArea[3] + GameUtils.randomUpTo(effectArea[3]));
                    effectParticles[i][3] = (short) GameUtils.randomRange(-1, -2);
                    break;
                }
                effectParticles[i][1] = (short) (effectArea[1] - effectArea[3] + GameUtils.randomUpTo(effectArea[3]));
                effectParticles[i][3] = (short) GameUtils.randomRange(1, 2);
                break;
            case 3:
                effectParticles[i][0] = (short) (effectArea[0] + effectArea[2] / 2);
                effectParticles[i][1] = (short) (effectArea[1] + effectArea[3] / 2);
                effectParticles[i][2] = (short) (GameUtils.randomRange(1, 4) * (GameUtils.randomUpTo(1) > 0 ? 1 : -1));
                effectParticles[i][3] = (short) (GameUtils.randomRange(1, 4) * (GameUtils.randomUpTo(1) > 0 ? 1 : -1));
                break;
            default:
                break;
        }
    }

    /**
     * frameIndex selects a 10x10 cell in a grid three cells wide; for example, index 4 gives a
     * source of (10, 10).
     */
    private static void initEffect(int type, int frameIndex, int count, int[] area) {
        effectType = type;
        effectParticleCount = count;
        effectArea = area;
        effectFrameX = frameIndex % 3 * 10;
        effectFrameY = frameIndex / 3 * 10;
        effectParticles = new short[effectParticleCount][4];
        for (int i = 0; i < effectParticleCount; i++) {
            resetEffectParticle(i);
        }
    }

    private static void clearEffect() {
        effectArea = null;
        effectParticles = null;
    }

    /**
     * Moves and draws every effect particle for one frame. A particle that leaves the area
     * sideways is spawned again, as are falling types that pass the bottom and rising types that
     * pass the top; in the other vertical direction the particle is only skipped for this frame.
     * Types 6 and 7 alternate two cells by even or odd index, and the other types draw the cell
     * chosen in initEffect.
     */
    private static void drawEffect(Graphics g, int frame) {
        Image image = Game.loadImage("/u_lizi.png");
        for (int i = 0; i < effectParticleCount; i++) {
            switch (effectType) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                    effectParticles[i][0] += effectParticles[i][2];
                    // Type-2 particles below the middle of the area move up 3 pixels regardless of
                    // their own speed.
                    if (2 == effectType && effectParticles[i][1] > effectArea[1] + effectArea[3] / 2) {
                        effectParticles[i][1] -= 3;
                    } else {
                        effectParticles[i][1] += effectParticles[i][3];
                    }
                    if (effectParticles[i][0] >= effectArea[0] && effectParticles[i][0] + 10 <= effectArea[0] + effectArea[2]) {
                        if (effectParticles[i][1] < effectArea[1]) {
                            if (effectType != 1 && effectType != 2) {
                                continue;
                            }
                            resetEffectParticle(i);
                            continue;
                        }
                        if (effectParticles[i][1] + 10 > effectArea[1] + effectArea[3]) {
                            if (effectType != 0 && effectType != 6 && effectType != 7) {
                                continue;
                            }
                            resetEffectParticle(i);
                            continue;
                        }
                        if (effectType == 6) {
                            if (i % 2 == 0) {
                                canvas.drawImageRegion(image, 29, 0, 10, 12, 0, effectParticles[i][0], effectParticles[i][1], 0);
                                continue;
                            }
                            canvas.drawImageRegion(image, 29, 11, 10, 10, 0, effectParticles[i][0], effectParticles[i][1], 0);
                            continue;
                        }
                        if (effectType == 7) {
                            if (i % 2 == 0) {
                                canvas.drawImageRegion(image, 11, 22, 10, 10, 0, effectParticles[i][0], effectParticles[i][1], 0);
                                continue;
                            }
                            canvas.drawImageRegion(image, 21, 23, 10, 8, 0, effectParticles[i][0], effectParticles[i][1], 0);
                            continue;
                        }
                        break;
                    }
                    resetEffectParticle(i);
                    continue;
                case 3:
                    effectParticles[i][0] += effectParticles[i][2];
                    effectParticles[i][1] += effectParticles[i][3];
                    if (effectParticles[i][0] >= effectArea[0] && effectParticles[i][1] >= effectArea[1]
                            && effectParticles[i][0] + 10 <= effectArea[0] + effectArea[2]
                            && effectParticles[i][1] + 10 <= effectArea[1] + effectArea[3]) {
                        break;
                    }
                    resetEffectParticle(i);
                    continue;
                case 4:
                    {
                        // Type 4 places particles on a closed curve around (114, 154) from sineOf
                        // and cosineOf divided by 6, with a phase spread that depends on
                        // effectAngle.
                        int dx = GameUtils.sineOf(frame + i * effectAngle / effectParticleCount) / 6;
                        int dy = GameUtils.cosineOf(frame + i * effectAngle / effectParticleCount) / 6;
                        effectParticles[i][0] = (short) (dx + 120 - 6);
                        effectParticles[i][1] = (short) (dy + 160 - 6);
                        break;
                    }
                case 5:
                    {
                        int phase = i * 3;
                        // Type 5 draws a spiral whose radius shrinks by 3 for each particle index,
                        // plus a copy mirrored through (114, 154): 228 - x and 308 - y.
                        effectParticles[i][0] = (short) ((GameUtils.sineOf(frame + phase) * (88 - phase) >> 8) + 114);
                        effectParticles[i][1] = (short) ((GameUtils.cosineOf(frame + phase) * (88 - phase) >> 8) + 154);
                        canvas.drawImageRegion(image, effectFrameX, effectFrameY, 10, 10, 0, 228 - effectParticles[i][0], 308 - effectParticles[i][1], 0);
                        break;
                    }
                default:
                    break;
            }
            canvas.drawImageRegion(image, effectFrameX, effectFrameY, 10, 10, 0, effectParticles[i][0], effectParticles[i][1], 0);
        }
        effectAngle++;
        effectAngle %= 360;
        if (effectAngle == 0) {
            effectAngle = 1;
        }
    }

    /**
     * Shows centred text for 60 frames: 20 frames fading in from black, 20 holding, and 20 fading
     * back out unless stay is set, in which case the hold lasts to the end. There is no input;
     * lines are 24 pixels apart, so 2 lines start at y 136.
     */
    public static void showFadeText(Graphics g, String text, int color, boolean centered, boolean stay) {
        String[] lines = GameUtils.wrapLinesBy(text, '|', 240);
        int startY = (320 - lines.length * 24) / 2;
        int[] fade = getCachedGradient(20, 0, color);
        for (int frame = 0; frame < 60; frame++) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            int current;
            if (frame < 20) {
                current = fade[frame];
            } else if (!stay && frame >= 40) {
                // For frames 40 to 59, 59 - frame runs the gradient backward from 19 down to 0.
                current = fade[59 - frame];
            } else {
                current = fade[19];
            }
            g.setColor(current);
            for (int i = 0; i < lines.length; i++) {
                if (centered) {
                    canvas.drawPlainText(g, lines[i], 240 / 2, startY + 24 * i, 3);
                } else {
                    canvas.drawPlainText(g, lines[i], (240 - 100) / 2, startY + 24 * i, 6);
                }
            }
            refreshScreen();
        }
    }

    /**
     * Animates each member's HP and MP bars from the old values to the current ones in eleven
     * steps, then waits for confirm; confirm during the animation skips both the rest and the
     * wait.
     */
    public static void showGrowth(PlayerCharacter[] members, int[] oldHp, int[] oldMp) {
        int count = members.length;
        int panelHeight = count * 30 + 10;
        int panelX = (240 - 140) / 2;
        int panelY = (320 - panelHeight) * 2 / 5;
        int barX = panelX + 60;
        GameCanvas.clearInput();
        // animate the bars from the old values to the current ones in ten steps
        for (int step = 0; step <= 10; step++) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isConfirmPressed()) {
                GameCanvas.releaseKeys();
                return;
            }
            GameCanvas.releaseKeys();
            UiRenderer.drawPanel(graphics, panelX, panelY, 140, panelHeight, 0);
            for (int i = 0; i < members.length; i++) {
                int rowY = panelY + 30 * i + 10 + 4;
                canvas.drawOutlinedText(graphics, members[i].name, panelX + 10, rowY, 0, UiRenderer.labelColors, true);
                // Linear step: old 40, new 90 and step 3 give 40 + 3 * 50 / 10 = 55; step 10
                // always reaches the current value.
                int hp = oldHp[i] + step * (members[i].hp - oldHp[i]) / 10;
                UiRenderer.drawGaugeBar(graphics, (byte) 0, hp, members[i].maxHp, barX, rowY, 64, 0);
                UiRenderer.drawSmallNumber(graphics, hp + "/" + members[i].maxHp, barX + 32, rowY - 1, 0x20 | 1);
                rowY += 14;
                int mp = oldMp[i] + step * (members[i].mp - oldMp[i]) / 10;
                UiRenderer.drawGaugeBar(graphics, (byte) 1, mp, members[i].maxMp, barX, rowY, 64, 0);
                UiRenderer.drawSmallNumber(graphics, mp + "/" + members[i].maxMp, barX + 32, rowY - 1, 0x20 | 1);
            }
            refreshScreen();
        }
        waitConfirm();
    }

    /**
     * Edits a copy of settings, clamped to settingMin and settingMax. Music changes on row 0 are
     * heard at once. Confirm stores the values and saves with Game.save(2); back restores the
     * volume from the unchanged settings. It always returns false.
     */
    private static boolean showSettings(Graphics g) {
        int[] values = new int[settings.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = settings[i];
        }
        boolean running = true;
        int frame = 0;
        int row = 0;
        while (running) {
            GameCanvas.updateKeyEdges();
            if (GameCanvas.isKeyDown(1)) {
                row--;
                row = GameUtils.clampToBounds(row, 0, 2);
            }
            if (GameCanvas.isKeyDown(16)) {
                row++;
                row = GameUtils.clampToBounds(row, 0, 2);
            }
            if (GameCanvas.isKeyDown(64)) {
                values[row]--;
                values[row] = GameUtils.clampToBounds(values[row], settingMin[row], settingMax[row]);
                if (row == 0) {
                    // Level 0 stops the music; any other level sets a volume of level * 16, so
                    // level 3 plays at 48.
                    if (values[row] == 0) {
                        GameUtils.stopMusic();
                    } else {
                        GameUtils.musicVolume = values[0] * 16;
                        GameUtils.replayMusic();
                        GameUtils.setVolume(GameUtils.musicVolume);
                    }
                }
            }
            if (GameCanvas.isKeyDown(4)) {
                values[row]++;
                values[row] = GameUtils.clampToBounds(values[row], settingMin[row], settingMax[row]);
                if (row == 0) {
                    GameUtils.musicVolume = values[0] * 16;
                    GameUtils.replayMusic();
                    GameUtils.setVolume(GameUtils.musicVolume);
                }
            }
            if (GameCanvas.isConfirmPressed()) {
                for (int i = 0; i < values.length; i++) {
                    settings[i] = values[i];
                }
                GameUtils.musicVolume = settings[0] * 16;
                Game.save(2);
                running = false;
            }
            if (GameCanvas.isBackPressed()) {
                GameUtils.musicVolume = settings[0] * 16;
                if (GameUtils.musicVolume > 0) {
                    GameUtils.replayMusic();
                }
                GameUtils.setVolume(GameUtils.musicVolume);
                running = false;
            }
            GameCanvas.releaseKeys();
            if (240 > 176) {
                UiRenderer.drawScreen(g);
            }
            UiRenderer.drawPanelBackground(g, (byte) 4, (byte) 0, (byte) 1);
            UiRenderer.drawSettings(g, values, row, frame);
            refreshScreen();
            frame++;
        }
        return false;
    }

    /**
     * Slides up to two stage actors across black bands, one above the centre line and one below:
     * each moves in from its side, holds, then keeps moving at the same speed until it leaves the
     * other side. A negative actor index skips that actor. Move frame counts must be positive,
     * because they are used as divisors.
     */
    public static void animateActors(int upperActor, int upperBandY, int upperExtraY, int upperSide, int upperOffsetX,
            int upperAction, boolean upperFlipped, int upperStart, int upperMoveFrames, int upperHoldFrames, int lowerActor,
            int lowerBandY, int lowerExtraY, int lowerSide, int lowerOffsetX, int lowerAction, boolean lowerFlipped,
            int lowerStart, int lowerMoveFrames, int lowerHoldFrames) {
        int upperStartX = 0;
        int lowerStartX = 0;
        int upperTargetX = 0;
        int lowerTargetX = 0;
        Sprite upper = upperActor >= 0 ? Game.stage.actors[upperActor] : null;
        if (upper != null) {
            upper.setAnimation(upperAction, true);
            upper.flipped = upperFlipped;
            upper.y = 320 / 2 + upperBandY + upperExtraY;
            int startX;
            // Side 0 starts just past the left edge and side 1 just past the right edge, worked
            // out from the sprite's own bounds.
            if (upperSide == 0) {
                startX = 0 - upper.getRight();
            } else {
                startX = 240 - upper.getLeft();
            }
            upperStartX = startX;
            upperTargetX = 240 / 2 + upperOffsetX;
            // A positive offset pulls the target back so the right edge stays on screen.
            if (upperOffsetX > 0) {
                if (upperTargetX + upper.getRight() > 240) {
                    upperTargetX -= upperTargetX + upper.getRight() - 240;
                }
            } else if (upperTargetX + upper.getRight() < 0) {
                upperTargetX -= upperTargetX + upper.getRight();
            }
        }
        Sprite lower = lowerActor >= 0 ? Game.stage.actors[lowerActor] : null;
        if (lower != null) {
            lower.setAnimation(lowerAction, true);
            lower.flipped = lowerFlipped;
            lower.y = 320 / 2 + 72 + lowerBandY + lowerExtraY;
            int startX;
            if (lowerSide == 0) {
                startX = 0 - lower.getRight();
            } else {
                startX = 240 - lower.getLeft();
            }
            lowerStartX = startX;
            lowerTargetX = 240 / 2 + lowerOffsetX;
            if (lowerOffsetX > 0) {
                if (lowerTargetX + lower.getRight() > 240) {
                    lowerTargetX -= lowerTargetX + lower.getRight() - 240;
                }
            } else if (lowerTargetX + lower.getRight() < 0) {
                lowerTargetX -= lowerTargetX + lower.getRight();
            }
        }
        int frame = 0;
        boolean upperDone;
        boolean lowerDone;
        // each actor slides in, holds, then slides on until it has left the screen
        do {
            upperDone = true;
            lowerDone = true;
            if (upper != null) {
                // Each frame the actors are moved to x 10000, far off the 240-pixel screen, before
                // the scene is redrawn; an actor is then drawn only inside its band, and it stays
                // off screen again after the loop.
                upper.x = 10000;
            }
            if (lower != null) {
                lower.x = 10000;
            }
            UiRenderer.drawScreen(graphics);
            upperBlock: {
                if (upper != null) {
                    upperDone = false;
                    canvas.drawBox(graphics, 0, 320 / 2 + upperBandY - 72, 240, 72, true, 0);
                    if (frame >= upperStart && frame < upperStart + upperMoveFrames) {
                        upper.x = upperStartX + (upperTargetX - upperStartX) * (frame - upperStart) / upperMoveFrames;
                        upper.draw(graphics);
                    } else if (frame >= upperStart + upperMoveFrames && frame < upperStart + upperMoveFrames + upperHoldFrames) {
                        upper.x = upperTargetX;
                        upper.draw(graphics);
                    } else if (frame >= upperStart + upperMoveFrames + upperHoldFrames) {
                        // Exit speed is (target - start) / moveFrames, rounded down before use;
                        // for example, a start of -40, a target of 120 and 8 frames give 20 pixels
                        // per frame.
                        upper.x = upperTargetX + (frame - (upperStart + upperMoveFrames + upperHoldFrames)) * ((upperTargetX - upperStartX) / upperMoveFrames);
                        upper.draw(graphics);
                        if (upperSide == 0) {
                            if (upper.x + upper.getLeft() > 240) {
                                upperDone = true;
                                break upperBlock;
                            }
                        }
                        if (upperSide == 1 && upper.x + upper.getRight() < 0) {
                            upperDone = true;
                        }
                    }
                }
            }
            lowerBlock: {
                if (lower != null) {
                    lowerDone = false;
                    canvas.drawBox(graphics, 0, 320 / 2 + lowerBandY, 240, 72, true, 0);
                    if (frame >= lowerStart && frame < lowerStart + lowerMoveFrames) {
                        lower.x = lowerStartX + (lowerTargetX - lowerStartX) * (frame - lowerStart) / lowerMoveFrames;
                        lower.draw(graphics);
                    } else if (frame >= lowerStart + lowerMoveFrames && frame < lowerStart + lowerMoveFrames + lowerHoldFrames) {
                        lower.x = lowerTargetX;
                        lower.draw(graphics);
                    } else if (frame >= lowerStart + lowerMoveFrames + lowerHoldFrames) {
                        lower.x = lowerTargetX + (frame - (lowerStart + lowerMoveFrames + lowerHoldFrames)) * ((lowerTargetX - lowerStartX) / lowerMoveFrames);
                        lower.draw(graphics);
                        if (lowerSide == 0) {
                            if (lower.x + lower.getLeft() > 240) {
                                lowerDone = true;
                                break lowerBlock;
                            }
                        }
                        if (lowerSide == 1 && lower.x + lower.getRight() < 0) {
                            lowerDone = true;
                        }
                    }
                }
            }
            refreshScreen();
            frame++;
        } while (!upperDone || !lowerDone);
        if (upper != null) {
            upper.x = 10000;
        }
        if (lower != null) {
            lower.x = 10000;
        }
    }

    /**
     * Loads the image and sets the offset for drawSpeedLines, which must not run before this call.
     */
    public static void showSpeedLines(int offsetX, int offsetY) {
        speedImage = Game.loadImage("/speedImg.png");
        speedOffsetX = offsetX;
        speedOffsetY = offsetY;
    }

    public static void drawSpeedLines() {
        int x = 240 / 2 + speedOffsetX;
        int y = 320 / 2 + speedOffsetY;
        // Four copies with each combination of flip flags meet at one point; the anchors 8|0x20,
        // 4|0x20, 8|0x10 and 0 put the right-bottom, left-bottom, right-top and left-top corners
        // of each copy on that point.
        canvas.drawImage(speedImage, GameCanvas.combineFlags(true, false), x, y, 8 | 0x20);
        canvas.drawImage(speedImage, GameCanvas.combineFlags(false, false), x, y, 4 | 0x20);
        canvas.drawImage(speedImage, GameCanvas.combineFlags(true, true), x, y, 8 | 0x10);
        canvas.drawImage(speedImage, GameCanvas.combineFlags(false, true), x, y, 0);
    }

    /**
     * Position 0 shows subtitles on the top half and 1 on the bottom half; positions 2 and above
     * are ignored, and empty text clears the lines so that playSubtitle does nothing.
     */
    public static void showSubtitle(int position, String text) {
        if (position < 2) {
            subtitleAtTop = position == 0;
            if (text != null && text.length() != 0) {
                subtitleLines = GameUtils.wrapLinesBy(text, '|', 240 - 10);
            } else {
                subtitleLines = null;
            }
            playSubtitle();
        }
    }

    /**
     * Blacks out the chosen half of the screen and scrolls the lines up one pixel per frame, four
     * lines at a time inside a window four lines tall; each group scrolls in from below as the one
     * before it scrolls out. The call blocks until every group has passed.
     */
    public static void playSubtitle() {
        if (subtitleLines == null) {
            return;
        }
        int bandY;
        if (subtitleAtTop) {
            bandY = 0;
        } else {
            bandY = 320 / 2;
        }
        int margin = 10;
        int spacing = 2;
        int textY;
        if (subtitleAtTop) {
            // At the top, the text window ends 10 pixels above the centre line; at the bottom, it
            // starts 10 pixels below it.
            textY = 320 / 2 - margin - 4 * (GameCanvas.lineHeight + spacing);
        } else {
            textY = 320 / 2 + margin;
        }
        int textHeight = 4 * (GameCanvas.lineHeight + spacing) - spacing;
        // scroll the lines up four at a time
        for (int first = 0; first < subtitleLines.length; first += 4) {
            if (first < subtitleLines.length) {
                // One frame per pixel of window height, so with a lineHeight of 16 the window is
                // 70 pixels and each group takes 70 frames.
                for (int step = 0; step < textHeight / 1; step++) {
                    UiRenderer.drawSceneIfReady(graphics, Game.stage, false);
                    canvas.drawBox(graphics, 0, bandY, 240, 320 / 2, true, 0);
                    for (int line = first - 4; line < subtitleLines.length && line < first + 4; line++) {
                        graphics.setColor(56026);
                        GameCanvas.saveClip(graphics, 0, textY, 240, textHeight);
                        if (line >= 0) {
                            canvas.drawPlainText(graphics, subtitleLines[line], 240 / 2,
                                    textY + textHeight - step * 1 + (line - first) * (GameCanvas.lineHeight + spacing), 1 | 0x10);
                        }
                        GameCanvas.saveClip(graphics, 0, 0, 240, 320);
                    }
                    refreshScreen();
                }
            }
        }
    }

    /**
     * Creates the portrait sprite the first time it is used and draws it once at x 178, 80 pixels
     * above the bottom bar, with the given action; the sprite is kept until releasePortraits.
     */
    public static void drawPortrait(int index, int action) {
        int offsetX = 80;
        int offsetY = 80;
        if (portraits[index] == null) {
            portraits[index] = new Sprite(Game.portraitNames[index], 0, true);
        }
        portraits[index].active = false;
        portraits[index].x = 240 - 142 + offsetX;
        portraits[index].y = 320 - UiRenderer.barHeight - offsetY;
        portraits[index].setAnimation(action, true);
        portraits[index].draw(graphics);
    }

    public static void releasePortraits() {
        for (int i = 0; i < portraits.length; i++) {
            if (portraits[i] != null) {
                portraits[i].release();
                portraits[i] = null;
            }
        }
    }
}
