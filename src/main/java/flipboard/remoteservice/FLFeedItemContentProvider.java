package flipboard.remoteservice;

/**
 * What the library for other apps serves of a feed: its kinds of content. A kind's name in lower
 * case is the last part of a feed's key in externalLibraryFeeds.json (see LibraryHelper).
 */
public final class FLFeedItemContentProvider {
    private FLFeedItemContentProvider() {
    }

    public enum ContentType {
        ARTICLE
    }
}
