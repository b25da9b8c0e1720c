/*
 * Shows the game canvas and runs it on its own thread from the constructor; startApp resets the
 * game session, and exitApp shuts the MIDlet down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Donpull extends MIDlet {

    private BunnyCanvas canvas;

    public Donpull() {
        canvas = new BunnyCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The canvas's run method executes on this separate thread, so the constructor returns
        // without waiting on it.
        Thread t = new Thread(canvas);
        t.start();
    }

    public final void startApp() {
        BunnyCanvas.resetGameSession();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void pauseApp() {
    }

    final void exitApp() {
        try {
            System.gc();
            // Runs the destroy callback before notifyDestroyed, because the platform does not call
            // destroyApp itself after notifyDestroyed.
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }
}
