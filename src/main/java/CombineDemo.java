import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The JAD's Game-Type picks the game type (0 when absent) and Buy-Page-N gives the
 * buy page of game type N.
 */
public class CombineDemo extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // A later start is the app coming back after pauseApp.
        if (this.canvas != null) {
            this.canvas.showNotify();
            return;
        }
        SystemData.demo = this;
        final String type = this.getAppProperty("Game-Type");
        SystemData.gameType = (type == null) ? 0 : Integer.parseInt(type.trim());
        SystemData.sound = new Sound();
        this.canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(final boolean unconditional) {}

    // Example: in the JAD of game type 1, openBuyPage(1) asks the host to open Buy-Page-1.
    public void openBuyPage(final int type) {
        try {
            this.platformRequest(this.getAppProperty("Buy-Page-" + type));
        }
        catch (Exception ex) {}
    }
}
