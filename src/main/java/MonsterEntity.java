/**
 * SKELETON
 */
public class MonsterEntity extends BossEntity {
	public MonsterEntity(int id) {
		super(id);
	}
}
