package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

/**
 * Referrals: a short link the app was installed or opened from (a store referral, a Messenger
 * reply) is lengthened by the server; the long link is then opened as any app link is.
 */
public class ReferralUtil {

    /** Whether the server lengthened the link: a success with a link in the result. */
    public static boolean isValid(LengthenURLResponse response) {
        return response != null && response.success && response.result != null && !response.result.isEmpty();
    }

    /** Opens the lengthened link; returns whether the app knew what to open for it. */
    public static boolean handleReferral(Context context, String url, String navFrom, Intent intent) {
        return url != null && FlipboardUrlHandler.handleUrl(context, Uri.parse(url), navFrom, intent);
    }
}
