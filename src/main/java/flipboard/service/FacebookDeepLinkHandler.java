/*
 * Receives links opened from the Facebook app and records "facebook_app" as the pending activity
 * name. It turns the link URL into a section path by encoding it inside "url/" and then encoding
 * that again under "resolve/flipboard/". The section is launched with "facebook_app" as its
 * origin. The activity finishes in every case, even when the intent or its data is null.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.toolbox.UrlUtil;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;

public class FacebookDeepLinkHandler extends Activity {
    private static Log2 log = Log2.create("facebookdeeplinkhandler");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            FlipboardManager.setPendingActivityName("facebook_app");
            Uri targetUrl = intent.getData();
            if (targetUrl != null) {
                Intent sectionLaunchIntent = NavigationHelper.createSectionIntent(this, "resolve/flipboard/" + UrlUtil.encode("url/" + UrlUtil.encode(targetUrl.toString())), "facebook_app");
                log.info("Launching section: %s, with extras: %s", sectionLaunchIntent, sectionLaunchIntent.getExtras());
                startActivity(sectionLaunchIntent);
            }
        }
        finish();
    }
}
