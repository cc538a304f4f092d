/*
 * Loads one stage from a packed resource, holds its actors, tile map, cutscene tracks and bytecode
 * script, and runs the stage until its loop ends. loadScene reads the pack through readData, and
 * initMap then binds the map and the sprite sheets. run calls restart and begin, which run labels
 * 0 and 1, then repeats updateFrame and renderFrame about every 80 ms while running is true, and
 * finally calls finish (label 2) and dispose. The interpreter (runLabel, runBlock, evalCondition,
 * execute) reads shorts from scriptCode at codePos. pushScript and popScript save that cursor so
 * labels, battles and cutscenes can nest. Static fields such as the HUD sprites, the particle
 * arrays and pendingText are shared by every stage instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An in-game stage containing its own map, sprites, and event script.
 */
public class StageScene {

    /**
     * Stage title, read first from the pack and slid in by drawTitle when command 71 sets
     * showingText.
     */
    public String name;
    /**
     * Masks read from the pack and handed to SpriteSheet.loadSheets; the resulting sheet array is
     * indexed by each actor's actorId.
     */
    public long[] animMasks;
    /**
     * One map-layer index per actor layer: multi-layer drawing paints actor layer j right after
     * map layer layers[j], and initMap uses layers[0] as the highest map layer it inspects;
     * loadScene overwrites the last entry after the map loads.
     */
    public byte[] layers;
    /**
     * String table that trigger data and script commands refer to by index, for titles, dialogue,
     * messages and numeric text.
     */
    public String[] strings;
    /**
     * Sprite sheets indexed by actorId; null between unloadResources and the next reloadResources.
     */
    public SpriteSheet[] resources;
    public int sceneId;
    /**
     * Stays Integer.MAX_VALUE when the stage has no tile map; otherwise initMap sets it to columns
     * times tile width.
     */
    public int mapWidth = Integer.MAX_VALUE;
    public int mapHeight = Integer.MAX_VALUE;
    public Level map;
    /**
     * Count of used entries in actors; the arrays keep ten spare slots so spawnActor can append
     * without reallocating every time.
     */
    public int actorCount;
    public Sprite[] actors;
    /**
     * Scratch list refilled by sortVisible each frame with the active, on-screen actors.
     */
    public int visibleCount;
    public Sprite[] visibleBuffer;
    public int sortedCount;
    /**
     * Visible actors in ascending y order, so drawLayer paints actors lower on screen later and
     * over the ones above them.
     */
    public Sprite[] sortedActors;
    /**
     * Actors flagged 0x20000, gathered by collectTriggers and reused round robin by command 80
     * through triggerIndex.
     */
    public Sprite[] triggerActors;
    public int triggerIndex = 0;
    public static Sprite sharedActor = null;
    public static int maxSlots = 100;
    public static int[] slotValues = new int[maxSlots];
    public static int currentScene = -1;
    /**
     * Shared HUD icons placed and animated by drawHud; the left one shows animation 2 when a skill
     * upgrade is ready and 1 otherwise.
     */
    public static Sprite hudLeft = new Sprite("tu8", 0, true);
    public static Sprite hudRight = new Sprite("tu8", 0, true);
    /**
     * Overlay sprite drawn and advanced by drawOverlay outside cutscenes; the constructor places
     * it and command 96 changes its animation.
     */
    Sprite radarSprite = new Sprite("a_leida", 0, true);
    /**
     * Incremented once per main-loop frame; scripts read it as scene variable 0.
     */
    public int frameCount = 0;
    /**
     * The main loop in run repeats while this is true; once it turns false, run ends the stage
     * with finish and dispose.
     */
    public boolean running = true;
    /**
     * Height in pixels of the black bars drawn at the top and bottom of the view; showCurtain
     * grows it, hideCurtain shrinks it, and drawTitle draws nothing while it is above zero.
     */
    private int curtainHeight = 0;
    /**
     * Frame counter of the title-bar slide, counted from 0 to 50 by drawTitle while showingText is
     * true.
     */
    public int textOffset = 0;
    public boolean showingText = false;
    /**
     * String index to show once in the title bar on the next drawTitle call; -1 means nothing is
     * pending.
     */
    public static int pendingText = -1;
    public boolean dirty = false;
    /**
     * Gate for the effect drawing in drawOverlay; command 34 sets it, and command 35 clears it
     * when the last effect bit is removed.
     */
    private boolean effectsOn = false;
    /**
     * Bitmask of active effect indices; 0=none.
     */
    private int effectMask = 0;
    /**
     * While true, drawOverlay draws speed lines; command 89 sets it and command 90 clears it.
     */
    private boolean overlayActive = false;
    private boolean overlayFlag = false;
    /**
     * Set by setSunShine and cleared by initMap before each map load; drawSunShine draws only when
     * it is non-null.
     */
    public static String sunShinePath;
    /**
     * Particle arrays shared by rain (all 120 entries) and sparks (the first sparkCount entries);
     * both effects write the same slots.
     */
    private static int[] particleX = new int[120];
    private static int[] particleY = new int[120];
    private static int[] particleSpeed = new int[120];
    private static int[] particleDrift = new int[120];
    private static byte[] particleKind = new byte[120];
    /**
     * Wind state: drawRain counts windTimer down and rerolls both values when it runs out, while
     * drawSparks only rerolls them.
     */
    private static int windDir;
    private static int windTimer;
    /**
     * On the first call, drawRain or drawSparks only seeds the particles and returns without
     * drawing, so an effect appears one frame after it is turned on.
     */
    private static boolean rainInited = false;
    private static boolean sparkInited = false;
    /**
     * When false, rain and sparks stop moving but are still drawn at their last positions.
     */
    static boolean effectsEnabled = true;
    static int stepScale = 1;
    static int defaultMode = 0;
    /**
     * Number of particle slots the sparks use; it must not exceed the 120-entry arrays.
     */
    static int sparkCount = 20;
    /**
     * Top-left corner of the viewport in map pixels, always clamped by moveCamera.
     */
    public int cameraX, cameraY;
    public int viewWidth, viewHeight;
    public int targetCamX, targetCamY;
    /**
     * Largest step in pixels per axis per updateCamera call while the camera eases toward its
     * target.
     */
    public int cameraSpeed = 8;
    /**
     * Camera limits; initMap sets the maxima to the map size minus the view size, never below
     * zero.
     */
    public int minCamX = 0, maxCamX = Integer.MAX_VALUE;
    public int minCamY = 0, maxCamY = Integer.MAX_VALUE;
    /**
     * One-shot request: the next updateCamera jumps straight to the target and clears this flag.
     */
    public boolean cameraSnap = true;
    /**
     * When false the camera jumps to its target every frame; when true it eases toward the target
     * at cameraSpeed.
     */
    public boolean cameraFollow = false;
    /**
     * Actor the camera follows.
     */
    public Sprite focus;
    /**
     * Focus held before the last setFocus call; playAnim restores it when a cutscene ends.
     */
    public Sprite prevFocus;
    /**
     * Cutscene tracks: animFrames[anim][track] starts with an actor index (bit 0x8000 marks a
     * skipped track), followed by keyframes of five shorts each.
     */
    public short[][][] animFrames;
    public short[][] currentAnim;
    /**
     * One command stream per cutscene; playAnim installs it as scriptCode starting at position 1,
     * and applyTrack consumes it whenever a keyframe carries a command.
     */
    public short[][] animTiming;
    public int animFrame = -1;
    /**
     * True while no cutscene is running; the HUD icons and the radar sprite are drawn only then.
     */
    public boolean animDone = true;
    /**
     * Set to non-negative to jump animation playback to this frame index.
     */
    public int pendingJump = -1;
    /**
     * For each label, the key numbers that trigger it; runLabel(v) runs every label whose list
     * holds v.
     */
    public byte[][] labelIndex;
    public short[][] labelCode;
    /**
     * Code array the interpreter is currently reading; it is swapped for label code or cutscene
     * timing and restored from codeStack.
     */
    public short[] scriptCode;
    /**
     * Current read cursor in scriptCode.
     */
    public int codePos;
    /**
     * Once true, runBlock and both branches of command 4 stop issuing further commands; command 36
     * sets it and runLabel clears it before each label.
     */
    public boolean stopScript = true;
    /**
     * Saved code arrays and cursors, eight deep; nesting deeper than eight throws
     * ArrayIndexOutOfBoundsException in pushScript.
     */
    public short[][] codeStack = new short[8][];
    public int[] posStack = new int[8];
    public byte stackDepth = 0;
    /**
     * Scene variables 1 to 9 as read by readVar.
     */
    public int stateSlot1 = -1, stateSlot2 = -1, stateSlot3 = -1, stateSlot4 = -1, stateSlot5 = -1;
    public int stateSlot6 = -1, stateSlot7 = -1, stateSlot8 = -1, stateSlot9 = -1;
    int dataKey = 53;
    /**
     * Actor under player control; rebindPartners sets it to the first party member present, and
     * command 6 sets it directly.
     */
    public Sprite player;
    /**
     * Party actors indexed by character type (0-2); null=not in party.
     */
    public Sprite[] partners = new Sprite[3];
    public Sprite lastActor;
    public final byte kind0 = 0, kind1 = 1, kind2 = 2, kind3 = 3, kind4 = 4, kind5 = 5, kind6 = 6, kind7 = 7;
    final int gapX = 20, gapY = 20, cellWidth = 30, cellHeight = 30, padding = 20;

    /**
     * Show trigger actors whose watched variables hold one of the listed values.
     */
    public void updateTriggers() {
        // Only actors flagged 0x40000 are checked. Their triggerData holds two checks of three
        // shorts each: an animation, a game-variable index and a string index whose text lists the
        // matching values. Both string indices are looked up even when the variable index is
        // negative, so they must always be valid.
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x40000) != 0) {
                Sprite obj = actors[i];

                boolean t = false;
                short judgeOpr1 = obj.triggerData[0];
                short judgeVar1 = obj.triggerData[1];
                String judgeString1 = strings[obj.triggerData[2]];
                short judgeOpr2 = obj.triggerData[3];
                short judgeVar2 = obj.triggerData[4];
                String judgeString2 = strings[obj.triggerData[5]];

                // A negative variable index disables this check; otherwise the first listed value
                // equal to the variable selects animation judgeOpr1.
                if (judgeVar1 >= 0) {
                    int[] m = GameUtils.parseIntList(judgeString1);
                    int mi;
                    for (mi = 0; mi < m.length; mi++) {
                        if (Game.vars[judgeVar1] == m[mi]) {
                            obj.setAnimation(judgeOpr1, true);
                            t = true;
                            break;
                        }
                    }
                }
                // The second check runs even after the first one matched, so when both match, its
                // animation is the one that stays.
                if (judgeVar2 >= 0) {
                    int[] m = GameUtils.parseIntList(judgeString2);
                    int mi;
                    for (mi = 0; mi < m.length; mi++) {
                        if (Game.vars[judgeVar2] == m[mi]) {
                            obj.setAnimation(judgeOpr2, true);
                            t = true;
                            break;
                        }
                    }
                }

                // The actor is shown only when at least one check matched and hidden otherwise, so
                // changing a watched variable (command 1) can show or hide it.
                if (t) {
                    obj.visible = true;
                } else {
                    obj.visible = false;
                }
            }
        }
    }

    /**
     * Collect the actors flagged as trigger slots.
     */
    public void collectTriggers() {
        // Rebuilds the list from scratch on each call and restarts the round-robin cursor, so
        // command 80 begins again at the first trigger actor.
        Vector<Sprite> triggers = new Vector<Sprite>();
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x20000) != 0) {
                triggers.addElement(actors[i]);
            }
        }
        triggerActors = new Sprite[triggers.size()];
        for (int i = 0; i < triggers.size(); i++) {
            triggerActors[i] = triggers.elementAt(i);
        }
        triggerIndex = 0;
    }

    public StageScene() {
        // The radar sprite gets a fixed screen position and animation 1 before any data is loaded.
        radarSprite.x = 224;
        radarSprite.y = 52;
        radarSprite.setAnimation(1, true);
    }

    /**
     * Create a stage and load its data from the resource pack.
     */
    public static StageScene loadScene(int id, int w, int h) {
        // Releases hero sprites, switches the game mode, collects garbage and picks a random
        // loading tip before reading, with the loading bar advanced between steps.
        GameUi.drawLoadingScreen(10);
        GameUi.releaseHeroSprites();

        Game.setMode(1);
        GameUtils.collectGarbage(100);
        Game.tipIndex = GameUtils.randomRange(0, Game.loadingTips.length - 1);
        GameUi.drawLoadingScreen(15);
        StageScene stage = new StageScene();
        try {
            // Ten scenes share one pack: id 23 opens resource "/s2" and takes table entry 2 (id %
            // 10 - 1), the third offset. When id % 10 is 0 nothing matches and the offset stays 0.
            String fileName = "/s";
            int mediaId = id / 10;
            DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName + mediaId));
            // The whole offset table is read so the stream sits at the end of it; each offset is
            // then skipped relative to that point.
            int fileCount = dis.readUnsignedShort();
            int index = 0;
            for (int i = 0; i < fileCount; i++) {
                int offset = dis.readInt();
                if (i == id % 10 - 1) {
                    index = offset;
                }
            }
            dis.skipBytes(index);
            GameUi.drawLoadingScreen(20);
            stage.readData(dis);
            stage.viewWidth = w;
            stage.viewHeight = h;
            dis.close();
            dis = null;
        } catch (Exception e) {
        }

        // Runs even when reading failed above, because exceptions while reading are discarded; it
        // needs sceneId, the view size and animMasks set by readData.
        stage.initMap();

        GameUi.drawLoadingScreen(99);
        // Only with at least one actor layer and a loaded map: the last actor layer is tied to the
        // second-to-last map layer, so those actors are drawn under the topmost map layer.
        if (stage.layers.length > 0 && stage.map != null) stage.layers[stage.layers.length - 1] = (byte)(stage.map.layers.length - 2);
        // Run once after initMap has bound sheets and default animations, so trigger actors start
        // with the state their variables select.
        stage.updateTriggers();
        return stage;
    }

    /**
     * Read the scene data: strings, actors, animation tracks and script labels.
     */
    public void readData(DataInputStream in) throws IOException {

        // The field order here is the pack format: name, scene id, masks, layer bytes, strings,
        // actors, cutscene tracks, timing streams, then labels. Reordering any read breaks every
        // later field. The mask and layer counts are signed bytes, so they must lie between 0 and
        // 127.
        name = in.readUTF();

        sceneId = in.readShort();

        byte len = in.readByte();
        System.out.println("loadAnimMask count= "+ len);
        animMasks = new long[len];
        for (int i = 0; i < animMasks.length; i++) {
            animMasks[i] = in.readLong();
        }

        GameUi.drawLoadingScreen(25);

        byte count = in.readByte();
        layers = new byte[count];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = in.readByte();
        }

        GameUi.drawLoadingScreen(30);

        int strCount = in.readShort();
        strings = new String[strCount];
        for (int i = 0; i < strCount; i++) {
            strings[i] = in.readUTF();
        }

        GameUi.drawLoadingScreen(35);

        actorCount = in.readShort();

        // Ten spare slots in each actor array let spawnActor append clones before it has to grow
        // the arrays.
        actors = new Sprite[actorCount + 10];
        visibleBuffer = new Sprite[actorCount + 10];
        sortedActors = new Sprite[actorCount + 10];

        for (int i = 0; i < actorCount; i++) {
            // Each actor is given this stage and reads its own record from the stream; its index
            // is its slot, which scripts and cutscene tracks use to address it.
            actors[i] = new Sprite(this);
            actors[i].load(in);
            actors[i].index = (short) i;

        }
        triggerIndex = 0;
        collectTriggers();

        GameUi.drawLoadingScreen(45);

        short s_animCount = in.readShort();
        animFrames = new short[s_animCount][][];
        for (int i = 0; i < s_animCount; i++) {
            byte frameCount = in.readByte();
            animFrames[i] = new short[frameCount][];
            for (int j = 0; j < frameCount; j++) {
                // Stored lengths are in bytes; shifting right by one gives the number of shorts,
                // so 12 gives 6 shorts.
                int dataLen = in.readShort() >> 1;
                animFrames[i][j] = new short[dataLen];
                for (int k = 0; k < dataLen; k++) {
                    animFrames[i][j][k] = in.readShort();
                }
            }
        }

        GameUi.drawLoadingScreen(47);

        // One timing stream per cutscene, in the same order as animFrames, so animTiming[key]
        // belongs to animFrames[key].
        animTiming = new short[s_animCount][];
        for (int i = 0; i < s_animCount; i++) {
            int dataLen = in.readShort() >> 1;
            animTiming[i] = new short[dataLen];
            for (int k = 0; k < dataLen; k++) {
                animTiming[i][k] = in.readShort();
            }
        }

        GameUi.drawLoadingScreen(50);

        short s_labelCount = in.readShort();
        labelIndex = new byte[s_labelCount][];
        labelCode = new short[s_labelCount][];
        for (int i = 0; i < s_labelCount; i++) {
            // Each label has a byte-sized list of trigger keys followed by its code, with the code
            // length again stored in bytes.
            byte keyCount = in.readByte();
            labelIndex[i] = new byte[keyCount];
            for (int j = 0; j < keyCount; j++) {
                labelIndex[i][j] = in.readByte();
            }
            int codeLength = in.readShort() >> 1;
            labelCode[i] = new short[codeLength];
            for (int k = 0; k < codeLength; k++) {
                labelCode[i][k] = in.readShort();
            }
        }
        GameUi.drawLoadingScreen(65);
    }


    public void initMap() {
        // Picks a new loading tip for the rest of the load.
        Game.tipIndex = GameUtils.randomRange(0, Game.loadingTips.length - 1);

        try {
            // A negative scene id means no tile map: map stays null, and the map size and camera
            // maxima stay at Integer.MAX_VALUE.
            if (sceneId >= 0) {
                GameUi.drawLoadingScreen(70);
                sunShinePath = null;
                map = Level.loadLevel(sceneId, viewWidth, viewHeight);

                GameUi.drawLoadingScreen(76);

                // With 40 columns of 16 px the map is 640 px wide; in a 240 px view that gives
                // maxCamX = 400.
                mapWidth = (map.columns * map.tileWidth);
                mapHeight = (map.rows * map.tileHeight);
                maxCamX = Math.max(0, mapWidth - viewWidth);
                maxCamY = Math.max(0, mapHeight - viewHeight);
                {
                    // the map counts as single-layer when every layer up to the first actor layer is of type 2 or 3
                    boolean singleLayer = true;
                    int maxLayer = 0;
                    // With no actor layers, every map layer is inspected.
                    if (layers.length > 0) {
                        maxLayer = layers[0];
                    } else maxLayer = map.layerCount - 1;

                    GameUi.drawLoadingScreen(77);
                    if (map.layers != null) {
                        for (int k = 0; k <= maxLayer; k++) {
                            // Missing layers are skipped and do not count against the single-layer
                            // test.
                            if (map.layers[k] == null) continue;
                            if (map.layers[k].type == 2 || map.layers[k].type == 3) {
                            } else {
                                singleLayer = false;
                                break;
                            }
                        }

                        GameUi.drawLoadingScreen(78);
                        // A single-layer map lets drawMap paint all map layers in one pass before
                        // the actors, with drawLayer repainting covering layers per actor.
                        map.singleLayer = singleLayer;
                    }

                }

            }

            GameUi.drawLoadingScreen(82);

            // Sheets are loaded for the masks and the shared sprite tick is reset before any actor
            // starts an animation.
            resources = SpriteSheet.loadSheets(animMasks);
            Sprite.globalTick = 0;
            GameUi.drawLoadingScreen(85);
            // Each actor is bound to the sheet for its actorId, rebuilt, and started on its
            // default animation; this needs resources to hold an entry for every actorId used.
            for (int i = 0; i < actorCount; i++) {
                actors[i].sheet = resources[actors[i].actorId];
                actors[i].rebuild();
                actors[i].setAnimation(actors[i].defaultAnim, true);
            }

            GameUi.drawLoadingScreen(87);
            // Chains the party actors now that they have sheets and animations.
            rebindPartners();

            GameUi.drawLoadingScreen(90);
        } catch (Throwable e) {
            // Any failure is logged and printed, and loadScene still returns the partly
            // initialised stage.
            Game.logError("loadDepend ", e);
            e.printStackTrace();
        }
    }

    /**
     * Reload the map assets and sprite sheet images and rebind each actor to its sheet.
     */
    public void reloadResources() {
        // Sheets are loaded again only when unloadResources has dropped them; an existing sheet
        // array is kept as it is.
        if (map != null) map.reloadAssets();
        try {
            if (resources == null) resources = SpriteSheet.loadSheets(animMasks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Actors are rebound because unloadResources sets every actor's sheet to null; after the
        // rebinding, each non-null sheet reloads its images.
        for (int i = 0; i < actorCount; i++) {
            actors[i].sheet = resources[actors[i].actorId];
        }
        for (int i = 0; i < resources.length; i++) {
            if (resources[i] != null) resources[i].loadImages();
        }
    }

    /**
     * Unload the map assets and sprite sheet images to free memory.
     */
    public void unloadResources() {
        // Particles, map assets and sheet images are freed in that order. The sheets are then
        // dropped from the array, and each actor frees and forgets its own sheet reference.
        // reloadResources must run before the stage is drawn again.
        GameUi.releaseParticles();
        if (map != null) map.unloadAssets();
        for (int i = 0; i < resources.length; i++) {
            if (resources[i] != null) {
                resources[i].unloadImages();
                resources[i] = null;
            }
        }

        resources = null;
        for (int i = 0; i < actorCount; i++) {
            actors[i].sheet.freeImages();
            actors[i].sheet = null;
        }
        GameUi.releasePortraits();
    }

    /**
     * Release scene-owned resources.
     */
    public void dispose() {

        // Releases the map, then the data tables, actor arrays, cutscene and script data and party
        // references in that order, with the loading bar redrawn at 0, 2, 6 and 10 between groups.
        if (map != null) {
            map.releaseAssets();
            map = null;
        }

        animMasks = null;

        layers = null;
        GameUi.drawLoadingScreen(0);

        {
            if (strings != null) {
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = null;
                }
                strings = null;
            }

            if (resources != null) {
                for (int i = 0; i < resources.length; i++) {
                    if (resources[i] != null) resources[i].freeImages();
                    resources[i] = null;
                }
                resources = null;
            }

        }
        GameUi.drawLoadingScreen(2);
        {
            if (actors != null) {
                // Walks each array's full capacity, including spare slots, and skips null entries
                // before releasing.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null) actors[i].release();
                    actors[i] = null;
                }
                actors = null;
            }

            if (visibleBuffer != null) {
                for (int i = 0; i < visibleBuffer.length; i++) {
                    if (visibleBuffer[i] != null) visibleBuffer[i].release();
                    visibleBuffer[i] = null;
                }
                visibleBuffer = null;
            }

            if (sortedActors != null) {
                for (int i = 0; i < sortedActors.length; i++) {
                    if (sortedActors[i] != null) sortedActors[i].release();
                    sortedActors[i] = null;
                }
                sortedActors = null;
            }

            if (triggerActors != null) {
                for (int i = 0; i < triggerActors.length; i++) {
                    if (triggerActors[i] != null) triggerActors[i].release();
                    triggerActors[i] = null;
                }
                triggerActors = null;
            }

        }
        GameUi.drawLoadingScreen(6);
        {

            if (animFrames != null) {
                for (int i = 0; i < animFrames.length; i++) {
                    if (animFrames[i] != null) {
                        for (int j = 0; j < animFrames[i].length; j++) {
                            animFrames[i][j] = null;
                        }
                        animFrames[i] = null;
                    }
                }
                animFrames = null;
            }

            if (currentAnim != null) {
                for (int i = 0; i < currentAnim.length; i++) {
                    currentAnim[i] = null;
                }
                currentAnim = null;
            }

            if (animTiming != null) {
                for (int i = 0; i < animTiming.length; i++) {
                    animTiming[i] = null;
                }
            }

            GameUi.drawLoadingScreen(10);
            if (labelIndex != null) {
                for (int i = 0; i < labelIndex.length; i++) {
                    labelIndex[i] = null;
                }
                labelIndex = null;
            }

            if (labelCode != null) {
                for (int i = 0; i < labelCode.length; i++) {
                    labelCode[i] = null;
                }
                labelCode = null;
            }

            scriptCode = null;


            if (codeStack != null) {
                for (int i = 0; i < codeStack.length; i++) {
                    codeStack[i] = null;
                }
                codeStack = null;
            }

            posStack = null;


            player = null;

            // The party slots are cleared before the array is dropped.
            for (int i = 0; i < partners.length; i++) {
                partners[i] = null;
            }
            partners = null;


        }
    }

    /**
     * Repaint the current canvas buffer.
     */
    public void refresh() {
        // Draws into Game.graphics only when redrawing is enabled and both the map and the sheets
        // are loaded.
        if (GameUi.redrawEnabled && map != null && resources != null) {
            renderFrame(Game.graphics);
        }
    }

    public void run() {
        // Runs label 0 after reloading resources, then label 1 after the first frame is shown;
        // command 71 then starts the title-bar slide.
        restart();

        begin();

        GameCanvas cv = Game.canvas;
        Graphics g = cv.getBackGraphics();
        this.execute(71);
        while (running) {
            // Each frame gets an 80 ms budget (about 12 frames a second); leftover time is spent
            // yielding until the deadline.
            long frameTileTime = System.currentTimeMillis() + 80L;
            // Key edges are updated before the update and released after drawing, so a press is
            // seen by exactly one update.
            GameCanvas.updateKeyEdges();
            updateFrame();
            renderFrame(g);
            drawTitle(g);

            GameCanvas.releaseKeys();

            cv.flushFrame();
            while (frameTileTime > System.currentTimeMillis()) {
                Thread.yield();
            }
            frameCount++;
        }

        // Label 2 runs while the stage data still exists, and only then is it released.
        finish();
        dispose();
    }

    public void renderFrame(Graphics g) {

        // The camera and draw order are computed first, so this frame draws with this frame's
        // positions. The curtain bars are drawn last, over everything else.
        updateCamera();
        sortVisible();

        drawMap(g);
        drawSunShine(g);
        drawHud(g);
        drawOverlay(g);
        drawCurtain(g);
    }

    /**
     * Draw the tile map, actors, and overlay layers.
     */
    public void drawMap(Graphics g) {
        // Single-layer maps are painted in one call, and the actor layers follow in order. With no
        // actor layers, layer 0 is still drawn.
        if (map.singleLayer) {
            map.drawRange(g, 0, map.layerCount - 1);

            if (layers.length == 0) drawLayer(g, 0);

            for (int i = 0; i < layers.length; i++) {
                drawLayer(g, i);
            }

        } else {
            // Multi-layer maps clear the 240x320 screen to the back colour. After each map layer
            // i, every actor layer tied to i is drawn: with layers {1, 3}, actor layer 0 follows
            // map layer 1 and actor layer 1 follows map layer 3.
            g.setColor(map.backColor);
            g.fillRect(0, 0, 240, 320);

            for (int i = 0; i < map.layerCount; i++) {
                map.drawOneLayer(g, i);

                for (int j = 0; j < layers.length; j++) {
                    if (layers[j] == i) {
                        drawLayer(g, j);
                    }
                }
            }

            if (layers.length == 0) drawLayer(g, 0);
        }

        // The clip is reset to the full 240x320 screen for later drawing.
        GameCanvas.saveClip(g, 0, 0, 240, 320);

    }

    public void drawLayer(Graphics g, int level) {
        // Goes through the y-sorted list so actors on this layer keep their depth order among
        // themselves.
        for (int j = 0; j < sortedCount; j++) {
            Sprite direct = sortedActors[j];
            if (direct == null) continue;
            if (direct.layer != level) continue;

            direct.draw(g, cameraX, cameraY);
            // redraw the map layers above the actor over or under it
            if (map.singleLayer && layers.length != 0)
                for (int k = layers[direct.layer] + 1; k < map.layerCount; k++) {
                    // Only map layers after the one this actor layer is tied to are repainted per
                    // actor; type 2 layers go through drawOverlay and type 0 through drawUnder,
                    // while other types are left alone.
                    if (map.layers[k].type == 2) {
                        direct.drawOverlay(k, g);
                    } else if (map.layers[k].type == 0) {
                        direct.drawUnder(k, g);
                    }
                }
        }
    }

    public void drawCurtain(Graphics g) {
        // Two black bars of curtainHeight pixels, one at the top and one at the bottom of the
        // view.
        if (curtainHeight <= 0) return;

        g.setColor(0x000000);
        g.fillRect(0, 0, viewWidth, curtainHeight);
        g.fillRect(0, viewHeight - curtainHeight, viewWidth, curtainHeight);
    }

    private void drawTitle(Graphics graphics) {
        // No title is drawn while the screen is blacked out by effect bit 0 or while the curtain
        // bars are showing.
        if ((effectMask & 1) != 0) return;
        if (curtainHeight > 0) return;
        // A pending string is drawn for a single frame at full height 32 and also cancels the
        // title slide.
        if (pendingText >= 0) {
            GameUi.drawTitleBar(graphics, strings[pendingText], 32);
            pendingText = -1;
            showingText = false;
        }
        if (showingText) {
            String mapName = name;
            // The bar height rises 2 px per frame for offsets 0 to 16, holds at 32 for 17 to 33,
            // and falls as (50 - offset) * 2 after that; offset 40 gives 20. The slide lasts 51
            // frames before it resets.
            if (textOffset < 17) {
                GameUi.drawTitleBar(graphics, mapName, textOffset * 2);
            } else if (textOffset > 33) {
                GameUi.drawTitleBar(graphics, mapName, (50 - textOffset) * 2);
            } else {
                GameUi.drawTitleBar(graphics, mapName, 32);
            }
            textOffset++;
            if (textOffset > 50) {
                showingText = false;
                textOffset = 0;
            }
        }
    }

    private void drawHud(Graphics g) {
        // The right icon appears only outside cutscenes and only when a later stage exists, at x =
        // 233.
        if (animDone && Game.stageIndex < Game.stageCount - 1) {
            hudRight.x = 240 - 10 + 3;
            hudRight.y = 90;
            hudRight.setAnimation(0, false);
            hudRight.draw(g);
        }
        if (animDone) {
            hudLeft.x = 41;
            hudLeft.y = 90;
            hudLeft.setAnimation(Game.playerState.skillUpgradeReady ? 2 : 1, false);
            hudLeft.draw(g);
        }

    }

    public void drawOverlay(Graphics g) {
        // The radar is drawn and advanced only outside cutscenes.
        if (animDone) {
            radarSprite.draw(g, 0, 0);
            radarSprite.advance();
        }

        if (overlayActive) GameUi.drawSpeedLines();

        if (overlayFlag) GameUi.playSubtitle();

        // Effect bits come from commands 34 and 35 as 1 << index: bit 0 (index 0) fills the view
        // black, bit 1 draws sparks, bit 2 rain and bit 4 GameUi particles.
        if (!effectsOn) return;
        if ((effectMask & 1) != 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        if ((effectMask & 2) != 0)
            drawSparks(g);

        if ((effectMask & 4) != 0)
            drawRain(g);

        if ((effectMask & 16) != 0) {
            GameUi.drawParticles(g);
        }
    }

    /**
     * Draw the sunshine overlay.
     */
    public void drawSunShine(Graphics g) {
        // Only the null test uses sunShinePath; the same three images are drawn at fixed offsets
        // whichever path was set.
        if (sunShinePath == null) return;
        Image image3 = Game.loadImage("/sunShine3.png");
        Image image2 = Game.loadImage("/sunShine2.png");
        Image image1 = Game.loadImage("/sunShine1.png");
        Game.canvas.drawImage(image3, 0, 0, 0, 0);
        Game.canvas.drawImage(image2, 0, 13, -13, 0);
        Game.canvas.drawImage(image1, 0, 0, 35, 0);
    }

    public static void setSunShine(String sunShine) {
        // Takes the first table row whose prefix starts the given name and parses its second
        // column. Only values 1 to 3 build a path such as "/sunShine2.png"; any other value leaves
        // sunShinePath unchanged. The search stops at the first match either way.
        for (int i = 0; i < Game.sunShineTable.length; i++) {
            if (sunShine.startsWith(Game.sunShineTable[i][0])) {
                int mode = Integer.parseInt(Game.sunShineTable[i][1]);
                if (mode > 0 && mode < 4) {
                    sunShinePath = "/sunShine" + Game.sunShineTable[i][1] + ".png";
                }
                break;
            }
        }

    }

    private void ensureParticles() {
        // The arrays are allocated statically; they are rebuilt here only if something has set
        // them to null.
        if (particleX == null) {
            particleX = new int[120];
            particleY = new int[120];
            particleSpeed = new int[120];
            particleDrift = new int[120];
            particleKind = new byte[120];
        }
    }

    private void drawRain(Graphics g) {
        // A new Random is made on every call. Java's % keeps the sign, so nextInt() % 100 lies in
        // -99..99 and % 2 gives -1, 0 or 1.
        Random ran = new Random();
        if (!rainInited) {
            ensureParticles();
            for (int i = 0; i < 120; i++) {
                particleX[i] = (ran.nextInt() % 100) * viewWidth / 100 + cameraX;
                particleY[i] = (ran.nextInt() % 100) * viewHeight / 100 + cameraY;
                particleDrift[i] = ran.nextInt() % 2;
                particleKind[i] = (byte) (ran.nextInt() % 2);
            }
            rainInited = true;
            return;
        }
        g.setColor(255, 255, 255);
        if (effectsEnabled) {
            // The wind timer counts down once per frame; when it runs out it is reset to 20 +
            // (-7..7) and windDir is rerolled until it is -1 or 1.
            if (windTimer > 1) {
                windTimer--;
            } else {
                windTimer = 20 + (ran.nextInt() % 8);
                windDir = ran.nextInt() % 2;
                while (windDir == 0) windDir = ran.nextInt() % 2;
            }
        }
        for (int i = 0; i < 120; i++) {
            if (effectsEnabled) {
                particleX[i] += particleDrift[i];
                particleY[i] += 1;
                // Wraps each drop into [cameraX, cameraX + viewWidth): with width 240, cameraX 100
                // and x 345, (345 - 100 + 240) % 240 = 5, so x becomes 105. This holds while a
                // drop lies less than one view width left of the camera.
                particleX[i] = (particleX[i] - cameraX + viewWidth) % viewWidth + cameraX;
                particleY[i] = (particleY[i] - cameraY + viewHeight) % viewHeight + cameraY;
            }
            // Kind -1 or 1 draws a single pixel; kind 0 draws a 1x1 rectangle outline, which
            // covers 2x2 pixels.
            if (particleKind[i] != 0) {
                g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX, particleY[i] - cameraY);
            } else g.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
        }
    }

    private void drawSparks(Graphics g) {
        // Seeding spaces the sparks 8 px apart in x (0 to 152 for 20 sparks), with random y, speed
        // 10 + (-5..5) and drift |3 + (-4..4)| in 0..7.
        Random ran = new Random();
        if (!sparkInited) {
            ensureParticles();
            for (int i = 0; i < sparkCount; i++) {
                particleX[i] = i * 8;
                particleY[i] = (ran.nextInt() % 100) * viewHeight / 100 + cameraY;
                particleSpeed[i] = 10 + ran.nextInt() % 6;
                particleDrift[i] = Math.abs(3 + ran.nextInt() % 5);
                particleKind[i] = (byte) (ran.nextInt() % 6);
            }
            sparkInited = true;
            return;
        }
        g.setColor(0xe6e6e6);
        if ((effectsEnabled)) {
            // The wind timer is rerolled here only once it is at or below 1; only drawRain counts
            // it down.
            if (windTimer <= 1) {
                windTimer = 20 + (ran.nextInt() % 80);
                windDir = Math.abs(ran.nextInt() % 5);
            }
        }
        for (int i = 0; i < sparkCount; i++) {
            int ps = 0;
            if (effectsEnabled) {
                // Kind 0 moves 3 left and 5 down and is drawn as a one-pixel diagonal; any other
                // kind moves 5 left and 7 down and is drawn as a 7 by 13 px streak.
                if (particleKind[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }
                // Wrapped into the view with the same formula as the rain drops.
                particleY[i] = (particleY[i] - cameraY + viewHeight) % viewHeight + cameraY;
                particleX[i] = (particleX[i] - cameraX + viewWidth) % viewWidth + cameraX;
                // ps lies in -9..9, so only 9 raises the drift while every value below 2,
                // negatives included, lowers it. Drift is then clamped, with values above 5 set
                // back to 4.
                ps = (ran.nextInt() % 10);
                if (ps > 8) {
                    particleDrift[i]++;
                }
                if (ps < 2) {
                    particleDrift[i]--;
                }
                if (particleDrift[i] < 0) particleDrift[i] = 0;
                if (particleDrift[i] > 5) particleDrift[i] = 4;
            }
            if (particleKind[i] == 0) {
                g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 1, particleY[i] - cameraY + 1);
            } else {

                g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 7, particleY[i] - cameraY + 13);
            }
        }
    }

    public void updateCamera() {
        // The target centres the focus: focus x 300 in a 240 px view gives target x 180.
        if (focus != null) {
            targetCamX = focus.x - (viewWidth >> 1);
            targetCamY = focus.y - (viewHeight >> 1);
        }
        // Each axis moves at most cameraSpeed toward the target and never overshoots it.
        if (cameraX < targetCamX) {
            cameraX += cameraSpeed;
            if (cameraX > targetCamX) cameraX = targetCamX;
        }
        if (cameraX > targetCamX) {
            cameraX -= cameraSpeed;
            if (cameraX < targetCamX) cameraX = targetCamX;
        }
        if (cameraY < targetCamY) {
            cameraY += cameraSpeed;
            if (cameraY > targetCamY) cameraY = targetCamY;
        }
        if (cameraY > targetCamY) {
            cameraY -= cameraSpeed;
            if (cameraY < targetCamY) cameraY = targetCamY;
        }
        // A snap request or a camera that is not following jumps straight to the target; the
        // result is still clamped by moveCamera.
        if (cameraSnap || !cameraFollow) {
            cameraX = targetCamX;
            cameraY = targetCamY;
            cameraSnap = false;
        }
        moveCamera(cameraX, cameraY);

    }

    /**
     * Update input, scripts and actors for one frame of the main loop.
     */
    public void updateFrame() {
        // Order per frame: map tick, input (menus and label 8), script label 3, then each active
        // actor walks, moves and animates, from the last slot to the first.
        if (map != null) {
            map.tick();
        }
        handleInput();

        runScript();

        for (int i = actorCount - 1; i >= 0; i--) {
            Sprite obj = actors[i];
            if (obj.active) {
                obj.walkToTarget();
                obj.updatePosition();

                obj.advance();

            }
        }
    }

    public void updateActors() {
        // Lighter update used by the wait loops: the map ticks and animations advance, but nothing
        // moves and no input or script runs.
        if (map != null) map.tick();
        for (int i = actorCount - 1; i >= 0; i--) {
            Sprite obj = actors[i];
            if (obj.active) {
                obj.advance();
            }
        }
    }

    /**
     * Collect active onscreen actors and sort the visible ones by Y.
     */
    public void sortVisible() {
        // The first pass keeps active, on-screen actors. The second insertion-sorts the visible
        // ones by ascending y. A new actor goes before existing ones with equal y, so among equal
        // y a later slot is drawn first.
        visibleCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Sprite a = actors[i];
            if (a != null && a.onScreen && a.active) {
                visibleBuffer[visibleCount++] = a;
            }
        }
        sortedCount = 0;
        for (int i = 0; i < visibleCount; i++) {
            Sprite a = visibleBuffer[i];
            if (!a.onScreen) continue;
            if (!a.visible) continue;
            int j = 0;
            while (j < sortedCount && sortedActors[j].y < a.y) j++;
            for (int k = sortedCount; k > j; k--) {
                sortedActors[k] = sortedActors[k - 1];
            }
            sortedActors[j] = a;
            sortedCount++;
        }
    }

    /**
     * Set the camera focus actor.
     */
    public void setFocus(Sprite obj) {
        // The old focus is remembered so playAnim can restore it after a cutscene.
        prevFocus = focus;
        focus = obj;
    }

    /**
     * Scroll the viewport to a global pixel position.
     */
    public void moveCamera(int x, int y) {
        // Both axes are clamped to the camera limits before the map is told the new position.
        cameraX = GameUtils.clampToBounds(x, minCamX, maxCamX);
        cameraY = GameUtils.clampToBounds(y, minCamY, maxCamY);
        if (map != null) map.setCamera(cameraX, cameraY);
    }

    /**
     * Find an actor by type, searching from the end. If isStop, only return inactive actors.
     */
    public Sprite findActor(int type, boolean isStop) {
        // Searches from the last slot down, so the most recently added matching actor wins. With
        // isStop false, an active match is returned too.
        Sprite obj = null;
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i] == null) continue;
            if (actors[i].actorId != type) continue;
            if (isStop && actors[i].active) {
                continue;
            }
            obj = actors[i];
            break;
        }
        return obj;
    }

    /**
     * Place an actor at a position and assign its animation.
     */
    public void placeActor(Sprite ac, int ait, int px, int py) {
        // The actor is forced on screen as well as active and visible, so sortVisible includes it
        // before any visibility recomputation; the old position is kept in prevX and prevY.
        if (ac == null) return;
        ac.active = true;
        ac.visible = true;
        ac.onScreen = true;
        ac.setAnimation(ait, true);
        ac.prevX = ac.x;
        ac.prevY = ac.y;
        ac.x = px;
        ac.y = py;
        // For the player, animation numbers below 8 hand back control on layer 1 and rebuild the
        // party chain. Numbers 8 and up switch to player mode 2 with a follow delay of 8 on the
        // default layer.
        if (ac == player) {
            if (ait < 8) {
                player.takeControl();

                Sprite.playerMode = 0;
                player.layer = 1;
                rebindPartners();
            } else {
                Sprite.playerMode = 2;
                player.followDelay = 8;
                player.layer = Sprite.defaultLayer;
            }
        }
        // Actors flagged 0x800 get speed 2, no collision, a reset, and a 64x64 hit box centred on
        // their position.
        if ((ac.flags & 0x800) != 0) {
            ac.moveSpeed = 2;
            ac.collisionOn = false;
            ac.reset();
            ac.hitBox[0] = -32;
            ac.hitBox[1] = -32;
            ac.hitBox[2] = 32;
            ac.hitBox[3] = 32;
        }
    }

    /**
     * Reuse an inactive actor of the template's type, or clone the template, and place it.
     */
    public Sprite spawnActor(Sprite tpl, int ait, int px, int py) {
        // An inactive actor of the template's type is reused first; otherwise the template is
        // copied and appended.
        Sprite ac = findActor(tpl.actorId, true);
        {
            if (ac == null) {
                ac = tpl.copy();
                // When full, the arrays grow by ten: 40 used of 40 becomes capacity 50. The draw
                // buffers are replaced empty because sortVisible refills them each frame.
                if (actors.length == actorCount) {
                    Sprite[] sp = new Sprite[actorCount + 10];
                    System.arraycopy(actors, 0, sp, 0, actors.length);
                    actors = null;
                    actors = sp;
                    visibleBuffer = new Sprite[sp.length];
                    sortedActors = new Sprite[sp.length];
                }
                ac.index = (short) actorCount;
                actors[actorCount] = ac;
                actorCount++;
            }
        }
        placeActor(ac, ait, px, py);
        return ac;
    }

    /**
     * Play a cutscene animation until it ends.
     */
    public void playAnim(boolean isAsync, int key) {
        // Clearing animDone hides the HUD and radar. applyKeyframes stores each tracked actor's
        // current position as its first keyframe. The caller's script is saved, and this
        // cutscene's command stream is read from position 1.
        GameCanvas cv = Game.canvas;
        Graphics g = cv.getBackGraphics();
        currentAnim = animFrames[key];
        animFrame = 0;
        animDone = false;
        applyKeyframes(currentAnim);
        pushScript();

        scriptCode = animTiming[key];
        codePos = 1;

        // The flag only decides whether the letterbox curtains slide in before and out after the
        // cutscene.
        if (isAsync) showCurtain(g);

        while (!animDone) {
            // A jump requested by commands 84 or 85 first moves the command cursor past the
            // commands of the skipped frames, then continues from the target frame.
            if (pendingJump != -1) {
                fastForward(currentAnim, pendingJump);
                animFrame = pendingJump;
                pendingJump = -1;
            }
            {
                long frameTileTime = System.currentTimeMillis() + 80L;
                // Each frame applies every track at animFrame, recomputes on-screen state,
                // animates untracked actors and draws, paced at 80 ms like the main loop.
                playTrack(currentAnim, animFrame++);

                updateVisibility();

                advanceUntracked(currentAnim);
                renderFrame(g);

                cv.flushFrame();
                while (frameTileTime > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
        // When Game.exitCode is 1 the method returns before the curtain, script, party and focus
        // steps below.
        if (Game.exitCode == 1)
            return;
        if (isAsync) hideCurtain(g);
        // The caller's script cursor is restored, the party chain rebuilt and the focus returned
        // to what it was before the cutscene.
        popScript();
        rebindPartners();
        setFocus(prevFocus);
        GameCanvas.releaseKeys();
    }

    public void applyKeyframes(short[][] frames) {
        // Clears the skip bit in the shared track data, so each track plays. The first track's
        // actor becomes the focus, a tracked player gets control in mode 0, and actors flagged
        // 0x20 move to layer 1. Shorts 2 and 3 are the first keyframe's x and y, so each actor
        // starts from where it stands.
        for (int i = 0; i < frames.length; i++) {
            frames[i][0] &= ~0x8000;
            Sprite direct = actors[frames[i][0]];
            if (i == 0) {
                setFocus(direct);
            }
            if (direct == player) {
                Sprite.playerMode = 0;
                player.takeControl();
            }
            if ((direct.flags & 0x20) != 0) direct.layer = 1;
            frames[i][2] = (short) direct.x;
            frames[i][3] = (short) direct.y;
        }
    }

    public void showCurtain(Graphics g) {
        // During a black-screen effect the bars jump to full height at once. Otherwise they grow 2
        // px per frame at 60 ms a frame up to a sixth of the view: 320 px gives 53, reached in 27
        // steps.
        curtainHeight = 0;
        if ((effectMask & 1) != 0) {
            curtainHeight = viewHeight / 6;
            return;
        }
        while (curtainHeight < viewHeight / 6) {
            curtainHeight += 2;
            if (curtainHeight > viewHeight / 6) curtainHeight = viewHeight / 6;
            renderFrame(g);
            Game.canvas.flushFrame();

            Game.pause(60L);
        }
    }

    public void hideCurtain(Graphics g) {
        // Mirrors showCurtain: an instant clear during a black-screen effect, otherwise 2 px less
        // per 60 ms frame down to zero.
        if ((effectMask & 1) != 0) {
            curtainHeight = 0;
            return;
        }
        {
            while (curtainHeight > 0) {
                curtainHeight -= 2;
                if (curtainHeight < 0) curtainHeight = 0;
                renderFrame(g);
                Game.canvas.flushFrame();

                Game.pause(60L);
            }
        }
    }

    public void playTrack(short[][] frames, int pos) {
        // The map ticks once per cutscene frame; only the first track may end the cutscene.
        if (map != null) {
            map.tick();
        }

        for (int i = 0; i < frames.length; i++) {
            applyTrack(frames[i], pos, i == 0);
        }
    }

    public void updateVisibility() {
        // An actor counts as on screen only when its whole bounding box lies inside the viewport.
        // Actors flagged 0x800 are always off screen during cutscenes.
        updateCamera();
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x800) == 0) {
                actors[i].onScreen =
                        actors[i].x + actors[i].getLeft() >= cameraX && actors[i].x + actors[i].getRight() <= cameraX + viewWidth
                                && actors[i].y + actors[i].getTop() >= cameraY && actors[i].y + actors[i].getBottom() <= cameraY + viewHeight;
            } else {
                actors[i].onScreen = false;
            }
        }
    }

    public void advanceUntracked(short[][] tracks) {
        // On-screen actors not driven by any track keep animating; tracked actors are advanced
        // inside applyTrack instead.
        for (int i = 0; i < actorCount; i++) {
            if (!actors[i].onScreen) continue;

            boolean found = false;
            for (int k = 0; k < tracks.length; k++) {
                if (actors[i].index == tracks[k][0]) {
                    found = true;
                    break;
                }
            }
            if (!found) actors[i].advance();
        }
    }

    /**
     * Apply one actor track at the given frame.
     */
    public void applyTrack(short[] frame, int pos, boolean isFirst) {
        // A track whose actor index carries bit 0x8000 is skipped.
        if ((frame[0] & 0x8000) != 0) {
            return;
        }

        Sprite ac = actors[frame[0]];

        // keyframes are 5 shorts each: frame, x, y, flags|anim, command
        int start = -1, end = -1;
        // start becomes the last keyframe at or before pos and end the first after it. With
        // keyframes at frames 0, 10 and 20 and pos 13, start is the keyframe at 10 and end the one
        // at 20.
        for (int i = 1; i < frame.length; i += 5) {
            if (pos < frame[i + 0]) {
                end = i;
                break;
            }
            start = i;
        }

        // Flag bits: 0x4000 deactivates the actor, 0x8000 hides it (otherwise it is shown and
        // marked on screen), 0x2000 and 0x1000 set the two flips, and the low eight bits pick the
        // animation.
        short flag = frame[start + 3];
        if ((flag & 0x4000) != 0)
            ac.active = false;

        if ((flag & 0x8000) != 0)
            ac.visible = false;
        else {
            ac.visible = true;
            ac.onScreen = true;
        }

        if ((flag & 0x2000) != 0) ac.flipped = true;
        else ac.flipped = false;
        if ((flag & 0x1000) != 0) ac.flipY = true;
        else ac.flipY = false;

        // move a step towards the next keyframe
        int wp_x = ac.x, wp_y = ac.y;
        // Each frame covers the remaining distance divided by the remaining frames, with integer
        // division: from x 100 toward 130 at frame 20 with pos 13, 30 / 7 = 4 gives 104. The last
        // frame before end divides by 1 and lands exactly.
        if (end > 0) {
            wp_x += (frame[end + 1] - wp_x) / (frame[end + 0] - pos);
            wp_y += (frame[end + 2] - wp_y) / (frame[end + 0] - pos);
        }
        int idx = -1;
        // The keyframe's animation is restarted every frame and advanced once per frame since the
        // keyframe, so the pose matches elapsed time at a cost that grows with the gap.
        idx = (frame[start + 3] & 0xff);
        int offset = pos - frame[start + 0];
        ac.setAnimation(idx, true);
        for (int j1 = 0; j1 < offset; j1++) {
            ac.advance();
        }

        ac.x = wp_x;
        ac.y = wp_y;

        // A keyframe's command runs only on its exact frame. It reads a size short and an opcode
        // from the timing stream, so the stream must list commands in the order frames and then
        // tracks reach them.
        if (frame[start + 4] > -1 && pos == frame[start + 0]) {
            short sCnt = scriptCode[codePos++];
            int eCnt = scriptCode[codePos++];
            execute(eCnt);
        }

        // Past the first track's last keyframe the cutscene ends. When its next keyframe is at
        // most one frame after the current one, the map's sceneEnded flag is set.
        if (isFirst) {
            if (end < 0) {
                animDone = true;
            } else if (frame[end + 0] - frame[start + 0] <= 1)
                map.sceneEnded = true;
        }
    }

    /**
     * Skip ahead to a keyframe without executing its commands.
     */
    public void fastForward(short[][] frames, int pos) {
        // Only the command cursor moves: for each skipped frame, in track order as playTrack
        // visits them, each keyframe with a command skips its size short plus size / 2 shorts. A
        // size of 8 skips 5 shorts. Actors are not replayed, so the next applyTrack steps each one
        // from where it stands.
        codePos = 1;
        for (int i = 0; i < pos; i++)
            for (int j = 0; j < frames.length; j++) {
                short[] wp = frames[j];
                for (int k = 1; k < wp.length; k += 5) {
                    if (i == wp[k + 0] && wp[k + 4] > -1) {
                        int len = 1 + (scriptCode[codePos] >> 1);
                        skipCode(len);
                    }
                }
            }
    }

    /**
     * Run every script label bound to the given number.
     */
    public void runLabel(int v) {
        // Every label listing v runs, in table order, each inside its own push and pop, so labels
        // can run from within commands such as the battle command's label 12.
        if (labelIndex == null) return;
        for (int i = 0; i < labelIndex.length; i++) {
            for (int j = 0; j < labelIndex[i].length; j++) {
                if (v == labelIndex[i][j]) {
                    // stopScript is cleared for each label, so a stop command ends only the label
                    // that issued it.
                    pushScript();

                    scriptCode = labelCode[i];
                    codePos = 0;
                    stopScript = false;
                    runBlock();

                    popScript();
                }
            }
        }
    }

    /**
     * Save current script state before switching label slices.
     */
    public void pushScript() {
        // No depth check: a ninth nested push exceeds the eight-slot stacks.
        codeStack[stackDepth] = scriptCode;
        posStack[stackDepth] = codePos;

        stackDepth++;
    }

    /**
     * Restore script state after finishing a label slice.
     */
    public void popScript() {

        stackDepth--;
        scriptCode = codeStack[stackDepth];
        codePos = posStack[stackDepth];
    }

    /**
     * Run a condition-guarded block of commands.
     */
    public void runBlock() {
        // Label layout: a condition, a command count, then for each command a size short (read and
        // ignored here) and an opcode whose arguments execute reads itself.
        if (!evalCondition()) return;

        int eCnt = readCode();
        for (int i = 0; i < eCnt; i++) {
            if (stopScript) return;
            int sCnt = scriptCode[codePos++];
            int eCode = scriptCode[codePos++];

            execute(eCode);
        }
    }

    /**
     * Evaluate a condition expression: a comparison, an AND list or an OR list.
     */
    public boolean evalCondition() {
        // Type 0 compares two arguments of two shorts each with ops 0 to 5 (==, !=, <, >, <=, >=);
        // other ops give false. So [0, 2,5, 2, 0,10] tests Game.vars[5] < 10. Type 1 is AND and
        // any other type is OR.
        boolean r = true;
        int vType = readCode();
        if (vType == 0) {
            int lhs = readArg();
            int op = readCode();
            int rhs = readArg();

            switch (op) {
                case 0:
                    r = (lhs == rhs);
                    break;
                case 1:
                    r = (lhs != rhs);
                    break;
                case 2:
                    r = (lhs < rhs);
                    break;
                case 3:
                    r = (lhs > rhs);
                    break;
                case 4:
                    r = (lhs <= rhs);
                    break;
                case 5:
                    r = (lhs >= rhs);
                    break;
                default:
                    r = false;
                    break;
            }
        } else if (vType == 1) {
            r = true;
            int cnt = readCode();
            // Every subcondition is evaluated even after the result is known, because each one
            // must be read to keep the cursor aligned; an empty AND is true.
            for (int i = 0; i < cnt; i++) {
                if (!evalCondition())
                    r = false;
            }
        } else {
            r = false;
            int cnt = readCode();
            // Same full evaluation for OR; an empty OR is false.
            for (int i = 0; i < cnt; i++) {
                if (evalCondition())
                    r = true;
            }
        }
        return r;
    }

    public int readCode() {
        // Every read advances the cursor by one short, so each opcode must read exactly the shorts
        // it was written with.
        return scriptCode[codePos++];
    }

    public boolean readBool() {
        // Only the value 1 counts as true.
        return readArg() == 1;
    }

    public int readValue(int type, int v) {
        int value;
        switch (type) {
            // Argument types: 1 reads a scene variable through readVar, 2 reads Game.vars, and 0
            // or any other type is the literal value itself.
            case 1:// scene variable
                value = readVar(v);
                break;
            case 2:// game variable
                value = Game.vars[v];
                break;
            case 0:// literal
            default:
                value = v;
                break;
        }

        return value;
    }

    public int readArg() {
        int n = readCode();
        int v = readCode();

        return readValue(n, v);
    }

    public int readSlot() {
        // The first short (the variable kind) is ignored; the second is always used as an index
        // into Game.vars.
        readCode();
        return readCode();
    }

    public void writeSlot(int p) {
        // Stores into Game.vars whatever kind the code names, like readSlot.
        readCode();
        int n = readCode();
        Game.vars[n] = p;
    }

    public int readVar(int id) {
        // Ids outside 0 to 32 return the id itself, so readVar(40) is 40.
        int value = id;
        switch (id) {
            case 0:
                value = (frameCount);
                break;
            case 1:
                value = stateSlot1;
                break;
            case 2:
                value = stateSlot2;
                break;
            case 3:
                value = stateSlot3;
                break;
            case 4:
                value = stateSlot4;
                break;
            case 5:
                value = stateSlot5;
                break;
            case 6:
                value = stateSlot6;
                break;
            case 7:
                value = stateSlot7;
                break;
            case 8:
                value = stateSlot8;
                break;
            case 9:
                value = stateSlot9;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Ids 10 to 23 test key bit id - 10: id 12 checks mask 4 and gives 1 when that key
                // was triggered this frame.
                if (GameCanvas.isKeyTriggered(1 << (id - 10))) {
                    value = (1);
                } else {
                    value = (0);
                }
                break;
            case 24:
                // Ids 24 and 25 report a fixed 240x320 screen, not the current view size.
                value = 240;
                break;
            case 25:
                value = 320;
                break;
            case 26:
                value = 0;
                break;
            case 27:
            case 28:
                value = 0;
                break;
            case 29:
                value = 13;
                break;
            case 30:
                if (Game.isTrial) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;
            case 31:
                // Gives 1 when a current party member carries the name in this literal.
                value = hasPartyMember("墨离");
                break;
            case 32:
                value = Game.characters[0].level;
                break;
        }
        return value;
    }

    public static int hasPartyMember(String name) {
        // Checks only the first unitCount party members, comparing names exactly, and returns an
        // int so scripts can store it.
        PlayerCharacter[] players = new PlayerCharacter[Game.playerState.unitCount];

        for (int i = 0; i < players.length; i++) {
            players[i] = Game.playerState.units2[i];
        }

        for (int i = 0; i < players.length; i++) {
            if (players[i].name.equals(name)) {
                return 1;
            }
        }

        return 0;
    }

    public void skipCode(int len) {
        codePos += len;
    }

    public void skipArray() {
        // Skips a command list: one ignored header short, a count, then for each entry a byte
        // length read and skipped as length / 2 shorts. An entry sized 6 covers an opcode and one
        // two-short argument.
        readCode();
        int count = readCode();

        for (int i = 0; i < count; i++) {
            int len = (readCode() >> 1);
            skipCode(len);
        }
    }

    public void execute(int eCode) {
        // Each case must read exactly the arguments its opcode was written with, or every later
        // read is misaligned. Unknown opcodes read nothing.
        switch (eCode) {
            case 0: {
                int delay = readArg();
                // -1 sets the canvas to ignore keys and -2 gives control back to the player; any
                // other value is passed to Game.pause.
                if (delay == -1) {
                    GameCanvas.setIgnoreKeys();
                    break;
                }
                // -2 hands control back to the player
                if (delay == -2) {
                    if (player != null) {
                        player.followDelay = 0;
                        player.takeControl();
                    }
                    rebindPartners();
                    setFocus(player);
                    break;
                }
                Game.pause(delay);
            }
            break;
            case 1: {
                int mode = readCode();
                int n = readCode();

                // Only kind 2 (game variable) is written; other kinds skip the two-short value
                // argument. Triggers are rechecked so watched actors react at once.
                if (mode == 2) {
                    Game.vars[n] = readArg();
                } else {
                    skipCode(2);
                }
                updateTriggers();
            }
            break;
            case 2: {
                int mode = readCode();
                int n = readCode();
                if (mode == 2) {
                    // Random value between the two arguments; other kinds skip both arguments
                    // (four shorts).
                    Game.vars[n] = GameUtils.randomRange(readArg(), readArg());
                } else skipCode(4);
            }
            break;
            case 3: {
                int mode = readCode();
                int n = readCode();
                if (mode == 2) {
                    // Arguments are read left to right as operand, op and value, so vars[n] =
                    // arith(vars[3], 0, 1) adds one; other kinds skip six shorts.
                    Game.vars[n] = arith(readArg(), readArg(), readArg());
                } else skipCode(6);
            }
            break;
            case 4: {
                // if / else
                {
                    // Layout: a header short, the condition, then the true branch (header, count,
                    // commands) and the false branch in the same form. The branch not taken is
                    // skipped with skipArray.
                    readCode();
                    if (evalCondition()) {
                        readCode();

                        int eCnt = readCode();

                        for (int i = 0; i < eCnt; i++) {
                            if (stopScript) break;
                            readCode();
                            int op = readCode();
                            execute(op);
                        }

                        skipArray();
                    } else {
                        skipArray();

                        readCode();

                        int eCnt = readCode();

                        for (int i = 0; i < eCnt; i++) {
                            if (stopScript) break;

                            readCode();
                            int op = readCode();
                            execute(op);
                        }
                    }
                }
            }
            break;
            case 5: {
                int n = readArg();
                setFocus(actors[n]);
            }
            break;
            case 6: {
                int n = readArg();
                player = actors[n];
                setFocus(player);
            }
            break;
            case 7: {
                int n = readArg();
                int t = readArg();
                // Java evaluates arguments left to right, so the code order is actor, animation,
                // x, y.
                placeActor(actors[n], t, readArg(), readArg());
            }
            break;
            case 8: {
                int n = readArg();
                actors[n].active = true;
                actors[n].visible = true;
                actors[n].setAnimation(readArg(), false);
            }
            break;
            case 9: {
                int mode = readCode();
                int n = readCode();
                int index = readArg();
                // The variable kind short is read but ignored; the result always goes to
                // Game.vars[n].
                Game.vars[n] = actors[index].defaultAnim;
            }
            break;
            case 10: {
                int n = readArg();
                // A jump rather than a walk: the old position is kept in prevX and prevY.
                actors[n].prevX = actors[n].x;
                actors[n].prevY = actors[n].y;
                actors[n].x = readArg();
                actors[n].y = readArg();
            }
            break;
            case 11: {
                int mode = readCode();
                int n = readCode();
                int mode1 = readCode();
                int n1 = readCode();
                int index = readArg();
                Game.vars[n] = actors[index].x;
                Game.vars[n1] = actors[index].y;
            }
            break;
            case 12: {
                int n = readArg();
                int flag = readArg();
                actors[n].setFlag(flag, readArg() != 0);
            }
            break;
            case 13: {
                int mode = readCode();
                int n = readCode();
                int index = readArg();
                Game.vars[n] = (actors[index].hasFlag(readArg())) ? 1 : 0;
            }
            break;
            case 14: {
                int n = readArg();
                actors[n].setParam(readArg(), readArg());
            }
            break;
            case 15: {
                int mode = readCode();
                int n = readCode();
                int index = readArg();
                Game.vars[n] = actors[index].getParam(readArg());
            }
            break;
            case 16: {
                // move towards a target without waiting
                int n = readArg();
                // Flag 1024 marks the actor as walking; walkToTarget steps it each frame in
                // updateFrame.
                actors[n].setFlag(1024, true);
                actors[n].targetX = readArg();
                actors[n].targetY = readArg();
                actors[n].moveSpeed = readArg();

                // Velocity signs point at the target per axis with magnitude |speed|; an equal
                // coordinate gives a negative velocity.
                if (actors[n].x < actors[n].targetX) {
                    actors[n].velX = Math.abs(actors[n].moveSpeed);
                } else {
                    actors[n].velX = -Math.abs(actors[n].moveSpeed);
                }

                if (actors[n].y < actors[n].targetY) {
                    actors[n].velY = Math.abs(actors[n].moveSpeed);
                } else {
                    actors[n].velY = -Math.abs(actors[n].moveSpeed);
                }
            }
            break;
            case 17: {
                // move towards a target and wait until it arrives
                int n = readArg();
                actors[n].setFlag(1024, true);
                actors[n].targetX = readArg();
                actors[n].targetY = readArg();
                actors[n].moveSpeed = readArg();

                if (actors[n].x < actors[n].targetX) {
                    actors[n].velX = Math.abs(actors[n].moveSpeed);
                } else {
                    actors[n].velX = -Math.abs(actors[n].moveSpeed);
                }

                if (actors[n].y < actors[n].targetY) {
                    actors[n].velY = Math.abs(actors[n].moveSpeed);
                } else {
                    actors[n].velY = -Math.abs(actors[n].moveSpeed);
                }

                // Blocks the script until the actor clears flag 1024 on arrival; see waitFlag.
                waitFlag(actors[n]);
            }
            break;
            case 18: {
                int n = readArg();
                actors[n].active = true;
                actors[n].visible = true;
                actors[n].setAnimation(readArg(), true);
                // Blocks until the animation reports finished.
                waitDone(actors[n]);
            }
            break;
            case 19: {
                int n_a = readArg();
                int t = readArg();
                int px = readArg();
                int py = readArg();
                spawnActor(actors[n_a], t, px, py);
            }
            break;
            case 20: {
                int n_a = readArg();
                int t = readArg();
                int px = readArg();
                int py = readArg();
                spawnActor(actors[n_a], t, px, py);
            }
            break;
            case 21: {
                int n = readArg();
                actors[n].resetAnim(false);
            }
            break;
            case 22: {
                int mode = readCode();
                int n = readCode();
                int type = readArg();
                // Looks for an inactive actor with the same actorId as actor number type and
                // stores its slot, or -1.
                Sprite wp = findActor(actors[type].actorId, true);
                Game.vars[n] = (wp == null) ? -1 : wp.index;
            }
            break;
            case 23: {
                int mode = readCode();
                int n = readCode();
                int type = readArg();
                Sprite wp = findActor(type, true);
                Game.vars[n] = (wp == null) ? -1 : wp.index;
            }
            break;
            case 24: {
                boolean isAsync = readArg() == 1;
                playAnim(isAsync, readArg());
            }
            break;
            case 25: {
                int effectType = readArg();
                int a = readArg();
                int b = readArg();
                int actorIndex = readArg();
                // In player mode 2 the actor index is shifted by 8, matching the 8-and-up
                // animation range placeActor uses for that mode.
                if (Sprite.playerMode == 2) actorIndex += 8;
                Game.changeScene(effectType, a, b, actorIndex);

            }
            break;
            case 26: {
                // The background is redrawn first, battle screen or stage, so the dialog appears
                // over a current frame.
                if (Battle.inBattle)
                    GameUi.drawBattleScreen(Game.graphics);
                else
                    renderFrame(Game.graphics);

                String title = strings[readArg()];
                int portrait = readArg();
                int portraitAction = readArg();
                String text = strings[readArg()];
                showDialog(portrait, portraitAction, title, text);
            }
            break;
            case 27: {
                if (Battle.inBattle)
                    GameUi.drawBattleScreen(Game.graphics);
                else
                    renderFrame(Game.graphics);
                int duration = readArg();
                String message = strings[readArg()];

                GameUi.showMessage(Game.graphics, message, duration, 1);
            }
            break;
            case 28: {
                renderFrame(Game.graphics);
                int nType = readArg();

                String message = strings[readArg()];

                // The text box is 150x150, centred: in a 240x320 view it sits at x 45, y 85.
                int nFrameSize = Math.min(150, 240);
                int x = (viewWidth - nFrameSize) / 2;
                int y = (viewHeight - nFrameSize) / 2;
                GameUi.drawTypedText(this, Game.graphics, message, 100, nType, x, y, nFrameSize, nFrameSize, 19, 19);
            }
            break;
            case 29: {
                // Nine arguments are read and discarded to keep the cursor aligned.
                for (int i = 0; i < 9; i++) {
                    readArg();
                }
            }
            break;
            case 30: {
                int n = readArg();
                int ci = readArg();
                playSequence(n, ci);
            }
            break;
            case 31:
            case 32: {
                // Opcode 31 runs the transition in and 32 runs it out.
                boolean isIn = (eCode == 31);
                int style = readArg();
                transition(isIn, style);
            }
            break;
            case 33: {
                GameCanvas.shakeFrames = readArg();
                GameUtils.vibrate(500);
            }
            break;
            case 34:
            case 35: {
                // 34 turns an effect on, 35 turns it off
                int i = readArg();

                // Index i toggles bit 1 << i in effectMask. Turning one on also starts GameUi
                // particles when bit 4 is set, then draws and shows a frame with a 50 ms pause.
                boolean on = (eCode == 34);
                if (!on) {
                    effectMask &= ~(1 << i);
                    if (effectMask == 0) effectsOn = false;
                } else {
                    effectMask |= (1 << i);
                    effectsOn = true;
                    if ((effectMask & 16) != 0) {
                        GameUi.initParticles();
                    }
                    renderFrame(Game.graphics);
                    Game.canvas.flushFrame();
                    Game.pause(50L);
                }
            }
            break;
            case 36: {
                readArg();
                // The argument is read and discarded; the rest of the current label's commands are
                // skipped.
                stopScript = true;

            }
            break;
            case 37: {
                int m_mode = readCode();
                int m1 = readCode();

                // Only kind 2 shows the choice: an argument (two shorts) is skipped and two more
                // are read and discarded around the redraw. Other kinds skip all eight shorts.
                if (m_mode == 2) {
                    skipCode(2);
                    readArg();
                    renderFrame(Game.graphics);
                    readArg();
                    String message = strings[readArg()];
                    Game.vars[m1] = GameUi.showChoiceText(0, null, message, true, null);

                } else skipCode(8);
            }
            break;
            case 38: {
                int m_mode = readCode();
                int m1 = readCode();

                if (m_mode == 2) {
                    boolean isYes = GameUi.showScrollableDialog(Game.graphics, strings[readArg()], false);
                    Game.vars[m1] = isYes ? 1 : 0;
                } else skipCode(2);
            }
            break;
            case 39: {
                Game.saveToLastSlot();
                if (GameUtils.soundOn) {
                    // After saving, music restarts from the current sound settings or stops when
                    // sound is off.
                    GameUtils.playSound(GameUtils.currentSound, GameUtils.soundLoop);
                } else {
                    GameUtils.stopMusic();
                }
            }
            break;
            case 40: {
                int p = readArg();
                // A second argument of 0 is passed to playSound as true.
                GameUtils.playSound(p, readArg() == 0);

            }
            break;
            case 41: {
                int m1 = readArg();
                String msg = strings[readArg()];
                if (m1 < 0) {
                    // Only negative values show the ending.
                    GameUi.showEnding(m1, msg);
                }
            }
            break;
            case 42: {
                int m_slot = readSlot();
                String tip = strings[readArg()];
                Game.vars[m_slot] = 0;
                int m2 = readArg();
                // Flag bit m2 already set stores 1 at once; otherwise the result of the purchase
                // screen decides.
                if ((Game.flagBits & 1 << m2) != 0)
                    Game.vars[m_slot] = 1;
                else {
                    if (GameUi.purchase(Game.graphics, m2 == 0 ? 6 : 14))
                        Game.vars[m_slot] = 1;
                }
            }
            break;
            case 43: {
                // The string holds a 1-based timer number, converted to 0-based.
                int timerIndex = Integer.parseInt(strings[readArg()]) - 1;
                GameUtils.onTick(timerIndex);
            }
            break;
            case 46:
            case 47: {
                String info = strings[readArg()];
                // Opcode 47 passes true and 46 false.
                GameUi.showTextPage(Game.graphics, info, eCode == 47);
            }
            break;
            case 48: {
                Game.resetGame();
            }
            break;
            case 50: {
                String msg = strings[readArg()];
                GameUi.showFadeText(Game.graphics, msg, 0xff0000, true, false);
                // Shows the message in red, then calls the same scene change the battle command
                // uses for result 2.
                Game.changeScene(0, -1, -1, -1);
            }
            break;
            case 51: {
                int m_slot = readSlot();
                int index = readArg();
                PlayerCharacter unit = Game.characters[index];
                UnitData sh = unit.getEquippedItem(0);
                // An empty first equipment slot stores -1; otherwise the item's level.
                if (sh == null) {
                    Game.vars[m_slot] = -1;
                    break;
                }
                Game.vars[m_slot] = sh.level;
            }
            break;
            case 52: {
                int m_slot = readArg();
                Game.characters[m_slot].unequip(0);

            }
            break;
            case 53: {
                int m_slot = readSlot();
                int index = readArg();
                PlayerCharacter lp = Game.characters[index];
                Game.vars[m_slot] = lp.stateCode;
            }
            break;
            case 54: {
                int m_slot = readArg();
                PlayerCharacter lp = Game.characters[m_slot];
                lp.stateCode += readArg();
            }
            break;
            case 55: {
                writeSlot(Game.playerState.getGold());
            }
            break;
            case 56: {
                Game.playerState.addGold(readArg());
            }
            break;
            case 57: {
                int m_slot = readSlot();
                int index = readArg();
                BattleUnit lp = Game.characters[index];
                int type = readArg();
                int m = -1;
                // Types 0 to 3 and 5 to 7 read a base stat; type 4 and unknown types store -1.
                switch (type) {
                    case 0:
                        m = lp.baseDefense;
                        break;
                    case 1:
                        m = lp.baseAttack;
                        break;
                    case 2:
                        m = lp.baseMaxHp;
                        break;
                    case 3:
                        m = lp.baseMaxMp;
                        break;
                    case 5:
                        m = lp.baseSpeed;
                        break;
                    case 6:
                        m = lp.baseEvade;
                        break;
                    case 7:
                        m = lp.baseAccuracy;
                        break;
                }
                Game.vars[m_slot] = m;
            }
            break;
            case 58: {
                int index = readArg();
                PlayerCharacter lc = Game.characters[index];
                int type = readArg();
                int m = readArg();
                // This mapping differs from opcode 57; types 4 and above 7 change nothing, and the
                // unit is refreshed either way.
                switch (type) {
                    case 0:
                        lc.bonusMagic += m;
                        break;
                    case 1:
                        lc.bonusSpeed += m;
                        break;
                    case 2:
                        lc.bonusHp += m;
                        break;
                    case 3:
                        lc.bonusAttack += m;
                        break;
                    case 5:
                        lc.bonusLuck += m;
                        break;
                    case 6:
                        lc.bonusDodge += m;
                        break;
                    case 7:
                        lc.bonusCrit += m;
                        break;
                }
                lc.refresh();
            }
            break;
            case 59: {
                int m_slot = readSlot();
                int type = readArg();
                int index = readArg();
                int m = 0;
                m = Game.playerState.getCardCount(type, index);
                Game.vars[m_slot] = m;
            }
            break;
            case 60: {
                // negative counts remove
                int mode = readArg();
                int type = readArg();
                int index = readArg();
                // Mode 0 changes cards and mode 1 items; a negative count removes that many. Other
                // modes do nothing.
                switch (mode) {
                    case 0:
                        if (index < 0)
                            Game.playerState.removeCard((short) type, -index);
                        else
                            Game.playerState.addCard(type, index);
                        break;
                    case 1:
                        if (index < 0)
                            Game.playerState.removeItem(type, -index);
                        else
                            Game.playerState.addItem(type, index);
                        break;
                    default:
                        break;
                }
            }
            break;
            case 61: {
                int index = readArg();
                BattleUnit lc = Game.characters[index];
                lc.rageGain += readArg();
            }
            break;
            case 62: {
                int index = readArg();
                PlayerCharacter lc = Game.characters[index];
                lc.learnSkill((short) readArg());
                // Skill upgrades are rechecked after learning, which affects the left HUD icon.
                Game.playerState.checkSkillUpgrades();
            }
            break;
            case 63: {
                // battle
                int m_slot = readSlot();
                int battleId = readArg();
                // Argument order: result slot, battle id, two names, info code, state code, mode,
                // then ten flags. The second flag sets 8 and the third sets 4.
                String name1 = strings[readArg()], name2 = strings[readArg()];
                int infoCode = readArg();
                int stateCode = readArg();
                int battleMode = readArg();
                int battleFlags = 0;
                if (readBool()) battleFlags |= 2;
                if (readBool()) battleFlags |= 8;
                if (readBool()) battleFlags |= 4;
                if (readBool()) battleFlags |= 0x10;
                if (readBool()) battleFlags |= 0x20;
                if (readBool()) battleFlags |= 0x40;
                if (readBool()) battleFlags |= 0x80;
                if (readBool()) battleFlags |= 0x100;
                if (readBool()) battleFlags |= 0x200;
                if (readBool()) battleFlags |= 0x400;
                Game.stage.flashScreen(Game.graphics, 5, 0);
                GameUi.drawLoadingScreen(5);
                Battle battle = new Battle();
                battle.setInfo(name1, infoCode, stateCode, name2);
                int result = battle.fight(battleId, battleFlags, battleMode);
                battle = null;
                // After the fight, the static Battle.battleFlags is tested, not the local value.
                if ((Battle.battleFlags & 0x400) != 0) {
                    Game.playerState.restoreAll();
                }
                // For result 2: 0x400 restores all, 0x200 revives all, and 8 set restores all.
                // With 8, 0x400 and 0x40 all clear in a mode other than 1, the scene changes and
                // the command ends without label 12 or storing the result.
                if (result == 2) {
                    if ((Battle.battleFlags & 0x400) != 0) {
                        Game.playerState.restoreAll();
                    } else if ((Battle.battleFlags & 0x200) != 0) {
                        Game.playerState.reviveAll();
                    } else if ((Battle.battleFlags & 8) == 0 && (Battle.battleFlags & 0x400) == 0) {
                        if ((Battle.battleFlags & 0x40) == 0 && battleMode != 1) {
                            Game.changeScene(0, -1, -1, -1);
                            break;
                        }
                    } else {
                        Game.playerState.restoreAll();
                    }
                }
                // Label 12 runs before the result is stored in the slot.
                runLabel(12);
                Game.vars[m_slot] = result;
            }
            break;
            case 64: {
                for (int i = 0; i < Game.playerState.unitCount; i++) {
                    Game.playerState.units2[i].restoreFully();
                }
            }
            break;
            case 65: {
                showShop(readArg());
            }
            break;
            case 66: {
                int m_slot = readSlot();
                int index = readArg();
                // Stores 1 when index is below the current party size, otherwise 0.
                Game.vars[m_slot] = (index < Game.playerState.unitCount) ? 1 : 0;
            }
            break;
            case 67: {
                Game.addJournal(strings[readArg()], readArg());
            }
            break;
            case 68: {
                // add a party member
                Sprite.playerMode = 0;
                player.takeControl();
                Game.playerState.activateUnit((short) readArg());
                Game.playerState.checkSkillUpgrades();
                hudLeft.setAnimation(Game.playerState.skillUpgradeReady ? 2 : 1, false);
                rebindPartners();
            }
            break;
            case 69: {
                // remove a party member
                Game.playerState.deactivateUnit((short) readArg());
                rebindPartners();
                Game.playerState.checkSkillUpgrades();
                hudLeft.setAnimation(Game.playerState.skillUpgradeReady ? 2 : 1, false);

            }
            break;
            case 70: {
                int m_slot = readArg();
                boolean bOn = readBool();
                // Only slot 3 can be toggled, and only when Game.PLATFORM is not 2.
                if (m_slot == 3) {
                    if (Game.PLATFORM != 2) {
                        Game.characters[m_slot].inLineup = bOn;
                    }
                }
            }
            break;
            case 71: {
                textOffset = 0;
                showingText = true;
            }
            break;
            case 72: {
                // Reads one argument and does nothing with it.
                int m = readArg();
            }
            break;
            case 73: {
                int m_slot = readSlot();

                int idx = 0;
                // 0 to 4 choose a score, with 2 the difference scoreA - scoreB; other values store
                // 0.
                switch (readArg()) {
                    case 0:
                        idx = Game.scoreA;
                        break;
                    case 1:
                        idx = Game.scoreB;
                        break;
                    case 2:
                        idx = (Game.scoreA - Game.scoreB);
                        break;
                    case 3:
                        idx = Game.scoreC;
                        break;
                    case 4:
                        idx = Game.scoreD;
                        break;
                }
                Game.vars[m_slot] = idx;
            }
            break;
            case 74: {
                for (int i = 0; i < actorCount; i++) {
                    if ((actors[i].flags & 0x800) != 0) actors[i].active = false;
                }
            }
            break;
            case 75: {
                int m_slot = readSlot();
                int index = readArg();
                Game.vars[m_slot] = Game.characters[index].level;
            }
            break;
            case 76: {
                int m_slot = readArg();
            }
            break;
            case 77: {
                // Shows or hides every actor flagged 0x800.
                boolean m_slot = readArg() == 1;
                for (int i = 0; i < actorCount; i++)
                    if ((actors[i].flags & 0x800) != 0)
                        actors[i].visible = m_slot;
            }
            break;
            case 78: {
                int m_slot = readArg();
                // Only for argument 1 outside trial mode once Game.vars[0] reaches 20; the result
                // of checkRequirement is not stored.
                if (m_slot == 1 && !Game.isTrial && Game.vars[0] >= 20) checkRequirement();
            }
            break;
            case 79: {
                int m_slot = readSlot();
                Game.vars[m_slot] = Game.getFlag(1);
            }
            break;
            case 80: {
                // reuse the next trigger actor slot
                if (triggerIndex >= triggerActors.length) triggerIndex = 0;
                triggerActors[triggerIndex].x = readArg();
                triggerActors[triggerIndex].y = readArg();
                triggerActors[triggerIndex].triggerData[0] = (short) readArg();
                triggerActors[triggerIndex].triggerData[1] = (short) readArg();
                triggerActors[triggerIndex].setAnimation(0, true);
                triggerIndex++;
            }
            break;
            case 81: {
                int index = readArg();
                int idx = readArg();
                grantReward(index, idx);
            }
            break;
            case 82: {
                int m = readArg();
                Game.questFinished[m] = true;
            }
            break;
            case 83: {
                // wait a number of frames, optionally until a key is pressed
                int mCount = readArg();
                boolean bPressed = readBool();
                // Each waited frame redraws through UiRenderer and refreshes the screen; with the
                // key option, any key press ends the wait early.
                for (int i = 0; i < mCount; i++) {
                    GameCanvas.updateKeyEdges();
                    if (bPressed && (GameCanvas.anyKeyPressed()))
                        break;

                    UiRenderer.drawScreen(Game.graphics);
                    GameUi.refreshScreen();
                }
            }
            break;
            case 84: {
                // Picked up by the playAnim loop on its next frame.
                pendingJump = readArg();
            }
            break;
            case 85: {
                // jump to one of two frames depending on a condition
                readCode();

                // Both frame arguments are read whatever the result; a negative frame for the
                // chosen branch requests no jump.
                boolean bOn = evalCondition();

                {
                    int index = readArg();
                    int offAtlas = readArg();

                    if (bOn && index >= 0) {
                        pendingJump= index;
                    } else if (!bOn && offAtlas >= 0) {
                        pendingJump= offAtlas;
                    }
                }
            }
            break;
            case 86: {
                GameCanvas.updateKeyEdges();
            }
            break;
            case 87: {
                GameCanvas.releaseKeys();
            }
            break;
            case 88: {
                // Arguments are evaluated left to right in the order animateActors declares them,
                // with the 7th and 17th read as 1-means-true flags.
                GameUi.animateActors(readArg(), readArg(), readArg(), readArg(), readArg(), readArg(), readArg() == 1, readArg(), readArg(), readArg(), readArg(), readArg(), readArg(), readArg(), readArg(), readArg(), readArg() == 1, readArg(), readArg(), readArg());
            }
            break;
            case 89: {
                overlayActive = true;
                int len = readArg();
                GameUi.showSpeedLines(len, readArg());
            }
            break;
            case 90: {
                overlayActive = false;
            }
            break;
            case 91: {
                int m = readArg();
                String msg = strings[readArg()];
                if (m > 1) {
                    GameUi.showSubtitle(m, msg);
                } else GameUi.showSubtitle(m, msg);
            }
            break;
            case 92: {
                int len = 3;
                int[] circleD = new int[len];
                int[] verticalDistance = new int[len];
                int[] verticalDistance2 = new int[len];


                int index = readArg();

                int m = readArg();

                int m1 = readArg();

                // Three groups of three arguments, read in that order.
                for (int i = 0; i < len; i++) {

                    circleD[i] = readArg();
                    verticalDistance[i] = readArg();
                    verticalDistance2[i] = readArg();

                }
                String msg = strings[readArg()];

                GameUi.showSideText(index, m, m1, circleD, verticalDistance, verticalDistance2, msg);
            }
            break;
            case 93: {
                Game.advanceStage();
            }
            break;
            case 94: {
                {
                    Game.setCurrentStage(strings[readArg()]);
                }
            }
            break;

            case 95: {
                int partyIndex = readArg();
                int m_slot = readArg();
                Game.playerState.units2[partyIndex].forgetSkill(m_slot);
            }
            break;
            case 96: {
                radarSprite.setAnimation(readArg(), true);
            }
            break;
            default:
                break;
        }
    }

    public int arith(int m_slot, int op, int value) {
        // Ops 0 to 3 are +, -, * and integer division; any other op adds.
        switch (op) {
            case 0:
                return m_slot + value;
            case 1:
                return m_slot - value;
            case 2:
                return m_slot * value;
            case 3:
                return m_slot / value;
        }
        return m_slot + value;
    }

    public void waitFlag(Sprite obj) {
        // Blocks the script: only the waited actor walks, everything animates and redraws every 60
        // ms, and no input or script runs until it arrives.
        while (obj.hasFlag(1024)) {
            obj.walkToTarget();
            updateActors();
            renderFrame(Game.graphics);
            Game.canvas.flushFrame();

            Game.pause(60L);
        }
    }

    public void waitDone(Sprite obj) {
        // Same blocking loop, waiting for the actor's animation to report finished.
        while (!obj.finished) {
            updateActors();
            renderFrame(Game.graphics);

            Game.canvas.flushFrame();
            Game.pause(60L);
        }
    }

    /**
     * Show a dialog with an optional character portrait.
     */
    public void showDialog(int port, int offAtlas, String name, String msg) {
        // Portrait numbers are 1-based; 0 or below shows no portrait.
        if (port > 0) {
            GameUi.drawPortrait(port - 1, offAtlas);
        }

        GameUi.showDialogue(Game.graphics, name, msg, 100);
    }

    /**
     * Play an actor's animation centered on a black screen, then flash the screen.
     */
    public void playSequence(int ac, int flag) {
        // Fills the back buffer black and draws the actor's sheet at the view centre each 60 ms
        // frame until its animation finishes, then flashes seven frames in the given colour.
        Graphics g = Game.canvas.getBackGraphics();

        int sx = viewWidth / 2;
        int sy = viewHeight / 2;

        actors[ac].setAnimation(actors[ac].defaultAnim, true);
        while (!actors[ac].finished) {
            g.setColor(0x000000);
            g.fillRect(0, 0, viewWidth, viewHeight);
            actors[ac].sheet.draw(Game.graphics, sx, sy, actors[ac].flipped, actors[ac].flipY, actors[ac].scale);
            actors[ac].advance();

            Game.canvas.flushFrame();
            Game.pause(60L);
        }
        flashScreen(g, 7, flag);

    }

    /**
     * Flash the screen between black and a color for a number of frames.
     */
    public void flashScreen(Graphics g, int count, int m) {

        // Even frames are black and odd frames the chosen colour, so 7 frames give 4 black and 3
        // coloured; the curtains are drawn over each.
        for (int i = 0; i < count; i++) {
            int fColor = ((i & 1) == 0) ? 0x000000 : colorFor(m);

            g.setColor(fColor);
            g.fillRect(0, 0, viewWidth, viewHeight);

            drawCurtain(g);
            Game.canvas.flushFrame();

            Game.pause(60L);
        }
    }


    /**
     * Screen transition made of shrinking or growing black blocks.
     */
    public void transition(boolean isStart, int type) {
        // With k at 1, the block-grid branch below runs.
        int k = 1;
        Graphics g = Game.graphics;
        {
            // Going in clears the black-screen bit so the stage shows behind the blocks.
            if (isStart) effectMask &= ~1;

            if (k == 0) {
                int drawUY = 0;
                int drawVY = -13;
                int maxY = viewWidth + 13;
                if (isStart) drawUY = maxY;
                while (drawUY >= drawVY && drawUY <= maxY) {
                    renderFrame(g);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, drawUY, 320);
                    g.fillRect(drawUY + 3, 0, 9, 320);
                    g.fillRect(drawUY + 3 + 9 + 7, 0, 4, 320);


                    if (isStart) drawUY -= 13;
                    else drawUY += 13;


                    drawCurtain(g);
                    Game.canvas.flushFrame();

                    Game.refreshScreen();
                }
            } else if (k == 1) {
                int floatY = 16;
                int sx = 16;
                int sy = 16;
                int cx = isStart ? 5 : 6;
                int intY = 35;
                int n = 0;
                int t = 0;
                int l = 0;
                // n runs from 1 to 35, each step paced at 60 ms, and the stage is redrawn only
                // when going in. The grid is 16 by 21 blocks of 16 px (256x336), covering 240x320.
                // Each block is inset by tt + warpT: going in at n = 1, block (0,0) has inset 1
                // and is a 14x14 square. Insets of 8 or more give no fill.
                while (n++ < intY) {
                    if (isStart)
                        renderFrame(g);
                    g.setColor(0x000000);
                    for (int y = 0; y < 21; y++) {
                        int bx_ = 0;
                        int by_ = 0;
                        if (cx == 1 || cx == 5 || cx == 6) {
                            by_ = -y;
                        } else if (cx == 2 || cx == 7 || cx == 8) {
                            by_ = y;
                        }
                        for (int x = 0; x < 16; x++) {
                            if (cx == 3 || cx == 5 || cx == 7) {
                                bx_ = -x;
                            } else if (cx == 4 || cx == 6 || cx == 8) {
                                bx_ = x;
                            }
                            int warpT = bx_ + by_;
                            int tt = isStart ? n : (17 - n);
                            g.fillRect(t + x * sx + tt + warpT, l + y * sy + tt + warpT, sx - (tt + warpT) * 2, sy - (tt + warpT) * 2);
                        }
                    }

                    drawCurtain(g);
                    Game.canvas.flushFrame();

                    Game.pause(60L);
                }
            }
            // Going out leaves the black-screen effect on and the curtains cleared, so the screen
            // stays black until a transition in.
            if (!isStart) {
                effectsOn = true;
                effectMask |= 1;
                curtainHeight = 0;
            }
        }
    }

    /**
     * Check whether the player may go on; shows a message when not.
     */
    public boolean checkRequirement() {
        // Trial builds pass without asking; otherwise purchase option 3 decides, and a refusal
        // shows a fixed message.
        if (Game.isTrial) {
            return true;
        }


        boolean passed = GameUi.purchase(Game.graphics, 3);
        if (passed) {
            return true;
        } else {
            GameUi.showMessage(Game.graphics, "脚踏实地也很好", 20, 1);
            return false;
        }
    }

    public void showShop(int idx) {
        GameUi.showShop(Game.graphics, idx, this);
    }

    public int colorFor(int idx) {
        // 0 is white, 1 red, and any other index black.
        if (idx == 0) {
            return 0xffffff;
        }
        if (idx == 1) {
            return 0xff0000;
        }
        if (idx == 2) {
            return 0x000000;
        }
        return 0x000000;
    }

    /**
     * Prepare the stage before its main loop and run label 0.
     */
    public void restart() {
        // Reloads assets and the skill-upgrade icon before label 0 runs.
        reloadResources();
        Game.playerState.checkSkillUpgrades();
        hudLeft.setAnimation(Game.playerState.skillUpgradeReady ? 2 : 1, false);

        runLabel(0);
    }

    /**
     * Draw the first frame, start the music and run label 1.
     */
    public void begin() {
        GameCanvas cv = Game.canvas;
        Graphics g = cv.getBackGraphics();
        // The first frame is shown before music starts and label 1 runs.
        renderFrame(g);
        cv.flushFrame();

        GameUtils.playSound(0, true);
        runLabel(1);

        drawPlaceholder(g);
    }

    private void drawPlaceholder(Graphics g) {
    }


    /**
     * Run label 2 when the stage ends.
     */
    public void finish() {
        // Runs label 2 while the stage is still loaded.
        runLabel(2);
    }

    /**
     * Handle menu keys and run label 8 when any key is pressed.
     */
    public void handleInput() {
        // Only the first matching menu key is handled each frame, and input is cleared after it.
        if (GameCanvas.isKeyTriggered(4096)) {
            GameUi.showPauseMenu(Game.graphics, this);
            Game.canvas.layoutDefault();
            GameCanvas.clearInput();
        } else if (GameCanvas.isKeyTriggered(8192)) {
            GameUi.showStatusMenu();
            Game.canvas.layoutDefault();
            GameCanvas.clearInput();
        } else if (GameCanvas.isKeyTriggered(2)) {
            GameUi.showTextPage(Game.graphics, GameUtils.getInfoText((byte) 0), false);
            GameCanvas.clearInput();
        } else if (GameCanvas.isKeyTriggered(128)) {
            GameUi.showSkillMenu();
            GameCanvas.clearInput();
        } else if (GameCanvas.isKeyTriggered(32)) {
            GameUi.showJournal();
            GameCanvas.clearInput();
        }

        // Label 8 runs on any key press, after the menu check.
        if (GameCanvas.anyKeyPressed()) {
            runLabel(8);
        }
    }

    /**
     * Run the per-frame script label.
     */
    public void runScript() {
        // Label 3 runs every frame between input handling and actor movement.
        runLabel(3);
    }

    /**
     * Rebuild the party chain: the first member becomes the player, the others follow the one before.
     */
    public void rebindPartners() {
        // Party order comes from the unit types in playerState; partners is indexed by type, and
        // types with no actor here are skipped.
        Sprite prev = null;
        short[] activeIDs = new short[Game.playerState.unitCount];

        for (int i = 0; i < activeIDs.length; i++)
            activeIDs[i] = Game.playerState.units2[i].type;


        for (int i = 0; i < activeIDs.length; i++) {
            if (partners[activeIDs[i]] == null) {
                continue;
            }
            // The first party member becomes the player and focus and follows nobody; each later
            // member follows the one before it, and every one placed is activated.
            if (i == 0) {
                player = partners[activeIDs[i]];
                player.followTarget = null;
                focus = player;
                prev = player;
            } else {
                partners[activeIDs[i]].follow(prev);

                prev = partners[activeIDs[i]];
            }
            prev.active = true;
        }
    }

    /**
     * Record mission progress and grant the rewards of a newly reached step.
     */
    public void grantReward(int questId, int id) {
        // Mission data comes from entry questId of table 1, and its step count is the length of
        // skillIds. An id at or past the last step marks the quest finished.
        UnitData mission = DataLoader.getEntry(1, questId);
        int stepCount = mission.skillIds.length;

        int prevStep = Game.questStep[questId];
        if (id >= stepCount)
            Game.questFinished[questId] = true;

        // Only progress beyond the stored step pays out, and only for step id - 1: stored 1 and id
        // 3 records 3 and pays index 2 alone. Id 0 pays nothing.
        if (id > prevStep) {
            Game.questStep[questId] = id;

            if (id > 0) {
                id--;
                StringBuffer p = new StringBuffer();
                p.append("任务奖励|");
                {
                    // Gold, experience, items and cards for the step are each added to the
                    // message, with a '|' after each; gold, items and cards are granted as they
                    // are listed.
                    if (mission.skillIds[id] > 0) {
                        p.append("银两:").append(mission.skillIds[id]).append("|");
                        Game.playerState.addGold(mission.skillIds[id]);
                    }

                    if (mission.skillLevels[id] > 0) {
                        p.append("经验:").append(mission.skillLevels[id]).append("|");

                    }

                    if (mission.itemIds[id] > 0) {
                        UnitData obj = DataLoader.getEntry(1, mission.itemIds[id]);
                        p.append(obj.name).append("X").append(mission.itemCounts[id]).append("|");
                        Game.playerState.addItem(mission.itemIds[id], mission.itemCounts[id]);
                    }
                    if (mission.buffIds[id] > 0) {
                        UnitData obj = DataLoader.getEntry(0, mission.buffIds[id]);
                        p.append(obj.name).append("X").append(mission.buffTurns[id]).append("|");
                        Game.playerState.addCard(mission.buffIds[id], mission.buffTurns[id]);
                    }
                }

                // Experience is granted to every party member after the message, and the coin
                // bonus is added once per payout.
                GameUi.showMessage(Game.graphics, p.toString(), -1, 0);

                {
                    for (int i = 0; i < Game.playerState.unitCount; i++)
                        Game.playerState.units2[i].addExperience(mission.skillLevels[id], false);
                }
                Game.coins += Game.coinBonus;

            }
        }
    }
}
