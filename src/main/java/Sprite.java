import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated figure drawn from a SpriteSheet: the actors of a scene, HUD and menu figures, portraits, and the
 * units and effects of a battle.
 */
public class Sprite {

	/** How the controlled actor behaves: 0 walks by the arrow keys, 2 holds a special pose (animation 8 and up) */
	public static int playerMode = 0;

	/** Frames the controlled actor has been updated since the scene started */
	public static int globalTick;

	/** Actor layer of the controlled actor while it holds a special pose */
	public static int defaultLayer = 1;

	/** Frames a partner walks behind the one it follows */
	public static final int FOLLOW_FRAMES = 6;

	/** Scene the actor belongs to; null for sprites outside a scene */
	public StageScene owner;

	/**
	 * Can be shared with copies; only a sprite built from a sheet name frees it.
	 */
	public SpriteSheet sheet;

	/** The sheet was made by this sprite and is freed with it */
	private boolean ownSheet;

	/** Anchor point (feet) */
	public int x, y;
	public int prevX, prevY;

	/** Scripted walk (flag 0x400): target and step per frame */
	public int targetX, targetY;
	public int velX, velY;

	/** Pixels per frame when walking */
	public int moveSpeed;

	public boolean flipped, flipY;
	public boolean visible = true;
	public boolean active = true;
	public boolean onScreen = true;

	/** The animation reached its end (a looping one: went round at least once) */
	public boolean finished;

	/** A battle effect is being shown */
	public boolean showing;

	/** Stop showing when a non-looping animation ends */
	public boolean autoFade;

	/** Animations marked as loops in the sheet start over; false plays every animation once */
	public boolean looping = true;

	/** Percent */
	public int scale = 100;

	/** The hero of a party actor is in the party */
	public boolean inParty;

	// ---- scene actor data (see load)
	public short index;
	public int actorId;
	public int defaultAnim;
	public int flags;
	public int layer;
	public short[] triggerData = new short[6];
	public int[] hitBox = new int[4];
	public boolean collisionOn = true;
	public Sprite followTarget;
	public int followDelay;

	/** Hero type 0..2 of a party actor, -1 for other actors */
	public int heroType = -1;

	public int[] params = new int[16];

	/** Current animation, its step and the ticks spent in the step */
	public int anim;
	private int step;
	private int tick;

	/** Last positions taken when walking, newest at trailHead; read by followers */
	private short[] trailX = new short[16];
	/**
	 * A ring of 16 positions; indexes wrap with & 15, so followDelay must stay below 16.
	 * trailCount counts every recorded step and only tells whether enough exist.
	 */
	private short[] trailY = new short[16];
	private int trailHead;
	private int trailCount;

	/** 0 down, 1 up, 2 left, 3 right: standing animation = facing, walking animation = 4 + facing */
	private int facing;
	private boolean walking;

	public Sprite() {
	}

	public Sprite(StageScene owner) {
		this.owner = owner;
	}

	public Sprite(String sheetName, int variant, boolean loadNow) {
		sheet = new SpriteSheet(sheetName, variant, loadNow);
		ownSheet = true;
	}

	/**
	 * Read an actor of a scene (StageScene.readData). Record layout (big-endian, DataInputStream), 38 bytes:
	 * <pre>
	 * i16 actorId        sheet number: index into StageScene.resources, its bit must be set in the scene's masks
	 * i16 defaultAnim
	 * i16 x; i16 y       anchor on the map in pixels
	 * i32 flags          0x20 cutscene on layer 1, 0x400 walking to target, 0x800 roaming, 0x20000 trigger slot,
	 *                    0x40000 shown by variables (triggerData)
	 * i8  layer          actor layer (index into StageScene.layers)
	 * bool active; bool visible
	 * i16 triggerData[6] anim1, var1, string1, anim2, var2, string2 (var -1 = unused)
	 * i16 hitBox[4]      left, top, right, bottom offsets from x,y (right and bottom inclusive) tested against the
	 *                    map's attribute layer when walking
	 * i16 moveSpeed      pixels per frame when walking
	 * i8  heroType       0..2: the party actor of that hero type (StageScene.partners); -1: any other actor
	 * </pre>
	 */
	public void load(DataInputStream in) throws IOException {
		actorId = in.readShort();
		defaultAnim = in.readShort();
		x = in.readShort();
		y = in.readShort();
		flags = in.readInt();
		layer = in.readByte();
		active = in.readBoolean();
		visible = in.readBoolean();
		for (int i = 0; i < triggerData.length; i++) {
			triggerData[i] = in.readShort();
		}
		for (int i = 0; i < hitBox.length; i++) {
			hitBox[i] = in.readShort();
		}
		moveSpeed = in.readShort();
		heroType = in.readByte();
		// Target and previous place start at the anchor, so the actor does not walk on its first
		// frame.
		prevX = targetX = x;
		prevY = targetY = y;
		// owner and Game.playerState must exist before a party actor is read. inParty is only ever
		// set true here.
		if (heroType >= 0) {
			owner.partners[heroType] = this;
			for (int i = 0; i < Game.playerState.unitCount; i++) {
				if (Game.playerState.units2[i].type == heroType) {
					inParty = true;
				}
			}
		}
	}

	/** Start the animation state over for a newly bound sheet */
	public void rebuild() {
		step = 0;
		tick = 0;
		finished = false;
		trailCount = 0;
		selectFrame();
	}

	/** A new sprite showing the same sheet, with this sprite's place and settings */
	public Sprite copy() {
		// The copy does not own the sheet, so releasing the copy keeps the images. params,
		// heroType, followTarget and the animation step are not carried over.
		Sprite s = new Sprite();
		s.owner = owner;
		s.sheet = sheet;
		s.x = s.prevX = s.targetX = x;
		s.y = s.prevY = s.targetY = y;
		s.moveSpeed = moveSpeed;
		s.flipped = flipped;
		s.flipY = flipY;
		s.visible = visible;
		s.active = active;
		s.looping = looping;
		s.scale = scale;
		s.actorId = actorId;
		s.defaultAnim = defaultAnim;
		s.flags = flags;
		s.layer = layer;
		s.collisionOn = collisionOn;
		System.arraycopy(triggerData, 0, s.triggerData, 0, triggerData.length);
		System.arraycopy(hitBox, 0, s.hitBox, 0, hitBox.length);
		s.anim = anim;
		return s;
	}

	public void release() {
		if (ownSheet) {
			// After release, sheet is null and the sprite can no longer be drawn.
			sheet.freeImages();
			ownSheet = false;
		}
		sheet = null;
		followTarget = null;
	}

	// ---------------------------------------------------------------- animation

	/** Play an animation; the one already playing goes on unless restart */
	public void setAnimation(int anim, boolean restart) {
		if (anim != this.anim || restart) {
			this.anim = anim;
			step = 0;
			tick = 0;
			finished = false;
		}
		// Runs even when nothing changed, because the frame is stored on the sheet, which sprites
		// may share.
		selectFrame();
	}

	/** Battle effect: show sets showing, loop false plays the animation once */
	public void playAnimation(int anim, boolean restart, boolean show, boolean loop) {
		showing = show;
		looping = loop;
		setAnimation(anim, restart);
	}

	/** playAnimation at the place x,y (a unit's home for its idle animation); fade = autoFade */
	public void setAnimation(int anim, boolean restart, boolean show, boolean loop, boolean fade, int x, int y) {
		this.x = x;
		this.y = y;
		autoFade = fade;
		playAnimation(anim, restart, show, loop);
	}

	/** Back to the default animation */
	public void resetAnim(boolean restart) {
		setAnimation(defaultAnim, restart);
	}

	/** One tick of the animation */
	public void advance() {
		byte[] ticks = sheet.animTicks[anim];
		// A step lasts ticks[step] calls, at least one; ticks {3, 2} set finished on the fifth
		// call. finished then stays set until the animation restarts. The animation starts over
		// only if looping is on and the sheet marks it as a loop.
		if (++tick >= ticks[step]) {
			tick = 0;
			if (step + 1 < ticks.length) {
				step++;
			} else {
				finished = true;
				if (looping && sheet.animLoop[anim]) {
					step = 0;
				} else if (autoFade) {
					showing = false;
				}
			}
		}
		selectFrame();
	}

	/** Ticks the current animation lasts */
	public int getDuration() {
		byte[] ticks = sheet.animTicks[anim];
		int n = 0;
		for (int i = 0; i < ticks.length; i++) {
			n += ticks[i];
		}
		return n;
	}

	/** Let the (shared) sheet draw this sprite's frame */
	private void selectFrame() {
		sheet.frame = sheet.animFrames[anim][step];
	}

	private int frameIndex() {
		return sheet.animFrames[anim][step];
	}

	// ---------------------------------------------------------------- extents of the current frame, relative to x,y

	public int getLeft() {
		int f = frameIndex();
		// Flipping mirrors the extent about x: offset -4 and width 20 give -4..16, or -16..4 when
		// flipped.
		return flipped ? -sheet.offsetX[f] - sheet.frameW[f] : sheet.offsetX[f];
	}

	public int getRight() {
		int f = frameIndex();
		return flipped ? -sheet.offsetX[f] : sheet.offsetX[f] + sheet.frameW[f];
	}

	public int getTop() {
		int f = frameIndex();
		return flipY ? -sheet.offsetY[f] - sheet.frameH[f] : sheet.offsetY[f];
	}

	public int getBottom() {
		int f = frameIndex();
		return flipY ? -sheet.offsetY[f] : sheet.offsetY[f] + sheet.frameH[f];
	}

	/** Signed height above the anchor: the top of the frame relative to y */
	public int getHeight() {
		return getTop();
	}

	public int frameWidth() {
		return sheet.frameW[frameIndex()];
	}

	public int frameHeight() {
		return sheet.frameH[frameIndex()];
	}

	// ---------------------------------------------------------------- drawing

	public void draw(Graphics g, int camX, int camY) {
		// The shared sheet's frame is chosen again just before drawing.
		selectFrame();
		sheet.draw(g, x - camX, y - camY, flipped, flipY, scale);
	}

	public void draw(Graphics g) {
		draw(g, 0, 0);
	}

	/** Draw and advance a battle effect */
	public void drawOverlay(Graphics g) {
		// Drawn before advancing, so the current step is shown before the tick moves on.
		draw(g, 0, 0);
		advance();
	}

	/** Draw the tiles of map layer k (type 2) that lie under this actor again, over it */
	public void drawOverlay(int k, Graphics g) {
		Level map = owner.map;
		MapLayer ml = map.layers[k];
		// Tile range under the current frame, clamped to the map. Cells holding -1 are empty.
		int c0 = Math.max(0, (x + getLeft()) / map.tileWidth);
		int c1 = Math.min(map.columns - 1, (x + getRight()) / map.tileWidth);
		int r0 = Math.max(0, (y + getTop()) / map.tileHeight);
		int r1 = Math.min(map.rows - 1, (y + getBottom()) / map.tileHeight);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int tile = ml.data[r * map.columns + c];
				if (tile != -1) {
					ml.drawTile(g, c * map.tileWidth - owner.cameraX, r * map.tileHeight - owner.cameraY, tile);
				}
			}
		}
	}

	/** Draw the static image of map layer k (type 0) again, over this actor and clipped to it */
	public void drawUnder(int k, Graphics g) {
		// The caller's clip is saved here and put back after the redraw.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int left = x + getLeft() - owner.cameraX;
		int top = y + getTop() - owner.cameraY;
		owner.map.layers[k].drawClipped(g, left, top, owner.cameraX + left, owner.cameraY + top, getRight() - getLeft(),
				getBottom() - getTop());
		g.setClip(cx, cy, cw, ch);
	}

	// ---------------------------------------------------------------- state

	public void setVisible(boolean on) {
		visible = on;
	}

	/** A battle unit taking part in a skill (true) or left out of its show (false) */
	public void setActive(boolean on) {
		active = on;
		visible = on;
	}

	public void setShowing(boolean on) {
		showing = on;
	}

	public void setFlag(int mask, boolean on) {
		if (on) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
	}

	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	public void setParam(int i, int value) {
		params[i] = value;
	}

	public int getParam(int i) {
		return params[i];
	}

	// ---------------------------------------------------------------- movement

	/** Stop moving */
	public void reset() {
		velX = 0;
		velY = 0;
		targetX = x;
		targetY = y;
		// Clearing 0x400 ends a scripted walk. The cleared trail makes followers wait for new
		// steps.
		flags &= ~0x400;
		walking = false;
		trailCount = 0;
	}

	/** Scripted walk (ops 16/17): a step towards targetX/targetY; flag 0x400 is cleared on arrival */
	public void walkToTarget() {
		if ((flags & 0x400) == 0) {
			return;
		}
		prevX = x;
		prevY = y;
		// velX and velY must point toward the target on every axis not yet reached, or 0x400 never
		// clears. A step past the target stops on it: x 10, target 15 and velX 4 give 14, then 15.
		if (x != targetX) {
			x += velX;
			if (velX > 0 ? x > targetX : x < targetX) {
				x = targetX;
			}
		}
		if (y != targetY) {
			y += velY;
			if (velY > 0 ? y > targetY : y < targetY) {
				y = targetY;
			}
		}
		if (x == targetX && y == targetY) {
			flags &= ~0x400;
		}
	}

	/**
	 * One frame of the actor in the scene: the controlled actor walks by the arrow keys, a partner follows the one
	 * before it while its hero is in the party; then whether the actor is inside the view.
	 */
	public void updatePosition() {
		if (this == owner.player) {
			globalTick++;
			if (playerMode == 0 && (flags & 0x400) == 0) {
				walkByKeys();
			}
		} else if (heroType >= 0) {
			// A party actor's visibility follows inParty every frame, so setting visible elsewhere
			// does not last.
			visible = inParty;
			if (inParty && followTarget != null) {
				followStep();
			}
		}
		// Edges count as inside the view.
		onScreen = x + getRight() >= owner.cameraX && x + getLeft() <= owner.cameraX + owner.viewWidth
				&& y + getBottom() >= owner.cameraY && y + getTop() <= owner.cameraY + owner.viewHeight;
	}

	private void walkByKeys() {
		int dx = 0;
		int dy = 0;
		// Up wins over down and left over right when both are held. Masks: 1 up, 16 down, 64 left,
		// 4 right.
		if (GameCanvas.isKeyDown(1)) {
			dy = -moveSpeed;
		} else if (GameCanvas.isKeyDown(16)) {
			dy = moveSpeed;
		}
		if (GameCanvas.isKeyDown(64)) {
			dx = -moveSpeed;
		} else if (GameCanvas.isKeyDown(4)) {
			dx = moveSpeed;
		}
		if (dx == 0 && dy == 0) {
			if (walking) {
				walking = false;
				setAnimation(facing, false);
			}
			return;
		}
		prevX = x;
		prevY = y;
		// Each axis is tested on its own, so an actor pressed against a wall still slides along
		// it. The trail grows only when the actor moved.
		if (!blocked(x + dx, y)) {
			x += dx;
		}
		if (!blocked(x, y + dy)) {
			y += dy;
		}
		face(dx, dy);
		if (x != prevX || y != prevY) {
			record();
		}
	}

	private void followStep() {
		Sprite lead = followTarget;
		// Waits until the leader has recorded more than followDelay steps, then stands exactly
		// where the leader was followDelay steps ago. For example, head 2 with delay 6 reads slot
		// 12.
		if (lead.trailCount <= followDelay) {
			return;
		}
		int i = (lead.trailHead - followDelay) & 15;
		if (lead.trailX[i] == x && lead.trailY[i] == y) {
			if (walking) {
				walking = false;
				setAnimation(facing, false);
			}
			return;
		}
		prevX = x;
		prevY = y;
		x = lead.trailX[i];
		y = lead.trailY[i];
		face(x - prevX, y - prevY);
		record();
	}

	/** Walking animation for a step dx,dy */
	private void face(int dx, int dy) {
		// Horizontal movement decides the facing of a diagonal step.
		facing = dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 1 : 0;
		walking = true;
		setAnimation(4 + facing, false);
	}

	private void record() {
		trailHead = (trailHead + 1) & 15;
		trailX[trailHead] = (short) x;
		trailY[trailHead] = (short) y;
		trailCount++;
	}

	/** The hit box at nx,ny touches a blocked cell of the map's attribute layer (or leaves the map) */
	private boolean blocked(int nx, int ny) {
		if (!collisionOn) {
			return false;
		}
		Level map = owner.map;
		int r = nx + hitBox[2];
		int b = ny + hitBox[3];
		// Samples the hit box every tile width and height plus its exact right and bottom edges,
		// so no covered cell is skipped. For example, left 0 and right 20 with 16-pixel tiles test
		// x 0, 16 and 20.
		for (int py = ny + hitBox[1];; py += map.tileHeight) {
			if (py > b) {
				py = b;
			}
			for (int px = nx + hitBox[0];; px += map.tileWidth) {
				if (px > r) {
					px = r;
				}
				if (map.getCell(px, py) != 0) {
					return true;
				}
				if (px == r) {
					break;
				}
			}
			if (py == b) {
				return false;
			}
		}
	}

	/** Make this the actor the arrow keys move; a loaded save puts it where it was saved */
	public void takeControl() {
		owner.player = this;
		followTarget = null;
		trailCount = 0;
		// Only loadX is tested and reset; loadY is read only alongside it.
		if (Game.loadX >= 0) {
			x = Game.loadX;
			y = Game.loadY;
			Game.loadX = -1;
		}
	}

	/** Walk behind the leader, FOLLOW_FRAMES of its steps back; starts where the leader stands */
	public void follow(Sprite leader) {
		// Starts on the leader and clears its own trail. It stays put until the leader has walked
		// more than FOLLOW_FRAMES steps, and anything following it waits too.
		followTarget = leader;
		followDelay = FOLLOW_FRAMES;
		x = leader.x;
		y = leader.y;
		layer = leader.layer;
		trailCount = 0;
	}
}
