import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it makes the game canvas once and shows it.
 */
public class AppMIDlet extends MIDlet {
	public GameCanvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again after a pause. The canvas is made only once, so the game state is
		// kept.
		if (canvas == null) {
			canvas = new GameCanvas(this, Display.getDisplay(this));
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
