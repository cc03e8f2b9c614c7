/**
 * SKELETON: the box and frame of a unit or map effect on the screen.
 */
public class Sprite {
	public int x, y, width, height, frame;
	public int left() { return x; }
	public int right() { return x + width; }
	public int top() { return y; }
	public int bottom() { return y + height; }
	public int getFrame() { return frame; }
	public boolean intersects(Sprite o) { return false; }
}
