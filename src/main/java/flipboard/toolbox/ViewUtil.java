package flipboard.toolbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.webkit.WebSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import flipboard.util.Log2;

public class ViewUtil {

    /**
     * When true, {@link #isMainThread} logs each call made off the main thread. The app turns this
     * off at start.
     */
    public static boolean enabled = true;

    /** The activity a (possibly wrapped) context belongs to, or null when it belongs to none. */
    public static android.app.Activity getActivity(Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof android.app.Activity) {
                return (android.app.Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static Pair<String, Boolean> userAgent;

    public static boolean isMainThread(String methodName) {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!mainThread && enabled) {
            Log2.main.warning("%s called off the main thread (%s)", methodName, Thread.currentThread().getName());
        }
        return mainThread;
    }

    /** Sets the text, hiding the view when there is none. */
    public static void setText(android.widget.TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Hides the status and navigation bars over the activity (full screen, shown again by a swipe). */
    public static void hideSystemUi(android.app.Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** Shows the status and navigation bars over the activity again. */
    public static void showSystemUi(android.app.Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Sets the view's visibility, when there is a view. */
    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Gives the view the opacity held in the color's alpha channel.
     */
    public static void setAlpha(View view, int color) {
        view.setAlpha(Color.alpha(color) / 255f);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** A short side-to-side shake of the view (a refused input); the caller starts it. */
    public static android.animation.ObjectAnimator createShakeAnimation(View view) {
        float d = 10 * view.getResources().getDisplayMetrics().density;
        android.animation.ObjectAnimator shake = android.animation.ObjectAnimator.ofFloat(view, "translationX", 0, d, -d, d, -d, d / 2, -d / 2, 0);
        shake.setDuration(400);
        return shake;
    }

    /** Density-independent pixels in pixels of the context's display, rounded. */
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Density-independent pixels in pixels of the device's display, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /** As {@link #dpToPx(float)}, at most max pixels. */
    public static int dpToPxWithin(float dp, int max) {
        return Math.min(dpToPx(dp), max);
    }

    public static int getScreenHeight() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The factor that fits an image of the size (taken as dp) on the screen: 1 when it fits, less
     * when it is wider or taller than the screen, 0 for an unknown size.
     */
    public static float getImageScale(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0f;
        }
        android.util.DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
        float scale = Math.min(metrics.widthPixels / metrics.density / width, metrics.heightPixels / metrics.density / height);
        return Math.min(1f, scale);
    }

    /** A size scaled by {@link #getImageScale}, in pixels. */
    public static int scaledToPx(float scaled) {
        return dpToPx(scaled);
    }

    public static int scaledToPxWithin(float scaled, int max) {
        return dpToPxWithin(scaled, max);
    }

    /** The text of an HTML snippet (Html.fromHtml with these flags), without tags or surrounding space. */
    public static String stripHtml(String html, int flags) {
        return Html.fromHtml(html, flags).toString().trim();
    }

    /** Whether the app's manifest requests the permission (and so holds it). */
    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether an app with this package name is installed on the device. */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The list layout needs Lollipop or later.
     */
    public static boolean isListLayoutSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * When the installed APK was built, as "yyyy-MM-dd HH:mm, Z" in UTC (the time stamp of its
     * classes.dex), or "unknown" when the APK cannot be read.
     */
    public static String getBuildDate(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry dex = apk.getEntry("classes.dex");
            if (dex == null || dex.getTime() <= 0) {
                return "unknown";
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm, Z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(dex.getTime()));
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * The device's web user agent, with true as second when the WebView could not give it and
     * the system's "http.agent" stands in (first is null when neither is known). Computed once.
     */
    public static synchronized Pair<String, Boolean> getUserAgent(Context context) {
        if (userAgent == null) {
            try {
                userAgent = Pair.create(WebSettings.getDefaultUserAgent(context), false);
            } catch (RuntimeException | LinkageError e) {
                // No usable WebView (missing, being updated, or not loadable here).
                userAgent = Pair.create(System.getProperty("http.agent"), true);
            }
        }
        return userAgent;
    }

    /** Lets the user send the text with another app, through the system's chooser. */
    public static void shareText(android.app.Activity activity, String text) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        activity.startActivity(android.content.Intent.createChooser(intent, null));
    }

    /** Gives the view a layer of the type (View.LAYER_TYPE_*), when it has another one. */
    public static void setLayerType(View view, int layerType) {
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    /** Runs the script in the web view's page. */
    public static void evaluateJavascript(android.webkit.WebView view, String script) {
        view.evaluateJavascript(script, null);
    }

    /** Whether an installed app takes the intent. */
    public static boolean canHandleIntent(Context context, android.content.Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * An intent opening url in an app made for it: one that takes url but is no browser (an app
     * taking any web page), nor this app, nor a package of the blacklist. With several such apps,
     * a chooser titled chooserTitle; null when there is none.
     */
    public static android.content.Intent createViewIntent(Context context, String url, String chooserTitle, java.util.List<String> blacklist) {
        PackageManager pm = context.getPackageManager();
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
        java.util.Set<String> browsers = new java.util.HashSet<>();
        android.content.Intent anyPage = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://"));
        for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(anyPage, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        java.util.List<android.content.Intent> targets = new java.util.ArrayList<>();
        for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!browsers.contains(packageName) && !packageName.equals(context.getPackageName())
                    && (blacklist == null || !blacklist.contains(packageName))) {
                targets.add(new android.content.Intent(view).setClassName(packageName, info.activityInfo.name));
            }
        }
        if (targets.isEmpty()) {
            return null;
        } else if (targets.size() == 1) {
            return targets.get(0);
        }
        android.content.Intent chooser = android.content.Intent.createChooser(targets.remove(0), chooserTitle);
        chooser.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new android.os.Parcelable[0]));
        return chooser;
    }

    /** Opens the uri in the app that takes it, if one does. */
    public static void openUri(Context context, android.net.Uri uri) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
        if (canHandleIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    /** Hides the soft keyboard from the activity's focused view, if it shows. */
    public static void hideKeyboard(android.app.Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The view's left and top within the ancestor (summing the positions of the views between, less
     * their scroll), in out when given, else in a new array.
     */
    public static int[] getOffsets(View view, View ancestor, int[] out) {
        int[] offsets = out != null ? out : new int[2];
        offsets[0] = 0;
        offsets[1] = 0;
        View v = view;
        while (v != null && v != ancestor) {
            offsets[0] += v.getLeft() - v.getScrollX();
            offsets[1] += v.getTop() - v.getScrollY();
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return offsets;
    }

    /** The overlay colour, with its alpha, laid over the opaque base colour. */
    public static int blendColors(int overlay, int base) {
        float alpha = Color.alpha(overlay) / 255f;
        int r = Math.round(Color.red(overlay) * alpha + Color.red(base) * (1 - alpha));
        int g = Math.round(Color.green(overlay) * alpha + Color.green(base) * (1 - alpha));
        int b = Math.round(Color.blue(overlay) * alpha + Color.blue(base) * (1 - alpha));
        return Color.rgb(r, g, b);
    }

    /** The nearest parent of the view (not the view itself) of that class, or null. */
    public static <T> T findAncestor(View view, Class<T> cls) {
        for (android.view.ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (cls.isInstance(parent)) {
                return cls.cast(parent);
            }
        }
        return null;
    }

    /** The views beside the path from the view up to the ancestor: the other children of each parent on it. */
    public static java.util.List<View> getViewsBetween(View view, View ancestor) {
        java.util.List<View> views = new java.util.ArrayList<>();
        View child = view;
        while (child != ancestor && child.getParent() instanceof android.view.ViewGroup) {
            android.view.ViewGroup parent = (android.view.ViewGroup) child.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) != child) {
                    views.add(parent.getChildAt(i));
                }
            }
            if (parent == ancestor) {
                break;
            }
            child = parent;
        }
        return views;
    }

    /** Sets whether the parents from the view up to the ancestor clip their children (and padding). */
    public static void setClipChildren(View view, View ancestor, boolean clip) {
        View child = view;
        while (child != ancestor && child.getParent() instanceof android.view.ViewGroup) {
            android.view.ViewGroup parent = (android.view.ViewGroup) child.getParent();
            parent.setClipChildren(clip);
            parent.setClipToPadding(clip);
            child = parent;
        }
    }
}
