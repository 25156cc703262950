/*
 * Drives game type 0 in the headless emulator the way a player would, then checks the result. The
 * class setup records the first screen and soft keys once; most tests then start a fresh run from
 * the title with Emulator.newRun, calm the ghosts where they need a quiet maze, place actors on
 * maze cells and sleep while the game thread ticks. Assertions read GameSettings and, through
 * reflection, private fields of the screen, the maze, the menu and the canvas. All tests share one
 * emulator and one SystemData, so each test builds its own run instead of relying on what an
 * earlier test left. The last test uses MenuOverlay and GameFont directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of game type 0, each on a new run started from the title as a player starts it. Keys:
 * -1..-4 up, down, left, right, -5 FIRE, -6 and -7 the soft keys, 42 '*' and 35 '#'.
 */
public class GameJobsTest {
    /**
     * Emulator.start launches only on its first call, so every test here gets the canvas started
     * from this JAD.
     */
    private static final String JAD = "game0.jad";
    /**
     * Captured in the class setup before any test switches screens, so startShowsTheTitle sees the
     * screen the MIDlet opened with.
     */
    private static Object firstScreen;
    private static String firstKeys;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(GameJobsTest.JAD);
        GameJobsTest.firstScreen = Emulator.screen();
        GameJobsTest.firstKeys = Emulator.softKeys();
    }

    /**
     * Throws if the current screen has no screenId field, as TitleScreen has none, so call it only
     * while a game screen is showing.
     */
    private static int screenId() throws Exception {
        return ((Integer) Emulator.get(Emulator.screen(), "screenId")).intValue();
    }

    private static Object maze() throws Exception {
        return Emulator.get(Emulator.screen(), "maze");
    }

    // The colour of one pixel of what the canvas shows
    private static int pixel(final int x, final int y) throws Exception {
        // The mask drops the alpha byte so colours compare as 0xRRGGBB; opaque black reads 0.
        final int[] rgb = new int[1];
        ((Image) Emulator.get(Emulator.canvas, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Caught by ghost 0, then waits until the life is taken
    private static void catchPlayer(final GameSettings settings) throws Exception {
        // Ghost 0 is set to CHASE and put on the player's cell, and the loop waits up to 100 x 50
        // ms = 5 s for the life to go.
        final int lives = settings.lives;
        settings.ghosts[0].mode = Maze.CHASE;
        Emulator.place(settings.ghosts[0], settings.player.x, settings.player.y, 0);
        for (int i = 0; i < 100 && settings.lives == lives; ++i) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startShowsTheTitle() {
        assertTrue(GameJobsTest.firstScreen instanceof TitleScreen);
        // TitleScreen sets the soft keys ("Play", null), and string concatenation turns the null
        // into "null".
        assertEquals("Play/null", GameJobsTest.firstKeys);
        assertEquals(0, SystemData.gameType);
    }

    @Test
    public void playBeginsFourSecondsAfterPlay() throws Exception {
        // Returning to the title first makes FIRE start a run whatever screen an earlier test
        // left.
        Emulator.start(GameJobsTest.JAD).switchScreen(0, 0);
        final long pressed = System.currentTimeMillis();
        Emulator.press(-5);
        // The start banners wait while the run is built and its images load.
        Emulator.waitFor(2);
        final GameSettings settings = SystemData.settings;
        assertEquals(2, settings.state);
        Emulator.waitFor(3);
        assertTrue(System.currentTimeMillis() - pressed >= 4000);
        assertEquals(3, settings.lives);
        assertEquals("Menu/Pause", Emulator.softKeys());
        final long left = settings.timeLeft;
        Thread.sleep(500);
        // After half a second the clock has moved yet still shows more than 28 s.
        assertTrue(settings.timeLeft < left && settings.timeLeft > 28000);
    }

    @Test
    public void keysSteerAndDotsScoreOnce() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        Emulator.place(settings.player, 1, 5, 0);
        Emulator.press(-4);
        Thread.sleep(400);
        final int score = settings.score;
        // The player starts still at (1,5); after pressing right it must have eaten at least three
        // dots, one score point per dot here.
        assertTrue(score >= 3);
        assertEquals(score, settings.dotsEaten);
        // Over the same dots again, nothing is left to score.
        Emulator.place(settings.player, 1, 5, 0);
        Thread.sleep(200);
        // The player passes x 2 again, but the score stays the same, so eaten dots do not come
        // back.
        assertTrue(settings.player.x >= 2);
        assertEquals(score, settings.score);
    }

    @Test
    public void wallsAndTheDoorStopThePlayer() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        Emulator.place(settings.player, 11, 23, 0);
        Emulator.press(-3);
        Thread.sleep(200);
        // Pressing left at (11,23) leaves x at 11, so that move is blocked.
        assertEquals(11, settings.player.x);
        Emulator.place(settings.player, 13, 11, 0);
        Emulator.press(-2);
        Thread.sleep(200);
        // At (13,11), pressing down leaves both y and moveY unchanged.
        assertEquals(11, settings.player.y);
        assertEquals(0, settings.player.moveY);
    }

    @Test
    public void pelletFrightensAndEatenGhostGoesHome() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        final Actor ghost = settings.ghosts[1];
        ghost.mode = Maze.CHASE;
        Emulator.place(ghost, 6, 7, 1);
        Emulator.place(settings.player, 2, 1, 0);
        Emulator.press(-3);
        Thread.sleep(200);
        // The pellet alone raises the score from 0 to 5 and turns the chasing ghost frightened.
        assertEquals(5, settings.score);
        assertEquals(Maze.FRIGHTENED, ghost.mode);
        Emulator.place(ghost, 1, 1, 0);
        Thread.sleep(100);
        assertEquals(Maze.EYES, ghost.mode);
        // Eating the frightened ghost adds 20 (5 + 20 = 25) and sends it home as eyes.
        assertEquals(25, settings.score);
        assertEquals(0, settings.popupId);
        final long frozen = settings.timeLeft;
        Thread.sleep(200);
        // The clock stays frozen for the 200 ms after a ghost is eaten.
        assertEquals(frozen, settings.timeLeft);
        // Waits up to 5 s for the eyes to reach home and take another mode.
        for (int i = 0; i < 100 && ghost.mode == Maze.EYES; ++i) {
            Thread.sleep(50);
        }
        assertNotEquals(Maze.EYES, ghost.mode);
    }

    @Test
    public void ghostsNeverTurnBackAndFrightEnds() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        final Actor ghost = settings.ghosts[2];
        // The player is straight behind it, yet the ghost goes up or down.
        Emulator.place(settings.player, 2, 5, 0);
        ghost.mode = Maze.CHASE;
        Emulator.place(ghost, 6, 5, 1);
        Thread.sleep(100);
        assertEquals(6, ghost.x);
        // With the player straight behind it, the ghost stays at x 6 and stops moving sideways.
        assertEquals(0, ghost.moveX);
        ghost.mode = Maze.FRIGHTENED;
        // A frightTimer of 2 lets fright run out within the next 200 ms.
        Emulator.set(GameJobsTest.maze(), "frightTimer", Integer.valueOf(2));
        Thread.sleep(200);
        assertEquals(Maze.CHASE, ghost.mode);
    }

    @Test
    public void bonusGoesAfterItsTimeOrScoresWhenEaten() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        // One more dot after 29 makes the bonus show.
        settings.dotsEaten = 29;
        Emulator.place(settings.player, 1, 5, 1);
        Thread.sleep(200);
        assertTrue(settings.bonus.active);
        // Its task 2 comes due now instead of in 9 s.
        for (int i = 0; i < settings.tasks.size(); ++i) {
            if (((Task) settings.tasks.elementAt(i)).getId() == 2) {
                // A dueTime of 0 makes isDue true on the next tick, so the bonus's removal task
                // runs now.
                Emulator.set(settings.tasks.elementAt(i), "dueTime", Long.valueOf(0L));
            }
        }
        Thread.sleep(150);
        assertTrue(!settings.bonus.active);
        // Clearing the flag lets the bonus show again later in the same run.
        settings.bonusShown = false;
        // The player eats on to the wall, then steps onto the bonus from the left.
        Emulator.place(settings.player, 20, 5, 1);
        Thread.sleep(1000);
        assertTrue(settings.bonus.active);
        final int score = settings.score;
        Emulator.place(settings.player, 12, 17, 1);
        Thread.sleep(150);
        // Eating the bonus adds 10, and bonusCounter shows that 10 until it falls back to 0 about
        // two seconds later.
        assertEquals(score + 10, settings.score);
        assertEquals(10, settings.bonusCounter);
        Thread.sleep(2100);
        assertEquals(0, settings.bonusCounter);
    }

    @Test
    public void caughtLosesALifeAndDotsStayEaten() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        Emulator.place(settings.player, 1, 5, 1);
        Thread.sleep(300);
        GameJobsTest.catchPlayer(settings);
        assertEquals(2, settings.lives);
        Emulator.waitFor(3);
        // After a life is lost, play restarts with the player at (13,23) and ghost 0 at x 1.
        assertEquals(13, settings.player.x);
        assertEquals(23, settings.player.y);
        assertEquals(1, settings.ghosts[0].x);
        assertEquals(Maze.HOUSE, settings.ghosts[3].mode);
        final int score = settings.score;
        // The restart resets the ghosts, so they are calmed again before the dots of row 5 are
        // retried.
        Emulator.calm(settings);
        Emulator.place(settings.player, 1, 5, 1);
        Thread.sleep(150);
        assertEquals(score, settings.score);
    }

    @Test
    public void lastLifeLostShowsGameOver() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        settings.lives = 1;
        GameJobsTest.catchPlayer(settings);
        // State 38 is the end screen; losing the last life shows screen 37 with the soft keys Buy
        // and Title.
        Emulator.waitFor(38);
        assertEquals(37, GameJobsTest.screenId());
        assertEquals("Buy/Title", Emulator.softKeys());
    }

    @Test
    public void clockAtZeroShowsTimeUp() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        // With 100 ms left, the clock runs out and ends at 0 instead of going below it.
        settings.timeLeft = 100;
        Emulator.waitFor(38);
        assertEquals(35, GameJobsTest.screenId());
        assertEquals(0L, settings.timeLeft);
    }

    @Test
    public void lastDotShowsClearTime() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.calm(settings);
        final Object maze = GameJobsTest.maze();
        final byte[] items = (byte[]) Emulator.get(maze, "items");
        for (int i = 0; i < items.length; ++i) {
            // With 28 cells per row, index 28 * 5 + 2 = 142 is cell (2,5), the only item left.
            items[i] = (i == 28 * 5 + 2) ? (byte) 1 : 0;
        }
        Emulator.set(maze, "itemsLeft", Integer.valueOf(1));
        Emulator.place(settings.player, 1, 5, 1);
        Emulator.waitFor(12);
        Emulator.waitFor(38);
        assertEquals(36, GameJobsTest.screenId());
        // The clear time, limit minus what is left, is more than zero.
        assertTrue(settings.timeLimit - settings.timeLeft > 0);
        // The row of ghosts and the player slides over the end screen.
        final Object playerRowX = Emulator.get(Emulator.screen(), "playerRowX");
        Thread.sleep(100);
        assertNotEquals(playerRowX, Emulator.get(Emulator.screen(), "playerRowX"));
    }

    @Test
    public void pauseAndMenuStopTheClock() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        Emulator.press(-7);
        // The right soft key pauses the game, and pressing it again resumes.
        assertTrue(settings.paused);
        assertEquals("null/Resume", Emulator.softKeys());
        long left = settings.timeLeft;
        Thread.sleep(400);
        assertEquals(left, settings.timeLeft);
        Emulator.press(-7);
        assertTrue(!settings.paused);
        Emulator.press(-6);
        left = settings.timeLeft;
        Thread.sleep(400);
        Emulator.press(-7);
        // After 400 ms plus 150 ms per key press, the clock has lost less than 150 ms, so the menu
        // stops it as well.
        assertTrue(left - settings.timeLeft < 150);
    }

    @Test
    public void pauseMenuItemsOpenTheirScreens() throws Exception {
        Emulator.newRun(GameJobsTest.JAD);
        Emulator.press(-6);
        // The left soft key opens menu screen 27.
        assertEquals(27, GameJobsTest.screenId());
        assertEquals("Select/Back", Emulator.softKeys());
        Emulator.press(-2, -5);
        assertEquals(-1, GameJobsTest.screenId());
        Emulator.press(-6, -2, -2, -5);
        assertEquals(23, GameJobsTest.screenId());
        // Back returns to the menu with its row kept, so one more Down reaches the next item.
        Emulator.press(-7, -2, -5);
        assertEquals(25, GameJobsTest.screenId());
        Emulator.press(-7, -2, -5);
        assertEquals(31, GameJobsTest.screenId());
    }

    @Test
    public void soundAndVibrationToggleWithMenuAndKeys() throws Exception {
        Emulator.newRun(GameJobsTest.JAD);
        final int icon = GameJobsTest.pixel(2, 4);
        // Pixel (2,4) belongs to the sound icon; '*' turns sound off and paints it black.
        assertNotEquals(0, icon);
        Emulator.press(42);
        assertTrue(!SystemData.soundEnabled);
        assertEquals(0, GameJobsTest.pixel(2, 4));
        Emulator.press(-6, -2, -2, -5, -5);
        assertTrue(SystemData.soundEnabled);
        final int[] states = (int[]) Emulator.get(Emulator.get(Emulator.screen(), "menu"), "optionStates");
        // State 0 of the first option row means sound is on.
        assertEquals(0, states[0]);
        Emulator.press(35);
        assertTrue(!SystemData.vibrationEnabled);
        assertEquals(1, states[1]);
        Emulator.press(-2, -4);
        // Right on the vibration row moves its state from 1 to (1 + 1 + 2) % 2 = 0, on again.
        assertTrue(SystemData.vibrationEnabled);
        assertEquals(0, states[1]);
        // Back in play, the icon shows again.
        Emulator.press(-7, -7);
        assertEquals(icon, GameJobsTest.pixel(2, 4));
    }

    @Test
    public void helpTopicsOpenScrollAndEndWithTheVersion() throws Exception {
        Emulator.newRun(GameJobsTest.JAD);
        Emulator.press(-6, -1, -1, -5, -2, -2, -5);
        assertEquals(26, GameJobsTest.screenId());
        final Object menu = Emulator.get(Emulator.screen(), "menu");
        // The key is held down for a tick before release, so the help text scrolls because the
        // help view repeats keys.
        Emulator.canvas.keyPressed(-2);
        Thread.sleep(150);
        Emulator.canvas.keyReleased(-2);
        assertTrue(((Integer) Emulator.get(menu, "scroll")).intValue() >= 1);
        Emulator.press(-7, -1, -1, -1, -5);
        final Object[] lines = (Object[]) Emulator.get(Emulator.get(Emulator.screen(), "menu"), "lines");
        // The last line of ABOUT holds the version and the game type.
        assertEquals("1.0.0 (type 0)", lines[lines.length - 1]);
    }

    @Test
    public void endGameYesGoesToTitleAndNoBack() throws Exception {
        Emulator.newRun(GameJobsTest.JAD);
        Emulator.press(-6, -1, -5, -7);
        // Back from the end-game prompt returns to menu screen 27.
        assertEquals(27, GameJobsTest.screenId());
        Emulator.press(-5, -6);
        assertTrue(Emulator.screen() instanceof TitleScreen);
    }

    @Test
    public void buyOpensThePageFromMenuAndEndScreen() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        // Cleared so that only the messages from this test are counted.
        Emulator.MESSAGES.removeAllElements();
        Emulator.press(-6, -5, -7);
        settings.timeLeft = 100;
        Emulator.waitFor(38);
        Emulator.press(-6);
        Thread.sleep(200);
        // Buy from the menu and Buy from the end screen each leave one message, and the last one
        // names the type-0 buy page.
        assertEquals(2, Emulator.MESSAGES.size());
        assertTrue(((String) Emulator.MESSAGES.lastElement()).endsWith("http://localhost/buy/type0"));
    }

    @Test
    public void titleFromEndScreenAndPlayAgain() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        settings.score = 7;
        settings.timeLeft = 100;
        Emulator.waitFor(38);
        Emulator.press(-7);
        assertTrue(Emulator.screen() instanceof TitleScreen);
        Emulator.press(-5);
        Emulator.waitFor(3);
        // The new run starts with score 0 and a full clock, so nothing carries over from the ended
        // run.
        assertEquals(0, SystemData.settings.score);
        assertTrue(SystemData.settings.timeLeft > 29000);
    }

    @Test
    public void comingBackFromHiddenIsPaused() throws Exception {
        final GameSettings settings = Emulator.newRun(GameJobsTest.JAD);
        // Hiding the MIDlet stops the clock, and showing it again comes back paused with only
        // Resume offered.
        MIDletBridge.getMIDletAccess(SystemData.demo).pauseApp();
        final long left = settings.timeLeft;
        Thread.sleep(300);
        assertEquals(left, settings.timeLeft);
        MIDletBridge.getMIDletAccess(SystemData.demo).startApp();
        assertTrue(settings.paused);
        assertEquals("null/Resume", Emulator.softKeys());
    }

    @Test
    public void menuSelectionAndTextWrap() throws Exception {
        final MenuOverlay menu = new MenuOverlay("T", new String[] { "A", "B", "C" }, null, 6);
        menu.moveSelection(-1);
        // Moving up from row 0 wraps to (0 - 1 + 3) % 3 = 2, and moving down from row 2 wraps back
        // to 0.
        assertEquals(2, menu.getSelected());
        menu.moveSelection(1);
        assertEquals(0, menu.getSelected());
        final int width = GameFont.stringWidth(-1, "AAA BBB");
        final String[] lines = GameFont.wrapText(-1, new String[] { "AAA BBB ", "CCC<BR>D" }, width);
        // The first line is exactly as wide as "AAA BBB", so its trailing space is dropped, CCC
        // moves to the next line, and <BR> starts a third line for D.
        assertEquals(3, lines.length);
        assertEquals("AAA BBB", lines[0]);
        assertEquals("CCC", lines[1]);
        assertEquals("D", lines[2]);
    }
}
