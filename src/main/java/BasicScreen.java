import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas calls on the screen it shows: update once a tick, then paint into the
 * offscreen image, and pause or resume when the app is hidden or shown again.
 */
public interface BasicScreen {
    void update();

    void paint(Graphics graphics);

    void pause();

    void resume();
}
