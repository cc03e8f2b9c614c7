import javax.microedition.lcdui.Graphics;
/** SKELETON: a map effect. */
public class Effect {
	public int type;
	public Sprite sprite = new Sprite();
	public Effect(int type, int x, int y) { this.type = type; }
	public void paint(Graphics g) {}
	public void update() {}
	public void setOffset(int x, int y) {}
	public boolean intersects(Sprite s) { return false; }
}
