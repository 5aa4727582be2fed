/*
 * Serves per-item activity (commentary) results, fetching from the network only ids that no other
 * call is already fetching. loadActivity claims ids in pendingIds, then either answers from the
 * serialized-item cache when the network check fails or only mobile data is allowed, or starts an
 * ActivityRequest. On success it stores each returned item as JSON in the cache before calling the
 * caller's callback. The pending claims are dropped at once on the offline paths, but only one
 * second after a network reply.
 */
package flipboard.service;

import flipboard.io.NetworkManager;
import flipboard.json.JsonParser;
import flipboard.model.CommentaryResult;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActivityLoader {
    static final Log2 LOG = Log2.getLogger("activity");
    // access-ordered LRU cache of serialized items, capped at 1000 entries
    final Map<String, String> cache = Collections.synchronizedMap(new LinkedHashMap<String, String>(100, 1.0f, true) {
        @Override
        protected final boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 1000;
        }
    });
    /**
     * Used as a concurrent set of ids being fetched: putIfAbsent returns null only for the first
     * caller that claims an id, so two overlapping calls never request the same id.
     */
    final ConcurrentHashMap<String, String> pendingIds = new ConcurrentHashMap();

    /**
     * Ids that are null, start with "synthetic", or are already claimed by another call are
     * dropped and get no entry in any result this call delivers.
     */
    public final void loadActivity(List<String> itemIds, final FlapApi.CommentaryCallback cb) {
        List<String> uncached = null;
        for (String id : itemIds) {
            if (!(id == null || id.startsWith("synthetic"))) {
                String other = (String) this.pendingIds.putIfAbsent(id, id);
                if (other == null) {
                    if (uncached == null) {
                        uncached = new ArrayList();
                    }
                    uncached.add(id);
                }
            }
        }
        Object[] objArr = new Object[2];
        // Logs -1 rather than 0 when no id was claimed, since uncached stays null in that case.
        objArr[0] = Integer.valueOf(uncached == null ? -1 : uncached.size());
        objArr[1] = Integer.valueOf(itemIds.size());
        LOG.debug("%d of %d ids need fetching", objArr);
        // Nothing to fetch: the callback gets an empty item list at once, without consulting the
        // cache.
        if (uncached == null) {
            CommentaryResult result = new CommentaryResult();
            result.items = new ArrayList();
            cb.onSuccess(result);
            return;
        }
        NetworkManager networkManager = NetworkManager.instance;
        if (!NetworkManager.isUnrestrictedNetwork()) {
            // Claims are released before falling back to the cache so a later call can fetch these
            // ids once the network allows it.
            for (String pendingId : uncached) {
                this.pendingIds.remove(pendingId);
            }
            LOG.debug("not fetching activity for %,d items, no connection", Integer.valueOf(uncached.size()));
            loadFromCache(uncached, cb);
            return;
        }
        networkManager = NetworkManager.instance;
        if (NetworkManager.isOnDemandMobileOnly()) {
            for (String pendingId : uncached) {
                this.pendingIds.remove(pendingId);
            }
            LOG.debug("not fetching activity for %,d items, no wifi", Integer.valueOf(uncached.size()));
            loadFromCache(uncached, cb);
            return;
        }
        objArr = new Object[1];
        objArr[0] = Integer.valueOf(uncached.size());
        LOG.debug("fetching activity for %,d items", objArr);
        SectionManager user = FlipboardManager.instance.getUser();
        FlapApi flap = FlipboardManager.instance;
        // Final copy so the delayed release below removes exactly the ids this request claimed.
        final List<String> captured = uncached;
        flap.new ActivityRequest(user).start(uncached, new FlapApi.CommentaryCallback() {
            @Override
            public final void onSuccess(CommentaryResult result) {
                CommentaryResult res = (CommentaryResult) result;
                // The release is scheduled before the result is processed, so it happens on both
                // success and error.
                clearPending();
                // A null result or null item list stores nothing but is still passed on to the
                // callback.
                if (!(res == null || res.items == null)) {
                    for (CommentaryResult.Item item : res.items) {
                        String raw = JsonParser.toJson(item);
                        // Keyed by item.id; a repeat id replaces the older JSON and counts as an
                        // access for the LRU order.
                        ActivityLoader.this.cache.put(item.id, raw);
                    }
                }
                cb.onSuccess(res);
            }

            // ids stay marked as pending for another second to avoid immediate refetching
            private void clearPending() {
                FlipboardManager.postDelayed2(1000L, new Runnable() {
                    @Override
                    public final void run() {
                        for (String id : captured) {
                            ActivityLoader.this.pendingIds.remove(id);
                        }
                    }
                });
            }

            @Override
            public final void onError(String errorMessage) {
                clearPending();
                cb.onError(errorMessage);
            }
        });
    }

    /**
     * Builds one item per id in order: a cache hit is parsed back from JSON with ttl 60, and a
     * miss becomes a placeholder carrying only the id with ttl 10. For example, ids [a, b] with
     * only a cached give [a (ttl 60), placeholder b (ttl 10)] and hits = 1. With null or empty ids
     * the callback is not called, but loadActivity only calls this with a non-empty list.
     */
    private void loadFromCache(List<String> ids, FlapApi.CommentaryCallback cb) {
        if (ids != null && ids.size() != 0) {
            List<CommentaryResult.Item> items = new ArrayList();
            int hits = 0;
            for (String id : ids) {
                String raw = (String) this.cache.get(id);
                if (raw != null) {
                    CommentaryResult.Item item = (CommentaryResult.Item) JsonParser.fromJson(raw, CommentaryResult.Item.class);
                    item.ttl = 60;
                    items.add(item);
                    hits++;
                } else {
                    CommentaryResult.Item placeholder = CommentaryResult.Item.make();
                    placeholder.id = id;
                    placeholder.ttl = 10;
                    items.add(placeholder);
                }
            }
            if (hits > 0) {
                LOG.info("found %,d cached entries of %,d", Integer.valueOf(hits), Integer.valueOf(ids.size()));
            }
            CommentaryResult res = new CommentaryResult();
            res.items = items;
            cb.onSuccess(res);
        }
    }
}
