package flipboard.model;

/**
 * A row of two tiles: this one and the next section's.
 */
public class DualBrick extends Brick {
    public Brick childBrick;
}
