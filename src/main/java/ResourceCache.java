import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Images shared by the units of a stage, loaded once and dropped when the stage is unloaded.
 */
public class ResourceCache {
	private static Hashtable images = new Hashtable();

	public static Image get(String path) {
		Image image = (Image) images.get(path);
		if (image == null) {
			image = new GameUtils().loadImage(path);
			// A failed load is not kept, so a missing image is tried again on every get.
			if (image != null) {
				images.put(path, image);
			}
		}
		return image;
	}

	/**
	 * The cache is static, so images outlive a stage until this is called.
	 */
	public static void reset() {
		images.clear();
	}
}
