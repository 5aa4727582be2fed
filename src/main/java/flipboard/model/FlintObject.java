package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The answer of the ad server (Flint) to a tracking call.
 */
public class FlintObject extends BaseModel {
}
