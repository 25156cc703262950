/**
 * A timed step of GameScreen's state machine. For example, new Task(0, 2000) made at
 * currentTime 10000 is due from 12000 on, when GameScreen dispatches id 0.
 */
public class Task {
    private final int id;
    private final long dueTime;

    public Task(final int id, final int delay) {
        this.id = id;
        this.dueTime = SystemData.currentTime + delay;
    }

    public boolean isDue(final long now) {
        return now >= this.dueTime;
    }

    public int getId() {
        return this.id;
    }
}
