import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game type 1 from its own JAD, in a test JVM of its own: the title, then a run into play.
 */
public class GameTypeOneTest {
    @Test
    public void startsFromItsJadIntoPlay() throws Exception {
        Emulator.start("game1.jad");
        assertTrue(Emulator.screen() instanceof TitleScreen);
        assertEquals(1, SystemData.gameType);
        Emulator.press(-5);
        Emulator.waitFor(3);
        assertEquals(3, SystemData.settings.state);
    }
}
