import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {

    @Test
    public void startUpShowsThreeSplashesThenTheSoundQuestion() throws Exception {
        GameHarness game = GameHarness.start();
        game.waitFor(() -> game.state() == 1);
        game.waitFor(() -> game.state() == 2);
        game.waitFor(GameHarness.SOUND_QUESTION);
        assertEquals(1, game.num("soundOff"));
        assertNotNull(game.get("smallAnim"));
        game.stop();
    }
}
