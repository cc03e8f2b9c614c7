/**
 * SKELETON
 */
public class Decoy extends Actor {
	public Decoy(int id) {
	}
}
