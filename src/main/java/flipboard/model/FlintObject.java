package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The answer of the ad server (Flint) to a tracking call or an ad query.
 */
public class FlintObject extends BaseModel {
    /** The answer to an ad query: the ads for the section. */
    public java.util.List<Ad> ads;
}
