package flipboard.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import flipboard.app.AppInfo;
import flipboard.gui.section.CarouselPage;

public class AndroidUtil {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Bytes free for this app on the file system that holds the directory.
     */
    public static long getFreeSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * The nearest ancestor of the view that is of the given type, or null.
     */
    public static <T> T findParent(View view, Class<T> type) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
        }
        return null;
    }

    /**
     * True when the view is attached, shown, and at least part of it is on the screen.
     */
    public static boolean isVisibleOnScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    public static boolean isTablet() {
        return AppInfo.INSTANCE.isTablet2();
    }

    /** Closes the on-screen keyboard if the activity shows it. */
    public static void dismissKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A pager's page was shown (visible) or left: every item view on it that plays something
     * (a {@link CarouselPage}) is told, so it starts or stops.
     */
    public static void setPageVisible(View page, boolean visible) {
        if (page instanceof CarouselPage) {
            ((CarouselPage) page).setCarouselPageActive(visible);
        }
        if (page instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) page;
            for (int i = 0; i < group.getChildCount(); i++) {
                setPageVisible(group.getChildAt(i), visible);
            }
        }
    }
}
