package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A section offered to a new user on first run.
 */
public class FirstRunSection extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
    public String feedType;
    /** Shown as picked when the first-launch screen opens. */
    public boolean preselected;
    /** The names of the tile's pictures: its mask, and its picture when picked. */
    public String maskImageName;
    public String selectedImageName;
}
