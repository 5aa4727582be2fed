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
