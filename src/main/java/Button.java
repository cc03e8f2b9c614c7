import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel or button of the menus: it slides and grows from where setText puts it to the bounds
 * setBounds gives, then shows its text. Mode 0 is a label whose lines are centred; mode -1 a text
 * panel whose lines are wrapped to its width and can be scrolled.
 */
public class Button {
	public Image image;
	public Font font;
	public int screenWidth, screenHeight;
	public int x, y, width, height;
	public int targetX, targetY, targetWidth, targetHeight;
	public int paddingX = 4, paddingY = 2, rowHeight;
	public int textY, textHeight;
	public int mode;
	public String text;
	public String[] lines = new String[0];
	public int scroll;
	public boolean selected;
	public String[] options;
	public int optionIndex;

	public Button(Image image, Font font, int width, int rowHeight, int screenWidth, int screenHeight) {
		this.image = image;
		this.font = font;
		this.width = targetWidth = width;
		this.rowHeight = rowHeight;
		// One row plus top and bottom padding.
		this.height = targetHeight = rowHeight + (paddingY << 1);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/** Sets the text and the place the button starts from. */
	public void setText(String text, int x, int y, int mode) {
		this.text = text == null ? "" : text;
		this.mode = mode;
		this.x = targetX = x;
		this.y = targetY = y;
		scroll = 0;
		if (mode == 0) {
			// A label wraps to its width or the screen width less 20, whichever is larger.
			wrap(Math.max(width, screenWidth - 20) - (paddingX << 1));
			height = targetHeight = lines.length * rowHeight + (paddingY << 1);
		}
		textY = y + paddingY;
		textHeight = lines.length * rowHeight;
	}

	/** The bounds the button moves and grows to. */
	public void setBounds(int x, int y, int width, int height) {
		targetX = x;
		targetY = y;
		targetWidth = width;
		targetHeight = height;
		// A text panel wraps to its target width only once the bounds are set.
		if (mode != 0) {
			wrap(width - (paddingX << 1));
		}
		textY = y + paddingY;
		textHeight = lines.length * rowHeight;
	}

	private void wrap(int textWidth) {
		// At least one wide character's width, so each line can hold a character.
		lines = new GameUtils().wrapText(text, font, Math.max(textWidth, font.charWidth('国')));
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void scrollUp() {
		scroll = Math.max(0, scroll - rowHeight);
	}

	public void scrollDown() {
		// The most scroll is the text height minus the inner height. 10 rows of 12 px in a 60 px
		// inner box give 60; short text gives 0.
		scroll = Math.max(0, Math.min(scroll + rowHeight, textHeight - (targetHeight - (paddingY << 1))));
	}

	/** Covers a third of the way to the bounds each frame, at least one pixel. */
	public void update() {
		x = approach(x, targetX);
		y = approach(y, targetY);
		width = approach(width, targetWidth);
		height = approach(height, targetHeight);
	}

	private int approach(int value, int target) {
		// From 0 to 100: 33, 55, 70, 80, ... with the last pixels one at a time.
		int step = (target - value) / 3;
		if (step == 0 && value != target) {
			step = target > value ? 1 : -1;
		}
		return value + step;
	}

	public void paint(Graphics g) {
		g.setClip(x, y, width, height);
		if (image != null) {
			// Tiles the image over the box.
			for (int ix = x; ix < x + width; ix += image.getWidth()) {
				for (int iy = y; iy < y + height; iy += image.getHeight()) {
					g.drawImage(image, ix, iy, 20);
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(selected ? 0xffff00 : 0x8080c0);
		g.drawRect(x, y, width - 1, height - 1);
		// The text waits until the box reaches its bounds.
		if (width != targetWidth || height != targetHeight) {
			return;
		}
		g.setClip(x + paddingX, y + paddingY, width - (paddingX << 1), height - (paddingY << 1));
		GameUtils utils = new GameUtils();
		for (int i = 0; i < lines.length; i++) {
			// Centres the font in its row; scroll shifts the rows up.
			int ly = y + paddingY + i * rowHeight - scroll + (rowHeight - font.getHeight() >> 1);
			if (mode == 0) {
				utils.drawOutlinedString(g, font, lines[i], 0xffffff, x + (width >> 1), ly, 17, 0);
			} else {
				utils.drawOutlinedString(g, font, lines[i], 0xffffff, x + paddingX, ly, 20, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
