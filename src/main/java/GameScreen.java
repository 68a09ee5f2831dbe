import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The Displayable that Main makes current. Whenever it is shown it hands the display on to the
 * GameCanvas, which paints itself and takes the keys and pointer.
 */
public class GameScreen extends Canvas {
    /** Clip height for Actor. */
    public static int height = Screen.HEIGHT;

    private final MIDlet midlet;

    private final GameCanvas canvas;

    public GameScreen(MIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    protected void showNotify() {
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
    }

    protected void paint(Graphics g) {
    }
}
