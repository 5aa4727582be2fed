package flipboard.service;

import e.f_2;
import flipboard.model.LengthenURLResponse;
import rx.functions.Func1;

/** Turns a short link into the long one it stands for, as the server lengthens it. */
public class UrlResolver {

    /**
     * The long link, or an error when the server could not lengthen it. The callers pick the
     * threads (the link handler waits for the answer where it subscribes).
     */
    public static f_2<String> resolve(String shortUrl) {
        return f_2.wrap(FlapRequests.getClient2().lengthenURL(shortUrl).map(new Func1<LengthenURLResponse, String>() {
            @Override
            public String call(LengthenURLResponse response) {
                if (response == null || !response.success || response.result == null) {
                    throw new IllegalStateException("could not lengthen " + shortUrl);
                }
                return response.result;
            }
        }));
    }
}
