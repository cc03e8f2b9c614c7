/**
 * SKELETON
 */
public class PotionEntity extends BossEntity {
	public PotionEntity(int id) {
		super(id);
	}
}
