import javax.microedition.lcdui.Graphics;

/**
 * The yes-or-no prompt over the game: show opens it with its question and what yes does; up and
 * down move between 是 and 否, the left soft key takes the choice, the right soft key says no.
 * State 4 is hidden.
 */
public class Scheduler {
	/**
	 * Only kind 5 has a question, and show's kind indexes this array.
	 */
	public static final String[] QUESTIONS = { "", "", "", "", "", "是否复活?" };
	public int state = 4;
	public int kind;
	public int choice;
	public DialogAction action;

	public void show(int kind, DialogAction action) {
		this.kind = kind;
		this.action = action;
		choice = 0;
		state = 0;
	}

	/** Counts the frames it has been open. */
	public void update() {
		// The state runs 0 to 3 while open and never reaches 4, the hidden state, on its own.
		state = Math.min(state + 1, 3);
	}

	public void onPrevious() {
		choice = 0;
	}

	public void onNext() {
		choice = 1;
	}

	public void onConfirm() {
		state = 4;
		// Only 是 runs the action, and it gets no menu or canvas.
		if (choice == 0 && action != null) {
			action.execute(null, null);
		}
	}

	public void onCancel() {
		state = 4;
	}

	public void paint(Graphics g) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		GameUtils utils = new GameUtils();
		// The clip size stands for the screen, so the clip must be the whole screen.
		utils.fillRect(g, 0x202040, 10, (height >> 1) - 30, width - 20, 60);
		utils.drawOutlinedString(g, Updatable.font, QUESTIONS[kind], 0xffffff, width >> 1, (height >> 1) - 24, 17, 0);
		utils.drawOutlinedString(g, Updatable.font, "是", choice == 0 ? 0xffff00 : 0xffffff, 20, (height >> 1) + 6, 20, 0);
		// Anchor 24 is TOP | RIGHT, and 否 keeps 20 px from the right edge.
		utils.drawOutlinedString(g, Updatable.font, "否", choice == 1 ? 0xffff00 : 0xffffff, width - 20, (height >> 1) + 6, 24, 0);
	}
}
