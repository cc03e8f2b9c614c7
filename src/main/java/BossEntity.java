/**
 * SKELETON
 */
public class BossEntity extends Actor {
	public BossEntity(int id) {
	}
}
