import javax.microedition.lcdui.Graphics;

/**
 * A map effect from a map entry of kind 0 (a portal: touching it opens the area menu) or 1 (a
 * decoration), 16x32 pixels standing on the bottom of its tile. Drawn from /sprite/effectN.png.
 */
public class Effect {
	public int type;
	public Sprite sprite = new Sprite();
	private int x, y, tick;

	/** x the centre, y the bottom of its tile, in map pixels. */
	public Effect(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
		sprite.width = 16;
		sprite.height = 32;
		setOffset(0, 0);
	}

	public void setOffset(int ox, int oy) {
		// x is the centre, so the left edge is 8 px less.
		sprite.x = x - 8 + ox;
		sprite.y = y - 32 + oy;
	}

	public void update() {
		tick++;
		// Frames 0..3 change every 4 ticks and loop every 16.
		sprite.frame = (tick >> 2) & 3;
	}

	public boolean intersects(Sprite s) {
		return sprite.intersects(s);
	}

	public void paint(Graphics g) {
		g.drawImage(ResourceCache.get("/sprite/effect" + type + ".png"), sprite.x, sprite.y, Graphics.TOP | Graphics.LEFT);
		if (type == 0) {
			int i = sprite.frame * 2;
			g.setColor(0xe0c0ff);
			// The ring narrows with the frame: frame 3 gives a 4x8 ring inset 6 and 12 px.
			g.drawArc(sprite.x + i, sprite.y + 2 * i, 16 - 2 * i, 32 - 4 * i, 0, 360);
		}
	}
}
