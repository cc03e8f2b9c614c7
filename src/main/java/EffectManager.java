import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Items lying on the field. The one the canvas makes with new EffectManager() is the list; each
 * item on the field is an EffectManager too: itemId, count (how many) and grade (the
 * equipment grade). update() drops an item where a unit with a pending drop has died.
 */
public class EffectManager {
	public int itemId, count, grade;
	private int x, y, offsetX, offsetY, tick;
	private Vector items;
	/** The canvas' item icons (itemIcons), by the icon column of itemTable. */
	private Image[] icons;

	public EffectManager() {
		items = new Vector();
	}

	private EffectManager(int id, int count, int x, int y) {
		itemId = id;
		this.count = count;
		this.x = x;
		this.y = y;
	}

	/**
	 * What a unit of level drops: 1 a small potion, 2 a material, 3 either; 10 (a sure drop) a
	 * material or a piece of equipment that fits the level.
	 */
	static int dropItem(int drop, int level) {
		if (drop == 3) {
			drop = 1 + Actor.rnd(2);
		}
		if (drop == 1) {
			return Actor.rnd(2);
		}
		if (drop == 10 && Actor.rnd(2) == 0) {
			// Level 1 to 3 gives 100 or 400, 4 to 6 gives 200 or 500, and 7 up gives 300 or 600,
			// since (level - 1) / 3 is capped at 2.
			return 100 * (1 + Math.min(2, (level - 1) / 3) + 3 * Actor.rnd(2));
		}
		return 6 + Actor.rnd(3);
	}

	public void update(GameCanvas c) {
		offsetX = c.tileMap.offsetX;
		offsetY = c.tileMap.offsetY;
		icons = c.itemIcons;
		tick++;
		for (int i = 0; c.actors != null && i < c.actors.length; i++) {
			Actor a = c.actors[i];
			if (a != null && a.dead && a.dropPending) {
				// Cleared before dropping, so a body that stays dead over many frames drops only
				// once.
				a.dropPending = false;
				int id = dropItem(a.drop, a.level);
				// Only ids 6 to 8 come as a stack of more than one; every other drop is a single
				// item.
				items.addElement(new EffectManager(id, id >= 6 && id <= 8 ? 1 + Actor.rnd(2) : 1, a.worldX, a.worldY));
			}
		}
	}

	/** The items the body of a living a touches; null when none. */
	public EffectManager[] pickUp(Actor a) {
		Vector found = new Vector();
		for (int i = 0; a != null && !a.dead && i < items.size(); i++) {
			EffectManager e = (EffectManager) items.elementAt(i);
			// Reach is half the body width plus 6 px to each side, and from the top of the body to
			// 10 px below the feet.
			if (Math.abs(e.x - a.worldX) < (a.width >> 1) + 6 && e.y > a.worldY - a.height && e.y - 10 <= a.worldY) {
				found.addElement(e);
			}
		}
		if (found.size() == 0) {
			return null;
		}
		EffectManager[] result = new EffectManager[found.size()];
		found.copyInto(result);
		return result;
	}

	public void remove(EffectManager e) {
		items.removeElement(e);
	}

	public void clear() {
		items.removeAllElements();
	}

	/** Each item's icon, bobbing. */
	public void paint(Graphics g) {
		// Lifts the icons 1 px for 8 ticks, then lowers them for 8.
		int bob = (tick >> 3) & 1;
		for (int i = 0; i < items.size(); i++) {
			EffectManager e = (EffectManager) items.elementAt(i);
			// An id with no table row (negative index) draws row 0's icon.
			int row = Math.max(0, GameCanvas.findItemIndex(e.itemId));
			int px = e.x + offsetX, py = e.y + offsetY - bob;
			g.drawImage(icons[Drawable.itemTable[row][5]], px, py, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
