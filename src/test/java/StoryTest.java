/*
 * Starts the game and checks the story: the first page scrolls in, each left soft key moves on to
 * the next page, and after page 2 the title menu comes with its background image.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
	@Test
	public void theStoryPagesScrollAndTheLeftSoftKeySkipsEachToTheTitleMenu() {
		final GameCanvas canvas = GameRunner.start();
		GameRunner.waitFor("the story", new GameRunner.Condition() {
			public boolean holds() {
				// Waits until the text has scrolled into the screen, not just until the story
				// state begins.
				return canvas.inGame && canvas.state == 4 && canvas.scrollOffset2 < canvas.screenHeight;
			}
		}, 20000);
		assertEquals("15年前", canvas.storyLines[0]);
		for (int page = 1; page <= 2; page++) {
			final int next = page;
			GameRunner.press(GameRunner.LEFT_SOFT);
			GameRunner.waitFor("story page " + page, new GameRunner.Condition() {
				public boolean holds() {
					// A page counts as shown only once its image and lines are loaded as well.
					return canvas.storyPage == next && canvas.cgImage != null && canvas.storyLines != null;
				}
			}, 5000);
		}
		GameRunner.press(GameRunner.LEFT_SOFT);
		GameRunner.waitFor("the title menu", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 2;
			}
		}, 5000);
		assertNotNull(canvas.menuBackImage);
	}
}
