/**
 * The box of a unit or map effect on the screen (x, y its top left) and its animation frame.
 */
public class Sprite {
	public int x, y, width, height, frame;

	public int left() {
		return x;
	}

	public int right() {
		return x + width;
	}

	public int top() {
		return y;
	}

	public int bottom() {
		return y + height;
	}

	public int getFrame() {
		return frame;
	}

	public boolean intersects(Sprite o) {
		// The comparison is strict, so boxes that only share an edge do not intersect, and right
		// and bottom lie just outside.
		return x < o.x + o.width && o.x < x + width && y < o.y + o.height && o.y < y + height;
	}
}
