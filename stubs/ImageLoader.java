// A plain stand-in, written for this build, for the outside 'more games' promotion service that the
// game reaches under the names Overlay, ImageLoader and MWFight: it shows a plain page, opens no link
// and uses no network.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.FullCanvas;

public class ImageLoader {

    private static MIDlet owner;
    private static Display screen;
    private static boolean available;
    private static int width;
    private static int height;

    public static void init(MIDlet midlet, Display display, int w, int h) {
        owner = midlet;
        screen = display;
        width = w;
        height = h;
        available = true;
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean getFlag() {
        return available;
    }

    public static void open(String msg, int n) {
    }

    public static void setPaused(boolean paused) {
    }

    public static int getType() {
        return 0;
    }

    // The game hands the whole screen to this entry and never takes it back, so the page is shown
    // on a screen of its own, and leaving it ends the MIDlet.
    public static void prepare() {
        screen.setCurrent(new FullCanvas() {
            protected void paint(Graphics g) {
                draw(g);
            }

            protected void keyPressed(int keyCode) {
                if (handleKey(keyCode == -7 ? 26 : keyCode == -5 || keyCode == -6 || keyCode == '5' ? 25 : 0)) {
                    owner.notifyDestroyed();
                }
            }
        });
    }

    // Action 25 is select, 26 the right soft key: both leave the page.
    public static boolean handleKey(int action) {
        return action == 25 || action == 26;
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString("More games", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
