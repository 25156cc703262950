import java.lang.reflect.Field;
import java.util.Vector;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts CombineDemo once in the headless emulator of this test JVM, from a game type's JAD, and
 * drives it through GameCanvas's own key handling as a player would.
 */
public class Emulator {
    public static GameCanvas canvas;
    // What the emulator told the user, such as the address of a buy page it was asked to open
    public static final Vector MESSAGES = new Vector();

    public static synchronized GameCanvas start(final String jad) throws Exception {
        if (Emulator.canvas == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(final int level, final String title, final String text, final Throwable throwable) {
                    Emulator.MESSAGES.addElement(text);
                }
            });
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", jad, "CombineDemo" });
            while (SystemData.demo == null || SystemData.demo.canvas == null) {
                Thread.sleep(50);
            }
            Emulator.canvas = SystemData.demo.canvas;
            Thread.sleep(200);
        }
        return Emulator.canvas;
    }

    // Presses and releases each key as the emulator does, one a tick.
    public static void press(final int... keyCodes) throws Exception {
        for (final int keyCode : keyCodes) {
            Emulator.canvas.keyPressed(keyCode);
            Emulator.canvas.keyReleased(keyCode);
            Thread.sleep(150);
        }
    }

    // Waits up to ten seconds for the run to reach state.
    public static void waitFor(final int state) throws Exception {
        for (int i = 0; i < 200 && SystemData.settings.state != state; ++i) {
            Thread.sleep(50);
        }
    }

    // From wherever the canvas is, back to the title and, with FIRE, into play of a new run.
    public static GameSettings newRun(final String jad) throws Exception {
        Emulator.start(jad).switchScreen(0, 0);
        Thread.sleep(100);
        Emulator.press(-5);
        Emulator.waitFor(3);
        return SystemData.settings;
    }

    // Keeps every ghost in the house, where it neither moves nor catches.
    public static void calm(final GameSettings settings) {
        settings.eventCount = -100;
        for (int i = 0; i < 4; ++i) {
            settings.ghosts[i].mode = Maze.HOUSE;
        }
    }

    public static void place(final Actor actor, final int x, final int y, final int moveX) {
        actor.moveX = moveX;
        actor.moveY = 0;
        actor.offset = 0;
        actor.x = x;
        actor.y = y;
    }

    // A private field of the program, read as the screen or canvas holds it
    public static Object get(final Object target, final String name) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(final Object target, final String name, final Object value) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static Object screen() throws Exception {
        return Emulator.get(Emulator.canvas, "screen");
    }

    public static String softKeys() throws Exception {
        return Emulator.get(Emulator.canvas, "leftSoftKey") + "/" + Emulator.get(Emulator.canvas, "rightSoftKey");
    }
}
