import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    private GameHarness(Object midlet) throws Exception {
        this.midlet = midlet;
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
        for (Method m : screen.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return num("screenState");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void frames(int n) throws InterruptedException {
        Thread.sleep((long) n * FRAME + 5);
    }

    /** Holds a key for about three frames, as the game reads it once a frame. */
    void press(int key) throws Exception {
        call("keyPressed", key);
        frames(3);
        call("keyReleased", key);
        frames(1);
    }

    void hold(int key, Check until) throws Exception {
        call("keyPressed", key);
        try {
            waitFor(until);
        } finally {
            call("keyReleased", key);
        }
    }

    void waitFor(int screenState) throws Exception {
        waitFor(() -> state() == screenState);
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
