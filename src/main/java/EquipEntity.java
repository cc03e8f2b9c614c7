/**
 * SKELETON
 */
public class EquipEntity extends BossEntity {
	public EquipEntity(int id) {
		super(id);
	}
}
