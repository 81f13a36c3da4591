/*
 * Drives GameMidlet through GameHarness to check that levels load, exits save and move on, story
 * screens show, and moving actors and the scrolling camera behave. Each test starts GameMidlet
 * afresh with toMainMenu and reaches a level by newGame or playLevel. It then sets the scene
 * inside arrange, which pauses the game for a few frames so that the loop does not act on half-set
 * fields. After that it waits on game fields rather than fixed delays, and it ends with stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class LevelsTest {

    @Test
    public void everyLevelLoadsAndRunsWithEveryEnemyKind() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        Set<Integer> kinds = new HashSet<Integer>();
        // Starts levels 0 to 8 in turn and records the kind of every actor present just after each
        // start; the frameCounter check shows that the loop ran during the ten frames.
        for (int level = 0; level < 9; level++) {
            game.playLevel(level);
            int frame = game.num("frameCounter");
            game.frames(10);
            assertTrue(game.num("frameCounter") > frame);
            for (Object actor : (Vector<?>) game.get("actors")) {
                kinds.add(GameHarness.num(actor, "kind"));
            }
            // Leaves through the in-game menu: left soft opens it, item 3 asks to go back, and two
            // centre presses confirm and land on the main menu that the next playLevel needs.
            game.press(GameHarness.LEFT_SOFT);
            game.set("selectedItem", 3);
            game.press(GameHarness.CENTRE);
            game.press(GameHarness.CENTRE);
            game.waitFor(GameHarness.MAIN_MENU);
        }
        // Every listed kind must turn up in at least one level; extra kinds do not fail the test.
        assertTrue(kinds.containsAll(Arrays.asList(3, 8, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                27, 34, 37, 38, 41, 42)));
        game.stop();
    }

    @Test
    public void anOpenExitSavesAndLoadsTheNextLevel() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        // Stores a save with six unlocked levels, then zeroes unlockedLevels in memory, so the 6
        // that loadSave must later return can only come from the record store.
        game.arrange(() -> {
            game.set("level", 5);
            game.set("unlockedLevels", 6);
            game.call("saveProgress");
            game.set("unlockedLevels", 0);
        });
        game.newGame(1);
        game.set("coins", 7);
        game.placeHero(13, 32);
        // Key code 51 is the MIDP 3 key; it must lift the hero from row 13 to row 11, where he
        // comes to rest before walking right into the exit.
        game.press(51);
        game.waitFor(() -> game.hero("posY") == 11 && game.hero("state") == 0);
        game.hold(GameHarness.RIGHT, () -> game.state() == GameHarness.LOADING);
        // The level is already 1 when the loading screen appears.
        assertEquals(1, game.num("level"));
        int coins = game.num("coins");
        game.enterPlay();
        // A width of 40 shows that level 1's map has replaced level 0's.
        assertEquals(40, game.num("mapWidth"));
        // Scrambles level, coins and difficulty so that the asserts below pass only if loadSave
        // read the save made at the exit.
        game.arrange(() -> {
            game.set("level", 0);
            game.set("coins", 0);
            game.set("difficulty", 0);
            game.call("loadSave");
        });
        assertEquals(1, game.num("level"));
        assertEquals(coins, game.num("coins"));
        assertEquals(1, game.num("difficulty"));
        assertEquals(6, game.num("unlockedLevels"));
        game.stop();
    }

    @Test
    public void storyImagesShowAtTheirCellsOnce() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.newGame(1);
        game.placeHero(13, 8);
        game.press(GameHarness.UP);
        game.waitFor(GameHarness.STORY_IMAGE);
        assertNotNull(game.get("transitionImage"));
        // The cell's collected flag must already be set by the time its image shows.
        assertTrue(((boolean[]) game.get("collected"))[1]);
        // No key is pressed: the image must give way to play by itself and drop transitionImage.
        game.waitFor(GameHarness.PLAY);
        assertNull(game.get("transitionImage"));
        game.stop();
    }

    @Test
    public void levelOneScrollsAndItsLeftEdgeKills() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(1);
        assertTrue(game.flag("followCamera"));
        int camera = game.num("cameraX");
        // With no input the camera still moves right, so the left edge reaches the idle hero on
        // each life until the game is over.
        game.frames(5);
        assertTrue(game.num("cameraX") > camera);
        game.waitFor(GameHarness.GAME_OVER);
        assertEquals(0, game.num("lives"));
        game.stop();
    }

    @Test
    public void levelOneBossLeadsThroughItsStoryToLevelTwo() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(1);
        Object boss = game.actor(11);
        // Damage of 1000 is far above the boss's health, so one call kills it while the game is
        // held still.
        game.arrange(() -> {
            GameHarness.set(game.hero(), "posX", 10);
            GameHarness.call(boss, "damage", 1000);
        });
        game.waitFor(GameHarness.STORY);
        assertNotNull(game.get("transitionImage"));
        game.press(GameHarness.LEFT_SOFT);
        game.waitFor(GameHarness.LOADING);
        assertEquals(2, game.num("level"));
        game.enterPlay();
        assertEquals(50, game.num("mapHeight"));
        game.stop();
    }

    @Test
    public void liftsAndMoversTravelTheirRangesOnLevelTwo() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(2);
        Object lift = game.actor(12);
        // Puts the hero, at row 47, one row above the lift at row 48; with facing 2 the lift
        // rises, and it must be at row 40 when the hero reaches row 39.
        game.arrange(() -> {
            GameHarness.set(lift, "posY", 48);
            GameHarness.set(lift, "facing", 2);
            GameHarness.set(game.hero(), "posY", 47);
            GameHarness.set(game.hero(), "posX", 52);
        });
        game.waitFor(() -> game.hero("posY") == 39);
        assertEquals(40, GameHarness.num(lift, "posY"));
        // After one step right the hero must rest at column 53, row 40, while the lift, now
        // without him, goes back below row 42.
        game.step(GameHarness.RIGHT);
        game.waitFor(() -> GameHarness.num(lift, "posY") > 42);
        assertEquals(40, game.hero("posY"));
        assertEquals(53, game.hero("posX"));

        // The mover of kind 26 stays at column 5 and must pass both rows 26 and 35.
        Object mover = game.actor(26);
        assertEquals(5, GameHarness.num(mover, "posX"));
        game.waitFor(() -> GameHarness.num(mover, "posY") == 26);
        game.waitFor(() -> GameHarness.num(mover, "posY") == 35);
        game.stop();
    }

    @Test
    public void levelFiveDrawsThroughTheRingBuffer() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(5);
        assertNotNull(game.get("buffer"));
        game.placeHero(20, 30);
        // Cells are 16 pixels and the screen is 240 wide; the hero's centre at 30*16+8 = 488, less
        // half the width, gives a camera at 368, so the first dirty column is 368/16 = 23.
        game.waitFor(() -> game.num("dirtyLeft") == (30 * 16 + 8 - 120) / 16);
        game.stop();
    }

    @Test
    public void levelSixPlatformCarriesTheHeroAndIsDraggedByHim() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(6);
        Object platform = game.actor(3);
        game.placeHero(30, 9);
        // The first step puts the hero on the platform, which carries him on to column 11 with no
        // key held; after the second step he is at 12 and the platform at 11.
        game.step(GameHarness.RIGHT);
        game.waitFor(() -> game.hero("posX") == 11);
        game.step(GameHarness.RIGHT);
        assertEquals(11, GameHarness.num(platform, "posX"));
        assertEquals(12, game.hero("posX"));
        assertEquals(30, game.hero("posY"));
        game.stop();
    }

    @Test
    public void levelSixLiftCarriesAHeroWaitingOnItsColumnsUpToTheExit() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(6);
        game.placeHero(30, 46);
        for (int step = 0; step < 3; step++) {
            game.step(GameHarness.RIGHT);
        }
        assertEquals(49, game.hero("posX"));
        // Three steps from column 46 leave the hero at 49, and with no key held he must rise to
        // row 26 before walking right into the exit.
        game.waitFor(() -> game.hero("posY") == 26);
        game.hold(GameHarness.RIGHT, () -> game.state() == GameHarness.LOADING);
        assertEquals(7, game.num("level"));
        game.stop();
    }

    @Test
    public void levelEightExitEndsTheGameThroughTheStoriesAndPassScreen() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.playLevel(8);
        Object boss = game.actor(27);
        game.placeHero(19, 47);
        game.arrange(() -> GameHarness.call(boss, "damage", 1000));
        // The exit is only walked into after killing the boss has set canExit.
        game.waitFor(() -> game.flag("canExit"));
        game.step(GameHarness.RIGHT);
        game.waitFor(GameHarness.STORY_IMAGE);
        game.press(GameHarness.LEFT_SOFT);
        game.waitFor(GameHarness.STORY);
        // The level stays 8 through the story screens and only becomes 9 on the pass screen.
        assertEquals(8, game.num("level"));
        game.press(GameHarness.LEFT_SOFT);
        game.waitFor(GameHarness.PASS);
        assertEquals(9, game.num("level"));
        // Waits until frameCounter passes 160 before pressing centre, and expects the main menu
        // right after that press.
        game.waitFor(() -> game.num("frameCounter") > 160);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.MAIN_MENU, game.state());
        game.stop();
    }

    @Test
    public void levelSelectListsTheSavedLevelsAndStartsTheChosenOne() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.arrange(() -> {
            game.set("level", 3);
            game.set("unlockedLevels", 5);
            game.call("saveProgress");
            game.set("level", 0);
            game.set("unlockedLevels", 0);
        });
        game.set("menuIndex", 1);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.LEVEL_SELECT, game.state());
        assertEquals(5, game.num("unlockedLevels"));
        // UP must give selectedLevel 4; after two DOWN presses and key code 56, the 8 key, it must
        // be 2.
        game.press(GameHarness.UP);
        assertEquals(4, game.num("selectedLevel"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(56);
        assertEquals(2, game.num("selectedLevel"));
        game.press(GameHarness.LEFT_SOFT);
        game.enterPlay();
        assertEquals(2, game.num("level"));
        game.stop();
    }
}
