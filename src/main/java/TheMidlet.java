/*
 * Ties the MIDlet lifecycle to one shared GameCanvas: start resumes the game, pause releases
 * resources, and destroy stops the game thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {
    public static GameCanvas canvas;
    
    public TheMidlet() {
        canvas = new GameCanvas(this,Display.getDisplay(this));
    }
    
    public void startApp() {
        canvas.resumeGame();
    }
    
    public void pauseApp() {
        GameCanvas.releaseResources();
    }
    
    public void destroyApp(boolean unconditional) {
        GameCanvas.stopThread();
    }
    
    public final void quit() {
        // Runs the destroy cleanup first, because notifyDestroyed tells the platform the MIDlet
        // has ended.
        destroyApp(false);
        notifyDestroyed();
    }
}
