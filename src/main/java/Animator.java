/*
 * Drops a results-screen word into place: start() resets the frame count, update() advances it
 * once a frame up to lastFrame, and paint() draws the word 4 px above y for each frame still to
 * go.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A grade word of the results screen: it drops in from above over lastFrame frames and stays.
 */
public class Animator {
	public int frame, lastFrame;
	public int x, y, screenWidth, screenHeight;
	public String text;
	public Font font;
	public int color, outline;

	public void start(int speed, String text, int x, int y, int screenWidth, int screenHeight, Font font, int color, int outline) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.font = font;
		this.color = color;
		this.outline = outline;
		frame = 0;
		lastFrame = 8 * speed;
	}

	public void update() {
		if (frame < lastFrame) {
			frame++;
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// With speed 2, lastFrame is 16, so the word starts 64 px above y and lands on it; anchor
		// 17 (top, horizontal centre) centres it on x.
		new GameUtils().drawOutlinedString(g, font, text, color, x, y - (lastFrame - frame) * 4, 17, outline);
	}
}
