/**
 * Declared by a field of GameCanvas that nothing uses yet.
 */
public class SceneState {
}
