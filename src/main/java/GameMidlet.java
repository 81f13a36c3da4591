/*
 * Creates the GameScreen once in the constructor and shows it whenever startApp runs; pauseApp
 * does nothing and destroyApp drops the canvas reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public GameScreen gameCanvas;

    public GameMidlet() {
        // 游戏初始化
        gameCanvas = new GameScreen(this);

    }
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
        gameCanvas = null;
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        Display d = Display.getDisplay(this);
        d.setCurrent(gameCanvas);
    }
}
