import javax.microedition.lcdui.Graphics;
/** SKELETON */
public class EffectManager {
	public int itemId, itemType, amount;
	public void clear() {}
	public void update(GameCanvas c) {}
	public EffectManager[] pickUp(Actor a) { return null; }
	public void remove(EffectManager e) {}
	public void paint(Graphics g) {}
}
