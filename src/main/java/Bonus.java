import javax.microedition.lcdui.Graphics;

/**
 * The bonus item below the ghost house. iconIds[level] holds the level's image and its points;
 * for example, level 4 shows image 13 and scores 70, shown as 700.
 */
public class Bonus {
    public final int[][] iconIds = {
        { 9, 10 }, { 10, 30 }, { 11, 50 }, { 11, 50 }, { 13, 70 }, { 13, 70 }, { 14, 100 },
        { 14, 100 }, { 16, 200 }, { 16, 200 }, { 18, 300 }, { 18, 300 }, { 19, 500 }, { 19, 500 },
        { 20, 500 }, { 20, 500 }, { 21, 500 }, { 21, 500 }, { 22, 500 }, { 22, 500 }
    };
    // The pixel centre of tile (13, 17)
    public final int x;
    public final int y;
    public boolean active;
    private final Maze maze;

    public Bonus(final Maze maze) {
        this.maze = maze;
        this.x = 12 + 8 * 13;
        this.y = 33 + 8 * 17;
    }

    public void draw(final Graphics graphics) {
        final GameSettings settings = SystemData.settings;
        graphics.drawImage(settings.images[this.iconIds[Math.min(settings.level, 19)][0]], this.x - 7, this.y - 7, Graphics.TOP | Graphics.LEFT);
    }

    public void drawActive(final Graphics graphics) {
        if (this.active) {
            this.draw(graphics);
        }
    }

    // Its points while bonusCounter is set, else the maze under them
    public void drawEaten(final Graphics graphics) {
        this.maze.redrawArea(graphics, this.x - 16, this.y - 8, 32, 16);
        if (SystemData.settings.bonusCounter != 0) {
            Maze.drawPoints(graphics, 10 * SystemData.settings.bonusCounter, this.x, this.y);
        }
    }

    // Its time is up: an uneaten bonus goes.
    public void erase(final Graphics graphics) {
        if (this.active) {
            this.active = false;
            this.maze.redrawArea(graphics, this.x - 8, this.y - 8, 16, 16);
        }
    }
}
