import javax.microedition.lcdui.Image;

/**
 * The program's shared state: the MIDlet, the run's settings, the sound, the game type and the
 * keys of this tick, read and written by the canvas, the screens and the maze.
 */
public class SystemData {
    public static CombineDemo demo;
    public static GameSettings settings;
    public static Sound sound;
    public static int gameType;
    public static int gameMode;
    public static boolean suspended;
    // The key pressed since the last tick (cleared after every tick) and the key held down now
    public static int keyState;
    public static int heldKey;
    public static long currentTime;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    // Player frames are 15 + 2 x spritePadding pixels square, so 17 here.
    public static int spritePadding;
    // helpTexts[gameType][topic], topics INTRO, GOAL, RULES, CONTROLS, HINTS & TIPS and ABOUT;
    // the last element of ABOUT is replaced by the version.
    public static String[][][] helpTexts;
    private static final int IMAGE_COUNT = 50;

    /**
     * Drops the images of the last run so the garbage collector can free them before loading,
     * and moves the loading bar to progress.
     */
    public static void prepareImages(final int progress) {
        if (SystemData.settings != null) {
            SystemData.settings.images = null;
        }
        System.gc();
        SystemData.demo.canvas.setProgress(progress);
    }

    /**
     * Reads images/0.png to images/49.png, moving the bar from where it stands up to progress;
     * for example, from 2 to 40 the bar stands at 21 after image 24.
     */
    public static Image[] loadImages(final int progress) {
        final GameCanvas canvas = SystemData.demo.canvas;
        final int start = GameCanvas.loadingProgress;
        final Image[] images = new Image[SystemData.IMAGE_COUNT];
        for (int i = 0; i < SystemData.IMAGE_COUNT; ++i) {
            try {
                images[i] = Image.createImage("/images/" + i + ".png");
            }
            catch (Exception ex) {}
            canvas.setProgress(start + (progress - start) * (i + 1) / SystemData.IMAGE_COUNT);
        }
        return images;
    }

    static {
        SystemData.soundEnabled = true;
        SystemData.vibrationEnabled = true;
        SystemData.spritePadding = 1;
        final String[][] texts = {
            { "A timed demo run through a maze: you have 30 seconds." },
            { "Eat every dot in the maze before the clock reaches 0.0." },
            { "A dot scores 10 and a power pellet 50. ",
              "A pellet frightens the ghosts for a while: eat them for 200, 400, 800 and 1600. ",
              "A ghost that catches you costs a life. The bonus that shows after some dots scores too." },
            { "ARROWS: steer<BR>LEFT SOFT KEY: menu<BR>RIGHT SOFT KEY: pause<BR>",
              "*: sound on or off<BR>#: vibration on or off" },
            { "Keep the pellets until the ghosts come near.<BR>Clear one side of the maze at a time." },
            { "Maze run demo with placeholder art.", "" }
        };
        SystemData.helpTexts = new String[][][] { texts, texts };
    }
}
