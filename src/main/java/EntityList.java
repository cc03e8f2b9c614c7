import javax.microedition.lcdui.Graphics;

/**
 * The look of the hero's skills (actions 4 and 5): a ring that spreads where he stands
 * (direction 0), or a streak that flies from him to the right (1) or left (-1).
 */
public class EntityList {
	/** A little longer than a skill action, so the action always ends first. */
	static final int LIFE = Actor.SKILL_TICKS + 2;
	public boolean active;
	/** direction and the start place (map pixels, the feet) the canvas compares with the hero. */
	public int direction, x, y;
	private int age, offsetX, offsetY;

	public void start(int direction, int x, int y) {
		this.direction = direction;
		this.x = x;
		this.y = y;
		age = 0;
		active = true;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void update() {
		if (active && ++age >= LIFE) {
			active = false;
			// no place once over, so the canvas starts it again for the next skill on this spot
			x = y = -1;
		}
	}

	public void paint(Graphics g) {
		if (!active) {
			return;
		}
		// The ring or streak sits 14 px above the feet.
		int cx = x + offsetX, cy = y + offsetY - 14;
		if (direction == 0) {
			// The ring grows 2 px a tick from 10 px and is half as tall as it is wide.
			int r = 10 + age * 2;
			g.setColor(0xffe060);
			g.drawArc(cx - r, cy - r / 2, 2 * r, r, 0, 360);
			g.drawArc(cx - r + 3, cy - r / 2 + 2, 2 * r - 6, r - 4, 0, 360);
		} else {
			// The head moves 3 px a tick from 10 px out, with a 24 px streak and an 8 px core
			// trailing it.
			int head = cx + direction * (10 + age * 3);
			g.setColor(0x80e0ff);
			g.fillRect(direction > 0 ? head - 24 : head, cy - 3, 24, 6);
			g.setColor(0xffffff);
			g.fillRect(direction > 0 ? head - 8 : head, cy - 1, 8, 2);
		}
	}
}
