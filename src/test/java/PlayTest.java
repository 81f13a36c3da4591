/*
 * Checks play on level 0 and a few later levels through GameHarness: the settings a new game gets
 * from the difficulty chosen, hero walking and jumping, shots and attacks, pickups, hazards,
 * damage rules, lives and continues, the in-game menu, and pausing when hidden. Most tests start
 * from levelZero and move the hero with placeHero or step, then wait on hero or screen fields. Map
 * cells are packed ints; bits 16-23 hold an object or actor kind, and some tests also read the
 * byte in bits 8-15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {

    /**
     * Sound off, then a new game at difficulty 1, which newGame reaches without moving the cursor.
     */
    private static GameHarness levelZero() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.newGame(1);
        return game;
    }

    @Test
    public void newGameLoadsLevelZeroAtTheChosenDifficulty() throws Exception {
        GameHarness game = GameHarness.toMainMenu(true);
        game.set("menuIndex", 0);
        game.press(GameHarness.CENTRE);
        // One DOWN from the default moves the cursor to index 2; left soft then shows the loading
        // screen with its coin image loaded.
        game.press(GameHarness.DOWN);
        assertEquals(2, game.num("difficultyIndex"));
        game.press(GameHarness.LEFT_SOFT);
        assertEquals(GameHarness.LOADING, game.state());
        assertNotNull(game.get("loadCoinImage"));
        game.enterPlay();
        assertEquals(0, game.num("level"));
        // At index 2 both maxEnergy and starting health are 50; newGame(0) below gives 200, and
        // difficulty 1 gives the 100 seen in other tests.
        assertEquals(50, game.num("maxEnergy"));
        assertEquals(50, game.hero("health"));
        assertEquals(3, game.num("lives"));
        assertEquals(13, game.hero("posY"));
        assertEquals(1, game.hero("posX"));
        assertEquals("/bin/com/midi_game.mid", game.get("pendingMusic"));
        assertEquals(Player.STARTED, ((Player) game.get("midiPlayer")).getState());
        game.stop();

        game = GameHarness.toMainMenu(false);
        game.newGame(0);
        assertEquals(200, game.num("maxEnergy"));
        assertEquals(200, game.hero("health"));
        game.stop();
    }

    @Test
    public void heroWalksWhileHeldJumpsAndFalls() throws Exception {
        GameHarness game = levelZero();
        // Stops holding once the hero is at column 2 and into his next walk; he must still finish
        // that cell and rest at 3.
        game.hold(GameHarness.RIGHT, () -> game.hero("posX") == 2 && game.hero("animTick") >= 1);
        game.waitFor(() -> game.hero("state") == 0);
        assertEquals(3, game.hero("posX"));
        game.press(GameHarness.UP);
        // A jump from row 13 rises to row 10 and lands back on 13.
        game.waitFor(() -> game.hero("posY") == 10);
        game.waitFor(() -> game.hero("state") == 0);
        assertEquals(13, game.hero("posY"));
        // After key code 49, the 1 key, the hero must rest at column 0 on row 13 with facing 0;
        // RIGHT then turns facing to 1.
        game.press(49);
        game.waitFor(() -> game.hero("posY") == 13 && game.hero("state") == 0);
        assertEquals(0, game.hero("posX"));
        assertEquals(0, game.hero("facing"));
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.hero("facing"));
        game.placeHero(13, 30);
        game.frames(3);
        // The camera centres the hero: 30*16+8-120 = 368 on the 240-pixel-wide screen.
        assertEquals(30 * 16 + 8 - 120, game.num("cameraX"));
        game.stop();
    }

    @Test
    public void heroShootsAttacksAndSendsABlockMaker() throws Exception {
        GameHarness game = levelZero();
        Object enemy = game.actor(8);
        game.arrange(() -> {
            GameHarness.set(enemy, "posX", 23);
            GameHarness.call(enemy, "setState", 0);
            GameHarness.set(game.hero(), "posX", 20);
        });
        // The shot must be friendly and fly on row 12, one above the hero's row 13, and must hurt
        // the enemy from its starting 40 health.
        game.press(GameHarness.CENTRE);
        game.waitFor(() -> game.actor(6) != null);
        Object shot = game.actor(6);
        assertTrue((Boolean) GameHarness.get(shot, "friendly"));
        assertEquals(12, GameHarness.num(shot, "posY"));
        game.waitFor(() -> GameHarness.num(enemy, "health") < 40);

        game.placeHero(13, 6);
        // Key code 55, the 7 key, must put kind 36 in cell (12,11); walking under it gives 10
        // coins and empties the cell.
        game.press(55);
        game.waitFor(() -> game.object(12, 11) == 36);
        int coins = game.num("coins");
        game.placeHero(13, 11);
        game.waitFor(() -> game.num("coins") == coins + 10);
        assertEquals(0, game.object(12, 11));

        game.arrange(() -> {
            GameHarness.set(enemy, "posX", 23);
            GameHarness.call(enemy, "setState", 0);
            GameHarness.set(game.hero(), "posX", 20);
        });
        // From three columns away the same key must bring the enemy to 0 health.
        game.press(55);
        game.waitFor(() -> GameHarness.num(enemy, "health") == 0);

        game.placeHero(13, 25);
        // Key code 57, the 9 key, must make cell (13,27) hold 100 in bits 8-15 and be standable,
        // until that byte falls back to 0.
        game.press(57);
        game.waitFor(() -> (game.map()[13][27] >> 8 & 255) == 100);
        assertTrue((Boolean) game.call("canStand", 13, 27));
        game.waitFor(() -> (game.map()[13][27] >> 8 & 255) == 0);
        game.stop();
    }

    @Test
    public void pickupsGiveCoinsLivesAndHealthAndEffectsAnimate() throws Exception {
        GameHarness game = levelZero();
        Set<Integer> effects = new HashSet<Integer>();
        for (Object effect : (Vector<?>) game.get("effects")) {
            effects.add(GameHarness.num(effect, "kind"));
        }
        // Level 0 must start with exactly these effect kinds.
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(5, 6, 7, 9, 14, 17)), effects);
        assertEquals(0, game.map()[4][3] >> 8 & 255);

        game.placeHero(13, 3);
        game.step(GameHarness.RIGHT);
        // A coin at column 4 adds 1 and leaves kind 100 in its cell briefly before the cell
        // empties.
        game.waitFor(() -> game.num("coins") == 1);
        assertEquals(100, game.object(13, 4));
        game.waitFor(() -> game.object(13, 4) == 0);

        // At 99 coins one more coin wraps the count to 0 and adds a life, 3 to 4.
        game.set("coins", 99);
        game.step(GameHarness.RIGHT);
        game.waitFor(() -> game.num("coins") == 0);
        assertEquals(4, game.num("lives"));

        game.arrange(() -> {
            game.map()[12][3] |= 36 << 16;
            GameHarness.set(game.hero(), "health", 10);
        });
        game.placeHero(13, 3);
        game.waitFor(() -> game.num("coins") == 10);

        game.placeHero(13, 17);
        // The pickup at (13,17) adds 20 health, 10 to 30; kind 43 adds 20 more, 30 to 50, but from
        // 95 it stops at 100.
        game.waitFor(() -> game.hero("health") == 30);
        assertEquals(0, game.object(13, 17));
        game.arrange(() -> game.map()[12][18] |= 43 << 16);
        game.placeHero(13, 18);
        game.waitFor(() -> game.object(12, 18) == 0);
        assertEquals(50, game.hero("health"));
        game.arrange(() -> {
            game.map()[12][18] |= 43 << 16;
            GameHarness.set(game.hero(), "health", 95);
        });
        game.waitFor(() -> game.object(12, 18) == 0);
        assertEquals(100, game.hero("health"));
        game.stop();
    }

    @Test
    public void hazardsHurtTheHeroOrSendHimBackToHisCheckpoint() throws Exception {
        GameHarness game = levelZero();
        game.placeHero(13, 19);
        // Standing at column 19 costs 5 health, 100 to 95.
        game.waitFor(() -> game.hero("health") == 95);

        game.placeHero(13, 30);
        // Landing from a jump at column 30 makes it the checkpoint, so losing a life at column 38
        // and at 14 respawns him at (13,30).
        game.press(GameHarness.UP);
        game.waitFor(() -> game.hero("state") == 0 && game.hero("posY") == 13);
        assertEquals(30, game.hero("checkpointX"));
        game.placeHero(13, 38);
        game.waitFor(() -> game.num("lives") == 2);
        assertEquals(30, game.hero("posX"));
        assertEquals(13, game.hero("posY"));

        game.placeHero(13, 14);
        game.waitFor(() -> game.num("lives") == 1);
        assertEquals(30, game.hero("posX"));

        Object rock = game.actor(34);
        game.placeHero(13, 12);
        // Standing at column 12 sets the rock moving below row 9 with facing 3, and its map cell
        // (8,12) is cleared.
        game.waitFor(() -> GameHarness.num(rock, "posY") > 9);
        assertEquals(3, GameHarness.num(rock, "facing"));
        assertEquals(0, game.object(8, 12));
        game.stop();
    }

    @Test
    public void enemyShotsHurtTheHeroAndAttacksHurtEnemies() throws Exception {
        GameHarness game = levelZero();
        Object enemy = game.actor(8);
        game.arrange(() -> {
            GameHarness.set(enemy, "posX", 24);
            GameHarness.set(game.hero(), "posX", 21);
            GameHarness.set(game.hero(), "facing", 1);
        });
        game.waitFor(() -> game.hero("health") < 100);
        // While invulnTimer runs, a further 10 damage leaves health unchanged.
        assertTrue(game.num("invulnTimer") > 0);
        int health = game.hero("health");
        game.arrange(() -> GameHarness.call(game.hero(), "damage", 10));
        assertEquals(health, game.hero("health"));

        // From 40 health, 10 damage leaves 20, 30 and 33 at difficulties 0, 1 and 2, so the enemy
        // takes 20, 10 and 7.
        int[] left = { 20, 30, 33 };
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            int d = difficulty;
            game.arrange(() -> {
                game.set("difficulty", d);
                GameHarness.set(enemy, "health", 40);
                GameHarness.call(enemy, "damage", 10);
            });
            assertEquals(left[difficulty], GameHarness.num(enemy, "health"));
        }
        game.stop();
    }

    @Test
    public void bossesLoseTwentyPerAttack() throws Exception {
        GameHarness game = GameHarness.toMainMenu(false);
        game.set("difficulty", 1);
        game.playLevel(1);
        Object boss = game.actor(11);
        game.arrange(() -> {
            GameHarness.set(game.hero(), "posX", 20);
            GameHarness.set(game.hero(), "facing", 1);
            GameHarness.set(boss, "posX", 23);
            // attackAhead is called while paused, three columns from the boss, so one attack alone
            // must leave it at 430.
            game.call("attackAhead");
        });
        assertEquals(430, GameHarness.num(boss, "health"));
        game.stop();
    }

    @Test
    public void lostLivesRespawnThenGameOverOffersToContinue() throws Exception {
        GameHarness game = levelZero();
        game.step(GameHarness.RIGHT);
        // Landing at column 2 sets the checkpoint, so the lost life respawns him there with full
        // health and lives 3 to 2.
        game.press(GameHarness.UP);
        game.waitFor(() -> game.hero("state") == 0 && game.hero("posY") == 13);
        game.arrange(() -> {
            GameHarness.set(game.hero(), "posX", 8);
            GameHarness.set(game.hero(), "health", 0);
        });
        game.waitFor(() -> game.num("lives") == 2);
        assertEquals(100, game.hero("health"));
        assertEquals(2, game.hero("posX"));

        game.arrange(() -> {
            game.set("lives", 0);
            GameHarness.set(game.hero(), "health", 0);
        });
        game.waitFor(GameHarness.GAME_OVER);
        game.press(GameHarness.LEFT_SOFT);
        assertEquals(GameHarness.CONTINUE, game.state());
        // Continuing restarts at column 1 with 3 lives and 100 health.
        game.press(GameHarness.CENTRE);
        game.waitFor(GameHarness.PLAY);
        assertEquals(3, game.num("lives"));
        assertEquals(100, game.hero("health"));
        assertEquals(1, game.hero("posX"));

        game.arrange(() -> {
            game.set("lives", 0);
            GameHarness.set(game.hero(), "health", 0);
        });
        game.waitFor(GameHarness.GAME_OVER);
        game.press(GameHarness.LEFT_SOFT);
        // RIGHT picks the other choice, which leaves for the main menu and drops the map.
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.MAIN_MENU, game.state());
        assertNull(game.get("mapTiles"));
        game.stop();
    }

    @Test
    public void inGameMenuResumesOpensItsItemsAndReturnsToTheTitle() throws Exception {
        GameHarness game = levelZero();
        game.press(GameHarness.LEFT_SOFT);
        assertEquals(GameHarness.GAME_MENU, game.state());
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameHarness.PLAY, game.state());
        game.press(GameHarness.LEFT_SOFT);
        // Pairs of item and the screen that centre must open; right soft must return to the
        // in-game menu.
        int[][] opens = { { 2, GameHarness.SOUND }, { 4, GameHarness.EXIT_CONFIRM } };
        for (int[] open : opens) {
            game.set("selectedItem", open[0]);
            game.press(GameHarness.CENTRE);
            assertEquals(open[1], game.state());
            game.press(GameHarness.RIGHT_SOFT);
            assertEquals(GameHarness.GAME_MENU, game.state());
        }
        game.set("selectedItem", 0);
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.PLAY, game.state());
        game.press(GameHarness.LEFT_SOFT);
        // Two UP presses must leave the cursor on item 3, whose confirm screen returns to the
        // title with fromGame cleared.
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        assertEquals(3, game.num("selectedItem"));
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.BACK_CONFIRM, game.state());
        game.press(GameHarness.CENTRE);
        assertEquals(GameHarness.MAIN_MENU, game.state());
        assertFalse(game.flag("fromGame"));
        game.stop();
    }

    @Test
    public void hidingTheGamePausesItUntilAKeyIsPressed() throws Exception {
        GameHarness game = GameHarness.toMainMenu(true);
        game.newGame(1);
        // Two hideNotify calls must pause the game on its menu and release the player; centre
        // unpauses but stays on the menu with menu music pending, and right soft resumes with game
        // music pending.
        game.call("hideNotify");
        game.call("hideNotify");
        assertTrue(game.flag("paused"));
        assertEquals(GameHarness.GAME_MENU, game.state());
        assertNull(game.get("midiPlayer"));
        game.press(GameHarness.CENTRE);
        assertFalse(game.flag("paused"));
        assertEquals(GameHarness.GAME_MENU, game.state());
        assertEquals("/bin/com/midi_menu.mid", game.get("pendingMusic"));
        game.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameHarness.PLAY, game.state());
        assertEquals("/bin/com/midi_game.mid", game.get("pendingMusic"));
        game.stop();
    }
}
