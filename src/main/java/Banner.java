import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/** SKELETON */
public class Banner {
	public int actorIndex;
	public boolean closed = true;
	public void setup(int x, int y, int w, int h, int sw, int sh, int t) {}
	public void setText(String a, String b) {}
	public void show(Actor a, Image i) {}
	public void hide() {}
	public void paint(Graphics g) {}
}
