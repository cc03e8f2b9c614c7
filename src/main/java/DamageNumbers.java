import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/** SKELETON */
public class DamageNumbers {
	public int count;
	public DamageNumbers(int a, int w, int b) {}
	public void addHit() {}
	public void update() {}
	public void setImages(Image a, Image b) {}
	public void paint(Graphics g, Image a, Image b) {}
}
