/*
 * Keeps a local copy of one watched source, either a flap static config file or an http(s) URL,
 * and keeps listeners supplied with its bytes. initLocalFile derives the local file name from the
 * source, plus locale and app version for static files. fetchRemote sends a conditional request
 * using stored ETag and Last-Modified values. saveResponse writes the body through a ".new" file
 * and a rename, after which listeners get the bytes and readySubject posts. Failures schedule one
 * retry at a time on the shared timer. The ready flag is guarded by the object's monitor so
 * waitUntilReady can block on it.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import flipboard.app.AppInfo;
import flipboard.io.NetworkManager;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.events.EventBus;
import flipboard.util.Log2;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import okio.Okio;
import okio.Sink;
import rx.Observable;
import rx.functions.Func1;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import retrofit2.Response;

public final class WatchedFile {
    static final Log2 LOG = FlipboardManager.getLog();
    /**
     * Asset fallback for three sources: when no download exists, readLocalBytes reads these, and
     * initLocalFile already counts them as ready.
     */
    static final Map<String, String> bundledPaths = new ArrayMap();
    /**
     * Non-null only while a retry is pending, so scheduleRetry never queues a second one; assigned
     * and cleared under this object's lock.
     */
    TimerTask refreshTask;
    /**
     * Posts this WatchedFile each time notifyReady runs, including when no fetch was made.
     */
    public EventBus<WatchedFile> readySubject = new EventBus();
    /**
     * Written only through setReady, which wakes threads in waitUntilReady, and read elsewhere
     * without the lock.
     */
    public boolean ready;
    /**
     * One-shot flag that lets the next fetchRemote ignore NetworkManager's restricted state;
     * fetchRemote clears it when it reaches its end.
     */
    public boolean refreshForced;
    final String source;

    static {
        bundledPaths.put("config.json", "config/config.json");
        bundledPaths.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledPaths.put("services.json", "config/services.json");
    }

    public interface WatchedFileListener {
        /**
         * An IOException thrown from onData makes the caller delete the local copy and schedule a
         * retry in 2000 ms.
         */
        void onData(String source, byte[] data, boolean forceNotification) throws IOException;

        void onError2(String message);

        void onServiceDown(String message);
    }

    boolean isStaticFile;
    private File localFile;
    final List<WatchedFileListener> listeners = new ArrayList();

    WatchedFile(String source) {
        this.source = source;
        initLocalFile();
    }

    /**
     * Static files are keyed by name, mapped language, locale and app version, as in
     * "config.json-" + mapped + "-en_US-" + version. A locale or version change therefore points
     * at a different local file, which is not ready unless it already exists or is bundled. URLs
     * are keyed by the URL itself. Any other source throws IllegalArgumentException.
     */
    private void initLocalFile() {
        String tag;
        FlapApi service = FlipboardManager.instance;
        this.isStaticFile = FlipboardManager.isStaticFile(this.source);
        if (this.isStaticFile) {
            tag = this.source;
            if (!FlapApi.isDefaultConfigFile(tag)) {
                throw new IllegalArgumentException("flap static files must be one of Flap." + FlapApi.defaultConfigFiles);
            }
            SharedPreferences prefs = FlipboardManager.getPreferences();
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.toString();
            String mappedLanguage = FlapApi.mapLocale(language, country);
            // The content guide uses the language and locale stored in preferences when present,
            // instead of the device ones.
            if (tag.equals("contentGuide.json")) {
                mappedLanguage = prefs.getString("content_guide_language", mappedLanguage);
                country = prefs.getString("content_guide_locale", country);
            }
            tag = tag + "-" + mappedLanguage + "-" + country + "-" + service.getAppVersion();
        } else if (!this.source.startsWith("http")) {
            throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + this.source);
        } else {
            tag = this.source;
        }
        // The tag is turned into a file key with the suffix "_1" and placed in the directory from
        // lazyUserSync.
        this.localFile = new File((File) FlipboardManager.lazyUserSync.get(), MathUtil.toFileKey(tag) + "_1");
        setReady(this.localFile.exists() || bundledPaths.containsKey(this.source));
    }

    public final File getLocalFile() {
        return this.localFile;
    }

    /**
     * A duplicate listener is not added twice. If a copy is already available, the listener gets
     * its bytes at once with forceNotification false. A null read gives onError2 instead, and an
     * IOException from the listener discards the local copy.
     */
    final void addListener(WatchedFileListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
        if (this.ready) {
            try {
                byte[] data = readLocalBytes();
                if (data != null) {
                    setReady(true);
                    listener.onData(this.source, data, false);
                    return;
                }
                listener.onError2("missing local file for: " + this.source);
            } catch (IOException ex) {
                discardLocalCopy(ex);
            }
        }
    }

    public final void removeListener(WatchedFileListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Re-derives the local file first, which is needed after a locale or version change, then
     * fetches and always notifies.
     */
    public final void reload() {
        initLocalFile();
        fetchRemote(true);
    }

    public final void refresh() {
        // Clearing ready makes fetchRemote fetch whatever the file's age, provided there is
        // connectivity and no pause.
        setReady(false);
        fetchRemote(true);
    }

    /**
     * Only marks the next fetchRemote as exempt from the restricted-state pause; it starts no
     * fetch itself.
     */
    public final void requestForcedRefresh() {
        this.refreshForced = true;
    }

    /**
     * Passes false so that when no fetch is needed, listeners and readySubject are not notified.
     */
    public final void refreshQuietly() {
        fetchRemote(false);
    }

    /**
     * Blocks for at most 20000 ms in total. The loop recomputes the remaining time after every
     * wake, so if it wakes after 5000 ms while not ready, it waits at most 15000 ms more. It
     * returns without an exception on timeout, so callers must check ready themselves.
     */
    public final synchronized void waitUntilReady() throws InterruptedException {
        long start = System.currentTimeMillis();
        long now = start;
        while (now - start < 20000 && !this.ready) {
            wait(20000 - (now - start));
            now = System.currentTimeMillis();
        }
    }

    private synchronized void setReady(boolean ready) {
        // notifyAll runs only on an actual change, so repeated setReady(true) calls do not wake
        // waiters again.
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    public final void fetchRemote(boolean always) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        NetworkManager networkManager = NetworkManager.instance;
        boolean hasConnectivity = NetworkManager.isNetworkAvailable();
        networkManager = NetworkManager.instance;
        // The restricted state pauses fetching unless requestForcedRefresh was called since the
        // last fetchRemote.
        boolean forcePause = NetworkManager.isRestrictedState() && !this.refreshForced;
        long refetchDuration = FlipboardManager.getRefetchDuration();
        networkManager = NetworkManager.instance;
        if (NetworkManager.isOnDemandMobileOnly()) {
            // refetch at most once a day when only mobile data is available
            refetchDuration = Math.max(refetchDuration, 86400000);
        }
        // File.lastModified() is 0 for a missing file, so a missing copy always counts as stale.
        // For example, with a one-day duration, a file written 25 hours ago needs a refresh.
        boolean needsRefresh = System.currentTimeMillis() - this.localFile.lastModified() >= refetchDuration;
        // A fetch happens only with connectivity, no pause, and either no usable copy or a stale
        // one; otherwise listeners are notified only when always is true.
        if (hasConnectivity && !forcePause && (!this.ready || needsRefresh)) {
            boolean isValid;
            if (this.isStaticFile) {
                isValid = FlapApi.defaultConfigFiles.contains(this.source);
                if (!isValid) {
                    LOG.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                }
            } else if (this.source.startsWith("http")) {
                isValid = true;
            } else {
                LOG.error("Remote watched files must be either static flap files or valid urls. This is neither: " + this.source);
                isValid = false;
            }
            if (!isValid) {
                // An invalid source throws out of fetchRemote before the request, and
                // refreshForced is then not cleared.
                throw new IllegalArgumentException("Illegal static file: " + this.source);
            }
            // The validators are null unless a local file exists, so a missing file gets a full
            // response instead of a 304.
            Pair<String, String> cacheHeaders = getCacheHeaders();
            String etag = (String) cacheHeaders.first;
            String lastMod = (String) cacheHeaders.second;
            if (this.isStaticFile) {
                Observable staticFileObservable = FlapRequests.fetchStaticFile2(this.source, etag, lastMod).map(new Func1() {
                    @Override
                    public final Object call(Object obj) {
                        Response response = (Response) obj;
                        // Errors thrown by saveResponse inside map reach onError below; the
                        // Boolean it returns is ignored by onNext.
                        return Boolean.valueOf(WatchedFile.saveResponse(response.code(), (ResponseBody) response.body(), response.headers(), WatchedFile.this));
                    }
                });
                staticFileObservable.subscribe(new DefaultSubscriber() {
                    @Override
                    public final void onNext(Object result) {
                        WatchedFile.LOG.info("%s: ready", WatchedFile.this.source);
                        // Listeners are notified with force true after both a 200 and a 304, even
                        // when the content did not change.
                        WatchedFile.this.notifyListeners(true);
                        WatchedFile.this.notifyReady();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        WatchedFile watchedFile;
                        long nextAttempt;
                        // A service-down failure tells every listener and retries in 60000 ms.
                        // Other failures retry in 60000 ms when a usable copy exists and in 5000
                        // ms when none does.
                        if (e instanceof FlapApi.ServiceDownException) {
                            for (WatchedFileListener listener : WatchedFile.this.listeners) {
                                listener.onServiceDown(e.getMessage());
                            }
                            watchedFile = WatchedFile.this;
                            nextAttempt = 60000;
                        } else {
                            WatchedFile.LOG.debug("failed to load %s: %s", WatchedFile.this.source, e.getMessage());
                            watchedFile = WatchedFile.this;
                            if (WatchedFile.this.ready) {
                                nextAttempt = 60000;
                            } else {
                                nextAttempt = 5000;
                            }
                        }
                        watchedFile.scheduleRetry(nextAttempt);
                    }
                });
            } else {
                // URLs go through fetchStaticFileWithCache, which yields an okhttp Response rather
                // than a retrofit one, and this branch has no service-down handling.
                Observable remoteFileObservable = FlapRequests.fetchStaticFileWithCache(this.source, etag, lastMod).map(new Func1() {
                    @Override
                    public final Object call(Object obj) {
                        okhttp3.Response response = (okhttp3.Response) obj;
                        return Boolean.valueOf(WatchedFile.saveResponse(response.code(), response.body(), response.headers(), WatchedFile.this));
                    }
                });
                remoteFileObservable.subscribe(new DefaultSubscriber() {
                    @Override
                    public final void onNext(Object changed) {
                        WatchedFile.LOG.info("%s: ready", WatchedFile.this.source);
                        WatchedFile.this.notifyListeners(true);
                        WatchedFile.this.notifyReady();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        WatchedFile.LOG.debug("failed to load %s: %s", WatchedFile.this.source, e.getMessage());
                        WatchedFile.this.scheduleRetry(WatchedFile.this.ready ? 60000 : 5000);
                    }
                });
            }
        } else if (always) {
            LOG.debug("not fetching %s: ready=%s", this.source, Boolean.valueOf(this.ready), Boolean.valueOf(true));
            notifyListeners(false);
            notifyReady();
        }
        this.refreshForced = false;
    }

    /**
     * Prefers the downloaded file and falls back to the bundled asset. It returns null when
     * neither exists or when reading throws an IOException. The buffer is sized from available(),
     * and readFully fills exactly that many bytes.
     */
    public final byte[] readLocalBytes() {
        byte[] buff = null;
        InputStream is = null;
        try {
            if (this.localFile.exists()) {
                LOG.debug("Reading from downloaded version for " + this.source, new Object[0]);
                is = new FileInputStream(this.localFile);
            } else if (bundledPaths.containsKey(this.source)) {
                LOG.debug("Reading bundled version for " + this.source, new Object[0]);
                is = AppInfo.getAssets().open((String) bundledPaths.get(this.source));
            }
            if (is != null) {
                int totalSize = is.available();
                buff = new byte[totalSize];
                DataInputStream dis = new DataInputStream(is);
                try {
                    dis.readFully(buff);
                } finally {
                    is.close();
                }
            } else {
                LOG.error("failed to load %s", this.source);
            }
        } catch (IOException ex) {
            LOG.error("failed to load %s", this.source);
            buff = null;
        }
        return buff;
    }

    final void notifyReady() {
        setReady(true);
        this.readySubject.post(this);
    }

    final void notifyListeners(boolean forceNotification) {
        // The file is read once and the same array is handed to every listener; when it is null,
        // each listener gets onError2 instead.
        byte[] buff = readLocalBytes();
        String errorMessage = buff == null ? "failed to load file: " + this.source : null;
        try {
            // Ready is set before the calls, even when the read failed.
            setReady(true);
            int i = this.listeners.size();
            // listeners are notified from last to first
            while (true) {
                int index = i - 1;
                if (i > 0) {
                    WatchedFileListener listener = (WatchedFileListener) this.listeners.get(index);
                    if (errorMessage != null) {
                        listener.onError2(errorMessage);
                        i = index;
                    } else {
                        listener.onData(this.source, buff, forceNotification);
                        i = index;
                    }
                } else {
                    return;
                }
            }
        } catch (IOException ex) {
            // An IOException from a listener stops the loop; listeners already called keep their
            // data while the copy is deleted and refetched.
            discardLocalCopy(ex);
        }
    }

    /**
     * Skipped while the network is restricted or a retry is already pending. The task runs
     * fetchRemote(false) and then clears refreshTask, so a retry requested during that run is
     * dropped.
     */
    final synchronized void scheduleRetry(long delay) {
        NetworkManager networkManager = NetworkManager.instance;
        if (!NetworkManager.isRestrictedState() && this.refreshTask == null) {
            this.refreshTask = new TimerTask() {
                @Override
                public final void run() {
                    WatchedFile.this.fetchRemote(false);
                    synchronized (WatchedFile.this) {
                        WatchedFile.this.refreshTask = null;
                    }
                }
            };
            FlipboardManager.getSharedTimer().schedule(this.refreshTask, delay);
        }
    }

    /**
     * Clearing ready before deleting makes the retry 2000 ms later fetch regardless of age, if the
     * network allows it.
     */
    private void discardLocalCopy(IOException ex) {
        Log2.LOG.error("Removing local copy of remote %s: exception=%E", this.source, ex);
        setReady(false);
        this.localFile.delete();
        scheduleRetry(2000);
    }

    public final Observable<WatchedFile> asObservable() {
        return this.readySubject.asObservable();
    }

    private String etagKey() {
        return "ETag-" + this.source;
    }

    private String lastModifiedKey() {
        return "LastModified-" + this.source;
    }

    /**
     * Returns (ETag, Last-Modified) as stored by saveResponse under per-source preference keys;
     * either value may be null.
     */
    public final Pair<String, String> getCacheHeaders() {
        String eTag = null;
        String lastModified = null;
        String eTagKey = etagKey();
        String lastModifiedKey = lastModifiedKey();
        if (this.localFile.exists()) {
            eTag = FlipboardManager.getPreferences().getString(eTagKey, null);
            lastModified = FlipboardManager.getPreferences().getString(lastModifiedKey, null);
        }
        return new Pair(eTag, lastModified);
    }

    /**
     * Returns true only when a 200 body was saved. A 304 only refreshes the file time. An
     * IOException is logged and thrown as Error. Other failures are thrown as Error, and the body is
     * closed on every path.
     */
    public static boolean saveResponse(int code, ResponseBody body, Headers respHeaders, WatchedFile wf) {
        boolean hasChanged = false;
        File destFile = wf.localFile;
        // The body is written to a sibling ".new" file first, so a failed download never replaces
        // the existing copy.
        File newFile = new File(destFile.toString() + ".new");
        try {
            if (code == 304) {
                // Touching the file restarts the refetch interval measured in fetchRemote without
                // rewriting the content.
                destFile.setLastModified(System.currentTimeMillis());
            } else if (code == 418) {
                // 418 signals that the service is down
                String message = respHeaders.get("X-Flipboard-Reason");
                if (message == null) {
                    message = "service down for maintenance";
                }
                throw new Error(message);
            } else if (code != 200 || body == null) {
                String bb;
                if (body != null) {
                    bb = "unexpected http response: " + body.toString();
                } else {
                    bb = "unexpected http response";
                }
                throw new Error(bb);
            } else {
                Sink output = Okio.sink(newFile);
                try {
                    body.source().readAll(output);
                } finally {
                    output.close();
                }
                // The old copy is deleted before the rename. If the rename then fails, an Error is
                // thrown, and no copy may be left at all.
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (newFile.renameTo(destFile)) {
                    FlipboardManager flipboardManager = FlipboardManager.instance;
                    SharedPreferences.Editor editor = FlipboardManager.getPreferences().edit();
                    // Validators missing from the response are removed, so an outdated ETag or
                    // date is not sent with the next request. Headers.get matches names
                    // case-insensitively, so "Etag" also finds "ETag".
                    String lastModifiedHeader = respHeaders.get("Last-Modified");
                    if (lastModifiedHeader != null) {
                        editor.putString(wf.lastModifiedKey(), lastModifiedHeader);
                    } else {
                        editor.remove(wf.lastModifiedKey());
                    }
                    String etag = respHeaders.get("Etag");
                    if (etag != null) {
                        editor.putString(wf.etagKey(), etag);
                    } else {
                        editor.remove(wf.etagKey());
                    }
                    editor.apply();
                    hasChanged = true;
                } else {
                    throw new Error("couldn't rename " + newFile + " to " + destFile);
                }
            }
            if (body != null) {
                body.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            if (body != null) {
                body.close();
            }
            throw new Error(ex);
        } catch (Throwable th) {
            if (body != null) {
                body.close();
            }
            throw th;
        }
        return hasChanged;
    }
}
