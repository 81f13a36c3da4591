/*
 * Drives the game from launch to the main menu, checking that left and right toggle soundOff on
 * the sound question and that smallAnim and introImages are null afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartupTest {

    @Test
    public void splashesSoundQuestionAndIntroLeadToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.start();
        game.waitFor(() -> game.state() == 1);
        game.waitFor(() -> game.state() == 2);
        game.waitFor(GameHarness.SOUND_QUESTION);
        assertEquals(1, game.num("soundOff"));
        // soundOff starts at 1, LEFT sets it to 0, and RIGHT sets it back to 1.
        game.press(GameHarness.LEFT);
        assertEquals(0, game.num("soundOff"));
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.num("soundOff"));
        game.press(GameHarness.CENTRE);
        game.waitFor(GameHarness.INTRO);
        // Runs three intro frames before the left soft key skips to the menu.
        game.frames(3);
        game.press(GameHarness.LEFT_SOFT);
        game.waitFor(GameHarness.MAIN_MENU);
        assertNull(game.get("smallAnim"));
        assertNull(game.get("introImages"));
        game.stop();
    }
}
