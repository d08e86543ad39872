/*
 * Full-screen lcdui canvas that hands painting and key presses and releases to the shared PetsApp
 * instance, and pauses or restarts that app when the canvas is hidden or shown, unless no instance
 * exists or an exit was requested.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas {

    public int frameCounter = 0;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        if (PetsApp.instance != null) {
            PetsApp.instance.paintScreens(g);
        }
    }

    public final void keyPressed(int keyCode) {
        PetsApp.instance.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        PetsApp.instance.keyReleased(keyCode);
    }

    public final void hideNotify() {
        // Reset on every hide, even when the app is not paused.
        frameCounter = 0;
        if ((PetsApp.instance != null) && (!PetsApp.instance.exitRequested)) {
            PetsApp.instance.pauseApp();
        }
    }

    public final void showNotify() {
        if ((PetsApp.instance != null) && (!PetsApp.instance.exitRequested)) {
            PetsApp.instance.startApp();
        }
    }

}
