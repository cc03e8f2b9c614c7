import javax.microedition.lcdui.Graphics;
/** SKELETON */
public class Scheduler {
	public int state = 4;
	public void show(int kind, DialogAction a) {}
	public void update() {}
	public void paint(Graphics g) {}
	public void onBack() {}
	public void onDialogShown() {}
	public void onNext() {}
	public void onPrevious() {}
}
