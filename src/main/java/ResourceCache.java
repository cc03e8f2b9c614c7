/**
 * Images shared by the units of a stage, loaded once and dropped when the stage is unloaded.
 */
public class ResourceCache {
	private static java.util.Hashtable images = new java.util.Hashtable();

	public static javax.microedition.lcdui.Image get(String path) {
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) images.get(path);
		if (image == null) {
			image = new GameUtils().loadImage(path);
			if (image != null) {
				images.put(path, image);
			}
		}
		return image;
	}

	public static void reset() {
		images.clear();
	}
}
