import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The boss's health bar: opened by show() for one unit (growing to its width over some ticks),
 * it draws that unit's hp over its maxHp until hide().
 */
public class Banner {
	public int actorIndex = -1;
	public boolean closed = true;
	private int x, y, width, height, openTicks, tick;
	private Actor actor;
	private Image image;

	/** The bar's box; it grows open over ticks ticks (sw, sh the screen, not needed). */
	public void setup(int x, int y, int w, int h, int sw, int sh, int ticks) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		openTicks = Math.max(1, ticks);
	}

	/** Called with null, null when a stage is unloaded: the bar closes. */
	public void setText(String title, String text) {
		hide();
	}

	public void show(Actor a, Image img) {
		if (closed || actor != a) {
			// Opening restarts only when the bar was closed or shows another unit.
			tick = 0;
		}
		actor = a;
		actorIndex = a.index;
		image = img;
		closed = false;
	}

	public void hide() {
		closed = true;
		actor = null;
	}

	public void paint(Graphics g) {
		if (closed || actor == null) {
			return;
		}
		if (tick < openTicks) {
			tick++;
		}
		// tick advances in paint, so the bar opens by paint calls. Width 100 over 10 ticks grows
		// 10 px a paint.
		int w = width * tick / openTicks;
		g.setColor(0x200000);
		g.fillRect(x, y, w, height);
		g.setColor(0xe02020);
		// Math.max(1, ...) keeps a maxHp of 0 from dividing by zero.
		g.fillRect(x + 1, y + 1, (w - 2) * actor.hp / Math.max(1, actor.maxHp), height - 2);
		g.setColor(0xc0a040);
		g.drawRect(x, y, w, height);
		g.drawImage(image, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
	}
}
