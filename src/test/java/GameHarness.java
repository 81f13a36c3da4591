import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host and drives its GameScreen. The MIDlet's
 * classes come from MicroEmulator's own class loader, so they are reached by reflection.
 */
final class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // screenState values of GameScreen
    static final int SOUND_QUESTION = 20, INTRO = 11, MAIN_MENU = 3, HELP = 4, SOUND = 5, ABOUT = 6,
            EXIT_CONFIRM = 7, BACK_CONFIRM = 8, PLAY = 9, GAME_MENU = 10, LOADING = 12, GAME_OVER = 13,
            CONTINUE = 14, PASS = 16, STORY_IMAGE = 17, STORY = 18, DIFFICULTY = 21, LEVEL_SELECT = 22;

    static final int FRAME = 20;

    final Object midlet;
    final Object screen;
    /** Key events go through MicroEmulator's event queue, as the window's keys do. */
    private final DisplayAccess display;

    private GameHarness(Object midlet) throws Exception {
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
        this.screen = midlet.getClass().getField("gameCanvas").get(midlet);
        set("frameDelay", FRAME);
    }

    static GameHarness start() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet" });
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("GameMidlet")) {
                return new GameHarness(m);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("GameMidlet did not start");
    }

    /** Starts the MIDlet and plays through the splashes, the sound question and the intro. */
    static GameHarness toMainMenu(boolean sound) throws Exception {
        GameHarness game = start();
        game.waitFor(SOUND_QUESTION);
        if (sound) {
            game.press(RIGHT);
        }
        game.press(CENTRE);
        game.waitFor(INTRO);
        game.press(LEFT_SOFT);
        game.waitFor(MAIN_MENU);
        return game;
    }

    /** From the main menu: a new game at difficulty 0, 1 or 2, through loading into play. */
    void newGame(int difficulty) throws Exception {
        set("menuIndex", 0);
        press(CENTRE);
        waitFor(DIFFICULTY);
        if (difficulty != 1) {
            press(difficulty == 0 ? UP : DOWN);
        }
        press(LEFT_SOFT);
        enterPlay();
    }

    /** From the main menu: starts a level through level select. */
    void playLevel(int level) throws Exception {
        set("level", level);
        set("menuIndex", 1);
        press(CENTRE);
        waitFor(LEVEL_SELECT);
        set("selectedLevel", level);
        press(LEFT_SOFT);
        enterPlay();
    }

    /** Waits out the loading screen, presses a key, and skips a story image shown at the spawn. */
    void enterPlay() throws Exception {
        waitFor(LOADING);
        waitFor(() -> !flag("loading"));
        press(CENTRE);
        waitFor(PLAY);
        frames(3);
        if (state() == STORY_IMAGE) {
            press(LEFT_SOFT);
        }
        waitFor(PLAY);
    }

    /** Holds the game still while a test sets the scene. */
    void arrange(Step step) throws Exception {
        set("paused", true);
        frames(3);
        step.run();
        set("paused", false);
    }

    Object hero() throws Exception {
        return get("hero");
    }

    int hero(String name) throws Exception {
        return num(hero(), name);
    }

    void placeHero(int y, int x) throws Exception {
        arrange(() -> {
            set(hero(), "posY", y);
            set(hero(), "posX", x);
            call(hero(), "setState", 0);
        });
    }

    /** The last actor of a kind in the actors list, or null. */
    Object actor(int kind) throws Exception {
        java.util.Vector<?> actors = (java.util.Vector<?>) get("actors");
        for (int i = actors.size() - 1; i >= 0; i--) {
            Object a = actors.elementAt(i);
            if (num(a, "kind") == kind) {
                return a;
            }
        }
        return null;
    }

    int[][] map() throws Exception {
        return (int[][]) get("mapTiles");
    }

    /** The object or actor kind in bits 16-23 of a map cell. */
    int object(int y, int x) throws Exception {
        return (map()[y][x] >> 16) & 255;
    }

    Object get(String name) throws Exception {
        return field(screen.getClass(), name).get(screen);
    }

    int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        field(screen.getClass(), name).set(screen, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(String name, Object... args) throws Exception {
        return call(screen, name, args);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return num("screenState");
    }

    interface Step {
        void run() throws Exception;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void frames(int n) throws InterruptedException {
        Thread.sleep((long) n * FRAME + 5);
    }


    /** Waits until MicroEmulator's event queue has delivered what was put on it before. */
    void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Holds a key about 150 ms, or until a frame has read it, as the game reads keys once a frame. */
    void press(int key) throws Exception {
        display.keyPressed(key);
        sync();
        long end = System.currentTimeMillis() + 150;
        while (num("actionCode") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display.keyReleased(key);
        sync();
        frames(1);
    }

    void hold(int key, Check until) throws Exception {
        display.keyPressed(key);
        sync();
        try {
            waitFor(until);
        } finally {
            display.keyReleased(key);
        }
    }

    /** Walks the hero one cell: holds the key until the walk has begun. */
    void step(int key) throws Exception {
        hold(key, () -> hero("state") == 3 && hero("animTick") >= 1);
        waitFor(() -> hero("state") == 0);
    }

    /** Waits for a screen, and for the frame that switched to it to end. */
    void waitFor(int screenState) throws Exception {
        waitFor(() -> state() == screenState);
        frames(2);
    }

    void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on screen " + state());
            }
            Thread.sleep(5);
        }
    }

    void stop() throws Exception {
        set("running", false);
        Thread.sleep(FRAME * 3);
    }
}
