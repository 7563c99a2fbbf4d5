/*
 * Entry point that creates and starts the game canvas at construction, shows it when the
 * application starts, and on destroy drops it and reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PandaMidlet extends MIDlet {

    private PandaCanvas canvas = new PandaCanvas(this);

    public PandaMidlet() {
        canvas.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas = null;
        notifyDestroyed();
    }
}
