import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The short words and numbers that rise over units: damage, critical hits, misses, level up,
 * experience, and the hero's notices (bag full, no mana, cooling down, item found).
 */
public class HudFlash {
	static final int LIFE = 20;
	private static final GameUtils utils = new GameUtils();
	/** Each: Object[] {String text, int[] {x, y (map pixels), age, colour}}. */
	private Vector items = new Vector();

	/**
	 * kind 1 critical (value the damage), 2 damage, -1 miss, -2 level up, -3 exp + value, -5 bag
	 * full, -6 no mana, -8 skill cooling down, -9 item value found.
	 */
	public void show(int kind, int value, Actor on) {
		String text;
		int colour = 0xffffff;
		switch (kind) {
		case 1:
			text = "暴击 " + value;
			colour = 0xffff00;
			break;
		case 2:
			text = "" + value;
			// Damage to the hero shows red, and damage to anything else white.
			colour = on instanceof Player ? 0xff4040 : 0xffffff;
			break;
		case -1:
			text = "MISS";
			colour = 0xc0c0c0;
			break;
		case -2:
			text = "升级";
			colour = 0x40ff40;
			break;
		case -3:
			text = "经验+" + value;
			colour = 0x40c0ff;
			break;
		case -5:
			text = "包裹已满";
			break;
		case -6:
			text = "魔法不足";
			colour = 0x8080ff;
			break;
		case -8:
			text = "技能冷却中";
			break;
		case -9:
			int row = GameCanvas.findItemIndex(value);
			// An unknown id shows "获得" alone.
			text = "获得" + (row < 0 ? "" : Drawable.itemNames[row]);
			colour = 0xffe080;
			break;
		default:
			// Any other kind shows nothing.
			return;
		}
		// The text starts 2 px above the head.
		int y = on.worldY - on.height - 2;
		for (int i = 0; i < items.size(); i++) {
			int[] v = (int[]) ((Object[]) items.elementAt(i))[1];
			// A text added this same tick at the same x and at or above y pushes the new one a
			// font line higher, so hits in one frame stack instead of overlapping.
			if (v[2] == 0 && v[0] == on.worldX && v[1] <= y) {
				y = v[1] - Updatable.font.getHeight();
			}
		}
		items.addElement(new Object[] { text, new int[] { on.worldX, y, 0, colour } });
	}

	public void update() {
		// This walks backwards so that removing an entry skips none.
		for (int i = items.size() - 1; i >= 0; i--) {
			int[] v = (int[]) ((Object[]) items.elementAt(i))[1];
			// A text rises 1 px a tick and is gone after LIFE (20) ticks.
			v[1]--;
			if (++v[2] >= LIFE) {
				items.removeElementAt(i);
			}
		}
	}

	/** Drawn with Updatable.font at their map place moved by the offset; icons are not used. */
	public void paint(Graphics g, Image[] icons, int offsetX, int offsetY) {
		for (int i = 0; i < items.size(); i++) {
			Object[] e = (Object[]) items.elementAt(i);
			int[] v = (int[]) e[1];
			utils.drawOutlinedString(g, Updatable.font, (String) e[0], v[3], v[0] + offsetX, v[1] + offsetY,
					Graphics.BOTTOM | Graphics.HCENTER, 0);
		}
	}
}
