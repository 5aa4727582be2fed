/*
 * Loads images from a URL or an Image model into Android views, either as Picasso-drawn bitmaps or
 * as animated GIFs decoded into MovieDrawables. The object sets up one OkHttp client, backed by a
 * sized disk cache, that Picasso's downloader and the GIF and byte downloads all share. Callers
 * start with with(context), set options on an ImageRequestBuilder, and then turn it into an
 * ImageRequest with load or image. Loading into a view decides between three paths: placeholder
 * only, on-demand waiting, or a real load. A real load tries the GIF path first when GIFs are
 * enabled, then falls back to the static path. GIF loads are shared across callers through a
 * weakly held Movie cache and a map of in-flight Observables, both guarded by locking movieCache.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.Downloader
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.activities.SettingsDefaults
import flipboard.app.AppHolder
import flipboard.app.R
import flipboard.app.views.GifContainerView
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.io.NetworkManager
import flipboard.model.Image
import flipboard.service.AppManager
import flipboard.service.UserSettings
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.closeQuietly
import flipboard.toolbox.createObservable
import flipboard.toolbox.deleteDirectory
import flipboard.toolbox.folderSize
import flipboard.toolbox.formatFileSize
import flipboard.toolbox.rx.LifecycleContext
import flipboard.toolbox.rx.SimpleObserver

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.internal.operators.OperatorOnErrorResumeNextViaFunction
import rx.schedulers.Schedulers

import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio

@SuppressLint("StaticFieldLeak")
object ImageManager {

    /**
     * The memory cache handed to Picasso in init; shutdown clears it.
     */
    @JvmStatic
    private val picasso: LruCache
    @JvmStatic
    val pendingRequests: MutableSet<Target> = mutableSetOf()

    /**
     * Built on first access, which happens in init through imageDownloadClient, and sets cacheDir
     * as a side effect. Only the chosen directory is kept; the other location's directory is
     * deleted.
     */
    @JvmStatic
    val downloadCache: Cache by lazy {
        val application = AppHolder.application()
        val where = UserSettings.preferences().getString("cache_location", "external")!!
        // A NullPointerException from the lookup is reported and leaves cacheDir null, which sends
        // the code to the internal fallback below.
        try {
            cacheDir = downloadCache(application, where)
        } catch (e: NullPointerException) {
            FlipboardUtils.reportCrash(e, null)
        }
        // Use the internal directory when the external one is unavailable, and remove the unused one
        if (cacheDir == null) {
            cacheDir = downloadCache(application, "internal")
            deleteDirectory(downloadCache(application, "external"))
        } else {
            deleteDirectory(downloadCache(application, if (where == "internal") "external" else "internal"))
        }
        // The setting is stored as a number followed by "MB"
        val size = AppManager.sharedPreferences().getString("cache_size", "128MB")!!
        // The setting must end in two characters after its digits. For example, "128MB" gives 128
        // × 1024 × 1024 = 134217728 bytes, while "16MB" is raised to the 32 MB floor. A value
        // without digits before those two characters throws NumberFormatException out of this
        // initializer.
        val maxSize = Math.max(32L, java.lang.Long.valueOf(size.substring(0, size.length - 2))) * 1024L * 1024L
        Cache(cacheDir, maxSize)
    }

    /**
     * The one client used for Picasso downloads, GIF downloads and byte downloads, so they all
     * share downloadCache.
     */
    @JvmStatic
    val imageDownloadClient: OkHttpClient by lazy {
        val builder = NetworkManager.httpClient.newBuilder()
        // animateGifs is read from settings only here, once, when the client is first built.
        animateGifs = AppManager.sharedPreferences().getBoolean("animate_gifs", SettingsDefaults.ANIMATE_GIFS)
        builder.cache(downloadCache)
        builder.interceptors().add(ImageInterceptor())
        builder.addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
        builder.build()
    }

    /**
     * Checked by loadImage on every request; when false, no request takes the GIF path.
     */
    var animateGifs: Boolean = false
    /**
     * Holds decoded GIFs weakly, so a Movie is reused only while something else still holds it. It
     * is always accessed under its own lock, which also guards observableCache.
     */
    val movieCache = android.support.v4.util.ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Holds in-flight GIF downloads by URL so concurrent requests share one download. Each entry
     * is removed when its download terminates.
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = android.support.v4.util.ArrayMap<String, Observable<out Drawable>>()
    private val logger = Log2.getLogger("gif_loading")
    /**
     * Stays null until downloadCache is first built; diskCacheSizes returns null while it is null.
     */
    var cacheDir: File? = null
    val diskCacheDirName = "image_manager_disk_cache"
    val clearedOldCacheKey = "has_cleared_old_glide_cache"

    /**
     * This block has to stay after the field initializers above. It forces imageDownloadClient,
     * and so downloadCache, which assigns cacheDir and animateGifs; an initializer that ran later
     * would reset them.
     */
    init {
        val application = AppHolder.application()

        picasso = LruCache(application)

        val builder = Picasso.Builder(application)
        val memoryCache: com.squareup.picasso.Cache? = picasso
        if (memoryCache == null) {
            throw IllegalArgumentException("Memory cache must not be null.")
        }
        builder.memoryCache(memoryCache)
        // Reading imageDownloadClient here forces the lazy client and the disk cache to be built
        // during object initialization.
        val downloader: Downloader = OkHttp3Downloader(imageDownloadClient)
        builder.downloader(downloader)
        // Every Picasso.get() call below returns this configured instance.
        Picasso.setSingletonInstance(builder.build())

        // Runs only once per install. The flag is written after the deletion inside the delayed
        // task, so if the app exits before the task runs, the next start tries again.
        if (!AppManager.sharedPreferences().getBoolean(clearedOldCacheKey, false)) {
            AppManager.postDelayed(1000L) {
                val appCacheDir = application.cacheDir
                if (appCacheDir != null) {
                    deleteDirectory(File(appCacheDir, diskCacheDirName))
                }

                val editor = AppManager.sharedPreferences().edit()
                editor.putBoolean(clearedOldCacheKey, true).apply()
            }
        }
    }

    /**
     * Starting point for every load: options go on the returned builder, then load or image
     * produces the request.
     */
    @JvmStatic
    fun with(context: Context) = ImageRequestBuilder(context)

    /**
     * Clears only the memory cache; downloadCache on disk stays as it is.
     */
    fun shutdown() {
        picasso.clear()
    }

    /**
     * Removes the disk cache files through OkHttp's Cache.delete; an IOException is only printed.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            downloadCache.delete()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the cache directory's size and that size plus the free space on its volume, both as
     * formatted strings. For example, 20 MB used with 500 MB free gives the pair 20 MB and 520 MB.
     * If the free-space lookup throws, the second value falls back to the cache size alone.
     */
    @JvmStatic
    val diskCacheSizes: android.util.Pair<String, String>?
        get() {
            val cacheDir = cacheDir ?: return null
            val diskCacheSize = folderSize(cacheDir)
            val diskCacheSizeString = formatFileSize(diskCacheSize)
            val totalDiskCacheSizeString = formatFileSize(try {
                AndroidUtil.getFreeSpace(cacheDir)
            } catch (e: Exception) {
                e.printStackTrace()
                0L
            } + diskCacheSize)
            return android.util.Pair(diskCacheSizeString, totalDiskCacheSizeString)
        }

    /**
     * For "external", returns null when there is no external files dir or it can't be read. Any
     * location other than "external" or "internal" also gives null.
     */
    fun downloadCache(context: Context, location: String): File? {
        return when (location) {
            "external" -> context.getExternalFilesDir("image-download-cache")?.takeIf { it.canRead() }
            "internal" -> context.getDir("image-download-cache", Context.MODE_PRIVATE)
            else -> null
        }
    }

    /**
     * Holds display options as plain mutable fields. Every setter returns the same builder so
     * calls can be chained.
     */
    open class ImageRequestBuilder(val context: Context) {
        var placeholderResId: Int = 0
        var cacheEnabled = true
        var placeholder: Drawable? = null
        var fade = false
        var scaleType: ImageView.ScaleType? = null
        var rotationEnabled = false
        var rotationDegrees = 0
        var gifAnimationDisabled = false
        var memoryCacheSkipped = false
        var fadeDisabled = false
        var mediaView: FLMediaView? = null

        /** The builder itself, for callers that chain from it. */
        val requestBuilder: ImageRequestBuilder
            get() = this

        /**
         * The request copies the builder's options when it is created, so later changes to the
         * builder don't reach requests already made.
         */
        fun image(image: Image?): ImageRequest = ImageRequest(this, image)

        fun load(url: String?): ImageRequest = ImageRequest(this, url)

        /** [image], under the name callers that pass an Image use. */
        fun load(image: Image?): ImageRequest = image(image)

        open fun disableMemoryCache(): ImageRequestBuilder {
            this.cacheEnabled = false
            return this
        }

        open fun placeholder(placeholderResId: Int): ImageRequestBuilder {
            this.placeholderResId = placeholderResId
            return this
        }

        open fun placeholder(placeholder: Drawable): ImageRequestBuilder {
            this.placeholder = placeholder
            return this
        }

        open fun fadeIn(): ImageRequestBuilder {
            this.fade = true
            return this
        }

        /** An avatar fills its square view. */
        open fun asAvatar(): ImageRequestBuilder = centerCrop()

        /** [asAvatar], under the name the round avatar views call. */
        open fun circleCrop(): ImageRequestBuilder = asAvatar()

        open fun centerCrop(): ImageRequestBuilder {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        open fun centerInside(): ImageRequestBuilder {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        open fun rotate(): ImageRequestBuilder = rotate(0)

        open fun rotate(degrees: Int): ImageRequestBuilder {
            this.rotationEnabled = true
            this.rotationDegrees = degrees
            return this
        }

        open fun disableGifAnimation(): ImageRequestBuilder {
            this.gifAnimationDisabled = true
            return this
        }

        open fun skipMemoryCache(): ImageRequestBuilder {
            this.memoryCacheSkipped = true
            return this
        }

        open fun skipFade(): ImageRequestBuilder {
            this.fadeDisabled = true
            return this
        }
    }

    /**
     * An ImageRequest is a builder bound to one source, either an Image or a raw URL. It overrides
     * each setter so chains keep the ImageRequest type.
     */
    class ImageRequest : ImageRequestBuilder {
        var image: Image? = null
        var url: String? = null

        constructor(loader: ImageRequestBuilder, image: Image?) : super(loader.context) {
            this.image = image

            copyFrom(loader)
        }

        constructor(loader: ImageRequestBuilder, url: String?) : super(loader.context) {
            this.url = url

            copyFrom(loader)
        }

        /**
         * Copies every option except mediaView, which is only set by loadInto or into with an
         * FLMediaView.
         */
        private fun copyFrom(b: ImageRequestBuilder) {
            cacheEnabled = b.cacheEnabled
            placeholder = b.placeholder
            placeholderResId = b.placeholderResId
            fade = b.fade
            scaleType = b.scaleType
            rotationEnabled = b.rotationEnabled
            rotationDegrees = b.rotationDegrees
            gifAnimationDisabled = b.gifAnimationDisabled
            memoryCacheSkipped = b.memoryCacheSkipped
            fadeDisabled = b.fadeDisabled
        }

        /**
         * Applies sizing to a Picasso request for the given target size.
         */
        fun applyResize(width: Int, height: Int, requestCreator: RequestCreator) {
            val focus = image?.focus
            // Focus-based cropping is used only when the image has a focus and no scale type was
            // chosen, so centerCrop, asAvatar and centerInside all turn it off.
            if (focus != null && scaleType == null) {
                requestCreator.transform(FocusTransformation(width, height, focus))
            } else {
                // onlyScaleDown keeps images smaller than the target at their own size.
                requestCreator.resize(width, height).onlyScaleDown()
                // A null scale type or CENTER_CROP crops, FIT_CENTER fits inside the bounds, and
                // any other scale type gets only the resize.
                if (scaleType != null && scaleType != ImageView.ScaleType.CENTER_CROP) {
                    if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                        requestCreator.centerInside()
                    }
                } else {
                    requestCreator.centerCrop()
                }
            }
        }

        /**
         * Each override just narrows the return type to ImageRequest.
         */
        override fun disableMemoryCache(): ImageRequest {
            super.disableMemoryCache()
            return this
        }

        override fun placeholder(placeholderResId: Int): ImageRequest {
            super.placeholder(placeholderResId)
            return this
        }

        override fun placeholder(placeholder: Drawable): ImageRequest {
            super.placeholder(placeholder)
            return this
        }

        override fun fadeIn(): ImageRequest {
            super.fadeIn()
            return this
        }

        override fun centerCrop(): ImageRequest {
            super.centerCrop()
            return this
        }

        override fun centerInside(): ImageRequest {
            super.centerInside()
            return this
        }

        override fun rotate(): ImageRequest {
            super.rotate()
            return this
        }

        override fun rotate(degrees: Int): ImageRequest {
            super.rotate(degrees)
            return this
        }

        override fun disableGifAnimation(): ImageRequest {
            super.disableGifAnimation()
            return this
        }

        override fun skipMemoryCache(): ImageRequest {
            super.skipMemoryCache()
            return this
        }

        override fun skipFade(): ImageRequest {
            super.skipFade()
            return this
        }

        /**
         * The Image's variant for the screen size if there is an Image, otherwise the raw url.
         */
        val bestFitUrl: String?
            get() {
                return image?.getBestFitUrl(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()) ?: url
            }

        private val largestAvailableUrl: String?
            get() = image?.largestAvailableUrl ?: url

        /**
         * True only when the image isn't marked still and the last path segment of its largest URL
         * ends in ".gif". The query string plays no part: a path ending in "/b.gif?x=1" still
         * counts. A URL that fails to parse, or one ending in "/", gives false.
         */
        val isGifUrl: Boolean
            get() {
                val url = largestAvailableUrl
                val image = image
                val httpUrl = if (image == null || !image.isStill) url?.let { HttpUrl.parse(it) } else null
                return httpUrl != null && httpUrl.pathSegments()[httpUrl.pathSize() - 1].endsWith(".gif")
            }

        /**
         * Remembering the media view lets the load size it, show progress, and register for
         * on-demand loading.
         */
        fun loadInto(mediaView: FLMediaView) {
            this.mediaView = mediaView
            loadInto(mediaView.regularImageView)
        }

        /**
         * Unlike loadInto, this hands back the load itself. cache() makes the logging subscriber
         * and the caller's subscribers share one run instead of each starting a new load.
         */
        fun into(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            // The load starts here, as loadInto's does (most callers keep no result); a subscriber sees how it ended.
            val load = loadIntoImageView(mediaView.regularImageView).cache()
            load.subscribe(LoggingSubscriber())
            return load
        }

        /** Loads into a plain ImageView; the load runs on its own. */
        fun into(imageView: ImageView) = loadInto(imageView)

        /**
         * Starts the load immediately; errors are only printed.
         */
        fun loadInto(imageView: ImageView) {
            loadIntoImageView(imageView).subscribe(LoggingSubscriber())
        }

        /**
         * Chooses between placeholder only, on-demand waiting, and a real load.
         */
        private fun loadIntoImageView(imageView: ImageView): Observable<View> {
            val mediaView = this.mediaView
            val image = image
            // The original size is given to the media view before any loading so it can lay itself
            // out.
            if (image != null && mediaView != null) {
                mediaView.setImageSize(image.original_width, image.original_height)
            }
            val url = this.bestFitUrl
            // A blank or missing URL shows the placeholder and completes at once with the view.
            return if (url.isNullOrBlank()) {
                placeImage(imageView)
                Observable.just(imageView as View)
            } else if (mediaView != null && !memoryCacheSkipped && NetworkManager.isOnDemandMobileOnly) {
                // Images that are not available yet are only loaded when the user asks for them
                Observable.just(url)
                        .subscribeOn(Schedulers.io())
                        .map(Func1<String, Pair<String, String>?> { HttpDownloader.findCached(it, imageDownloadClient) })
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(Func1<Pair<String, String>?, Observable<View>> {
                            // A null result from findCached means no cached copy: the placeholder
                            // stays up, and the media view keeps this request to run when the user
                            // asks for it.
                            if (it == null) {
                                placeImage(imageView)
                                mediaView.setOnDemandImageUrl(this)
                                Observable.just<View>(imageView)
                            } else {
                                loadImage(imageView)
                            }
                        })
            } else {
                loadImage(imageView)
            }
        }

        /**
         * Decides off the main thread whether to try the GIF path, then subscribes on the main
         * thread.
         */
        fun loadImage(imageView: ImageView): Observable<View> {
            return Observable.just(imageView)
                    .subscribeOn(Schedulers.computation())
                    .map(Func1<ImageView, Boolean> { animateGifs && !gifAnimationDisabled && isGifUrl })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(Func1<Boolean, Observable<View>> { tryLoadAsGif ->
                        if (tryLoadAsGif) {
                            // Falls back to the static image when the GIF cannot be loaded
                            val gifObservable = ViewObservables.bindToView(loadGif(imageView), imageView)
                            // Calling loadStatic here already completes any load tagged on the
                            // view and registers the request with AppHolder, even before the GIF
                            // attempt runs.
                            val staticObservable = loadStatic(imageView)
                            // Any GIF error, including a missing URL or an undecodable movie,
                            // switches to the static load.
                            gifObservable.lift(OperatorOnErrorResumeNextViaFunction(Func1<Throwable, Observable<View>> { staticObservable }))
                        } else {
                            loadStatic(imageView)
                        }
                    })
        }

        /**
         * Precedence is the placeholder drawable, then a positive resource id, otherwise the view
         * is cleared.
         */
        fun placeImage(imageView: ImageView) {
            when {
                placeholder != null -> imageView.setImageDrawable(placeholder)
                placeholderResId > 0 -> imageView.setImageResource(placeholderResId)
                else -> imageView.setImageDrawable(null)
            }
        }

        /**
         * Fails with an error, not an exception, when there is no URL.
         */
        fun loadStatic(imageView: ImageView): Observable<View> {
            if (bestFitUrl == null) {
                val exception = RuntimeException("No valid image to load")
                return Observable.error<View>(exception)
            }
            // Finish a load that is still running for this view
            (imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?)?.onCompleted()
            // Records which emitter this call set, so cleanup only clears the tag it owns.
            var loadingEmitter: Emitter<View>? = null
            // The view is emitted now and again on each layout change; the first emission with a
            // non-zero size starts the load, so a view not yet laid out waits for layout.
            var observable = ViewObservables.bindToView(
                    Observable.just(imageView as View)
                            .concatWith(RxView.layoutChanges(imageView).map(Func1<Any?, View> { imageView }))
                            .filter(Func1<View, Boolean> { view -> view.width > 0 && view.height > 0 })
                            .take(1)
                            .flatMap(Func1<View, Observable<View>> { view ->
                                createObservable(Emitter.BackpressureMode.NONE) { emitter: Emitter<View> ->
                                    loadingEmitter = emitter
                                    // The tag lets the next loadStatic on this view complete this
                                    // one first.
                                    imageView.setTag(R.id.image_load_subscriber_tag, emitter)
                                    val requestCreator = Picasso.get().load(bestFitUrl)
                                    applyResize(view.width, view.height, requestCreator)
                                    requestCreator.into(imageView)
                                    // The view is emitted once Picasso has been given the request,
                                    // not when the bitmap arrives.
                                    emitter.onNext(view)
                                    emitter.onCompleted()
                                }
                            })
                            .doAfterTerminate(Action0 {
                                // The tag is cleared only if no newer load has replaced it.
                                if (imageView.getTag(R.id.image_load_subscriber_tag) == loadingEmitter) {
                                    imageView.setTag(R.id.image_load_subscriber_tag, null)
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread()),
                    imageView)
            // Lifecycle binding is added only when the view's context is a LifecycleContext.
            if (imageView.context is LifecycleContext) {
                observable = ViewObservables.bindToLifecycle(observable, ViewObservables.lifecycleOf(imageView))
            }
            AppHolder.trackRequest(observable)
            return observable
        }

        /**
         * HIGH for a media view on screen, LOW for one off screen, NORMAL when there is no media
         * view.
         */
        fun priority(): Picasso.Priority {
            val mediaView = this.mediaView
            return if (mediaView != null) {
                if (mediaView.isOnScreen()) {
                    Picasso.Priority.HIGH
                } else if (mediaView.isOnScreen()) {
                    Picasso.Priority.NORMAL
                } else {
                    Picasso.Priority.LOW
                }
            } else {
                Picasso.Priority.NORMAL
            }
        }

        /**
         * Loads the largest available URL as an animated MovieDrawable, reusing a live decoded
         * Movie or an in-flight download for the same URL.
         */
        fun loadGif(imageView: ImageView): Observable<View> {
            // Unlike placeImage, this leaves the current drawable in place when there is no
            // placeholder.
            when {
                placeholder != null -> imageView.setImageDrawable(placeholder)
                placeholderResId > 0 -> imageView.setImageResource(placeholderResId)
            }
            mediaView?.setDownloadProgress(0F)
            // Creating the runnable tags the image view with it, which marks this load as the
            // view's current GIF load.
            val progressRunnable = if (mediaView != null) GifProgressRunnable(mediaView, imageView) else null
            val gifUrl = largestAvailableUrl ?: return Observable.error<View>(NullPointerException("gifUrl is null"))

            var movieDrawable: MovieDrawable? = null
            // Each hit gets its own MovieDrawable wrapping the shared Movie.
            synchronized(movieCache) {
                val movie = movieCache[gifUrl]?.get()
                if (movie != null) {
                    movieDrawable = MovieDrawable(movie)
                }
            }

            val cachedDrawable = movieDrawable
            val drawableObservable: Observable<out Drawable> = if (cachedDrawable != null) {
                logger.info("Already had drawable for url: %s", gifUrl)
                Observable.just<MovieDrawable>(cachedDrawable)
            } else {
                synchronized(movieCache) {
                    // A download already in flight is reused. Its progress still goes to the
                    // runnable of the request that started it, not this one.
                    val createdObservable: Observable<out Drawable> = observableCache[gifUrl]
                            ?: HttpDownloader.download(gifUrl, imageDownloadClient)
                                    .observeOn(Schedulers.computation())
                                    .map(Func1<ResponseBody, MovieDrawable> { body ->
                                        val movie = Movie.decodeStream(Okio.buffer(object : ForwardingSource(body.source()) {
                                            private var totalBytesRead = 0L

                                            override fun read(sink: Buffer, byteCount: Long): Long {
                                                val read = super.read(sink, byteCount)
                                                totalBytesRead += if (read != -1L) read else 0L
                                                if (progressRunnable != null) {
                                                    // Progress is bytes read over the body's length. For
                                                    // example, 512 KB read of a 2 MB body gives 0.25.
                                                    val progress = totalBytesRead.toFloat() / body.contentLength()
                                                    if (progressRunnable.mediaView != null) {
                                                        // Only report progress while the view still shows this GIF
                                                        if (progressRunnable.imageView?.getTag(R.id.animated_gif_loading_tag) == progressRunnable) {
                                                            progressRunnable.progress = progress
                                                            AppManager.postOnMainThread(progressRunnable)
                                                        } else {
                                                            // After the view moves on to another load, dropping
                                                            // both references stops any further progress posts
                                                            // from this download.
                                                            progressRunnable.mediaView = null
                                                            progressRunnable.imageView = null
                                                        }
                                                    }
                                                }
                                                return read
                                            }
                                        }).inputStream())
                                        // The body is closed after decoding, whether or not a
                                        // movie came out.
                                        closeQuietly(body)

                                        // A failed decode or a movie with no duration becomes an
                                        // error, which loadImage turns into a static load.
                                        if (movie == null || movie.duration() <= 0) {
                                            throw RuntimeException("Invalid movie")
                                        }

                                        // Stored weakly, so memory pressure can drop it once no
                                        // drawable still uses it.
                                        synchronized(movieCache) {
                                            logger.info("Saving Movie to weak cache for url: %s", gifUrl)
                                            movieCache.put(gifUrl, WeakReference(movie))
                                        }

                                        MovieDrawable(movie)
                                    })
                                    .doOnTerminate(Action0 {
                                        // Removing the entry on success or error means later
                                        // requests use movieCache or start a new download, never a
                                        // finished Observable.
                                        synchronized(movieCache) {
                                            observableCache.remove(gifUrl)
                                        }
                                        // Progress is forced to 1 on any termination so the view's
                                        // indicator finishes.
                                        progressRunnable?.let {
                                            it.progress = 1F
                                            AppManager.postOnMainThread(it)
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .cache()
                    // The count logged is the size before this entry is added.
                    logger.info("Caching observable for url: %s, %d cached", gifUrl, observableCache.size)
                    observableCache.put(gifUrl, createdObservable)
                    createdObservable
                }
            }

            return drawableObservable
                    .doOnNext(Action1<Drawable> { drawable ->
                        var playAnimation = true
                        logger.info("Got result for url: %s", gifUrl)
                        // The drawable is set even if the view is off screen; only starting the
                        // animation depends on visibility.
                        imageView.setImageDrawable(drawable)
                        if (drawable is Animatable) {
                            val mediaView = this.mediaView
                            if (mediaView != null) {
                                // Animation starts only if the media view is on screen and the
                                // image view is visible.
                                playAnimation = mediaView.isOnScreen()
                                AndroidUtil.findParent(mediaView, GifContainerView::class.java)?.onGifStarted()
                                mediaView.setDownloadProgress(1F)
                            }
                            if (playAnimation && AndroidUtil.isVisibleOnScreen(imageView)) {
                                drawable.start()
                            }
                        }
                    })
                    .map(Func1<Drawable, View> { imageView })
        }

        /**
         * Bad sizes throw at call time rather than arriving as an Observable error. The blocking
         * Picasso get() runs on the io scheduler.
         */
        fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                Log2.main.warning("Width and height are %sx%s", width, height)
                throw IllegalArgumentException("Width and height must be > 0")
            }

            val url = bestFitUrl
            return if (url == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                FlipboardUtils.reportCrash(exception, null)
                Observable.error<Bitmap>(exception)
            } else createObservable(Emitter.BackpressureMode.NONE) { emitter: Emitter<Bitmap> ->
                val requestCreator = Picasso.get().load(url)
                applyResize(width, height, requestCreator)
                emitter.onNext(requestCreator.get())
                emitter.onCompleted()
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * centerInside changes this request's scale type. With onlyScaleDown, the maximum target
         * leaves the image at its full size.
         */
        fun getBitmap(): Observable<Bitmap> {
            return centerInside().getBitmap(Int.MAX_VALUE, Int.MAX_VALUE)
        }

        /**
         * Returns null instead of an Observable when there is no URL to load.
         */
        fun getBytes(): Observable<Pair<ByteArray, String>>? {
            val url = bestFitUrl
            return if (url == null) {
                RuntimeException("No valid image to load")
                null
            } else {
                HttpDownloader.downloadBytes(url, imageDownloadClient)
            }
        }
    }

    /**
     * Used where nothing else subscribes: errors are printed, and the other callbacks are those of
     * SimpleObserver.
     */
    class LoggingSubscriber : SimpleObserver<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Posted to the main thread to push the latest download fraction to the media view. The view
     * tag set in the constructor identifies the GIF load the view currently belongs to.
     */
    class GifProgressRunnable : Runnable {
        var mediaView: FLMediaView?
        var imageView: ImageView?
        var progress: Float = 0F

        constructor(mediaView: FLMediaView?, imageView: ImageView?) {
            this.mediaView = mediaView
            this.imageView = imageView
            imageView?.setTag(R.id.animated_gif_loading_tag, this)
        }

        /**
         * Shows whatever progress was last written, so posts that run late still display the
         * newest value.
         */
        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }
}
