import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The maze: its layout, dots and pellets, the player, the four ghosts and the bonus, moved one
 * step a tick by update, and the draw methods that GameScreen's events call. The maze area is
 * 28 x 31 tiles of 8 pixels from (8, 29); tile (c, r) has its top left at (8 + 8c, 29 + 8r).
 */
public class Maze {
    // Actor modes. A ghost can catch the player only in the first two; the door lets through the
    // ghosts that leave the house, wait in it or go home as eyes.
    public static final int CHASE = 0;
    public static final int LEAVING = 1;
    public static final int FRIGHTENED = 2;
    public static final int HOUSE = 3;
    public static final int EYES = 4;
    private static final byte DOT = 1;
    private static final byte PELLET = 2;
    // The bonus shows once this many dots are eaten in a round.
    private static final int BONUS_DOTS = 30;
    // '#' wall, '.' dot, 'o' power pellet, '-' the house door, 'h' inside the house.
    private static final String[][] LAYOUTS = { {
        "############################",
        "#o...........##...........o#",
        "# #### ##### ## ##### #### #",
        "# #### ##### ## ##### #### #",
        "# #### ##### ## ##### #### #",
        "#..........................#",
        "# #### ## ######## ## #### #",
        "#      ##    ##    ##      #",
        "###### ##### ## ##### ######",
        "###### ##### ## ##### ######",
        "###### ##          ## ######",
        "#                          #",
        "# #### ## ###--### ## #### #",
        "# #### ## #hhhhhh# ## #### #",
        "# #### ## #hhhhhh# ## #### #",
        "# #### ## #hhhhhh# ## #### #",
        "# #### ## ######## ## #### #",
        "#                          #",
        "### ## ##### ## ##### ## ###",
        "### ## ##### ## ##### ## ###",
        "#o       ##  ##  ##       o#",
        "# #### # ## #### ## # #### #",
        "# #### #    ####    # #### #",
        "#      # ##      ## #      #",
        "#### ### ##  ##  ## ### ####",
        "#### ### ##  ##  ## ### ####",
        "#            ##            #",
        "# #### ############## #### #",
        "# #### ############## #### #",
        "#..........................#",
        "############################"
    } };
    // Wall colours of variants 0 and 1, and 2, the white flash of a cleared maze
    private static final int[] WALL_COLOURS = { 0x2121DE, 0xDE6021, 0xFFFFFF };
    // Ghost i starts on GHOST_STARTS[i] and is drawn with GHOST_IMAGES[i].
    private static final int[][] GHOST_STARTS = { { 13, 11 }, { 13, 14 }, { 11, 14 }, { 16, 14 } };
    private static final int[] GHOST_IMAGES = { 2, 40, 23, 8 };
    // Up, left, down, right: the order in which a ghost weighs its ways
    private static final int[] WAY_X = { 0, -1, 0, 1 };
    private static final int[] WAY_Y = { -1, 0, 1, 0 };
    private static final int[] WAY_KEYS = { 1, 4, 2, 8 };
    // A leaving ghost heads for the tile above the door, and eyes for the middle of the house.
    private static final int EXIT_X = 13;
    private static final int EXIT_Y = 11;
    private static final int HOME_Y = 14;
    public boolean fullRedraw;
    private final GameScreen screen;
    private final int levelCount;
    private final byte[] items;
    private final Random random;
    private int itemsLeft;
    private Image layoutImage;
    private Image flashImage;
    private int frightSeconds;
    private int frightTicks;
    private int frightTimer;
    private int playerSpeed;
    private int ghostSpeed;
    private int chain;
    private int popupTimer;
    private int ticks;
    private int wantX;
    private int wantY;
    private int facing;
    private boolean running;
    private boolean dying;
    private boolean cleared;

    public Maze(final GameScreen screen, final int levelCount) {
        this.screen = screen;
        this.levelCount = levelCount;
        this.items = new byte[28 * 31];
        this.random = new Random();
        this.running = true;
    }

    // Makes the player, the ghosts and the bonus of the run, and fills the dots.
    public void setup(final int frightSeconds) {
        final GameSettings settings = this.screen.settings;
        this.frightSeconds = frightSeconds;
        settings.player = new Actor(13, 23, 0, Maze.CHASE);
        for (int i = 0; i < 4; ++i) {
            settings.ghosts[i] = new Actor(Maze.GHOST_STARTS[i][0], Maze.GHOST_STARTS[i][1], (i == 0) ? -1 : 0, (i == 0) ? Maze.CHASE : Maze.HOUSE);
        }
        settings.bonus = new Bonus(this);
        this.nextStage();
    }

    /**
     * A level's speeds in pixels a tick and its fright time; levels past the last entry reuse
     * it. For example, level 0 gives ghosts 2 pixels and, with 10 fright seconds, 200 ticks of
     * fright, and level 12 gives 3 pixels and 80 ticks.
     */
    public void loadMaze(final int level) {
        final int entry = Math.min(level, this.levelCount - 1);
        this.playerSpeed = 3;
        this.ghostSpeed = 2 + entry / 10;
        this.frightTicks = 20 * Math.max(1, this.frightSeconds - entry / 2);
    }

    // Renders the walls of layout type in the colour of variant, keeping variant 2 apart.
    public void buildLayout(final int type, final int variant) {
        final Image image = Image.createImage(224, 248);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 224, 248);
        for (int y = 0; y < 31; ++y) {
            for (int x = 0; x < 28; ++x) {
                final char tile = Maze.LAYOUTS[type][y].charAt(x);
                if (tile == '#') {
                    graphics.setColor(Maze.WALL_COLOURS[variant]);
                    graphics.fillRect(8 * x, 8 * y, 8, 8);
                }
                else if (tile == '-') {
                    graphics.setColor(0xFFB8DE);
                    graphics.fillRect(8 * x, 8 * y + 3, 8, 2);
                }
            }
        }
        if (variant == 2) {
            this.flashImage = image;
        }
        else {
            this.layoutImage = image;
        }
    }

    // Refills every dot and pellet of the layout.
    public void nextStage() {
        final String[] layout = Maze.LAYOUTS[this.screen.settings.mazeType];
        this.itemsLeft = 0;
        for (int i = 0; i < this.items.length; ++i) {
            final char tile = layout[i / 28].charAt(i % 28);
            this.items[i] = (tile == '.') ? Maze.DOT : ((tile == 'o') ? Maze.PELLET : 0);
            if (this.items[i] != 0) {
                ++this.itemsLeft;
            }
        }
        this.fullRedraw = true;
    }

    // Ends fright, the ghost-eating chain, the bonus, the popup and any freeze; dots stay eaten.
    public void reset() {
        final GameSettings settings = this.screen.settings;
        this.frightTimer = 0;
        this.chain = 0;
        this.popupTimer = 0;
        this.dying = false;
        settings.bonus.active = false;
        settings.bonusCounter = 0;
        settings.player.freezeTimer = 0;
    }

    public void placeActors() {
        this.resetActors();
        this.screen.settings.showStartLife = true;
        this.resetTimers();
    }

    public void resetActors() {
        final GameSettings settings = this.screen.settings;
        settings.player.reset();
        for (int i = 0; i < 4; ++i) {
            settings.ghosts[i].reset();
        }
        this.wantX = 0;
        this.wantY = 0;
    }

    /**
     * Each task 9 adds one to eventCount, and ghost i leaves the house once eventCount reaches
     * i: 5, 9 and 13 seconds from now, so one, five and nine seconds into a new game.
     */
    public void resetTimers() {
        this.screen.settings.eventCount = 0;
        for (int i = 1; i < 4; ++i) {
            this.screen.addTask(new Task(9, 1000 + 4000 * i));
        }
    }

    // The caught player's turn is over: it stands still until the actors are placed again.
    public void killPlayer() {
        final Actor player = this.screen.settings.player;
        this.dying = false;
        player.moveX = 0;
        player.moveY = 0;
        SystemData.sound.stop();
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }

    // A cleared maze draws no actors: the end screen shows its own row of them.
    public void setCleared(final boolean cleared) {
        this.cleared = cleared;
    }

    /**
     * One tick of play. A freeze holds every actor still; when the freeze of a caught player
     * ends, state 4 takes a life. Then it queues the maze, pellets, bonus, actors, popup and
     * score, since the maze drawn first wipes what was on it.
     */
    public void update() {
        final GameSettings settings = this.screen.settings;
        final Actor player = settings.player;
        ++this.ticks;
        if (player.freezeTimer > 0) {
            if (--player.freezeTimer == 0 && this.dying) {
                settings.state = 4;
            }
        }
        else if (this.running) {
            this.steer(player);
            this.move(player, this.playerSpeed, -1);
            for (int i = 0; i < 4; ++i) {
                final Actor ghost = settings.ghosts[i];
                if (ghost.mode == Maze.HOUSE && settings.eventCount >= i) {
                    ghost.mode = Maze.LEAVING;
                }
                this.move(ghost, (ghost.mode == Maze.EYES) ? 4 : ((ghost.mode == Maze.FRIGHTENED) ? 1 : this.ghostSpeed), i);
            }
            this.collide(settings, player);
            if (this.frightTimer > 0 && --this.frightTimer == 0) {
                for (int i = 0; i < 4; ++i) {
                    if (settings.ghosts[i].mode == Maze.FRIGHTENED) {
                        settings.ghosts[i].mode = Maze.CHASE;
                    }
                }
            }
            // Every fourth tick the mask turns one bit, so bit 0 and the pellets blink every 200 ms.
            if ((this.ticks & 3) == 0) {
                settings.blinkMask = (settings.blinkMask >>> 1) | (settings.blinkMask << 31);
            }
        }
        if (this.popupTimer > 0) {
            --this.popupTimer;
        }
        this.screen.enqueueEvent(0, false, null);
        this.screen.enqueueEvent(27, false, null);
        if (settings.bonus.active) {
            this.screen.enqueueEvent(7, false, null);
        }
        if (settings.bonusCounter != 0) {
            this.screen.enqueueEvent(16, false, null);
        }
        this.screen.enqueueEvent(25, false, null);
        this.screen.enqueueEvent(26, false, null);
        this.screen.enqueueEvent(23, false, null);
        this.screen.enqueueEvent(24, false, null);
        if (this.popupTimer > 0) {
            this.screen.enqueueEvent(6, false, null);
        }
        this.screen.enqueueEvent(2, false, null);
    }

    // The direction key pressed this tick, else the one held, becomes the way the player wants.
    private void steer(final Actor player) {
        final int keys = (SystemData.keyState != 0) ? SystemData.keyState : SystemData.heldKey;
        for (int way = 0; way < 4; ++way) {
            if (keys == Maze.WAY_KEYS[way]) {
                this.wantX = Maze.WAY_X[way];
                this.wantY = Maze.WAY_Y[way];
            }
        }
        if ((this.wantX != 0 || this.wantY != 0) && this.wantX == -player.moveX && this.wantY == -player.moveY) {
            this.reverse(player);
        }
    }

    /**
     * Moves an actor speed pixels, one at a time. At each tile centre the player takes the way it
     * wants if open and stops at a wall, and a ghost picks its way; arriving on a tile, the
     * player eats what is there.
     */
    private void move(final Actor actor, final int speed, final int ghost) {
        for (int step = 0; step < speed; ++step) {
            if (actor.offset == 0) {
                if (ghost >= 0) {
                    this.turnGhost(actor, ghost);
                }
                else if (this.isOpen(actor, actor.x + this.wantX, actor.y + this.wantY) && (this.wantX != 0 || this.wantY != 0)) {
                    actor.moveX = this.wantX;
                    actor.moveY = this.wantY;
                }
                else if (!this.isOpen(actor, actor.x + actor.moveX, actor.y + actor.moveY)) {
                    actor.moveX = 0;
                    actor.moveY = 0;
                }
                if (actor.moveX == 0 && actor.moveY == 0) {
                    return;
                }
            }
            if (++actor.offset == 8) {
                actor.x += actor.moveX;
                actor.y += actor.moveY;
                actor.offset = 0;
                if (ghost < 0) {
                    this.eat(actor.x, actor.y);
                }
                else if (actor.mode == Maze.LEAVING && actor.x == Maze.EXIT_X && actor.y == Maze.EXIT_Y) {
                    actor.mode = Maze.CHASE;
                }
                else if (actor.mode == Maze.EYES && actor.x == Maze.EXIT_X && actor.y == Maze.HOME_Y) {
                    actor.mode = Maze.LEAVING;
                    actor.moveX = 0;
                    actor.moveY = 0;
                }
            }
        }
    }

    /**
     * Turns back on the spot, also between two tiles; for example, tile 5 moving right with
     * offset 3 becomes tile 6 moving left with offset 5, the same pixel.
     */
    private void reverse(final Actor actor) {
        if (actor.offset > 0) {
            actor.x += actor.moveX;
            actor.y += actor.moveY;
            actor.offset = 8 - actor.offset;
        }
        actor.moveX = -actor.moveX;
        actor.moveY = -actor.moveY;
    }

    /**
     * A ghost never turns back, but at a dead end. Of the open ways it takes the one whose next
     * tile is nearest its target, or a random one while frightened. The target is the exit when
     * leaving, home as eyes, else the tile 2 x i ahead of the player for ghost i; for example,
     * ghost 2 chasing a player on (10, 5) moving left aims at (6, 5).
     */
    private void turnGhost(final Actor ghost, final int index) {
        final Actor player = this.screen.settings.player;
        if (ghost.mode == Maze.HOUSE) {
            return;
        }
        int targetX = player.x + 2 * index * player.moveX;
        int targetY = player.y + 2 * index * player.moveY;
        if (ghost.mode == Maze.LEAVING || ghost.mode == Maze.EYES) {
            targetX = Maze.EXIT_X;
            targetY = (ghost.mode == Maze.EYES) ? Maze.HOME_Y : Maze.EXIT_Y;
        }
        int best = Integer.MAX_VALUE;
        int wayX = -ghost.moveX;
        int wayY = -ghost.moveY;
        for (int way = 0; way < 4; ++way) {
            final int x = ghost.x + Maze.WAY_X[way];
            final int y = ghost.y + Maze.WAY_Y[way];
            final boolean back = (Maze.WAY_X[way] == -ghost.moveX && Maze.WAY_Y[way] == -ghost.moveY);
            if (back || !this.isOpen(ghost, x, y)) {
                continue;
            }
            final int distance = (ghost.mode == Maze.FRIGHTENED) ? this.random.nextInt(100) : (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY);
            if (distance < best) {
                best = distance;
                wayX = Maze.WAY_X[way];
                wayY = Maze.WAY_Y[way];
            }
        }
        ghost.moveX = wayX;
        ghost.moveY = wayY;
    }

    // Walls stop everyone; the door and the house are open only to ghosts going out or home.
    private boolean isOpen(final Actor actor, final int x, final int y) {
        if (x < 0 || x >= 28 || y < 0 || y >= 31) {
            return false;
        }
        final char tile = Maze.LAYOUTS[this.screen.settings.mazeType][y].charAt(x);
        if (tile == '-' || tile == 'h') {
            return actor.mode == Maze.LEAVING || actor.mode >= Maze.HOUSE;
        }
        return tile != '#';
    }

    /**
     * A dot scores 1 and a pellet 5 (shown as 10 and 50) and frightens the chasing ghosts. The
     * BONUS_DOTS-th dot shows the bonus for 9 seconds; the last item ends the round at state 12.
     */
    private void eat(final int x, final int y) {
        final GameSettings settings = this.screen.settings;
        final int index = 28 * y + x;
        final byte item = this.items[index];
        if (item == 0) {
            return;
        }
        this.items[index] = 0;
        --this.itemsLeft;
        final Graphics graphics = this.layoutImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(8 * x, 8 * y, 8, 8);
        if (item == Maze.DOT) {
            settings.score += 1;
            ++settings.dotsEaten;
            SystemData.sound.play(1);
            if (settings.dotsEaten >= Maze.BONUS_DOTS && !settings.bonusShown) {
                settings.bonusShown = true;
                settings.bonus.active = true;
                this.screen.enqueueEvent(22, false, null);
                this.screen.addTask(new Task(2, 9000));
            }
        }
        else {
            settings.score += 5;
            ++settings.pelletsEaten;
            this.frightTimer = this.frightTicks;
            this.chain = 0;
            for (int i = 0; i < 4; ++i) {
                final Actor ghost = settings.ghosts[i];
                if (ghost.mode == Maze.CHASE) {
                    this.reverse(ghost);
                    ghost.mode = Maze.FRIGHTENED;
                }
            }
            SystemData.sound.play(10);
        }
        if (this.itemsLeft == 0) {
            settings.state = 12;
            this.running = false;
        }
    }

    /**
     * Actors meet when their centres are less than 8 pixels apart. A frightened ghost is eaten
     * for 20, 40, 80 and then 160 (shown ten times), its eyes go home and play stands still for
     * 10 ticks; a chasing or leaving ghost catches the player, whose death freezes play 30 ticks.
     */
    private void collide(final GameSettings settings, final Actor player) {
        final Bonus bonus = settings.bonus;
        if (bonus.active && Math.abs(player.pixelX() - bonus.x) + Math.abs(player.pixelY() - bonus.y) < 8) {
            bonus.active = false;
            settings.bonusEaten = true;
            ++settings.fruitsEaten;
            settings.bonusCounter = bonus.iconIds[Math.min(settings.level, 19)][1];
            settings.score += settings.bonusCounter;
            this.screen.enqueueEvent(16, false, null);
            this.screen.addTask(new Task(1, 2000));
            SystemData.sound.play(6);
        }
        for (int i = 0; i < 4; ++i) {
            final Actor ghost = settings.ghosts[i];
            if (Math.abs(player.pixelX() - ghost.pixelX()) + Math.abs(player.pixelY() - ghost.pixelY()) >= 8) {
                continue;
            }
            if (ghost.mode == Maze.FRIGHTENED) {
                ghost.mode = Maze.EYES;
                settings.score += 20 << this.chain;
                settings.popupId = this.chain;
                settings.popupX = ghost.pixelX();
                settings.popupY = ghost.pixelY();
                this.chain = Math.min(this.chain + 1, 3);
                ++settings.ghostsEaten;
                player.freezeTimer = 10;
                this.popupTimer = 20;
                SystemData.sound.play(3);
            }
            else if (ghost.mode <= Maze.LEAVING) {
                this.running = false;
                this.dying = true;
                player.freezeTimer = 30;
                SystemData.sound.play(5);
                return;
            }
        }
    }

    // Draws the maze; after fullRedraw it first paints the dots left into the maze image.
    public void draw(final Graphics graphics) {
        if (this.fullRedraw) {
            this.fullRedraw = false;
            final Graphics image = this.layoutImage.getGraphics();
            image.setColor(0xFFCC99);
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] == Maze.DOT) {
                    image.fillRect(8 * (i % 28) + 3, 8 * (i / 28) + 3, 2, 2);
                }
            }
        }
        graphics.drawImage(this.layoutImage, 8, 29, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPellets(final Graphics graphics) {
        graphics.setColor(0xFFCC99);
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == Maze.PELLET) {
                graphics.fillArc(8 * (i % 28) + 9, 8 * (i / 28) + 30, 6, 6, 0, 360);
            }
        }
    }

    // The pellets show while bit 0 of blinkMask is set.
    public void drawFlash(final Graphics graphics) {
        if ((this.screen.settings.blinkMask & 1) != 0) {
            this.drawPellets(graphics);
        }
    }

    /**
     * Left, right, up and down each have their image; the strip's three frames step every two
     * ticks while the player moves.
     */
    public void drawPlayer(final Graphics graphics) {
        final Actor player = this.screen.settings.player;
        if (this.cleared) {
            return;
        }
        for (int way = 0; way < 4; ++way) {
            if (player.moveX == Maze.WAY_X[way] && player.moveY == Maze.WAY_Y[way]) {
                this.facing = way;
            }
        }
        final int[] upDown = (SystemData.gameType == 0) ? this.screen.frameIds : this.screen.frameIdsAlt;
        final int[] images = (SystemData.gameType == 0) ? new int[] { upDown[0], 33, upDown[1], 34 } : new int[] { upDown[0], 27, upDown[1], 28 };
        final int frame = (player.moveX == 0 && player.moveY == 0) ? 0 : this.ticks / 2 % 3;
        this.drawFrame(graphics, images[this.facing], player, 15 + 2 * SystemData.spritePadding, frame);
    }

    public void drawGhosts(final Graphics graphics) {
        this.drawGhosts(graphics, -1);
    }

    public void drawFrightened(final Graphics graphics) {
        this.drawGhosts(graphics, Maze.FRIGHTENED);
    }

    public void drawEyes(final Graphics graphics) {
        final GameSettings settings = this.screen.settings;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 4; ++i) {
            final Actor ghost = settings.ghosts[i];
            if (ghost.mode == Maze.EYES) {
                graphics.fillRect(ghost.pixelX() - 4, ghost.pixelY() - 3, 3, 3);
                graphics.fillRect(ghost.pixelX() + 1, ghost.pixelY() - 3, 3, 3);
            }
        }
    }

    // Mode -1 draws the ghosts in their own images, FRIGHTENED the frightened ones in image 4.
    private void drawGhosts(final Graphics graphics, final int mode) {
        final GameSettings settings = this.screen.settings;
        for (int i = 0; i < 4 && !this.cleared; ++i) {
            final Actor ghost = settings.ghosts[i];
            if (ghost.mode == mode || (mode < 0 && ghost.mode != Maze.FRIGHTENED && ghost.mode != Maze.EYES)) {
                this.drawFrame(graphics, (mode < 0) ? Maze.GHOST_IMAGES[i] : 4, ghost, 15, this.ticks / 4 % 2);
            }
        }
    }

    /**
     * Draws one size-pixel frame of a strip centred on the actor; for example, frame 2 of a
     * 17-pixel strip is drawn 34 pixels left of the clipped cell.
     */
    private void drawFrame(final Graphics graphics, final int imageId, final Actor actor, final int size, final int frame) {
        final int left = actor.pixelX() - size / 2;
        final int top = actor.pixelY() - size / 2;
        graphics.setClip(left, top, size, size);
        graphics.drawImage(this.screen.settings.images[imageId], left - frame * size, top, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 306);
    }

    // The points of popupId: 200, 400, 800 or 1600 on the screen
    public void drawPopup(final Graphics graphics, final int popupId, final int x, final int y) {
        Maze.drawPoints(graphics, (20 << popupId) * 10, x, y);
    }

    public static void drawPoints(final Graphics graphics, final int points, final int x, final int y) {
        graphics.setFont(GameFont.getFont(-1));
        graphics.setColor(0x00FFFF);
        graphics.drawString(String.valueOf(points), x, y - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // The maze in the flash colour, and back in its own, for a cleared maze's flashing
    public void drawFlashedMaze(final Graphics graphics) {
        graphics.drawImage(this.flashImage, 8, 29, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPlainMaze(final Graphics graphics) {
        graphics.drawImage(this.layoutImage, 8, 29, Graphics.TOP | Graphics.LEFT);
    }

    // Repaints the maze, dots and pellets under a rectangle, in black outside the maze.
    public void redrawArea(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.drawImage(this.layoutImage, 8, 29, Graphics.TOP | Graphics.LEFT);
        this.drawPellets(graphics);
        graphics.setClip(0, 0, 240, 306);
    }
}
