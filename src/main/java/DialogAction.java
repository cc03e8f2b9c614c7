/**
 * What a choice of a menu or a finished dialog does.
 */
public interface DialogAction {
	/**
	 * Receives the menu it came from and the canvas.
	 */
	void execute(Menu menu, GameCanvas canvas);
}
