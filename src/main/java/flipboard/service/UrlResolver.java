package flipboard.service;

import flipboard.model.LengthenURLResponse;
import rx.Observable;
import rx.functions.Func1;

/** Turns a short link into the long one it stands for, as the server lengthens it. */
public class UrlResolver {

    /**
     * The long link, or an error when the server could not lengthen it. The callers pick the
     * threads (the link handler waits for the answer where it subscribes).
     */
    public static Observable<String> resolve(String shortUrl) {
        return FlapRequests.getClient2().lengthenURL(shortUrl).map(new Func1<LengthenURLResponse, String>() {
            @Override
            public String call(LengthenURLResponse response) {
                if (response == null || !response.success || response.result == null) {
                    throw new IllegalStateException("could not lengthen " + shortUrl);
                }
                return response.result;
            }
        });
    }
}
