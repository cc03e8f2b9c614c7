/**
 * A quick foe on foot (class 1 of Constants.unitKinds): it swings more often than the others.
 */
public class PotionEntity extends BossEntity {
	public PotionEntity(int id) {
		super(id);
		// This is half EquipEntity's 56.
		coolTime = 28;
	}
}
