/*
 * Decodes URL-encoded text as UTF-8, letting null pass through unchanged.
 */
package flipboard.toolbox;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TextUtil {

    /**
     * Undoes URL encoding ("board%2Fabc" gives "board/abc"); null stays null.
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Form decoding turns '+' into a space as well, so "a+b" gives "a b".
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
