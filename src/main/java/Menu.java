import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/** SKELETON */
public class Menu {
	public boolean closed = true;
	public int count, mode;
	public void open(int mode, int l, String[] t, DialogAction[] a, GameCanvas c) {}
	public void setRange(int a, int b, int c) {}
	public void update() {}
	public void paint(Graphics g, Image i, int w, int h) {}
	public void onUp() {}
	public void onLeftSoft() {}
	public void onLeft() {}
	public void onRight() {}
	public void onFire() {}
	public void onBack() {}
}
