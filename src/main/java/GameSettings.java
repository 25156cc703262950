import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * One run's state. GameCanvas makes a new one for every run; it starts at state 1, which
 * startNewGame moves to 2 and its four-second task 0 to 3, play.
 */
public class GameSettings {
    public int state;
    public int lives;
    public int score;
    public short level;
    public long timeLeft;
    public long timeLimit;
    public long lastTickTime;
    public long currentTickTime;
    public boolean paused;
    public Vector drawQueue;
    public Vector tasks;
    public Image[] images;
    public Actor player;
    public Actor[] ghosts;
    public Bonus bonus;
    public int dotsEaten;
    public int pelletsEaten;
    public int ghostsEaten;
    public int fruitsEaten;
    public int popupId;
    public int popupX;
    public int popupY;
    public int blinkMask;
    public int mazeIndex;
    public int mazeType;
    public int mazeVariant;
    public boolean showStartLife;
    public int bonusCounter;
    public int eventCount;
    public boolean bonusShown;
    public boolean bonusEaten;
    public boolean playerDied;

    public GameSettings() {
        this.state = 1;
        this.drawQueue = new Vector();
        this.tasks = new Vector();
        this.ghosts = new Actor[4];
    }

    /**
     * Odd levels take the second maze colour; for example, level 3 gives mazeVariant 1. Variant 2
     * is the flash colour and never a level's own.
     */
    public void setLevel(final short level) {
        this.level = level;
        this.mazeVariant = level % 2;
    }

    public void loseLife() {
        --this.lives;
    }
}
