/*
 * Runs the in-game screen of a timed round. A per-frame update advances a numeric state machine
 * kept in settings.state, runs due timed tasks and handles keys. Update never draws: it queues
 * byte event ids in settings.drawQueue, and paint removes and draws them in order. Menus and
 * dialogs (MenuOverlay, TextBox) sit over the maze, and while one is open update only handles keys
 * and slides the end-screen sprite row. Stage loading runs on its own thread through run, and
 * state 36 keeps update idle and paint blanking the maze until loading sets state 33.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements BasicScreen, Runnable {
    /**
     * Used only to read an application property for the ABOUT help text and to open the buy page.
     */
    private CombineDemo demo;
    private GameCanvas canvas;
    /**
     * The open menu overlay, or null; while this or dialog is non-null, update skips tasks and the
     * state machine.
     */
    private MenuOverlay menu;
    private TextBox helpText;
    /**
     * The open text dialog, or null; the end screens and the end-game confirmation put their text
     * here.
     */
    private TextBox dialog;
    /**
     * Built lazily by drawPausedText and dropped by update on the first frame that is not paused,
     * so the next pause builds a new box.
     */
    private TextBox pauseDialog;
    /**
     * Incremented as part of the held-key check in onKeyPressed and reset to zero each time the
     * selection moves.
     */
    private int menuRepeat;
    /**
     * Selection of the menu that was open before the latest showScreen call; showScreen restores
     * it when asked.
     */
    private int menuIndex;
    /**
     * Id last passed to showScreen, starting at -1 for no overlay; onKeyPressed picks its branch
     * from it, and 23 marks the options menu whose labels the toggle keys update.
     */
    private int screenId;
    private int counter;
    /**
     * Screen id that case 38 of update shows: 35 after a timeout, 37 after the last life is lost.
     */
    private int endScreenId;
    /**
     * True only while showScreen rebuilds the overlay; paint skips the menu and dialog during that
     * time.
     */
    private boolean busy;
    private boolean stageStarted;
    private Maze maze;
    public GameSettings settings;
    public int[] frameIds;
    public int[] frameIdsAlt;
    private int[] palette;
    /**
     * Event ids that queueFullRedraw queues, in this order, to repaint the maze, status bar and
     * actors.
     */
    private final byte[] redrawIds;
    /**
     * True only while loadNextStage runs with progress reporting, that is when
     * GameCanvas.loadingProgress was below zero at its start.
     */
    public static boolean showsProgress;
    /**
     * Left x of the player sprite in the end-screen row; update keeps it 45 pixels right of
     * ghostRowX.
     */
    private int playerRowX;
    private int ghostRowX;
    /**
     * Animation step for the end-screen row, kept in 0..9; paint uses it modulo 2 for ghost frames
     * and modulo 3 for player frames.
     */
    private int animFrame;
    /**
     * Direction of the end-screen row; it also picks which set of images paint uses for the row.
     */
    private boolean movingLeft;
    private boolean sliding;

    /**
     * Wires the screen to the shared SystemData objects, loads images if none are loaded yet, and
     * for any mode other than 15 sets the lives and starts a new game. Any exception is caught and
     * ignored, so fields assigned after the failing step keep their defaults.
     */
    public GameScreen(GameCanvas canvas, int mode) {
        this.frameIds = new int[] { 36, 37 };
        this.frameIdsAlt = new int[] { 42, 43 };
        this.palette = new int[]{ 16693399, 4373949, 15181122, 2171334, 15189702, 0 };
        this.redrawIds = new byte[] { 0, 2, 3, 4, 5, 10, 23, 24, 19, 28 };
        this.busy = false;
        // Starting at -1 means no overlay, so the first key presses go to the in-play branch of
        // onKeyPressed.
        this.screenId = -1;
        this.playerRowX = 0;
        this.ghostRowX = 0;
        this.sliding = false;
        this.stageStarted = false;
        this.counter = 0;
        try {
            this.canvas = canvas;
            this.demo = SystemData.demo;
            this.canvas.setProgress(0);
            this.settings = SystemData.settings;
            this.maze = new Maze(this, 20);
            // Images are kept in the shared settings, so a later GameScreen reuses them instead of
            // loading them again.
            if (this.settings.images == null) {
                SystemData.prepareImages(2);
                this.settings.images = SystemData.loadImages(40);
            }
            this.maze.setup(10);
            // With mode 15 the lives and the current game state in settings are left as they are;
            // every other mode starts over.
            if (mode != 15) {
                // Game mode 2 starts with five lives and every other mode with three.
                if (SystemData.gameMode == 2) {
                    this.settings.lives = 5;
                }
                else {
                    this.settings.lives = 3;
                }
                // The span is what remains of the loading bar, so startNewGame finishes at 100;
                // for example loadingProgress 40 gives a span of 60.
                this.startNewGame(100 - GameCanvas.loadingProgress);
            }
            // Each urgent insert goes to the front, so after these two calls event 12 (clear the
            // screen) comes before event 0 (draw the maze), ahead of everything startNewGame
            // queued.
            this.enqueueEvent(0, true, null);
            this.enqueueEvent(12, true, null);
            // The status bar, toggle icons, lives, pellets and timer are appended after the events
            // already queued.
            this.enqueueEvent(2, false, null);
            this.enqueueEvent(3, false, null);
            this.enqueueEvent(4, false, null);
            this.enqueueEvent(5, false, null);
            this.enqueueEvent(10, false, null);
            this.enqueueEvent(19, false, null);
            this.enqueueEvent(28, false, null);
            this.canvas.setProgress(100);
        }
        catch (Exception ex) {}
    }

    /**
     * Body of the loader thread started from state 32. The state changes to 33 only when
     * loadNextStage reaches its end, and any exception is caught and ignored.
     */
    public void run() {
        try {
            this.loadNextStage();
        }
        catch (Exception ex) {}
    }

    /**
     * Tasks are kept in settings.tasks; update checks each one every unpaused frame and removes it
     * once it has run.
     */
    public final void addTask(final Task task) {
        this.settings.tasks.addElement(task);
    }

    /**
     * Runs the action of a task that has fallen due. Task 0 moves the state machine on by one, and
     * most other ids only queue draw events; ids with no case do nothing.
     */
    private final void runTask(final int taskId) {
        switch (taskId) {
            case 1: {
                // The bonus counter is cleared before the eaten-bonus graphic is queued.
                this.settings.bonusCounter = 0;
                this.enqueueEvent(16, false, null);
                break;
            }
            case 2: {
                this.enqueueEvent(17, false, null);
                break;
            }
            case 3: {
                this.enqueueEvent(8, false, null);
                break;
            }
            case 4: {
                this.enqueueEvent(14, false, null);
                // Besides erasing the image drawn by event 8, this restores the in-play soft keys.
                this.canvas.setSoftKeys("Menu", "Pause");
                break;
            }
            case 5: {
                this.enqueueEvent(15, false, null);
                break;
            }
            // The delayed step used throughout: for example finishStage adds Task(0, 2000), so the
            // state goes from 13 to 14 two seconds later.
            case 0: {
                ++this.settings.state;
                break;
            }
            case 9: {
                ++this.settings.eventCount;
                break;
            }
            case 7: {
                // Clearing the flag and redrawing the lives removes the extra life icon drawn
                // while the round starts.
                this.settings.showStartLife = false;
                this.enqueueEvent(10, false, null);
                break;
            }
            case 8: {
                this.enqueueEvent(23, false, null);
                this.enqueueEvent(24, false, null);
                break;
            }
        }
    }

    /**
     * Called once per frame. Open overlays get keys only; otherwise, unless paused, due tasks run
     * and the current state is handled, and keys are read last. Any exception is caught and
     * ignored.
     */
    public void update() {
        try {
            // While suspended nothing moves and no keys are read.
            if (SystemData.suspended) {
                return;
            }
            if (this.menu != null || this.dialog != null) {
                // While a menu or dialog is open only the keys are handled
                this.onKeyPressed(SystemData.keyState);
                // Above 37 an end dialog sits over a sliding row of four ghosts and the player.
                // Their x positions stay 45 pixels apart; for example, moving right with playerRowX
                // 100 gives ghostRowX 55.
                if (this.settings.state > 37) {
                    // The row turns left once ghostRowX passes 327, beyond the 240-pixel screen
                    // width. It turns right again once playerRowX is a full sprite width past the
                    // left edge.
                    if (this.ghostRowX - 72 > 255) {
                        this.movingLeft = true;
                    }
                    else if (this.playerRowX < -(SystemData.spritePadding + 15)) {
                        this.movingLeft = false;
                    }
                    final int step = 4;
                    if (this.movingLeft) {
                        ++this.animFrame;
                        this.ghostRowX -= step;
                        this.playerRowX = this.ghostRowX + 45;
                    }
                    else {
                        ++this.animFrame;
                        this.playerRowX += step;
                        this.ghostRowX = this.playerRowX - 45;
                    }
                    this.animFrame %= 10;
                }
                return;
            }
            // While paused, tasks and the state machine stand still, but keys are still read below
            // so the player can resume.
            if (!this.settings.paused) {
                if (this.pauseDialog != null) {
                    this.pauseDialog = null;
                }
                // removeElementAt(index--) moves the index back so the element that slides into
                // the freed slot is checked too; for tasks [A due, B], A runs and is removed,
                // index goes to -1 then 0, and B is checked.
                for (int index = 0; index < this.settings.tasks.size(); ++index) {
                    final Task task = (Task) this.settings.tasks.elementAt(index);
                    if (task.isDue(SystemData.currentTime)) {
                        this.runTask(task.getId());
                        this.settings.tasks.removeElementAt(index--);
                    }
                }
                // States without a case here are waiting states: nothing happens until a task 0
                // moves them on.
                switch (this.settings.state) {
                    // startRound advances the state by one, so 9 becomes 10 and 33 becomes 34.
                    case 9:
                    case 33: {
                        this.startRound();
                        break;
                    }
                    // The flash loop: each flash or unflash step moves on by one and adds a 200 ms
                    // task 0. So 14 flashes, 15 waits, 16 restores, 17 waits, 18 flashes again,
                    // and so on until 28 restores and 29 reaches 30 after 200 ms.
                    case 14:
                    case 18:
                    case 22:
                    case 26: {
                        this.flashMaze();
                        break;
                    }
                    case 16:
                    case 20:
                    case 24:
                    case 28: {
                        this.unflashMaze();
                        break;
                    }
                    // State 4 handles a caught player once, then moves to 9 or 37 straight away.
                    case 4: {
                        this.onPlayerCaught();
                        break;
                    }
                    // State 3 is normal play: the maze moves the actors and the timer counts down.
                    case 3: {
                        if (this.stageStarted) {
                            this.stageStarted = false;
                            this.enqueueEvent(12, true, null);
                            this.enqueueEvent(0, false, null);
                            this.queueFullRedraw();
                            if (this.settings.state < 14 && this.settings.state >= 28) {
                                this.enqueueEvent(23, false, null);
                            }
                            this.enqueueEvent(24, false, null);
                        }
                        // The timer text is redrawn every frame while playing.
                        this.enqueueEvent(28, false, null);
                        this.maze.update();
                        // While the player is frozen the clock is stopped, and zeroing
                        // lastTickTime keeps the frozen time from being subtracted later.
                        if (this.settings.player.freezeTimer > 0) {
                            this.settings.lastTickTime = 0L;
                            break;
                        }
                        // A zero lastTickTime only takes a fresh time stamp, so time spent paused,
                        // frozen or in menus never counts. Otherwise the gap is subtracted: last
                        // 1000, now 1050 and timeLeft 30000 give 29950.
                        if (this.settings.lastTickTime == 0L) {
                            this.settings.lastTickTime = System.currentTimeMillis();
                        }
                        else {
                            this.settings.currentTickTime = System.currentTimeMillis();
                            this.settings.timeLeft -= this.settings.currentTickTime - this.settings.lastTickTime;
                            this.settings.lastTickTime = this.settings.currentTickTime;
                        }
                        // On timeout, state 37 plus a task 0 reaches 38 two seconds later. There
                        // endScreenId 35 makes case 38 show the TIME UP screen.
                        if (this.settings.timeLeft <= 0L) {
                            SystemData.sound.stop();
                            // Clamping to zero makes the timer show 0.0 instead of a negative
                            // value.
                            this.settings.timeLeft = 0L;
                            this.enqueueEvent(11, false, null);
                            this.settings.state = 37;
                            this.addTask(new Task(0, 2000));
                            this.endScreenId = 35;
                            this.canvas.endGame();
                        }
                        break;
                    }
                    // States 11 and 35 go on to the playing state 3 on the next frame.
                    case 11:
                    case 35: {
                        this.settings.state = 3;
                        break;
                    }
                    // Returning here also skips key handling while a stage loads.
                    case 36: {
                        return;
                    }
                    // finishStage moves 12 to 13 and adds a two-second task 0, which leads into
                    // the flash loop at 14.
                    case 12: {
                        this.finishStage();
                        break;
                    }
                    // State 30 follows the flash loop and ends the round with the clear-time
                    // screen.
                    case 30: {
                        this.showClearResult();
                        break;
                    }
                    // Moving to 36 before the thread starts makes update stop at case 36 and paint
                    // blank the maze area, until loadNextStage sets 33.
                    case 32: {
                        this.settings.state = 36;
                        new Thread(this).start();
                        break;
                    }
                    // endScreenId holds the screen id to show once the state reaches 38. The dialog
                    // check makes it show only once, and showClearResult sets its own dialog
                    // before entering 38.
                    case 38: {
                        if (this.dialog == null) {
                            this.showScreen(this.endScreenId, false);
                        }
                        break;
                    }
                }
            }
            // Keys are handled after the state step, and also while paused.
            if (this.canvas.hasKeyInput()) {
                this.onKeyPressed(SystemData.keyState);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Enters the paused state: sets paused, shows the Resume soft key and queues the PAUSED box.
     * It does nothing while GameCanvas.loadingProgress is zero or more, or while any overlay or
     * the pause box is showing.
     */
    private final void pauseGame() {
        try {
            if (GameCanvas.loadingProgress >= 0) {
                return;
            }
            if (this.menu == null && this.dialog == null && this.pauseDialog == null) {
                try {
                    // A failure in stopping sound or vibration is ignored so that the pause itself
                    // still happens.
                    SystemData.sound.stop();
                    SystemData.sound.stopVibration();
                }
                catch (Exception ex) {}
                this.settings.paused = true;
                this.canvas.setSoftKeys(null, "Resume");
                this.enqueueEvent(18, false, null);
                // Zeroing lastTickTime makes update restart its time measuring after resume, so
                // paused time is not taken off timeLeft.
                this.settings.lastTickTime = 0L;
            }
        }
        catch (Error error) {}
        catch (Exception ex2) {}
    }

    /**
     * Coming back to the app leaves the game paused through pauseGame.
     */
    public void resume() {
        try {
            this.pauseGame();
        }
        catch (Error error) {}
        catch (Exception ex) {}
    }

    /**
     * Queues a screen clear, a full redraw and event 18, but does not change settings.paused;
     * event 18 draws the PAUSED box only if paused is already set and no menu or dialog is open.
     * It does nothing while GameCanvas.loadingProgress is zero or more.
     */
    public void pause() {
        try {
            if (GameCanvas.loadingProgress >= 0) {
                return;
            }
            if (this.menu != null || this.dialog != null || this.pauseDialog != null) {
                this.enqueueEvent(12, true, null);
                this.queueFullRedraw();
            }
            this.enqueueEvent(12, true, null);
            this.queueFullRedraw();
            this.enqueueEvent(18, false, null);
        }
        catch (Error error) {}
        catch (Exception ex) {}
    }

    /**
     * Opens the overlay for screenId, closing any open one first, and sets the soft keys to match.
     * With restoreSelection the new menu gets the selection saved when the menu before the current
     * one was closed.
     */
    public void showScreen(final int screenId, final boolean restoreSelection) {
        // Set first so paint does not draw an overlay that is half built.
        this.busy = true;
        try {
            // The saved index is read before being overwritten. For example, choosing OPTIONS
            // (index 2) in the pause menu stores 2; pressing back in options calls showScreen(27,
            // true), which reads that 2 and puts the cursor back on OPTIONS.
            final int menuIndex = this.menuIndex;
            // Closing an overlay queues a clear, the maze and a full redraw so nothing of the old
            // box stays on screen.
            if (this.menu != null || this.dialog != null) {
                this.enqueueEvent(12, true, null);
                this.enqueueEvent(0, false, null);
                this.queueFullRedraw();
                if (this.settings.state < 14 && this.settings.state >= 28) {
                    this.enqueueEvent(23, false, null);
                }
                this.enqueueEvent(24, false, null);
                if (this.menu != null) {
                    this.menuIndex = this.menu.getSelected();
                }
            }
            this.screenId = screenId;
            switch (screenId) {
                // Id -1 removes every overlay and goes back to play with the Menu and Pause soft
                // keys.
                case -1: {
                    this.menu = null;
                    this.dialog = null;
                    this.canvas.setSoftKeys("Menu", "Pause");
                    break;
                }
                // The pause menu; the first entry's text and all icon indices depend on
                // SystemData.gameType, and entry indices are what the case 27 key handler switches
                // on.
                case 27: {
                    final String[] items = { "", "RESUME", "OPTIONS", "HELP", "END GAME" };
                    int[] icons;
                    if (SystemData.gameType == 0) {
                        items[0] = "BUY PAC-MAN";
                        icons = new int[] { 30, 0, 2, 3, 17 };
                    }
                    else {
                        items[0] = "BUY Ms. PAC-MAN";
                        icons = new int[] { 29, 8, 2, 5, 31 };
                    }
                    this.menu = new MenuOverlay("PAUSED", items, icons, 6);
                    this.dialog = null;
                    this.canvas.setSoftKeys("Select", "Back");
                    break;
                }
                case 31: {
                    this.dialog = new TextBox("END CURRENT GAME?");
                    this.menu = null;
                    this.canvas.setSoftKeys("Yes", "No");
                    break;
                }
                case 25: {
                    final String[] topics = { "INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT" };
                    int[] icons;
                    if (SystemData.gameType == 0) {
                        icons = new int[] { 8, 1, 3, 4, 6, 7 };
                    }
                    else {
                        icons = new int[] { 0, 1, 5, 28, 23, 7 };
                    }
                    this.menu = new MenuOverlay("HELP", topics, icons, 6);
                    this.dialog = null;
                    this.canvas.setSoftKeys("Select", "Back");
                    break;
                }
                // The topic is read from the help menu before this.menu is replaced, so this case
                // relies on the help list (25) being open.
                case 26: {
                    final int topic = this.menu.getSelected();
                    final String[] topics = { "INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT" };
                    // The topic index picks the text array for the current game type from
                    // SystemData.helpTexts.
                    final String[] text = SystemData.helpTexts[SystemData.gameType][topic];
                    try {
                        // This writes into the array held by SystemData.helpTexts, so the version
                        // line stays in place for later openings.
                        if (topics[topic].equals("ABOUT")) {
                            final String appProperty = this.demo.getAppProperty("Internal-Version");
                            if (appProperty != null) {
                                text[text.length - 1] = new StringBuffer().append("<BR><BR>").append(appProperty).toString();
                            }
                        }
                    }
                    catch (Exception ex) {}
                    // Lines are wrapped to 234 pixels before the text menu is built.
                    final Object[] lines = GameFont.wrapText(-3, text, 234);
                    this.menu = new MenuOverlay("HELP_TEXT", null, null, 6);
                    this.menu.setText(topics[topic], lines);
                    this.dialog = null;
                    this.canvas.setSoftKeys(null, "Back");
                    break;
                }
                // Options menu: soft keys are left as the previous screen set them.
                case 23: {
                    final int[] icons = (SystemData.gameType == 0) ? new int[] { 2, 12 } : new int[] { 2, 32 };
                    final String[] soundOptions = { "SOUND  [*]     <ON>", "SOUND  [*]    <OFF>" };
                    final String[] vibrationOptions = { "VIBRATION [#]  <ON>", "VIBRATION [#] <OFF>" };
                    this.menu = new MenuOverlay("OPTIONS", new String[] { "SOUND  [*]    <OFF>", "VIBRATION [#] <OFF>" }, icons, 6);
                    // Each option gets both labels, with index 0 the ON label and 1 the OFF label,
                    // starting at 0; the lines below switch to OFF where the setting is disabled.
                    this.menu.setOptions(0, soundOptions, 0);
                    this.menu.setOptions(1, vibrationOptions, 0);
                    this.dialog = null;
                    if (!SystemData.soundEnabled) {
                        this.menu.setOptionState(0, 1);
                    }
                    if (!SystemData.vibrationEnabled) {
                        this.menu.setOptionState(1, 1);
                    }
                    break;
                }
                case 37: {
                    final String message = new StringBuffer().append("GAME OVER!\n\nPRESS THE BUY BUTTON TO GO TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF ").append((SystemData.gameType == 0) ? "PAC-MAN!" : "MS. PAC-MAN!").toString();
                    this.dialog = new TextBox(message);
                    this.menu = null;
                    this.canvas.setSoftKeys("Buy", "Title");
                    break;
                }
                case 36: {
                    // Elapsed time is timeLimit minus timeLeft; with 30000 and 17650 left, 12350
                    // ms shows as 12 seconds and 3 tenths, "12.3".
                    final long seconds = (this.settings.timeLimit - this.settings.timeLeft) / 1000L;
                    final long tenths = (this.settings.timeLimit - this.settings.timeLeft) % 1000L / 100L;
                    final String message = new StringBuffer().append("CLEAR TIME: ").append(seconds).append(".").append(tenths).append(" sec\n\n").append("PRESS THE BUY BUTTON TO GO TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF ").append((SystemData.gameType == 0) ? "PAC-MAN!" : "MS. PAC-MAN!").toString();
                    this.dialog = new TextBox(message);
                    this.menu = null;
                    this.canvas.setSoftKeys("Buy", "Title");
                    break;
                }
                case 35: {
                    final String message = new StringBuffer().append("TIME UP!\n\nPRESS THE BUY BUTTON TO GO TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF ").append((SystemData.gameType == 0) ? "PAC-MAN!" : "MS. PAC-MAN!").toString();
                    this.dialog = new TextBox(message);
                    this.menu = null;
                    this.canvas.setSoftKeys("Buy", "Title");
                    break;
                }
            }
            // Runs only when the new screen has a menu; dialogs have no selection.
            if (restoreSelection && this.menu != null) {
                this.menu.setSelected(menuIndex);
            }
        }
        catch (Exception ex2) {}
        // Placed outside the try so an exception during the rebuild still clears busy.
        this.busy = false;
    }

    /**
     * Option 0 flips sound and any other value flips vibration, each through the shared sound
     * object; any exception is ignored.
     */
    private void toggleOption(final int option) {
        try {
            if (option == 0) {
                SystemData.sound.setSoundEnabled(!SystemData.soundEnabled);
            }
            else {
                SystemData.sound.setVibrationEnabled(!SystemData.vibrationEnabled);
            }
        }
        catch (Exception ex) {}
    }

    // Queues a draw event id, at the front when urgent, followed by its optional arguments
    public final void enqueueEvent(final int eventId, final boolean urgent, final Object[] args) {
        // Non-urgent ids go at the back and urgent ones at the front: with a queue of [A, B], a
        // normal X gives [A, B, X] and an urgent X gives [X, A, B].
        int size = this.settings.drawQueue.size();
        if (urgent) {
            size = 0;
        }
        this.settings.drawQueue.insertElementAt(new Byte((byte)eventId), size);
        if (args != null) {
            // Arguments go right after their id; every call in this class passes null.
            this.settings.drawQueue.insertElementAt(args, size + 1);
        }
    }

    /**
     * Draws one frame. The help text screen paints only its menu; otherwise it drains the event
     * queue, draws the end-screen row above state 37, then paints any overlay on top.
     */
    public void paint(final Graphics graphics) {
        if (this.settings == null) {
            return;
        }
        // While paused, the current sound is cleared and stopped on every paint.
        if (this.settings.paused) {
            SystemData.sound.currentSound = 0;
            SystemData.sound.stop();
        }
        // The help text covers the screen on its own; the queue is not drained, so queued events
        // wait until this screen is left.
        if (this.screenId == 26 && this.menu != null && !this.busy) {
            if (this.helpText != null || this.counter != 0) {
                this.counter = 0;
                this.helpText = null;
            }
            this.menu.paint(graphics);
        }
        else {
            // During stage loading only the maze area is blanked; the queue is kept, so events
            // queued meanwhile are drawn once loading ends.
            if (this.settings.state == 32 || this.settings.state == 36) {
                graphics.setColor(0);
                graphics.fillRect(8, 29, 224, 248);
                return;
            }
            // Each event is removed before drawing, so it is drawn once; the clip is reset each
            // time because the handlers set their own clips.
            while (this.settings.drawQueue.size() != 0) {
                graphics.setClip(0, 0, 240, 306);
                final byte eventId = (Byte) this.settings.drawQueue.firstElement();
                this.settings.drawQueue.removeElementAt(0);
                try {
                    switch (eventId) {
                        case 3: {
                            this.drawBonusIcon(graphics);
                            continue;
                        }
                        case 5: {
                            this.drawVibrateToggle(graphics);
                            continue;
                        }
                        // The score ends at x 224 and sits on the line just above y 29, one pixel
                        // above the digit strip's height.
                        case 2: {
                            final int x = 224;
                            final int y = 29 - this.settings.images[46].getHeight() - 1;
                            this.drawNumber(graphics, x, y, this.settings.score);
                            continue;
                        }
                        // Time left as seconds and tenths: 12345 ms gives 1 at x 8, 2 at 16, the
                        // dot at 24 and 3 after it. Below ten seconds the tens digit is skipped,
                        // and the black fill first clears the whole field.
                        case 28: {
                            final int height = this.settings.images[46].getHeight();
                            final int dotWidth = GameFont.stringWidth(-1, ".");
                            final int x = 8;
                            int y = 29 - height - 1;
                            final int seconds = (int)(this.settings.timeLeft / 1000L);
                            final int tenths = (int)(this.settings.timeLeft % 1000L / 100L);
                            graphics.setColor(0);
                            graphics.fillRect(x - 1, y, dotWidth + 24 + 1, height);
                            graphics.setColor(16777215);
                            if (seconds >= 10) {
                                this.drawDigit(graphics, seconds / 10, x, y);
                            }
                            this.drawDigit(graphics, seconds % 10, x + 8, y);
                            int dotX = x + 16;
                            graphics.setFont(GameFont.getFont(-1));
                            final int dotY = 29 - graphics.getFont().getHeight() + 1 + 2;
                            graphics.setColor(16777215);
                            graphics.drawString(".", dotX, dotY, Graphics.TOP | Graphics.LEFT);
                            dotX += GameFont.stringWidth(-1, ".");
                            this.drawDigit(graphics, tenths, dotX - 1, y);
                            continue;
                        }
                        case 0: {
                            this.maze.draw(graphics);
                            continue;
                        }
                        case 6: {
                            this.maze.drawPopup(graphics, this.settings.popupId, this.settings.popupX, this.settings.popupY);
                            continue;
                        }
                        case 20: {
                            this.maze.drawFlashedMaze(graphics);
                            continue;
                        }
                        // The PAUSED box is drawn only while paused and with no menu or dialog on
                        // screen.
                        case 18: {
                            if (!this.settings.paused || this.menu != null || this.dialog != null) {
                                continue;
                            }
                            this.drawPausedText(graphics);
                            continue;
                        }
                        case 24: {
                            this.maze.drawPlayer(graphics);
                            continue;
                        }
                        case 10: {
                            this.drawLives(graphics);
                            continue;
                        }
                        // Draws image 47 at the middle of the maze together with the lives; task 5
                        // later queues event 15 to erase it.
                        case 9: {
                            this.drawImageAt(graphics, 47, 120, 117, Graphics.TOP | Graphics.HCENTER);
                            this.drawLives(graphics);
                            continue;
                        }
                        case 26: {
                            this.maze.drawFrightened(graphics);
                            continue;
                        }
                        case 22: {
                            this.settings.bonus.draw(graphics);
                            continue;
                        }
                        case 25: {
                            this.maze.drawEyes(graphics);
                            continue;
                        }
                        // Erases the image drawn by event 8 by redrawing the maze under its
                        // bounds.
                        case 14: {
                            final int width = this.settings.images[48].getWidth();
                            final int height = this.settings.images[48].getHeight();
                            this.maze.redrawArea(graphics, 120 - (width >> 1), 165, width, height);
                            continue;
                        }
                        // Clears the whole 240 by 306 screen; the toggle icons are redrawn because
                        // the fill wipes them.
                        case 12: {
                            graphics.setClip(0, 0, 240, 306);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 306);
                            this.drawSoundToggle(graphics);
                            this.drawVibrateToggle(graphics);
                            continue;
                        }
                        case 16: {
                            this.settings.bonus.drawEaten(graphics);
                            continue;
                        }
                        case 17: {
                            this.settings.bonus.erase(graphics);
                            continue;
                        }
                        case 8: {
                            this.drawImageAt(graphics, 48, 120, 165, Graphics.TOP | Graphics.HCENTER);
                            continue;
                        }
                        case 19: {
                            this.maze.drawPellets(graphics);
                            continue;
                        }
                        case 7: {
                            this.settings.bonus.drawActive(graphics);
                            continue;
                        }
                        // Erases the image drawn by event 9 by redrawing the maze under its
                        // bounds.
                        case 15: {
                            final int width = this.settings.images[47].getWidth();
                            final int height = this.settings.images[47].getHeight();
                            this.maze.redrawArea(graphics, 120 - (width >> 1), 117, width, height);
                            continue;
                        }
                        case 11: {
                            this.drawImageAt(graphics, 45, 120, 165, Graphics.TOP | Graphics.HCENTER);
                            continue;
                        }
                        case 21: {
                            this.maze.drawPlainMaze(graphics);
                            continue;
                        }
                        case 4: {
                            this.drawSoundToggle(graphics);
                            continue;
                        }
                        case 27: {
                            this.maze.drawFlash(graphics);
                            continue;
                        }
                        case 23: {
                            this.maze.drawGhosts(graphics);
                            continue;
                        }
                    }
                }
                catch (Exception ex) {}
                catch (Error error) {}
            }
            // Above state 37 the end dialog is set, and the row is centred on half its height.
            if (this.settings.state > 37) {
                graphics.setClip(0, 0, 240, 306);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 306);
                final int rowY = this.dialog.height >> 1;
                if (this.movingLeft) {
                    int ghostX = this.ghostRowX;
                    final int frameWidth = 15;
                    // Four ghosts go leftwards 18 pixels apart from ghostRowX; for example 100
                    // gives 100, 82, 64 and 46.
                    for (int i = 0; i < 4; ++i, ghostX -= 18) {
                        int clipX = ghostX;
                        int clipWidth = 15;
                        // The clip is clamped at the left edge: a ghost at x -5 gets a clip from 0
                        // that is 10 wide, and one at -20 gets width 0.
                        if (clipX < 0) {
                            clipWidth = ((clipX >= -15) ? (clipX + 15) : 0);
                            clipX = 0;
                        }
                        graphics.setClip(clipX, rowY, clipWidth, 15);
                        // On odd animFrame values the strip is shifted left by one 15-pixel frame.
                        graphics.drawImage(this.settings.images[4], ghostX - this.animFrame % 2 * frameWidth, rowY + 7, Graphics.LEFT | Graphics.VCENTER);
                    }
                    // Leftward movement uses images 33 or 27 for the player; rightward movement
                    // uses 34 or 28.
                    final Image image = (SystemData.gameType == 0) ? this.settings.images[33] : this.settings.images[27];
                    int playerClipX = this.playerRowX;
                    // A player frame is 15 plus twice the sprite padding wide, and animFrame
                    // modulo 3 shifts the strip by whole frames.
                    int playerClipWidth = 15 + 2 * SystemData.spritePadding;
                    if (playerClipX < 0) {
                        playerClipX = 0;
                        playerClipWidth = ((this.playerRowX < -playerClipWidth) ? 0 : (this.playerRowX + playerClipWidth));
                    }
                    graphics.setClip(playerClipX, rowY - SystemData.spritePadding, playerClipWidth, 15 + 2 * SystemData.spritePadding);
                    graphics.drawImage(image, this.playerRowX - this.animFrame % 3 * (15 + 2 * SystemData.spritePadding), rowY + (15 + 2 * SystemData.spritePadding >> 1) - SystemData.spritePadding, Graphics.LEFT | Graphics.VCENTER);
                    graphics.setClip(0, 0, 240, 306);
                }
                else {
                    // Moving right, each ghost position gets its own image instead of the shared
                    // one used when moving left.
                    int ghostX = this.ghostRowX;
                    final int frameWidth = 15;
                    for (int k = 0; k < 4; ++k, ghostX -= 18) {
                        Image ghostImage = null;
                        switch (k) {
                            case 0: {
                                ghostImage = this.settings.images[2];
                                break;
                            }
                            case 1: {
                                ghostImage = this.settings.images[40];
                                break;
                            }
                            case 2: {
                                ghostImage = this.settings.images[23];
                                break;
                            }
                            case 3: {
                                ghostImage = this.settings.images[8];
                                break;
                            }
                        }
                        int clipX = ghostX;
                        int clipWidth = 15;
                        if (clipX < 0) {
                            clipWidth = ((clipX >= -15) ? (clipX + 15) : 0);
                            clipX = 0;
                        }
                        graphics.setClip(clipX, rowY, clipWidth, 15);
                        graphics.drawImage(ghostImage, ghostX - this.animFrame % 2 * frameWidth, rowY + 7, Graphics.LEFT | Graphics.VCENTER);
                    }
                    final Image playerImage = (SystemData.gameType == 0) ? this.settings.images[34] : this.settings.images[28];
                    int playerClipX = this.playerRowX;
                    int playerClipWidth = 15 + 2 * SystemData.spritePadding;
                    if (playerClipX < 0) {
                        playerClipX = 0;
                        playerClipWidth = ((this.playerRowX < -playerClipWidth) ? 0 : (this.playerRowX + playerClipWidth));
                    }
                    graphics.setClip(playerClipX, rowY - SystemData.spritePadding, playerClipWidth, 15 + 2 * SystemData.spritePadding);
                    graphics.drawImage(playerImage, this.playerRowX - this.animFrame % 3 * (15 + 2 * SystemData.spritePadding), rowY + (15 + 2 * SystemData.spritePadding >> 1) - SystemData.spritePadding, Graphics.LEFT | Graphics.VCENTER);
                    graphics.setClip(0, 0, 240, 306);
                }
            }
            // The overlay is painted last so it covers the maze and the sprite row; it is skipped
            // while showScreen is rebuilding it.
            if (this.menu != null && !this.busy) {
                this.menu.paint(graphics);
            }
            else if (this.dialog != null && !this.busy) {
                this.dialog.paint(graphics);
            }
        }
    }

    // Draws one digit cut out of the digit strip image
    private final void drawDigit(final Graphics graphics, final int digit, final int x, final int y) {
        // Digits sit 8 pixels apart in image 46; drawing it at x minus 8 times the digit under an
        // 8-pixel clip shows one digit, so digit 3 draws the strip at x minus 24.
        final int digitWidth = 8;
        final int height = this.settings.images[46].getHeight();
        final int offset = digitWidth * digit;
        graphics.setClip(x, y, digitWidth, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, digitWidth, height);
        graphics.drawImage(this.settings.images[46], x - offset, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 306);
    }

    /**
     * Writes value right to left from x, always putting a 0 first. For example 120 gives 0 at 224,
     * 0 at 216, 2 at 208 and 1 at 200, showing "1200"; a value of 0 shows a single "0".
     */
    private void drawNumber(final Graphics graphics, final int x, final int y, final int value) {
        final int step = -8;
        int i = x;
        this.drawDigit(graphics, 0, i, y);
        i += step;
        int remaining = value;
        while (remaining != 0) {
            final int digit = remaining % 10;
            remaining /= 10;
            this.drawDigit(graphics, digit, i, y);
            i += step;
        }
    }

    /**
     * Shows lives - 1 icons, at most five, plus one while showStartLife is set: three lives show
     * two icons, or three while the round starts.
     */
    private final void drawLives(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 306);
        graphics.fillRect(24, 279, 5 * (15 + 2 * SystemData.spritePadding), 15 + 2 * SystemData.spritePadding);
        int count = this.settings.lives - 1;
        if (count > 5) {
            count = 5;
        }
        if (this.settings.showStartLife) {
            ++count;
        }
        final Image image = this.settings.images[(SystemData.gameType == 0) ? 33 : 27];
        final int frameWidth = 15 + 2 * SystemData.spritePadding;
        for (int i = 0; i < count; ++i) {
            // Icon i goes at x 24 plus 16 times i; the strip is drawn one frame width to the left,
            // so the clip shows its second frame.
            graphics.setClip((2 + i * 2) * 8 + 8, 279, frameWidth, image.getHeight());
            graphics.drawImage(image, (2 + i * 2) * 8 + 8 - frameWidth, 279, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 306);
    }

    private final void drawBonusIcon(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 306);
        // The level's bonus icon comes from bonus.iconIds[level][0] and goes at x 202 on the
        // bottom row, after a black fill of its 15-pixel square.
        graphics.fillRect(202, 279 + SystemData.spritePadding, 15, 15);
        graphics.drawImage(this.settings.images[this.settings.bonus.iconIds[this.settings.level][0]], 202, 279 + SystemData.spritePadding, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawSoundToggle(final Graphics graphics) {
        // Sound on shows image 44 at the top left; off blacks out the same width and 9 rows.
        if (SystemData.soundEnabled) {
            graphics.drawImage(this.settings.images[44], 0, 1, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 1, this.settings.images[44].getWidth(), 9);
        }
    }

    private final void drawVibrateToggle(final Graphics graphics) {
        try {
            // Vibration on shows image 49 against the right edge; off blacks out the same area, 9
            // rows high.
            if (SystemData.vibrationEnabled) {
                graphics.drawImage(this.settings.images[49], 240 - this.settings.images[49].getWidth(), 1, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(240 - this.settings.images[49].getWidth(), 1, this.settings.images[49].getWidth(), 9);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Synchronized on this screen. Two key values flip sound and vibration on any screen. Menu
     * keys then move the selection or change an option, and finally the branch for screenId acts
     * on the soft key bits. Any exception is caught and ignored.
     */
    public synchronized void onKeyPressed(final int keys) {
        try {
            // After the flip, the open options menu, if any, shows the new state, and the status
            // icon is queued for a redraw.
            if (keys == 262144) {
                this.toggleOption(0);
                if (this.screenId == 23) {
                    this.menu.setOptionState(0, SystemData.soundEnabled ? 0 : 1);
                }
                this.enqueueEvent(4, false, null);
            }
            else if (keys == 524288) {
                this.toggleOption(1);
                if (this.screenId == 23) {
                    this.menu.setOptionState(1, SystemData.vibrationEnabled ? 0 : 1);
                }
                this.enqueueEvent(5, false, null);
            }
            if (this.menu != null) {
                // Value 2 moves the selection by one; while heldKey stays 2 and the menu reports
                // it is repeating, each call moves it again. Value 1 does the same upwards.
                if (keys == 2 || (SystemData.heldKey == 2 && this.menu.isRepeating() && this.menuRepeat++ >= 0)) {
                    this.menuRepeat = 0;
                    this.menu.moveSelection(1);
                }
                else if (keys == 1 || (SystemData.heldKey == 1 && this.menu.isRepeating() && this.menuRepeat++ >= 0)) {
                    this.menuRepeat = 0;
                    this.menu.moveSelection(-1);
                }
                else if (keys == 4) {
                    this.menu.changeOption(-1);
                    if (this.screenId == 23) {
                        this.toggleOption(this.menu.getSelected());
                    }
                }
                else if (keys == 8) {
                    this.menu.changeOption(1);
                    if (this.screenId == 23) {
                        this.toggleOption(this.menu.getSelected());
                    }
                }
            }
            switch (this.screenId) {
                case -1: {
                    // The menu bit opens the pause menu only when not paused; pending draws are
                    // dropped, a full redraw is queued under the menu, and lastTickTime is zeroed
                    // so menu time is not counted.
                    if ((keys & 0x20) != 0x0 && !this.settings.paused) {
                        this.settings.drawQueue.removeAllElements();
                        this.queueFullRedraw();
                        SystemData.sound.stop();
                        SystemData.sound.stopVibration();
                        this.settings.lastTickTime = 0L;
                        this.showScreen(27, false);
                        return;
                    }
                    if ((keys & 0x40) != 0x0) {
                        // When paused, the same bit resumes: the soft keys come back and a clear
                        // plus full redraw removes the PAUSED box.
                        if (this.settings.paused) {
                            this.settings.paused = false;
                            this.canvas.setSoftKeys("Menu", "Pause");
                            this.enqueueEvent(12, true, null);
                            this.queueFullRedraw();
                            break;
                        }
                        // pauseGame is what enters the paused state here: it sets paused and the
                        // Resume soft key.
                        this.pauseGame();
                        return;
                    }
                    return;
                }
                case 27: {
                    // Either of two bits selects; entries 0 to 4 are buy, resume, options, help
                    // and end game, as laid out by showScreen case 27.
                    if ((keys & 0x100000) != 0x0 || (keys & 0x20) != 0x0) {
                        switch (this.menu.getSelected()) {
                            case 0: {
                                this.demo.openBuyPage(SystemData.gameType);
                                return;
                            }
                            case 1: {
                                this.showScreen(-1, false);
                                return;
                            }
                            case 2: {
                                this.showScreen(23, false);
                                return;
                            }
                            case 3: {
                                this.showScreen(25, false);
                                return;
                            }
                            case 4: {
                                this.showScreen(31, false);
                                return;
                            }
                        }
                    }
                    else if ((keys & 0x40) != 0x0) {
                        this.showScreen(-1, false);
                        return;
                    }
                    return;
                }
                case 25: {
                    if ((keys & 0x100000) != 0x0 || (keys & 0x20) != 0x0) {
                        this.showScreen(26, false);
                        return;
                    }
                    if ((keys & 0x40) != 0x0) {
                        // showScreen restores a saved selection, then the cursor is set to index
                        // 3, the HELP entry.
                        this.showScreen(27, true);
                        this.menu.setSelected(3);
                        return;
                    }
                    return;
                }
                case 23: {
                    // Selecting an option steps its label forward and flips the matching setting.
                    if ((keys & 0x100000) != 0x0 || (keys & 0x20) != 0x0) {
                        this.menu.changeOption(1);
                        this.toggleOption(this.menu.getSelected());
                        return;
                    }
                    if ((keys & 0x40) != 0x0) {
                        this.showScreen(27, true);
                        return;
                    }
                    return;
                }
                case 26: {
                    if ((keys & 0x40) != 0x0) {
                        this.showScreen(25, true);
                        return;
                    }
                    return;
                }
                case 31: {
                    if ((keys & 0x20) != 0x0) {
                        // Confirming leaves this screen through switchScreen(0, 9); back returns
                        // to the pause menu.
                        this.canvas.switchScreen(0, 9);
                        return;
                    }
                    if ((keys & 0x40) != 0x0) {
                        this.showScreen(27, true);
                        return;
                    }
                    return;
                }
                case 35:
                case 36:
                case 37: {
                    // On the three end screens one bit opens the buy page and the others go to
                    // switchScreen(0, 7).
                    if ((keys & 0x20) != 0x0) {
                        this.demo.openBuyPage(SystemData.gameType);
                        return;
                    }
                    if ((keys & 0x40) != 0x0 || (keys & 0x100000) != 0x0) {
                        this.canvas.switchScreen(0, 7);
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Builds the first maze and queues the opening draws and timed tasks, moving the loading bar
     * in three quarter-steps. The last call sets startProgress + progressSpan directly, so what
     * the division by four drops does not leave the bar short.
     */
    private final void startNewGame(final int progressSpan) {
        final int startProgress = GameCanvas.loadingProgress;
        this.maze.reset();
        short mazeLevel = this.settings.level;
        // Levels from 20 up reuse maze level 19.
        if (mazeLevel >= 20) {
            mazeLevel = 19;
        }
        this.maze.loadMaze(mazeLevel);
        this.canvas.setProgress(GameCanvas.loadingProgress + progressSpan / 4);
        this.maze.buildLayout(this.settings.mazeType, 2);
        this.canvas.setProgress(GameCanvas.loadingProgress + progressSpan / 4);
        this.maze.buildLayout(this.settings.mazeType, this.settings.mazeVariant);
        this.canvas.setProgress(GameCanvas.loadingProgress + progressSpan / 4);
        this.maze.placeActors();
        this.enqueueEvent(10, false, null);
        this.maze.fullRedraw = true;
        this.enqueueEvent(0, false, null);
        this.enqueueEvent(19, false, null);
        this.enqueueEvent(2, false, null);
        this.enqueueEvent(9, false, null);
        this.enqueueEvent(8, false, null);
        this.maze.setCleared(false);
        this.settings.blinkMask = 1431655765;
        this.settings.ghosts[0].x = 1;
        this.enqueueEvent(3, false, null);
        // Two seconds in, tasks 5, 7 and 8 erase the centre image, drop the extra life icon and
        // redraw ghosts and player; at four seconds task 0 moves the state on and task 4 restores
        // the soft keys.
        this.addTask(new Task(0, 4000));
        this.addTask(new Task(5, 2000));
        this.addTask(new Task(4, 4000));
        this.addTask(new Task(7, 2000));
        this.addTask(new Task(8, 2000));
        SystemData.sound.play(4);
        // Every game gets a 30 000 ms limit; the clear-time screen works out the elapsed time from
        // timeLimit.
        this.settings.timeLimit = (this.settings.timeLeft = 30000L);
        ++this.settings.state;
        this.canvas.setProgress(startProgress + progressSpan);
    }

    /**
     * Rebuilds the maze and actors for a new round after a lost life (state 9) or a loaded stage
     * (33), queues the draws, and adds a two-second task 0 and task 4. timeLeft is not reset here.
     */
    private void startRound() {
        this.maze.setRunning(true);
        this.maze.fullRedraw = true;
        this.maze.loadMaze(this.settings.mazeIndex);
        this.maze.buildLayout(this.settings.mazeType, this.settings.mazeVariant);
        this.enqueueEvent(0, false, null);
        this.enqueueEvent(2, false, null);
        this.maze.reset();
        this.maze.loadMaze(this.settings.mazeIndex);
        this.maze.resetActors();
        this.maze.resetTimers();
        this.maze.setCleared(false);
        this.settings.player.reset();
        this.settings.blinkMask = 1431655765;
        this.settings.ghosts[0].x = 1;
        this.enqueueEvent(3, false, null);
        this.enqueueEvent(19, false, null);
        this.enqueueEvent(8, false, null);
        this.addTask(new Task(0, 2000));
        this.enqueueEvent(10, false, null);
        this.addTask(new Task(4, 2000));
        this.enqueueEvent(3, false, null);
        this.enqueueEvent(4, false, null);
        this.enqueueEvent(5, false, null);
        ++this.settings.state;
    }

    /**
     * Moves 12 to 13 and two seconds later to 14, where the flash loop starts; sounds 10, 11 and
     * 12 are stopped and any other keeps playing.
     */
    private void finishStage() {
        this.addTask(new Task(0, 2000));
        ++this.settings.state;
        if (SystemData.sound.currentSound == 10 || SystemData.sound.currentSound == 12 || SystemData.sound.currentSound == 11) {
            SystemData.sound.stop();
        }
    }

    /**
     * Ends a cleared round: it sets state 38 and shows the clear-time dialog itself, so the dialog
     * null check in case 38 of update does not show a second screen.
     */
    private void showClearResult() {
        this.maze.setRunning(true);
        this.maze.reset();
        this.maze.resetActors();
        this.maze.setCleared(true);
        this.settings.blinkMask = 1431655765;
        this.settings.state = 38;
        this.canvas.endGame();
        this.showScreen(36, false);
    }

    /**
     * Runs on the loader thread. It advances the level and maze index, clears the per-stage
     * counters, rebuilds the maze, and sets state 33 so update starts a round. Progress is
     * reported only when GameCanvas.loadingProgress was below zero at the start.
     */
    private void loadNextStage() {
        GameScreen.showsProgress = false;
        if (GameCanvas.loadingProgress < 0) {
            GameScreen.showsProgress = true;
            this.canvas.setProgress(0);
        }
        this.settings.setLevel((short)(this.settings.level + 1));
        if (GameScreen.showsProgress) {
            this.canvas.setProgress(10);
        }
        // The maze index stops growing once it reaches 20.
        if (this.settings.mazeIndex != 20) {
            ++this.settings.mazeIndex;
        }
        this.maze.loadMaze(0);
        if (GameScreen.showsProgress) {
            this.canvas.setProgress(30);
        }
        this.settings.bonusShown = false;
        this.settings.bonusEaten = false;
        this.settings.dotsEaten = 0;
        this.settings.pelletsEaten = 0;
        this.settings.ghostsEaten = 0;
        this.settings.fruitsEaten = 0;
        this.settings.playerDied = false;
        if (GameScreen.showsProgress) {
            this.canvas.setProgress(40);
        }
        this.maze.buildLayout(this.settings.mazeType, 2);
        if (GameScreen.showsProgress) {
            this.canvas.setProgress(60);
        }
        this.maze.buildLayout(this.settings.mazeType, this.settings.mazeVariant);
        if (GameScreen.showsProgress) {
            this.canvas.setProgress(80);
        }
        this.maze.nextStage();
        this.settings.state = 33;
        if (GameScreen.showsProgress) {
            this.canvas.setProgress(100);
        }
        GameScreen.showsProgress = false;
    }

    /**
     * Queues the flashed maze at the front and the ghosts after it, stops all four ghosts, and
     * steps the state with a 200 ms task 0 to come back.
     */
    private void flashMaze() {
        this.enqueueEvent(20, true, null);
        this.enqueueEvent(23, false, null);
        this.addTask(new Task(0, 200));
        for (int i = 0; i < 4; ++i) {
            this.settings.ghosts[i].moveX = 0;
            this.settings.ghosts[i].moveY = 0;
        }
        ++this.settings.state;
    }

    /**
     * Queues the plain maze at the front and the ghosts after it, then steps the state with a 200
     * ms task 0.
     */
    private void unflashMaze() {
        this.enqueueEvent(21, true, null);
        this.enqueueEvent(23, false, null);
        this.addTask(new Task(0, 200));
        ++this.settings.state;
    }

    /**
     * Takes a life and removes the player. With lives left it goes to state 9, where update starts
     * a new round; with none it goes to 37 and later to the GAME OVER screen.
     */
    private void onPlayerCaught() {
        this.settings.loseLife();
        this.settings.playerDied = true;
        this.maze.killPlayer();
        this.queueFullRedraw();
        if (this.settings.lives > 0) {
            this.settings.state = 9;
            this.canvas.onLifeLost();
        }
        else {
            this.enqueueEvent(11, false, null);
            this.enqueueEvent(19, false, null);
            this.settings.state = 37;
            // Same path as a timeout, but endScreenId 37 picks the GAME OVER screen.
            this.addTask(new Task(0, 2000));
            this.endScreenId = 37;
        }
    }

    private final void drawImageAt(final Graphics graphics, final int imageIndex, final int x, final int y, final int anchor) {
        graphics.drawImage(this.settings.images[imageIndex], x, y, anchor);
    }

    // Queues a redraw of the whole playfield and status bar
    private final void queueFullRedraw() {
        // Ids are queued at the back in redrawIds order, so the maze (0) comes first and the timer
        // (28) last.
        for (int i = 0; i < this.redrawIds.length; ++i) {
            this.enqueueEvent(this.redrawIds[i], false, null);
        }
    }

    /**
     * Builds the PAUSED box on first use and reuses it until update drops it after resume.
     */
    private final void drawPausedText(final Graphics graphics) {
        if (this.pauseDialog == null) {
            this.pauseDialog = new TextBox("PAUSED");
        }
        graphics.setClip(0, 0, 240, 306);
        this.pauseDialog.paint(graphics);
    }
}
