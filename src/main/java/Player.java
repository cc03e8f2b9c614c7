/**
 * SKELETON
 */
public class Player extends Actor {
	public Player(int id) {
	}
}
