import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Game type 1 from its own JAD, in a test JVM of its own: the title, a run into play, and its own
 * buy page from the pause menu.
 */
public class GameTypeOneTest {
    @Test
    public void startsFromItsJadIntoPlayAndBuysItsOwnPage() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(final int level, final String title, final String text, final Throwable throwable) {
                messages.addElement(text);
            }
        });
        Emulator.start("game1.jad");
        assertTrue(Emulator.screen() instanceof TitleScreen);
        assertEquals(1, SystemData.gameType);
        Emulator.press(-5);
        Emulator.waitFor(3);
        assertEquals(3, SystemData.settings.state);
        Emulator.press(-6, -5);
        Thread.sleep(200);
        assertTrue(((String) messages.lastElement()).endsWith("http://localhost/buy/type1"));
    }
}
