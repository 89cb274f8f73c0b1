/*
 * A thrown resource: it flies to its point and works there on what is near.
 * Resource 2 stuns the enemies, resource 3 damages them and blows doors open.
 */
public class Projectile extends Actor {
	static int count; // target circles of this frame
	static short[] radii = new short[8];
	static short[] xs = new short[8];
	static short[] ys = new short[8];
	static int charge = -1; // meter value drawn this frame
	static final int NO_THROW = -1; // no throw under way
	static int impactFrames = -1; // frames to the impact, at most 60, or NO_THROW
	short targetX;
	short targetY;
	byte resType;
	short power; // stun frames or damage
	short radius;

	/*
	 * Puts an icon at x, y with the frame that step picks from its animation.
	 */
	static void aim(Actor actor, int anim, byte step, int x, int y) {
		actor.posX = (short) x;
		actor.posY = (short) y;
		actor.setAnim((byte) anim);
		byte[] row = actor.row();
		if (row.length > 0) {
			actor.frame = row[(step & 0xff) % row.length];
		}
	}

	public void think() {
		advance();
		int dx = targetX - posX;
		int dy = targetY - posY;
		int dist = Math.max(Math.abs(dx), Math.abs(dy));
		if (dist <= 8) {
			land();
			return;
		}
		posX += dx * 8 / dist;
		posY += dy * 8 / dist;
		if (count < radii.length) { // the circle shrinks and turns red as it lands
			xs[count] = targetX;
			ys[count] = targetY;
			radii[count] = (short) Math.min(radius, dist);
			count++;
		}
		impactFrames = Math.min(60, dist >> 2);
		GameMap.setHint(2, 8);
	}

	void land() {
		for (int i = 0; i < GameMap.actors.length; i++) {
			Actor actor = GameMap.actors[i];
			if ((actor != null) && actor.isAlive() && isNear(actor.posX, actor.posY, radius)) {
				if (resType == 2) {
					if (actor.kind == 1) {
						actor.attrs[6] = power;
					}
				} else if (actor.kind == 1) {
					actor.applyDamage(this, power);
				} else if (actor.kind == 7) {
					actor.release(true);
				}
			}
		}
		if (resType == 2) {
			GameMap.setHint(1, 2); // white flash
		}
		GameMap.spawnHitEffect(posX, posY);
		impactFrames = NO_THROW;
		GameMap.setHint(25, 8);
		discard();
	}
}
