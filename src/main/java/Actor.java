import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit of a stage: its place, body, moves, fight numbers and drawing. worldX is the centre of
 * the body and worldY its feet line (the last pixel row of the body), in map pixels. The canvas
 * gives intents (moveLeft, jump, attack...) and, after update(), the terrain around the unit (the
 * probes setLeftTile ... setBelowFree); update() moves the unit by the probes of the tick before.
 * Actions: 0 idle, 1 walk, 2 air, 3 attack, 4 and 5 skills, 6 hurt, 7 dead.
 */
public class Actor {
	/**
	 * TILE is the tile size in pixels. MAX_FALL caps the fall speed per tick, JUMP_SPEED is the
	 * upward speed a jump starts with, and KNOCK_STEP is the most knockback applied in one tick.
	 */
	static final int TILE = 16, MAX_FALL = 12, JUMP_SPEED = 9, KNOCK_STEP = 4;
	static final int ATTACK_TICKS = 12, SKILL_TICKS = 20;
	static final Random random = new Random();

	public int action, agility, animId, attack, attributePoints, bottom, carriedHp, defaultArmour, defaultWeapon, defense, depth,
		dodgeRate, effectType, energy, exp, expToNext, armour, facing, weapon, carriedExp, height, hitRate, hp, hpRegen,
		intelligence, jumpState, kind, left, level, localX, localY, look, maxEnergy, maxHp, maxMp, mp, mpRegen,
		nextLevelExp, portraitFrame, respawnMode, carriedMp, stamina, stepX, strength, targetX, type, carriedPoints, worldX, worldY;
	public int[] cooldowns = new int[2];
	public boolean dead, defeated, effectActive, elite, forceDraw, hidden, hurt, jumping, removed, respawnPending,
		respawnReady, revived;
	public Sprite sprite = new Sprite();

	/** Row of Constants.unitKinds (-1 for the hero and the guide), index in the canvas' actors. */
	int id, index, tier;
	int width, baseHeight, speed, vy, moveDir, hover, knock, invincible, hurtTicks, actionTick, animTick, combo;
	/** Probes of the last tick: columns beside (-1 blocked), the column stood in (-1 stuck). */
	int leftTile = -1, rightTile = -1, column;
	boolean headFree = true, feetFree, belowFree, onStep, crouching, comboQueued, touchDamage, dropPending;
	int drop, offsetX, offsetY;
	long lastTime, hpAcc, mpAcc;
	int[][] stats;
	/** Who this swing has hit already. */
	Vector hitList = new Vector();

	public static int typeOf(int id) {
		return Constants.unitKinds[id][0];
	}

	Actor(int id, int anim) {
		this.id = id;
		animId = anim;
		if (id >= 0) {
			kind = type = Constants.unitKinds[id][1];
			speed = Constants.unitKinds[id][7];
		}
		width = Drawable.animFrames[anim][1];
		height = baseHeight = Drawable.animFrames[anim][3];
		level = 1;
		maxEnergy = 100;
		targetX = -1;
		defaultWeapon = defaultArmour = weapon = armour = -1;
		stepX = Math.max(1, speed);
		recompute();
		hp = maxHp;
		mp = maxMp;
	}

	static int rnd(int n) {
		// The shift clears the sign bit, so the result is never negative. For n of 0 or below the
		// result is 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	/** Fight numbers of a unit from its unitKinds row, its level and the difficulty tier. */
	void recompute() {
		// Ids below 0 have no unitKinds row to read, so only maxHp and maxMp are set, both to 1.
		if (id < 0) {
			maxHp = maxMp = 1;
			return;
		}
		int[] r = Constants.unitKinds[id];
		int n = Math.max(1, level);
		// Worked example for row 0 (hp 40) at level 1: tier 0 gives 40 * 2 / 2 * 10 / 10 = 40, and
		// tier 1 gives 48.
		maxHp = Math.max(1, r[2] * (n + 1) / 2 * (10 + 2 * tier) / 10);
		maxMp = 1;
		// Row 0 at level 1, tier 0: 8 * 4 / 4 * 10 / 10 + 1 = 9.
		attack = r[3] * (n + 3) / 4 * (10 + 2 * tier) / 10 + n;
		defense = r[4] + n / 2;
		exp = r[5] * (n + 1) / 2;
		hitRate = 80 + 2 * n;
		dodgeRate = 2 + n;
		// Clamps hp so a lower level or tier never leaves hp above maxHp.
		hp = Math.min(hp, maxHp);
	}

	/** Keeps the fields the canvas copies between stages live: exp, points, hp, mp. */
	void store() {
		carriedExp = exp;
		carriedPoints = attributePoints;
		carriedHp = hp;
		carriedMp = mp;
	}

	void place(int x, int y) {
		worldX = x;
		worldY = y;
		left = x - (width >> 1);
		bottom = y;
		localX = x;
		localY = y;
		sprite.x = x + offsetX - (width >> 1);
		// The top row is the feet row minus height plus 1. With y 100 and height 32, the top is
		// 69.
		sprite.y = y + offsetY - height + 1;
		sprite.width = width;
		sprite.height = height;
	}

	void setAction(int a) {
		// Timers reset only when the action changes, so a walk repeated every tick keeps its
		// animation running.
		if (action != a) {
			action = a;
			actionTick = animTick = sprite.frame = 0;
		}
	}

	void startSwing(int a) {
		action = a;
		actionTick = animTick = sprite.frame = 0;
		comboQueued = crouching = false;
		// A new swing, chained ones included, may hit the same foes again.
		hitList.removeAllElements();
	}

	boolean busy() {
		// Action 3 and above covers swings, skills, hurt and dead.
		return dead || hurt || action >= 3;
	}

	public void moveLeft() {
		move(-1);
	}

	public void moveRight() {
		move(1);
	}

	void move(int d) {
		if (!busy()) {
			// facing 1 is left and 0 is right.
			facing = d < 0 ? 1 : 0;
			moveDir = d;
			crouching = false;
		}
	}

	public void resetInput() {
		moveDir = 0;
	}

	/**
	 * A direction key was let go (the canvas calls this on the release of 4, 6, 1, 3 and the
	 * arrows): the walk ends and he stands.
	 */
	public void stopWalking() {
		moveDir = 0;
		if (action == 1) {
			setAction(0);
		}
	}

	public void crouch() {
		if (!busy() && jumpState == 0) {
			crouching = true;
			setAction(0);
		}
	}

	/** Starts a swing; a press late in a swing chains the next combo step (3 at most). */
	public void attack() {
		if (dead || hurt || action == 4 || action == 5) {
			return;
		}
		if (action == 3) {
			// A press queues the next step only in the second half of a swing (actionTick 6 of
			// 12), and combo < 3 caps the chain at three.
			comboQueued |= actionTick >= ATTACK_TICKS / 2 && combo < 3;
			return;
		}
		combo = 1;
		startSwing(3);
	}

	/**
	 * The up key (or 1 and 3 starting a diagonal move): he leaves what he does, a swing or a
	 * crouch, and jumps when he stands on the ground.
	 */
	public void jump() {
		crouching = false;
		combo = 0;
		// Crouch and combo are dropped even when the jump is refused. The jump itself needs solid
		// ground: jumpState 0 and feet not free.
		if (dead || hurt || action == 4 || action == 5 || jumpState != 0 || feetFree) {
			return;
		}
		vy = -JUMP_SPEED;
		jumping = true;
		jumpState = 1;
		action = 2;
		actionTick = animTick = sprite.frame = 0;
	}

	/** 0 done; 3 not learned; 4 cooling down; 5 too little mp; 1 not now. */
	public int useSkill(int k) {
		int row = 3 + k;
		// Slot k reads stats row 3 + k. A missing or short table counts as not learned.
		if (stats == null || row >= stats.length || stats[row][0] <= 0) {
			return 3;
		}
		if (dead || hurt || action == 4 || action == 5) {
			return 1;
		}
		if (cooldowns[k] > 0) {
			return 4;
		}
		int[] costs = Constants.skillTable[row];
		// The skill level selects the cost, capped at the table length. Slot 0 at level 2 costs 15
		// mp.
		int need = costs[Math.min(stats[row][0], costs.length) - 1];
		if (mp < need) {
			return 5;
		}
		setMp(mp - need);
		cooldowns[k] = Constants.skillCooldowns[k];
		startSwing(4 + k);
		effectActive = true;
		effectType = k == 0 ? 1 : 3;
		return 0;
	}

	public void setCenterTile(int c) {
		column = c;
	}

	public void setLeftTile(int c) {
		leftTile = c;
	}

	public void setRightTile(int c) {
		rightTile = c;
	}

	public void setHeadFree(boolean b) {
		headFree = b;
	}

	public void setFeetFree(boolean b) {
		feetFree = b;
	}

	public void setBelowFree(boolean b) {
		belowFree = b;
	}

	/** The canvas may clear what it set earlier in the same tick: any true until update() counts. */
	public void setOnStep(boolean b) {
		onStep |= b;
	}

	/** Timers and the end of actions; true while the unit may act. */
	boolean tickState() {
		if (invincible > 0) {
			invincible--;
		}
		for (int i = 0; i < cooldowns.length; i++) {
			if (cooldowns[i] > 0) {
				cooldowns[i]--;
			}
		}
		// Counts on even while dead; BossEntity uses it to time the vanish.
		actionTick++;
		if (dead) {
			return false;
		}
		if (hurt) {
			if (actionTick >= hurtTicks) {
				hurt = false;
				setAction(0);
			}
		} else if (action >= 3 && actionTick >= (action == 3 ? ATTACK_TICKS : SKILL_TICKS)) {
			if (comboQueued) {
				combo++;
				startSwing(3);
			} else {
				combo = 0;
				setAction(0);
			}
		}
		effectActive = action == 4 || action == 5;
		if (!effectActive) {
			effectType = 0;
		}
		return !hurt;
	}

	/** Moves by the intents and the probes of the last tick: walk, knockback, step, jump, fall. */
	public void update() {
		if (removed) {
			return;
		}
		tickState();
		int dx = 0, dy = 0;
		if (knock != 0) {
			// Knockback is spread over ticks and overrides walking. A knock of 10 moves 4, 4, then
			// 2.
			dx = Math.max(-KNOCK_STEP, Math.min(KNOCK_STEP, knock));
			knock -= dx;
		} else if (moveDir != 0 && !busy()) {
			dx = moveDir * speed;
		}
		// The probes say the side being moved to is blocked.
		if (dx < 0 && leftTile < 0 || dx > 0 && rightTile < 0) {
			if (onStep && !feetFree && jumpState == 0 && knock == 0 && !dead) {
				// up onto the top of the tile above the feet, and stay up until over the step
				dy = worldY / TILE * TILE - 1 - worldY;
				// Keeps the unit from falling while it crosses the step. Speed 2 gives 10 ticks.
				hover = TILE / Math.max(1, speed) + 2;
			}
			// A wall stops the knockback too.
			dx = knock = 0;
		}
		if (hover > 0) {
			hover--;
		} else if (jumpState == 0 && feetFree) {
			jumpState = 2;
			vy = 0;
		}
		if (jumpState != 0) {
			// A ceiling ends the rise, and the fall begins.
			if (vy < 0 && !headFree) {
				vy = 0;
			}
			// Lands only when not moving up.
			if (vy >= 0 && !feetFree) {
				jumpState = 0;
				jumping = false;
				vy = 0;
			} else {
				dy = vy;
				// Gravity adds 1 per tick up to MAX_FALL. A jump from -9 rises 9 + 8 + ... + 1 =
				// 45 px under a free head.
				vy = Math.min(vy + 1, MAX_FALL);
				jumpState = vy <= 0 ? 1 : 2;
			}
		}
		// Crouching: a baseHeight of 30 becomes 20.
		height = crouching ? baseHeight * 2 / 3 : baseHeight;
		place(worldX + dx, worldY + dy);
		if (!busy()) {
			setAction(jumpState != 0 && (jumping || belowFree) ? 2 : dx != 0 ? 1 : 0);
		}
		stepX = knock != 0 ? KNOCK_STEP : Math.max(1, speed);
		// Intents last one tick; the canvas must call moveLeft or moveRight again every tick.
		moveDir = 0;
		onStep = false;
		store();
	}

	/** Advances the animation frame, 4 ticks a frame; a dead unit stays on its last frame. */
	public void animate() {
		int n = Math.max(1, Drawable.animFrames[animId][2]);
		animTick++;
		// A new frame every 4 ticks. A dead unit stops on frame n - 1.
		sprite.frame = dead ? Math.min(animTick >> 2, n - 1) : (animTick >> 2) % n;
	}

	/** Regeneration by hpRegen / mpRegen (hundredths a second) over the field time t (ms). */
	public void updateTime(long t) {
		// The first call only records the time, and a clock going back adds nothing.
		if (lastTime != 0 && t > lastTime && !dead) {
			// hpRegen in hundredths a second times ms: 100000 per point. hpRegen 50 gives one
			// point every 2000 ms.
			hpAcc += (t - lastTime) * hpRegen;
			mpAcc += (t - lastTime) * mpRegen;
			if (hpAcc >= 100000 && hp < maxHp) {
				setHp(hp + (int) (hpAcc / 100000));
			}
			if (mpAcc >= 100000 && mp < maxMp) {
				setMp(mp + (int) (mpAcc / 100000));
			}
			// Whole points earned at full hp are dropped; only the remainder is kept.
			hpAcc %= 100000;
			mpAcc %= 100000;
		}
		lastTime = t;
	}

	boolean hostile(Actor o) {
		// Only the hero and BossEntity units are foes to each other, so a Decoy is never hit.
		return this instanceof Player && o instanceof BossEntity || this instanceof BossEntity && o instanceof Player;
	}

	boolean overlapsY(Actor o) {
		// The body spans rows worldY - height + 1 to worldY.
		return o.worldY - o.height < worldY && worldY - height < o.worldY;
	}

	/** How far from the centre this action reaches; skill 4 hits both sides. */
	int reach() {
		// With width 20, a swing reaches 10 + 12 = 22 px.
		return (width >> 1) + (action == 4 ? 28 : action == 5 ? 60 : 12);
	}

	boolean inReach(Actor o) {
		int d = o.worldX - worldX;
		if (action != 4) {
			// Mirrors d so that positive means ahead. A target more than half its width behind is
			// missed.
			d = facing == 0 ? d : -d;
			if (d < -(o.width >> 1)) {
				return false;
			}
		}
		return Math.abs(d) - (o.width >> 1) <= reach() && overlapsY(o);
	}

	/** In the hitting part of a swing, o a living foe in reach not hit by this swing yet. */
	public boolean canHit(Actor o) {
		if (dead || hurt || o == this || o.dead || o.hidden || o.invincible > 0 || !hostile(o)
				|| action < 3 || action > 5 || hitList.contains(o)) {
			return false;
		}
		// The hit window is ticks 3 to 8 of a swing and 4 to 16 of a skill.
		if (actionTick < (action == 3 ? 3 : 4) || actionTick > (action == 3 ? 8 : 16) || !inReach(o)) {
			return false;
		}
		// Adding to hitList is a side effect: a second call in the same swing returns false.
		hitList.addElement(o);
		return true;
	}

	public int hitChance(Actor o) {
		// Clamps to 5..100, so a hit always has some chance.
		return Math.max(5, Math.min(100, hitRate - o.dodgeRate));
	}

	int bonus() {
		// Combo steps 1, 2 and 3 add 0, 25 and 50 percent.
		return action == 3 ? (combo - 1) * 25 : action == 4 ? 100 : action == 5 ? 150 : 0;
	}

	public int damageTo(Actor o) {
		int d = attack * (100 + bonus()) / 100 - o.defense;
		// attack 9 against defense 1 at combo 1: 8 + rnd(3) - 0 gives 8..10, never below 1.
		return Math.max(1, d + rnd(attack / 8 + 2) - attack / 16);
	}

	public int getCritChance() {
		return 5 + agility / 4;
	}

	public int getCritPercent() {
		return 150;
	}

	public int getKnockback() {
		// Swings push 6, 8 or 10 px as the combo grows.
		return action == 4 || action == 5 ? 12 : 4 + 2 * combo;
	}

	public int getStunTime() {
		return action == 4 || action == 5 ? 14 : 6 + 2 * combo;
	}

	/** Hit for damage from fromX: pushed away, stunned, dead at 0; the hero is briefly invincible. */
	public void takeHit(int fromX, int damage, int knockback, int stun, Actor by) {
		if (dead || invincible > 0) {
			return;
		}
		// The attacker gains 5 energy, capped at its maxEnergy.
		if (by != null && by != this) {
			by.energy = Math.min(by.maxEnergy, by.energy + 5);
		}
		hp = Math.max(0, hp - damage);
		combo = 0;
		crouching = false;
		// Pushed away from fromX. When fromX equals worldX, the push goes opposite to where he
		// faces.
		int away = fromX == worldX ? (facing == 0 ? -1 : 1) : fromX < worldX ? 1 : -1;
		knock = away * knockback;
		if (hp == 0) {
			dead = true;
			hurt = false;
			dropPending = drop > 0;
			setAction(7);
			// Set explicitly because setAction leaves actionTick alone when the action is already
			// 7.
			actionTick = 0;
		} else {
			hurt = true;
			// Stunned for at least 8 ticks.
			hurtTicks = Math.max(stun, 8);
			setAction(6);
			actionTick = 0;
			if (this instanceof Player) {
				// 30 ticks is about 750 ms at 25 ms a tick.
				invincible = 30;
			}
		}
		store();
	}

	/** Body overlap with a living foe that hurts by touch; never while invincible. */
	public boolean isTouching(Actor o) {
		return !dead && invincible == 0 && o != this && !o.dead && !o.hidden && o.touchDamage && hostile(o)
				&& Math.abs(o.worldX - worldX) < (width + o.width) >> 1 && overlapsY(o);
	}

	/** Experience this unit gives its killer. */
	public int expFor(Actor o) {
		return exp;
	}

	public void addExp(int n) {
		exp += Math.max(0, n);
		// An expToNext of 0 means no level-ups. One call can raise several levels and keeps the
		// rest of the exp.
		while (expToNext > 0 && exp >= expToNext) {
			exp -= expToNext;
			level++;
			attributePoints += 3;
			recompute();
			hp = maxHp;
			mp = maxMp;
		}
		store();
	}

	/** Spends s + a + i + t free points on strength, agility, intelligence and stamina. */
	public void addStats(int s, int a, int i, int t) {
		// All or nothing: negative amounts, or more points than are free, change nothing.
		if (stats == null || s < 0 || a < 0 || i < 0 || t < 0 || s + a + i + t > attributePoints) {
			return;
		}
		attributePoints -= s + a + i + t;
		stats[6][0] += s;
		stats[7][0] += a;
		stats[8][0] += i;
		stats[9][0] += t;
		recompute();
		store();
	}

	/** Gives the points spent on strength, agility, intelligence and stamina back as free points. */
	public void resetStats() {
		for (int r = 6; r <= 9; r++) {
			attributePoints += stats[r][0];
			stats[r][0] = 0;
		}
		recompute();
		store();
	}

	public void applyStats(int[][] s) {
		stats = s;
		recompute();
		store();
	}

	/** level (0 keeps 1), exp, free points, hp (0 = full): what the hero carries between stages. */
	public void setProgress(int newLevel, int newExp, int points, int newHp) {
		level = Math.max(1, newLevel);
		exp = newExp;
		attributePoints = points;
		recompute();
		// Zero means full hp. setHp clamps to maxHp.
		setHp(newHp > 0 ? newHp : maxHp);
	}

	/** The mp the hero carries (0 = full). */
	public void restoreMp(int n) {
		setMp(n > 0 ? n : maxMp);
	}

	/** For a foe its level (its numbers grow with it); the hero overrides it with his look. */
	public void setLook(int n) {
		look = n;
		level = Math.max(1, n);
		recompute();
		hp = maxHp;
	}

	/** Weapon item id (-1 none). */
	public void setWeapon(int itemId) {
		weapon = itemId;
		recompute();
	}

	/** Armour item id (-1 none). */
	public void setArmour(int itemId) {
		armour = itemId;
		recompute();
	}

	/** Column 4 of the item's row: the attack or defence it gives. */
	static int itemBonus(int itemId) {
		int row = GameCanvas.findItemIndex(itemId);
		return row < 0 ? 0 : Drawable.itemTable[row][4];
	}

	public void setHp(int n) {
		hp = Math.max(0, Math.min(n, maxHp));
		// Leaves action 7 only while dead is false.
		if (hp > 0 && !dead) {
			defeated = false;
			if (action == 7) {
				setAction(0);
			}
		}
		store();
	}

	public void setMp(int n) {
		mp = Math.max(0, Math.min(n, maxMp));
		store();
	}

	/** t in ms, at about 25 ms a tick. */
	public void setInvincibleTime(int t) {
		// 1000 ms gives 40 ticks.
		invincible = t / 25;
	}

	/** Skills come from the rows of stats (applyStats) and Constants.skillTable. */
	public void setSkills(int[][] s) {
	}

	/** Nothing plays the hero by itself. */
	public void setAutoPlay(boolean b) {
	}

	public void setDrop(int d) {
		drop = d;
	}

	public void setIndex(int i) {
		index = i;
	}

	/** Units have no teams: hostile() tells foes by their class. */
	public void setTeam(int t) {
	}

	/** A new stage: a fresh, living unit of the given difficulty tier. */
	public void init(int copy, int tier) {
		this.tier = Math.max(0, tier);
		dead = hurt = jumping = crouching = false;
		knock = vy = jumpState = combo = 0;
		action = 0;
		recompute();
		hp = maxHp;
		mp = maxMp;
		store();
	}

	/** Foes wait hidden until the hero comes near; others stay shown. */
	public void hide() {
		// Only BossEntity and its subclasses start hidden.
		hidden = this instanceof BossEntity;
	}

	public void remove() {
		// A removed unit is skipped by update().
		removed = hidden = true;
	}

	public void setPos(int x, int y) {
		place(x, y);
	}

	public void setPos(int x, int y, int h) {
		height = baseHeight = h;
		place(x, y);
	}

	public void setPosition(int x, int y) {
		place(x, y);
	}

	public void placeAt(int x, int y) {
		place(x, y);
	}

	public void teleport(int x, int y) {
		place(x, y);
		vy = knock = 0;
		// A teleport cancels a pending respawn.
		respawnReady = respawnPending = false;
	}

	/** The screen offset of the map: the sprite box follows it. */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		place(worldX, worldY);
	}

	public int getLeft() {
		return worldX - (width >> 1);
	}

	public int getRight() {
		return getLeft() + width;
	}

	public int getTop() {
		return worldY - height + 1;
	}

	public int getBottom() {
		return worldY;
	}

	/** Shows a hidden unit once the hero comes within 120 px; foes add their moves. */
	public void think(Actor target) {
		// The hero must be within 120 px on both axes.
		if (hidden && !dead && !removed && Math.abs(target.worldX - worldX) < 120
				&& Math.abs(target.worldY - worldY) < 120) {
			hidden = false;
		}
	}

	/** The image /sprite/unitN.png, mirrored facing left, lying when dead. */
	public void paint(Graphics g) {
		// The bit test skips two ticks of every four while invincible, so the unit blinks.
		if (hidden && !forceDraw || (invincible & 2) != 0) {
			return;
		}
		Image img = ResourceCache.get("/sprite/unit" + animId + ".png");
		// A dead body lies down, so its width and height swap.
		int w = dead ? height : width, h = dead ? width : height;
		int x = localX + offsetX - (w >> 1), y = localY + offsetY - h + 1;
		// Frames sit side by side in the strip, each width pixels wide; the frame index wraps by
		// their count.
		int n = Math.max(1, img.getWidth() / width), sw = Math.min(width, img.getWidth());
		int sh = Math.min(height, img.getHeight());
		// Transform 5 is TRANS_ROT90, 2 is TRANS_MIRROR; anchor 20 is TOP | LEFT.
		g.drawRegion(img, sprite.frame % n * sw, img.getHeight() - sh, sw, sh,
				dead ? 5 : facing == 1 ? 2 : 0, x, dead ? y : localY + offsetY - sh + 1, 20);
		if (dead) {
			return;
		}
		g.setColor(0);
		// A mark on the side the unit faces.
		g.fillRect(facing == 0 ? x + w - 5 : x + 2, y + 3, 3, 3);
		if (hurt) {
			g.setColor(0xff0000);
			g.drawRect(x, y, w - 1, h - 1);
		} else if (action >= 3 && action <= 5 && actionTick >= 3 && actionTick <= (action == 3 ? 8 : 16)) {
			int r = reach() - (width >> 1);
			g.setColor(action == 3 ? 0xffffff : 0xffe060);
			g.fillRect(action == 4 ? x - r : facing == 0 ? x + w : x - r, y + h / 3, action == 4 ? w + 2 * r : r, 3);
		}
	}
}
