package flipboard.app;

import android.os.AsyncTask;

/**
 * Started once, when AppInfo is first used. Off the main thread it works out the device facts that
 * AppInfo caches after reading them from files (the build date and the total memory), so later
 * callers on the main thread get them without file reads.
 */
public class FlipboardAppTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        AppInfo.INSTANCE.isAfterBuildTime();
        AppInfo.INSTANCE.getDeviceInfo();
        return null;
    }
}
