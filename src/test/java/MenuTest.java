/*
 * Checks the title menu and its help, about, sound and exit screens through GameHarness. Each test
 * reaches the main menu with toMainMenu and picks an item by writing menuIndex or selectedItem,
 * then presses a key. Because press waits a frame after releasing the key, each assert that
 * follows sees that frame's result. The tests check screenState, the image each screen holds while
 * open and the state of the MIDI player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

    /**
     * Frame count of one clip in mainAnim, indexed by clip number; it bounds animTick and
     * introAnimStep below.
     */
    private static int clipLength(GameHarness game, int clip) throws Exception {
        return ((short[][][]) game.get("mainAnim"))[clip].length;
    }

    @Test
    public void mainMenuWrapsPlaysItsClipsAndOpensEachItem() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        // LEFT from item 0 wraps to item 5 and RIGHT wraps back to 0.
        game.press(GameHarness.LEFT);
        assertEquals(5, game.num("menuIndex"));
        game.press(GameHarness.RIGHT);
        assertEquals(0, game.num("menuIndex"));
        // The intro clip 0 has run to its end before the menu takes input.
        assertEquals(clipLength(game, 0), game.num("introAnimStep"));
        for (int item = 0; item < 2; item++) {
            int length = clipLength(game, item + 1);
            boolean looped = false;
            // Samples animTick 60 times half a frame apart, about 30 frames, and needs it below
            // the clip's length yet at its last frame at least once, so the clip of item+1 loops.
            for (int i = 0; i < 60; i++) {
                int tick = game.num("animTick");
                assertTrue(tick < length);
                looped |= tick == length - 1;
                Thread.sleep(GameHarness.FRAME / 2);
            }
            assertTrue(looped);
            game.press(GameHarness.RIGHT);
        }
        // Pairs of menu index and the screen that centre must open; right soft must return to the
        // main menu each time.
        int[][] opens = { { 2, GameHarness.HELP }, { 3, GameHarness.SOUND }, { 4, GameHarness.ABOUT },
                { 5, GameHarness.EXIT_CONFIRM } };
        for (int[] open : opens) {
            game.set("menuIndex", open[0]);
            game.press(GameHarness.CENTRE);
            assertEquals(open[1], game.state());
            game.press(GameHarness.RIGHT_SOFT);
            assertEquals(GameHarness.MAIN_MENU, game.state());
        }
        game.set("menuIndex", 1);
        // Key code 53, the 5 key, must open item 1 as centre does.
        game.press(53);
        assertEquals(GameHarness.LEVEL_SELECT, game.state());
        game.stop();

        // A second GameMidlet run checks that left soft on a fresh main menu opens the difficulty
        // screen.
        game = GameHarness.toMainMenu(false);
        game.press(GameHarness.LEFT_SOFT);
        assertEquals(GameHarness.DIFFICULTY, game.state());
        game.stop();
    }

    @Test
    public void helpGoesBackWhereItCameFrom() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.newGame(1);
        game.press(GameHarness.LEFT_SOFT);
        game.set("selectedItem", 1);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.HELP, game.state());
        // helpImage is held only while help is open; right soft returns to the in-game menu it
        // came from.
        assertNotNull(game.get("helpImage"));
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameHarness.GAME_MENU, game.state());
        assertNull(game.get("helpImage"));
        game.stop();
    }

    @Test
    public void aboutGoesBackWithTheRightSoftKey() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.set("menuIndex", 4);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.ABOUT, game.state());
        assertNotNull(game.get("aboutImage"));
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameHarness.MAIN_MENU, game.state());
        assertNull(game.get("aboutImage"));
        game.stop();
    }

    @Test
    public void soundQuestionAndSoundScreenStartAndStopTheMenuMusic() throws Exception {
        GameHarness game = GameHarness.toMainMenu(true);
        assertEquals(0, game.num("soundOff"));
        Player player = (Player) game.get("midiPlayer");
        assertEquals(Player.STARTED, player.getState());
        assertEquals("/bin/com/midi_menu.mid", game.get("pendingMusic"));
        game.set("menuIndex", 3);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.SOUND, game.state());
        // LEFT on the sound screen turns sound off and drops the player; key code 54, the 6 key,
        // toggles it.
        game.press(GameHarness.LEFT);
        assertEquals(1, game.num("soundOff"));
        assertNull(game.get("midiPlayer"));
        game.press(54);
        assertEquals(0, game.num("soundOff"));
        assertEquals(Player.STARTED, ((Player) game.get("midiPlayer")).getState());
        player = (Player) game.get("midiPlayer");
        // A player stopped from outside counts as playing for the toggle, which must close it and
        // clear midiPlayer.
        player.stop();
        game.press(54);
        assertEquals(Player.CLOSED, player.getState());
        assertNull(game.get("midiPlayer"));
        game.press(54);
        Player stopped = (Player) game.get("midiPlayer");
        stopped.stop();
        // With musicPending set, the game loop must close the stopped player; leaving the sound
        // screen then leaves a started one.
        game.set("musicPending", true);
        game.waitFor(() -> stopped.getState() == Player.CLOSED);
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameHarness.MAIN_MENU, game.state());
        assertEquals(Player.STARTED, ((Player) game.get("midiPlayer")).getState());
        game.stop();
    }

    @Test
    public void exitDialogNoReturnsAndYesEndsTheMidlet() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.set("menuIndex", 5);
        game.press(GameHarness.CENTRE);
        // The dialog opens on choice 0; choice 1 with centre backs out, and reopening resets it to
        // 0.
        assertEquals(0, game.num("menuChoice"));
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.num("menuChoice"));
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.MAIN_MENU, game.state());
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.EXIT_CONFIRM, game.state());
        assertEquals(0, game.num("menuChoice"));
        // Left soft ends the MIDlet: the loop stops and gameCanvas is cleared, so stop is not
        // called.
        game.press(GameHarness.LEFT_SOFT);
        game.frames(5);
        assertFalse(game.flag("running"));
        assertNull(GameHarness.get(game.midlet, "gameCanvas"));
    }
}
