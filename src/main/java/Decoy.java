/**
 * A townsperson (class 4 of Constants.unitKinds): stands where he is put, is never hidden and
 * never fights (he is nobody's foe).
 */
public class Decoy extends Actor {
	public Decoy(int id) {
		// Takes its animation from column 6 like foes do. It is not a BossEntity, so hostile() is
		// false.
		super(id, Constants.unitKinds[id][6]);
	}
}
