import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading of images and text from the jar, and the drawing and random helpers of the game.
 */
public class GameUtils {
	private static Random random = new Random();

	/** The image at path, or null when it is missing or unreadable. */
	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** The UTF-8 text at path, or null when it is missing. */
	public String loadText(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			byte[] data = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n;
			// Stops at end of stream, where read returns -1.
			while ((n = in.read(data)) > 0) {
				out.write(data, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** A whole number from min to max, both included. */
	public int randomInt(int min, int max) {
		// An empty or reversed range gives min.
		if (max <= min) {
			return min;
		}
		// The >>> 1 clears the sign bit so the remainder is never negative. For example, min 2 and
		// max 4 give 2 + (0..2).
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	public int randomRange(int min, int max) {
		return randomInt(min, max);
	}

	/** value scaled from a screen of reference pixels to one of size pixels. */
	public int computeMargin(int size, int value, int reference) {
		// The result truncates. For example, size 240, value 10 and reference 176 give 2400 / 176
		// = 13.
		return value * size / reference;
	}

	/**
	 * Splits text at '|' into lines and breaks each line that is wider than width; an empty part
	 * gives an empty line.
	 */
	public String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				end = text.length();
			}
			String part = text.substring(start, end);
			if (part.length() == 0) {
				lines.addElement("");
			}
			while (part.length() > 0) {
				int n = part.length();
				// n never drops below 1, so a single character wider than width still takes a line
				// and the loop ends.
				while (n > 1 && font.stringWidth(part.substring(0, n)) > width) {
					n--;
				}
				lines.addElement(part.substring(0, n));
				part = part.substring(n);
			}
			// Skips the '|'. A trailing '|' adds no empty line, while "a||b" gives "a", "" and
			// "b".
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		g.setColor(color);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (image != null) {
			g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	public void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		drawRegion(g, image, sx, sy, w, h, transform, x, y, anchor);
	}

	/** Draws square frame number frame of a strip of frames as high as the image. */
	public void drawFrame(Graphics g, Image image, int frame, int x, int y) {
		if (image != null) {
			int size = image.getHeight();
			// Frames are squares as wide as the image is high. A strip 64 wide and 16 high holds
			// 4, and frame 5 draws frame 1.
			int frames = image.getWidth() / size;
			if (frames > 0) {
				// Anchor 20 is TOP | LEFT.
				g.drawRegion(image, (frame % frames) * size, 0, size, size, 0, x, y, 20);
			}
		}
	}

	public void drawString(Graphics g, Font font, String text, int color, int x, int y, int anchor) {
		if (text != null) {
			g.setFont(font);
			g.setColor(color);
			g.drawString(text, x, y, anchor);
		}
	}

	public void drawString(Graphics g, Font font, String text, int color, int x, int y, int anchor, int outline) {
		drawOutlinedString(g, font, text, color, x, y, anchor, outline);
	}

	/** Text in color with a one pixel outline in outline. */
	public void drawOutlinedString(Graphics g, Font font, String text, int color, int x, int y, int anchor, int outline) {
		if (text == null) {
			return;
		}
		g.setFont(font);
		g.setColor(outline);
		// The four outline copies are drawn first so the main text lands on top of them.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public void drawOutlinedText(Graphics g, String text, int color, int x, int y, int anchor, int outline) {
		drawOutlinedString(g, Updatable.font, text, color, x, y, anchor, outline);
	}

	public void drawText(Graphics g, Font font, String text, int color, int x, int y, int anchor) {
		drawString(g, font, text, color, x, y, anchor);
	}

	public void drawText(Graphics g, Font font, String text, int color, int x, int y, int anchor, int outline) {
		drawOutlinedString(g, font, text, color, x, y, anchor, outline);
	}

	/** A frame of the loading screen with a marker that turns with angle (degrees). */
	public void drawLoadingFrame(Graphics g, int x, int y, int w, int h, int angle, int sx, int sy, int color) {
		// color serves as both red and green, and blue is always full.
		g.setColor(color, color, 255);
		g.drawRect(x, y, w, h);
		int cx = x + w / 2;
		int cy = y + h / 2;
		int r = Math.min(w, h) / 4;
		// The marker circles at a quarter of the smaller side from the centre, shifted by sx and
		// sy.
		int dx = (int) (r * Math.cos(Math.toRadians(angle)));
		int dy = (int) (r * Math.sin(Math.toRadians(angle)));
		g.fillArc(cx + dx - 4 + sx, cy + dy - 4 + sy, 8, 8, 0, 360);
	}
}
