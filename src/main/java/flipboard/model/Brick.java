package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The tile a content guide section shows as: its image and how many tiles share a row.
 */
public class Brick extends BaseModel {
    public String imageURL;
    public int width;
    public int height;
    public int perRow;
    /** The section this tile opens; set when tiles are grouped into rows. */
    public transient ConfigSection section;

    public void setBrick(Brick brick) {
        imageURL = brick.imageURL;
        width = brick.width;
        height = brick.height;
        perRow = brick.perRow;
        section = brick.section;
    }
}
