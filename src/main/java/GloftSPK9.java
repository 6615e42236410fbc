/*
 * MIDlet entry point that creates the GameCanvas, exposes itself and the canvas through static
 * fields, and forwards start, pause and destroy to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPK9 extends MIDlet {
    public static GloftSPK9 instance;
    public static GameCanvas controller;
    public static volatile boolean paused = true;

    public GloftSPK9() {
        instance = this;
        controller = new GameCanvas();
    }

    @Override // javax.microedition.midlet.MIDlet
    public void startApp() {
        // controller is set in the constructor, so the first start takes the onReady() branch.
        if (controller != null) {
            controller.onReady();
        } else {
            controller.showNotify();
        }
    }

    @Override // javax.microedition.midlet.MIDlet
    public void pauseApp() {
        // The canvas is told of the pause before the platform is.
        controller.hideNotify();
        notifyPaused();
    }

    @Override // javax.microedition.midlet.MIDlet
    public void destroyApp(boolean unconditional) {
        controller.shutdown();
        // The current screen is cleared before the platform is told the MIDlet is destroyed.
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
