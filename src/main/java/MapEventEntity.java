/**
 * The town's guide beside the map (the canvas' guides[0]): he only stands and turns to face the
 * hero, whom setCenterTile gives as a facing (0 right, 1 left). The canvas gives him no terrain,
 * so update() leaves him where placeAt put him; the canvas animates him.
 */
public class MapEventEntity extends Actor {
	public MapEventEntity() {
		super(-1, 4);
	}

	public void setCenterTile(int f) {
		// Only the facing changes, and his place stays as placed.
		facing = f;
	}
}
