/**
 * A flying foe. The canvas gives it no terrain and does not lift it: it hovers, bobbing, drifts
 * towards the hero's chest and hurts him by touch as well as by its swings.
 */
public class MonsterEntity extends BossEntity {
	public MonsterEntity(int id) {
		super(id);
		touchDamage = true;
	}

	void chase(Actor p) {
		int dx = p.worldX - worldX;
		// dy is 0 when its middle is level with the hero's middle.
		int dy = p.worldY - (p.height >> 1) + (height >> 1) - worldY;
		// The 2 px dead zone stops it shaking when it is lined up.
		if (Math.abs(dx) > 2) {
			move(dx < 0 ? -1 : 1);
		}
		vy = dy > 2 ? 1 : dy < -2 ? -1 : 0;
	}

	/** Flies: no gravity and no probes; knockback pushes it freely. */
	public void update() {
		if (removed) {
			return;
		}
		boolean free = tickState() && action < 3;
		// Knockback overrides chasing and moves at most KNOCK_STEP a tick until it is spent.
		int dx = knock != 0 ? Math.max(-KNOCK_STEP, Math.min(KNOCK_STEP, knock)) : free ? moveDir * speed : 0;
		knock -= knock != 0 ? dx : 0;
		// It bobs 1 px on every 8th tick, going down and then up in turns of 16.
		int bob = (animTick & 7) != 0 ? 0 : (animTick & 16) == 0 ? 1 : -1;
		place(worldX + dx, worldY + (free ? vy + bob : 0));
		if (free) {
			setAction(dx != 0 ? 1 : 0);
		}
		// chase has to set moveDir and vy again every tick.
		moveDir = vy = 0;
		if (dead && actionTick > 40) {
			hidden = true;
		}
	}
}
