package flipboard.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import flipboard.app.AppInfo;

public class NetworkUtil {

    /**
     * False when the system restricts this app's background data (Data Saver is on and the app is
     * not exempted); true otherwise, and before Android 7, which has no such setting.
     */
    public static boolean isUnrestricted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) AppInfo.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
