import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. A thread ticks every 50 ms: the current screen updates and paints into
 * one offscreen image, which keeps what was drawn, since screens draw only what changed.
 */
public class GameCanvas extends Canvas implements Runnable {
    // The loading bar's percent, or -1 when nothing is loading
    public static int loadingProgress;
    private final Image buffer;
    private BasicScreen screen;
    private String leftSoftKey;
    private String rightSoftKey;
    // A key pressed between ticks waits here, so a press during a tick is not lost.
    private int pendingKey;

    public GameCanvas() {
        this.setFullScreenMode(true);
        this.buffer = Image.createImage(240, 306);
        this.switchScreen(0, 0);
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            final long start = System.currentTimeMillis();
            SystemData.currentTime = start;
            SystemData.keyState = this.pendingKey;
            this.pendingKey = 0;
            try {
                this.screen.update();
                this.screen.paint(this.buffer.getGraphics());
            }
            catch (Exception ex) {}
            this.repaint();
            SystemData.keyState = 0;
            try {
                Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException ex) {}
        }
    }

    protected void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.fillRect(0, 306, 240, 14);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GameFont.getFont(-1));
        if (this.leftSoftKey != null) {
            graphics.drawString(this.leftSoftKey, 2, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.rightSoftKey != null) {
            graphics.drawString(this.rightSoftKey, 238, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The bar is 160 pixels at 100 percent; for example, 40 fills 64 of them.
        if (GameCanvas.loadingProgress >= 0) {
            graphics.setColor(0);
            graphics.fillRect(38, 146, 164, 14);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(38, 146, 163, 13);
            graphics.fillRect(40, 148, 160 * GameCanvas.loadingProgress / 100, 10);
        }
    }

    /**
     * Soft keys give 0x20 and 0x40, * and # 0x40000 and 0x80000; the rest go by game action:
     * up 1, down 2, left 4, right 8 and FIRE 0x100000. Other keys give 0.
     */
    private int keyBit(final int keyCode) {
        switch (keyCode) {
            case -6:
                return 0x20;
            case -7:
                return 0x40;
            case Canvas.KEY_STAR:
                return 0x40000;
            case Canvas.KEY_POUND:
                return 0x80000;
        }
        try {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 1;
                case Canvas.DOWN:
                    return 2;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                case Canvas.FIRE:
                    return 0x100000;
            }
        }
        catch (Exception ex) {}
        return 0;
    }

    protected void keyPressed(final int keyCode) {
        final int bit = this.keyBit(keyCode);
        this.pendingKey = bit;
        SystemData.heldKey = bit;
    }

    protected void keyReleased(final int keyCode) {
        SystemData.heldKey = 0;
    }

    public boolean hasKeyInput() {
        return SystemData.keyState != 0;
    }

    /**
     * Shows the bar at once, since a screen calls this while it is being built; 100 ends loading.
     */
    public void setProgress(final int progress) {
        GameCanvas.loadingProgress = (progress >= 100) ? -1 : progress;
        this.repaint();
        this.serviceRepaints();
    }

    public void setSoftKeys(final String left, final String right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /**
     * Screen 0 is the title; 1 is a new run, with new settings that keep the images already
     * loaded.
     */
    public void switchScreen(final int screenId, final int mode) {
        this.setSoftKeys(null, null);
        if (screenId == 0) {
            this.screen = new TitleScreen(this);
            return;
        }
        final GameSettings settings = new GameSettings();
        if (SystemData.settings != null) {
            settings.images = SystemData.settings.images;
        }
        SystemData.settings = settings;
        this.screen = new GameScreen(this, mode);
    }

    // The run is over: no soft keys, and no key held from play acts on the end screen.
    public void endGame() {
        this.setSoftKeys(null, null);
        SystemData.heldKey = 0;
        this.pendingKey = 0;
    }

    public void onLifeLost() {
        SystemData.sound.vibrate(300);
    }

    protected void hideNotify() {
        SystemData.suspended = true;
        this.screen.pause();
    }

    protected void showNotify() {
        SystemData.suspended = false;
        this.screen.resume();
    }

    static {
        GameCanvas.loadingProgress = -1;
    }
}
