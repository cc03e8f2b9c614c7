import javax.microedition.lcdui.Graphics;
/** SKELETON */
public class EntityList {
	public boolean active;
	public int direction, x, y;
	public void start(int d, int x, int y) {}
	public void setOffset(int x, int y) {}
	public void update() {}
	public void paint(Graphics g) {}
}
