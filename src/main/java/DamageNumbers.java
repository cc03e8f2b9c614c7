import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's combo counter: each hit adds one, and the count goes back to 0 when no hit comes
 * within the window. "N连击" shows at the right of the screen for a while after each hit, from a
 * strip of ten digits and the hit image.
 */
public class DamageNumbers {
	public int count;
	private int showTicks, shown, screenWidth, window;
	private long lastHit;

	/** showTicks: ticks the count stays on screen after a hit; window: ms until the combo ends. */
	public DamageNumbers(int showTicks, int screenWidth, int window) {
		this.showTicks = showTicks;
		this.screenWidth = screenWidth;
		this.window = window;
	}

	/** The images come with each paint. */
	public void setImages(Image digits, Image hit) {
	}

	public void addHit() {
		count++;
		shown = showTicks;
		// The combo window is timed by the wall clock in ms, not by frames.
		lastHit = System.currentTimeMillis();
	}

	public void update() {
		if (shown > 0) {
			shown--;
		}
		if (count > 0 && System.currentTimeMillis() - lastHit > window) {
			count = 0;
		}
	}

	public void paint(Graphics g, Image digitImage, Image hitImage) {
		// The count shows only from 2 hits on.
		if (count < 2 || shown == 0) {
			return;
		}
		int x = screenWidth - 4, y = 30;
		g.drawImage(hitImage, x, y, Graphics.TOP | Graphics.RIGHT);
		x -= hitImage.getWidth();
		// The strip holds ten digits of equal width.
		int w = digitImage.getWidth() / 10;
		// Digits are drawn right to left, lowest first: 12 draws 2, then 1.
		for (int n = count; n > 0; n /= 10) {
			x -= w;
			g.drawRegion(digitImage, n % 10 * w, 0, w, digitImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
