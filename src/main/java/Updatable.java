import javax.microedition.lcdui.Font;

/**
 * What every part that is updated and drawn each frame shares: the one font of the game.
 */
public interface Updatable {
	/**
	 * There is one small system font, and HudFlash stacks its texts by this font's height.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
