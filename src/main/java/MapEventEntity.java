/**
 * SKELETON
 */
public class MapEventEntity extends Actor {
}
