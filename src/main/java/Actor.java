import javax.microedition.lcdui.Graphics;

/**
 * SKELETON: a unit of a stage.
 */
public class Actor {
	public int action, agility, animId, attack, attributePoints, bottom, cost, defaultExtra, defaultFrame, defense, depth,
		dodgeRate, effectType, energy, exp, expToNext, extra, facing, frame, group, height, hitRate, hp, hpRegen,
		intelligence, jumpState, kind, left, level, localX, localY, look, maxEnergy, maxHp, maxMp, mp, mpRegen,
		nextLevelExp, portraitFrame, respawnMode, slot, stamina, stepX, strength, targetX, type, value, worldX, worldY;
	public int[] cooldowns = new int[2];
	public boolean dead, defeated, effectActive, elite, forceDraw, hidden, hurt, jumping, removed, respawnPending,
		respawnReady, revived;
	public Sprite sprite = new Sprite();

	public static int typeOf(int id) { return Constants.tileInfo[id][0]; }
	public void addExp(int n) {}
	public void addStats(int s, int a, int i, int t) {}
	public void animate() {}
	public void applyStats(int[][] stats) {}
	public void attack() {}
	public boolean canHit(Actor o) { return false; }
	public void crouch() {}
	public int damageTo(Actor o) { return 0; }
	public int expFor(Actor o) { return 0; }
	public int getLeft() { return worldX; }
	public int getRight() { return worldX; }
	public int getTop() { return worldY; }
	public int getBottom() { return worldY; }
	public int getCritChance() { return 0; }
	public int getCritPercent() { return 100; }
	public int getKnockback() { return 0; }
	public int getStunTime() { return 0; }
	public void hide() {}
	public int hitChance(Actor o) { return 100; }
	public void init(int copy, int row) {}
	public boolean isTouching(Actor o) { return false; }
	public void jump() {}
	public void moveLeft() {}
	public void moveRight() {}
	public void paint(Graphics g) {}
	public void placeAt(int x, int y) {}
	public void remove() {}
	public void resetAction() {}
	public void resetInput() {}
	public void setAutoPlay(boolean b) {}
	public void setBelowFree(boolean b) {}
	public void setCenterTile(int c) {}
	public void setDrop(int d) {}
	public void setExtra(int e) {}
	public void setFeetFree(boolean b) {}
	public void setFrame(int f) {}
	public void setHeadFree(boolean b) {}
	public void setHp(int n) {}
	public void setIndex(int i) {}
	public void setInvincibleTime(int t) {}
	public void setItem(int a, int b, int c, int d) {}
	public void setLeftTile(int c) {}
	public void setLevel(int n) {}
	public void setLook(int n) {}
	public void setMp(int n) {}
	public void setOffset(int x, int y) {}
	public void setOnStep(boolean b) {}
	public void setPos(int x, int y) {}
	public void setPos(int x, int y, int h) {}
	public void setPosition(int x, int y) {}
	public void setRightTile(int c) {}
	public void setSkills(int[][] s) {}
	public void setTeam(int t) {}
	public void takeHit(int fromX, int damage, int knockback, int stun, Actor by) {}
	public void teleport(int x, int y) {}
	public void think(Actor target) {}
	public void update() {}
	public void updateTime(long t) {}
	public int useSkill(int k) { return 0; }
}
