// Stand-in for the "more games" promotion page, an ad service the game links to from its main
// menu (states 4 and 6). It is not the real service: it loads nothing and contacts no server. It
// paints one plain page; back returns to the game's menu, and select leaves an address on this
// machine in pending, so the game's tickFrame quits as it would before opening a browser.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class BrowserLauncher {
    /**
     * True, so the main menu shows the extra entry and the game's states 4 and 6 run.
     */
    public static boolean available = true;

    /**
     * Address waiting to be opened; while it is set, tickFrame quits the game.
     */
    public static String pending = null;

    public static void launch(MIDlet midlet) {
        // The real service keeps the MIDlet to open its pages; this page opens nothing.
    }

    public static void init(String url, int language) {
        // The page is fixed, so there is nothing to fetch or translate.
    }

    public static void paint(Graphics g) {
        g.setColor(0x000040);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString("More games", 88, 110, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Takes the action code of state 6 (25 select, 26 back). Returns true when the page is left,
     * so the game goes back to its menu.
     */
    public static boolean handleKey(int action) {
        if (action == 26) {
            return true;
        }
        if (action == 25) {
            pending = "http://localhost/";
        }
        return false;
    }
}
