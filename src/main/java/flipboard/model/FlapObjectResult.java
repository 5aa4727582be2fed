package flipboard.model;

import flipboard.json.BaseModel;

/**
 * The common answer of a Flap call: success, the HTTP-like code, an error message on failure and
 * the call's result (in result, or in data for the versioned calls such as the favorites, which
 * also give the version the server now holds).
 */
public class FlapObjectResult<T> extends BaseModel {
    public boolean success;
    public int code;
    public String errormessage;
    /** A message for the user, when the server gives one. */
    public String displaymessage;
    public T result;
    public T data;
    public int version;
}
