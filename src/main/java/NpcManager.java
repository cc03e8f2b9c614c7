/**
 * Declared by a field of GameCanvas that nothing uses.
 */
public class NpcManager {
}
