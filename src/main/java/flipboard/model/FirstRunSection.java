package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A section offered to a new user on first run.
 */
public class FirstRunSection extends BaseModel {
    public String remoteid;
    public String imageURL;
    public String feedType;
}
