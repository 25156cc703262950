import org.microemu.app.Headless;

/**
 * Starts CombineDemo once in the headless emulator of this test JVM, from the JAD that the
 * system property jad names (game0.jad by default), and drives it as a player would.
 */
public class Emulator {
    public static GameCanvas canvas;

    public static synchronized GameCanvas start() throws Exception {
        if (Emulator.canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", System.getProperty("jad", "game0.jad"), "CombineDemo" });
            while (SystemData.demo == null || SystemData.demo.canvas == null) {
                Thread.sleep(50);
            }
            Emulator.canvas = SystemData.demo.canvas;
        }
        return Emulator.canvas;
    }

    // Presses and releases a key as the emulator does, then waits for the tick to take it.
    public static void press(final int keyCode) throws Exception {
        Emulator.canvas.keyPressed(keyCode);
        Emulator.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // Waits up to ten seconds for the run to reach state.
    public static void waitFor(final int state) throws Exception {
        for (int i = 0; i < 200 && SystemData.settings.state != state; ++i) {
            Thread.sleep(50);
        }
    }

    // From wherever the canvas is, back to the title and into a new run that has begun play.
    public static GameSettings newRun() throws Exception {
        Emulator.start().switchScreen(0, 0);
        Thread.sleep(100);
        Emulator.press(-5);
        Emulator.waitFor(3);
        return SystemData.settings;
    }
}
