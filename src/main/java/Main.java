import javax.microedition.lcdui.Display;

public class Main extends com.MidletBase {
    public static Main instance = null;
    private static GameCanvas canvas = null;
    private GameScreen screen;
    public static boolean exitScreenShown = false;

    /**
     * First call builds the canvas and screen. Later calls restart the music track chosen from
     * currentScene and the flags, and play nothing during scenes 10 and 11.
     */
    public void STARTAPP() {
        GameCanvas.quitRequested = false;
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.startGame();
            screen = new GameScreen(instance, canvas);
        } else if (GameCanvas.currentScene == 52) {
            GameCanvas.playTrack(0, -1);
        } else if (GameCanvas.currentScene == 7) {
            GameCanvas.playTrack(1, -1);
        } else if (!(GameCanvas.currentScene == 10 || GameCanvas.currentScene == 11)) {
            if (GameCanvas.hasFlag(4)) {
                GameCanvas.playTrack(4 + GameCanvas.charIndexB, -1);
            } else if (GameCanvas.hasFlag(1) || GameCanvas.hasFlag(32) || GameCanvas.hasFlag(8)) {
                GameCanvas.playTrack(4 + GameCanvas.charIndexA, -1);
            }
        }
        Display.getDisplay(instance).setCurrent(screen);
    }

    public void pauseApp() {
        if (canvas != null) {
            // Scene 10 becomes scene 11 before music stops; STARTAPP plays no track for either
            // scene.
            if (GameCanvas.currentScene == 10) {
                // Resume in the pause menu goes back to lastScene.
                GameCanvas.lastScene = 10;
                GameCanvas.setScene(11);
            }
            GameCanvas.stopMusic();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.quitRequested = true;
            GameCanvas.stopMusic();
            canvas = null;
        }

        // An interrupted sleep is ignored, and notifyDestroyed still runs.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }

        this.notifyDestroyed();
    }

    public void init() {
        // Must run before STARTAPP, which passes instance to GameScreen and Display.
        this.screen = null;
        instance = this;
    }
}
