/**
 * The hero. His attributes are 5 plus the points spent, kept in rows 6 to 9 of the canvas'
 * playerStats (applyStats); rows 3 and 4 are the skills of the two HUD slots. Everything else he
 * shows (attack, defence, hp, mp, regeneration, exp to the next level) follows from them, his
 * level and his weapon and armour.
 */
public class Player extends Actor {
	public Player(int look) {
		super(-1, 0);
		speed = stepX = 3;
		setLook(look);
	}

	int spent(int row) {
		// A row missing from stats counts as 0 points spent.
		return stats != null && row < stats.length ? stats[row][0] : 0;
	}

	void recompute() {
		strength = 5 + spent(6);
		agility = 5 + spent(7);
		intelligence = 5 + spent(8);
		stamina = 5 + spent(9);
		// At level 1 with 5 strength, this is 8 + 2 + 10 = 20 plus the weapon bonus.
		attack = 8 + 2 * level + 2 * strength + itemBonus(weapon);
		defense = 2 + level + agility + itemBonus(armour);
		hitRate = 80 + agility + stamina / 2;
		dodgeRate = 3 + agility / 2;
		maxHp = 80 + 20 * level + 10 * stamina;
		maxMp = 20 + 5 * level + 5 * intelligence;
		hpRegen = 10 * stamina;
		mpRegen = 10 * intelligence;
		// Level 3 needs 50 * 9 = 450.
		expToNext = nextLevelExp = 50 * level * level;
		// Clamps hp and mp when a lower maximum leaves them above it.
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	/** His appearance, also the frame of the HUD portrait. */
	public void setLook(int n) {
		look = portraitFrame = n;
	}

	/** The hero is never taken off the field: his death ends the game instead. */
	public void remove() {
	}

	/** Falls defeated 30 ticks after dying; the energy bar runs down slowly. */
	public void update() {
		super.update();
		if (dead && actionTick > 30) {
			defeated = true;
		}
		// Energy falls 1 point every 16 ticks of actionTick.
		if (energy > 0 && (actionTick & 15) == 0) {
			energy--;
		}
	}
}
