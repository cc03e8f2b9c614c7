import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pop-up menu of the game. Mode 0 lists choices; mode 2 shows a message (the first text)
 * above its choices; mode 3 is the quantity picker: a message, a count that left and right change
 * within a range, and its choices. Each choice runs its DialogAction, which closes the menu.
 */
public class Menu {
	public boolean closed = true;
	public int mode, count, min, max;
	public int selected;
	public int tick, changed;
	public String message;
	public String[] options;
	public DialogAction[] actions;
	public GameCanvas canvas;

	public void open(int mode, int selected, String[] texts, DialogAction[] actions, GameCanvas canvas) {
		this.mode = mode;
		this.selected = selected;
		this.actions = actions;
		this.canvas = canvas;
		// Every mode but 0 takes texts[0] as the message, so texts must hold it.
		int first = mode == 0 ? 0 : 1;
		message = first == 0 ? null : texts[0];
		options = new String[texts.length - first];
		System.arraycopy(texts, first, options, 0, options.length);
		// The picker shows 0 until setRange is called after open.
		count = min = max = 0;
		closed = false;
	}

	/** The count the quantity picker starts at and the range it keeps to. */
	public void setRange(int min, int count, int max) {
		this.min = min;
		this.count = count;
		this.max = max;
	}

	public void update() {
		tick++;
	}

	public void onUp() {
		// Adding length first keeps the remainder non-negative, so up from 0 wraps to the last
		// choice. options must not be empty.
		selected = (selected + options.length - 1) % options.length;
	}

	/** The down key. */
	public void onDown() {
		selected = (selected + 1) % options.length;
	}

	/** In the picker a held key changes the count every sixth frame. */
	public void onLeft() {
		if (mode == 3) {
			change(-1);
		} else {
			onUp();
		}
	}

	public void onRight() {
		if (mode == 3) {
			change(1);
		} else {
			onDown();
		}
	}

	private void change(int step) {
		// changed starts at 0, so the first change waits until tick reaches 6.
		if (tick - changed >= 6) {
			// The count is kept within min to max.
			count = Math.max(min, Math.min(max, count + step));
			changed = tick;
		}
	}

	public void onFire() {
		choose(selected);
	}

	/** Back takes the last choice, the one that returns or cancels. */
	public void onBack() {
		// The last choice must be the one that returns or cancels.
		choose(options.length - 1);
	}

	private void choose(int index) {
		// A choice with no action simply closes the menu.
		if (actions != null && index < actions.length && actions[index] != null) {
			actions[index].execute(this, canvas);
		} else {
			closed = true;
		}
	}

	public void paint(Graphics g, Image arrow, int screenWidth, int screenHeight) {
		GameUtils utils = new GameUtils();
		int width = screenWidth - 20;
		String[] lines = message == null ? new String[0] : utils.wrapText(message, Updatable.font, width - 12);
		int rows = lines.length + options.length + (mode == 3 ? 1 : 0);
		// Each row is 20 px, plus 6 px of padding above and below. For example, 2 lines and 3
		// choices give 112.
		int height = rows * 20 + 12;
		int x = 10;
		// Subtraction binds before >>, so the box is centred.
		int y = screenHeight - height >> 1;
		// Opens the clip to the whole screen, whatever earlier drawing left.
		g.setClip(0, 0, screenWidth, screenHeight);
		utils.fillRect(g, 0x202040, x, y, width, height);
		g.setColor(0x8080c0);
		g.drawRect(x, y, width - 1, height - 1);
		int ly = y + 6;
		for (int i = 0; i < lines.length; i++, ly += 20) {
			utils.drawOutlinedString(g, Updatable.font, lines[i], 0xffffff, x + 6, ly, 20, 0);
		}
		if (mode == 3) {
			utils.drawOutlinedString(g, Updatable.font, "< " + count + " >", 0xffff00, screenWidth >> 1, ly, 17, 0);
			ly += 20;
		}
		for (int i = 0; i < options.length; i++, ly += 20) {
			utils.drawOutlinedString(g, Updatable.font, options[i], i == selected ? 0xffff00 : 0xffffff, screenWidth >> 1, ly, 17, 0);
			if (i == selected && arrow != null) {
				// The arrow sways 0 to 2 px, moving every 4 ticks. Anchor 6 is VCENTER | LEFT.
				g.drawImage(arrow, x + 8 + (tick >> 2) % 3, ly + 10, 6);
			}
		}
	}
}
