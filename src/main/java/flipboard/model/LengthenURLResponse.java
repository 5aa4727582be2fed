package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The answer of /v1/flipboard/lengthenURL: result is the full URL behind a short link.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {
    public String result;
}
