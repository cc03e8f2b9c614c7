import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
/** SKELETON */
public class Dialog {
	public boolean finished;
	public int lineIndex;
	public int[][] portraits = new int[1][2];
	public Dialog(String path, Font f, int x, int y, int w, int h, int lh) {}
	public void next() {}
	public void update() {}
	public void paint(Graphics g, int c, int o) {}
}
