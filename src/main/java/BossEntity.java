/**
 * A foe on foot, and the base of every hostile unit. Hidden until the hero comes near, then it
 * faces him, swings when he is in reach (with a cool-down between swings) and else goes after
 * him: on foot at its unitKinds speed, jumping when a wall is in the way. Kind 10 (the boss of a
 * dungeon) also hurts by touch. Dead foes vanish after a while.
 */
public class BossEntity extends Actor {
	/** Ticks between swings, and until the next swing. */
	int coolTime = 40, cool;

	public BossEntity(int id) {
		super(id, Constants.unitKinds[id][6]);
		touchDamage = kind == 10;
	}

	public void think(Actor p) {
		super.think(p);
		if (cool > 0) {
			cool--;
		}
		if (hidden || busy() || p.dead) {
			return;
		}
		facing = p.worldX < worldX ? 1 : 0;
		if (inReach(p)) {
			// After a swing it waits coolTime (40) think calls.
			if (cool == 0) {
				attack();
				cool = coolTime;
			}
		} else {
			chase(p);
		}
	}

	void chase(Actor p) {
		int dx = p.worldX - worldX;
		// Within 2 px it stays put rather than stepping back and forth over the hero.
		if (Math.abs(dx) > 2) {
			move(dx < 0 ? -1 : 1);
			// Jumps only at a wall that is not a climbable step, and only when not stuck in a
			// column.
			if ((dx < 0 ? leftTile : rightTile) < 0 && !onStep && column >= 0) {
				jump();
			}
		}
	}

	public void update() {
		super.update();
		// Vanishes 40 ticks after death; takeHit zeroed actionTick.
		if (dead && actionTick > 40) {
			hidden = true;
		}
	}
}
