import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
/** SKELETON */
public class Animator {
	public int frame, lastFrame;
	public void start(int a, String t, int x, int y, int w, int h, Font f, int c1, int c2) {}
	public void update() {}
	public void paint(Graphics g) {}
}
