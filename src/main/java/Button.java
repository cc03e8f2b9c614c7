import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/** SKELETON */
public class Button {
	public int x, y, width, height, targetY, targetWidth, targetHeight, paddingX, paddingY, rowHeight, textY, textHeight, optionIndex;
	public String[] options;
	public boolean selected;
	public Button(Image i, Font f, int w, int h, int sw, int sh) {}
	public void setText(String t, int x, int y, int m) {}
	public void setBounds(int x, int y, int w, int h) {}
	public void setSelected(boolean s) {}
	public void scrollUp() {}
	public void scrollDown() {}
	public void update() {}
	public void paint(Graphics g) {}
}
