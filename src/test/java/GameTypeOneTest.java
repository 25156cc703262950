import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game type 1 from its own JAD, in a test JVM of its own: the title, a run into play, and its own
 * buy page from the pause menu.
 */
public class GameTypeOneTest {
    @Test
    public void startsFromItsJadIntoPlayAndBuysItsOwnPage() throws Exception {
        Emulator.start("game1.jad");
        assertTrue(Emulator.screen() instanceof TitleScreen);
        assertEquals(1, SystemData.gameType);
        Emulator.press(-5);
        Emulator.waitFor(3);
        assertEquals(3, SystemData.settings.state);
        Emulator.press(-6, -5);
        Thread.sleep(200);
        assertTrue(((String) Emulator.MESSAGES.lastElement()).endsWith("http://localhost/buy/type1"));
    }
}
