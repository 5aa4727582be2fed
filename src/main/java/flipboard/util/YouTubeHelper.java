package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.b.a.c_2;
import com.google.android.b.a.d_2;

import flipboard.service.FlipboardManager;

/** Chooses how a YouTube video plays, and sets up the in-app player. */
public class YouTubeHelper {
    public static final Log2 log = Log2.create("youtube");
    /** The developer key the player is initialized with. */
    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    /** 1: the YouTube app is installed and plays it; 2: the in-app player plays it. */
    public static int getYouTubeStatus() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"));
        if (!FlipboardManager.instance.getAppContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return 1;
        }
        return 2;
    }

    /** A player fragment initialized for the activity, which hears when it is ready. */
    public static d_2 initYouTubePlayer(Activity activity) {
        d_2 fragment = new d_2();
        fragment.a(API_KEY, (c_2.a_2) activity);
        log.info("initializing the youtube player");
        return fragment;
    }
}
