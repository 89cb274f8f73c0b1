import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * An object of a mission: enemies, doors, objects, and the shared sprites
 * from /common. Unit and Projectile extend it.
 */
public class Actor {
	static int[] frameImageIds; // image set of each actor type
	static byte[][] sourceRects; // source rectangles (x, y, w, h) of each type
	static byte[][][] frameData; // frames of each type, 4 bytes per part
	static byte[][][] animations; // animations of each type: lists of frame indices
	// Eight directions, clockwise from up. GameMap.directionTo gives the same numbers.
	static final byte[] dxTable = { 0, 2, 3, 2, 0, -2, -3, -2 }; // step of three pixels in x
	static final byte[] dyTable = { -3, -2, 0, 2, 3, 2, 0, -2 }; // step of three pixels in y
	static final byte[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 }; // facing drawn on the radar
	static final byte[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };
	static final byte[] stepXTable = { 0, 2, 2, 2, 0, -2, -2, -2 }; // x pixels per frame of a move
	static final byte[] stepYTable = { -2, -2, 0, 2, 2, 2, 0, -2 }; // y pixels per frame of a move
	static int blockMask = 2; // tile flag bit that blocks the line of sight
	static int intelCount; // intel picked up in this mission
	static int keyCount; // keys picked up in this mission
	static Vector pickups = new Vector(); // picked up items, shown as HUD icons
	static String fallenName = ""; // name of the unit that fell last

	short id; // record index in the mission, -1 for shared actors
	short flags; // 1/2 mirrored, 16 may be opened, 64 out of play, 256 projectile, 4096 unit
	byte typeId; // row of frameData, sourceRects and animations
	byte pose; // first animation
	short[] bounds; // box relative to the position, inclusive
	short posX; // map position
	short posY;
	short[] attrs; // [0] kind, [7] facing, [9] objective, [11] label; the rest by kind
	short kind;
	int frame; // frame drawn, index into frameData[typeId]
	boolean effectDone; // the effect animation of act() has run through
	byte state;
	byte animDir; // direction 0..7
	byte animFrame = -1; // animation id, state + direction
	byte pendingState = -1; // state to take on the next frame, -1 none
	byte stepX; // x step of the current move
	byte stepY; // y step of the current move
	boolean busy; // the animation has run through at least once
	byte areaA = -1; // place of the actor: the areas findAreas gives
	byte areaB = -1;
	private int animPos; // position in the animation

	/*
	 * Per mission set-up: first animation, facing and place.
	 */
	public void initialize() {
		state = pose;
		animDir = (byte) attrs[7];
		setAnim(state, animDir);
		place();
	}

	/*
	 * Keeps the place of the actor current.
	 */
	public void update() {
		place();
	}

	private void place() {
		byte[] place = GameMap.findAreas(posX, posY, areaA, areaB);
		areaA = place[0];
		areaB = place[1];
	}

	/*
	 * Out of play: no more thinking and no target, but still drawn.
	 */
	public void remove() {
		flags |= 64;
		if (this instanceof Unit) {
			fallenName = GameCanvas.levelNames[attrs[11]];
			GameMap.setHint(40, 18);
			GameMap.playerStats[9]++;
		}
	}

	/*
	 * Removed for good: out of play and out of the drawing list.
	 */
	public void discard() {
		flags |= 64;
		GameMap.dropActor(this);
	}

	byte[] row() {
		byte[][] anims = animations[typeId];
		return anims[(animFrame & 127) % anims.length];
	}

	/*
	 * One animation step. busy tells that the animation has run through.
	 */
	public void advance() {
		byte[] row = row();
		if (++animPos >= row.length) {
			animPos = 0;
			busy = true;
		}
		if (row.length > 0) {
			frame = row[animPos];
		}
	}

	public void setAnim(byte newState, byte dir) {
		setAnim((byte) (newState + dir));
	}

	/*
	 * Starts an animation; the running one goes on when it is asked again.
	 */
	public void setAnim(byte anim) {
		if (anim == animFrame) {
			return;
		}
		animFrame = anim;
		animPos = 0;
		busy = false;
		byte[] row = row();
		if (row.length > 0) {
			frame = row[0];
		}
	}

	static byte rotate(byte dir, int steps) {
		return (byte) ((dir + steps) & 7);
	}

	/*
	 * A new actor of the same type, not in the mission's lists.
	 */
	public Actor spawn(int x, int y, int firstPose, byte anim) {
		Actor actor = new Actor();
		actor.typeId = typeId;
		actor.flags = flags;
		actor.kind = kind;
		actor.attrs = attrs;
		actor.bounds = bounds;
		actor.posX = (short) x;
		actor.posY = (short) y;
		actor.pose = (byte) firstPose;
		actor.setAnim(anim);
		return actor;
	}

	/*
	 * Throws a resource toward x, y. attrs[3] is the stun time of resource 2,
	 * attrs[4] the damage of resource 3, attrs[5] the radius of both.
	 */
	public void launch(byte dir, int x, int y, int thrower, byte resType, boolean unusedFlag) {
		Projectile projectile = new Projectile();
		projectile.typeId = GameMap.thrownType;
		projectile.flags = 256;
		projectile.kind = (short) thrower;
		projectile.attrs = new short[8];
		projectile.posX = posX;
		projectile.posY = posY;
		projectile.targetX = (short) x;
		projectile.targetY = (short) y;
		projectile.resType = resType;
		projectile.power = attrs[resType == 2 ? 3 : 4];
		projectile.radius = attrs[5];
		projectile.setAnim(resType, dir);
		GameMap.addActor(projectile);
		GameMap.playerStats[10]++;
	}

	/*
	 * Damage from a unit or a projectile; only enemies (kind 1) take it.
	 * attrs[2] is the health of an enemy.
	 */
	public void applyDamage(Actor src, int amount) {
		if ((kind != 1) || !isAlive()) {
			return;
		}
		attrs[2] -= amount;
		if (attrs[2] <= 0) {
			GameMap.playerStats[2]++;
			if (src instanceof Projectile) {
				GameMap.playerStats[4]++;
			} else if (src.pendingState == 32) { // a takedown
				GameMap.playerStats[3]++;
			}
			state = -80;
			setAnim(state, animDir);
			remove();
		}
	}

	public boolean isAlive() {
		return ((flags & 64) == 0) && ((kind != 1) || (attrs[2] > 0));
	}

	/*
	 * A unit finished its action on this target.
	 */
	public void release(boolean unusedFlag) {
		switch (kind) {
		case 7: // the door opens its link; attrs[6] is the link's record
			GameMap.linkClosed[GameMap.recordLinks[attrs[6]]] = false;
			break;
		case 3: // hostage rescued
			GameMap.playerStats[8]++;
			break;
		case 22: // intel
			intelCount++;
			pickups.addElement(this);
			GameMap.setHint(1, 9);
			GameCanvas.showStatus((short) 82, (byte) 4, 0);
			break;
		case 24: // a key opens the locked doors
			keyCount++;
			for (int i = 0; i < GameMap.actors.length; i++) {
				if ((GameMap.actors[i] != null) && (GameMap.actors[i].kind == 7)) {
					GameMap.actors[i].flags |= 16;
				}
			}
			GameCanvas.showStatus((short) 81, (byte) 4, 0);
			break;
		default:
			break;
		}
		discard();
	}

	public void draw(Graphics graphics) {
		GameCanvas.drawActor(graphics, this);
		if (this == Unit.target) { // red circle around the target
			short[] box = getBounds();
			int size = Math.max(box[2] - box[0], box[3] - box[1]) + 6;
			GameCanvas.drawActorMark(graphics, (box[0] + box[2] - size) / 2 - GameCanvas.viewX, (box[1] + box[3] - size) / 2 - GameCanvas.viewY, size, 1);
		}
		if ((attrs.length > 11) && (attrs[11] > 0)) { // name label
			GameCanvas.drawActorMark(graphics, posX, posY, attrs[11], 0);
		}
	}

	/*
	 * The box of the actor on the map, inclusive.
	 */
	public short[] getBounds() {
		return new short[] { (short) (posX + bounds[0]), (short) (posY + bounds[1]), (short) (posX + bounds[2]), (short) (posY + bounds[3]) };
	}

	/*
	 * Starts the effect animation again.
	 */
	public void act(byte anim) {
		animFrame = -1;
		setAnim(anim);
		effectDone = false;
	}

	/*
	 * Runs the effect animation; effectDone tells when it is done.
	 */
	public void resolve() {
		advance();
		effectDone = busy;
	}

	public boolean isNear(int x, int y, int dist) {
		return (Math.abs(x - posX) <= dist) && (Math.abs(y - posY) <= dist);
	}

	/*
	 * Moves by stepX/stepY. With keepInside the actor stays within the areas,
	 * sliding along an edge when the whole step would leave them.
	 */
	public void move(boolean unusedFlag, boolean keepInside) {
		int x = posX + stepX;
		int y = posY + stepY;
		if (keepInside && (GameMap.findAreas(x, y, areaA, areaB)[0] < 0)) {
			if (GameMap.findAreas(x, posY, areaA, areaB)[0] >= 0) {
				y = posY;
			} else if (GameMap.findAreas(posX, y, areaA, areaB)[0] >= 0) {
				x = posX;
			} else {
				return;
			}
		}
		posX = (short) x;
		posY = (short) y;
		place();
	}

	/*
	 * Once per frame for the actors that are not units. An enemy (kind 1)
	 * turns to a unit it sees within attrs[5] pixels and shoots it for attrs[3]
	 * every attrs[4] frames (attrs[8] counts them); attrs[6] counts down the
	 * frames it is stunned.
	 */
	public void think() {
		advance();
		if (kind != 1) {
			if ((kind == 3) || (kind == 5) || (kind == 22) || (kind == 24)) {
				GameMap.addRadarDot(this, 1);
			}
			return;
		}
		Unit seen = null;
		if (attrs[6] > 0) {
			attrs[6]--;
		} else {
			for (Unit unit = Unit.unitHead; (unit != null) && (seen == null); unit = unit.nextUnit) {
				if (unit.isAlive() && isNear(unit.posX, unit.posY, attrs[5]) && !GameMap.isPathBlocked(posX, posY, unit.posX, unit.posY, 6, 55, blockMask)) {
					seen = unit;
				}
			}
		}
		GameMap.addRadarDot(this, (seen == null) ? 2 : 3);
		if (busy) {
			state = 0;
		}
		if (seen != null) {
			animDir = GameMap.directionTo(seen.posX - posX, seen.posY - posY);
			if (--attrs[8] <= 0) {
				attrs[8] = attrs[4];
				state = 16;
				animFrame = -1;
				seen.applyDamage(this, attrs[3]);
			}
		}
		setAnim(state, animDir);
	}
}
