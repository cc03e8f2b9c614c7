import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A story dialog read from a text file, one speech a line: the portrait number, the side it
 * stands on (0 left, 1 right) and the words. The words appear a few characters a frame; next()
 * shows them whole, or goes to the next speech, and finishes after the last.
 */
public class Dialog {
	public Font font;
	public int x, y, width, height, lineHeight;
	public String[] texts;
	public int[][] portraits;
	public int lineIndex;
	public int shown;
	public boolean finished;

	public Dialog(String path, Font font, int x, int y, int width, int height, int lineHeight) {
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.lineHeight = lineHeight;
		String text = new GameUtils().loadText(path);
		Vector speeches = new Vector();
		int start = 0;
		// A null text yields no speeches.
		while (text != null && start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// trim also removes a '\r' before the '\n'.
			String line = text.substring(start, end).trim();
			int first = line.indexOf(' ');
			int second = line.indexOf(' ', first + 1);
			// Lines without a number, a space, a side and a second space are skipped, empty ones
			// included.
			if (first > 0 && second > first) {
				speeches.addElement(line);
			}
			start = end + 1;
		}
		// Always at least one entry, so texts[lineIndex] exists. With no speech the dialog is
		// finished at once and holds "".
		texts = new String[Math.max(1, speeches.size())];
		portraits = new int[texts.length][2];
		texts[0] = "";
		finished = speeches.size() == 0;
		for (int i = 0; i < speeches.size(); i++) {
			String line = (String) speeches.elementAt(i);
			int first = line.indexOf(' ');
			int second = line.indexOf(' ', first + 1);
			// A portrait or side that is not a number makes parseInt throw NumberFormatException.
			portraits[i][0] = Integer.parseInt(line.substring(0, first));
			portraits[i][1] = Integer.parseInt(line.substring(first + 1, second));
			texts[i] = line.substring(second + 1);
		}
	}

	public void update() {
		// One character more each frame.
		if (shown < texts[lineIndex].length()) {
			shown++;
		}
	}

	public void next() {
		if (shown < texts[lineIndex].length()) {
			shown = texts[lineIndex].length();
		} else if (lineIndex < texts.length - 1) {
			lineIndex++;
			shown = 0;
		} else {
			finished = true;
		}
	}

	public void paint(Graphics g, int color, int outline) {
		String[] lines = new GameUtils().wrapText(texts[lineIndex].substring(0, shown), font, width);
		// Only the last lines that fit are drawn. Height 60 with lineHeight 20 shows 3.
		int first = Math.max(0, lines.length - Math.max(1, height / lineHeight));
		g.setClip(x, y, width, height);
		for (int i = first; i < lines.length; i++) {
			new GameUtils().drawOutlinedString(g, font, lines[i], color, x, y + (i - first) * lineHeight, 20, outline);
		}
	}
}
