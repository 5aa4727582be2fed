package flipboard.toolbox;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.StatFs;
import android.view.View;
import android.view.ViewParent;

import java.io.File;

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
}
