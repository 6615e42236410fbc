// A plain stand-in, written for this build, for the outside 'more games' promotion service that the
// game reaches under the names Overlay, ImageLoader and MWFight: it shows a plain page, opens no link
// and uses no network.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ImageLoader {

    private static boolean available;
    private static int width;
    private static int height;

    public static void init(MIDlet midlet, Display display, int w, int h) {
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

    public static void prepare() {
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
