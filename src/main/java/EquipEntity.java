/**
 * A heavy foe on foot (class 2 of Constants.unitKinds): slow swings that push harder.
 */
public class EquipEntity extends BossEntity {
	public EquipEntity(int id) {
		super(id);
		// This is twice PotionEntity's 28.
		coolTime = 56;
	}

	public int getKnockback() {
		// This is double the push of the base unit.
		return 2 * super.getKnockback();
	}
}
