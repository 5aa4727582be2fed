package flipboard.model;

/**
 * A row of up to three tiles: this one and those of the next two sections.
 */
public class TripleBrick extends Brick {
    public Brick secondColumn;
    public Brick thirdColumn;
}
