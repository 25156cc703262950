/**
 * The player or a ghost in the maze. x and y are its tile, moveX and moveY its direction (-1, 0
 * or 1; both zero stops it) and offset how many of the tile's 8 pixels it has gone that way.
 */
public class Actor {
    public int x;
    public int y;
    public int moveX;
    public int moveY;
    public int offset;
    // One of Maze's modes: chase, leaving the house, frightened, in the house, eyes
    public int mode;
    // Ticks the play stands still: the player's, while a ghost is eaten or it is caught
    public int freezeTimer;
    private final int startX;
    private final int startY;
    private final int startMoveX;
    private final int startMode;

    public Actor(final int startX, final int startY, final int startMoveX, final int startMode) {
        this.startX = startX;
        this.startY = startY;
        this.startMoveX = startMoveX;
        this.startMode = startMode;
        this.reset();
    }

    // Back on the start tile, facing the start way, with no freeze
    public void reset() {
        this.x = this.startX;
        this.y = this.startY;
        this.moveX = this.startMoveX;
        this.moveY = 0;
        this.offset = 0;
        this.mode = this.startMode;
        this.freezeTimer = 0;
    }

    /**
     * The pixel centre on the screen; for example, tile 13 moving right with offset 3 gives
     * 8 + 8 * 13 + 4 + 3 = 119.
     */
    public int pixelX() {
        return 12 + 8 * this.x + this.moveX * this.offset;
    }

    public int pixelY() {
        return 33 + 8 * this.y + this.moveY * this.offset;
    }
}
