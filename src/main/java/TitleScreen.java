import javax.microedition.lcdui.Graphics;

/**
 * The title: one line about the run and the soft key Play. FIRE or Play starts a run.
 */
public class TitleScreen implements BasicScreen {
    private final GameCanvas canvas;
    private final TextBox text;

    public TitleScreen(final GameCanvas canvas) {
        this.canvas = canvas;
        this.text = new TextBox("MAZE RUN\n\nEAT EVERY DOT IN 30 SECONDS!");
        canvas.setSoftKeys("Play", null);
    }

    public void update() {
        if ((SystemData.keyState & (0x20 | 0x100000)) != 0) {
            this.canvas.switchScreen(1, 0);
        }
    }

    public void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 306);
        this.text.paint(graphics);
    }

    public void pause() {}

    public void resume() {}
}
