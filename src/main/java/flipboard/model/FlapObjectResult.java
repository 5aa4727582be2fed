package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The common answer of a Flap call: success, the HTTP-like code, an error message on failure and
 * the call's result.
 */
public class FlapObjectResult<T> extends BaseModel {
    public boolean success;
    public int code;
    public String errormessage;
    public T result;
}
