import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/** SKELETON */
public class HudFlash {
	public void show(int kind, int value, Actor on) {}
	public void update() {}
	public void paint(Graphics g, Image[] icons, int offsetX, int offsetY) {}
}
