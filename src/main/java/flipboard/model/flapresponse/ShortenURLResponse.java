package flipboard.model.flapresponse;

/**
 * The answer of /v1/flipboard/shortenURL: result is the short link.
 */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
}
