package flipboard.model.flapresponse;

import flipboard.json.BaseModel;

/**
 * The part every Flap answer has: whether the call succeeded.
 */
public class FlipboardBaseResponse extends BaseModel {
    public boolean success;
}
