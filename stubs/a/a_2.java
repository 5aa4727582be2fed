// Scrambled name for Bolts' bolts.AppLinks (served): a(intent) = getAppLinkExtras, the extras of the app-link data
// another app (Messenger) put in the intent, or null when it has none.
package a;

import android.content.Intent;
import android.os.Bundle;

import bolts.AppLinks;

public final class a_2 {
    private a_2() {
    }

    public static Bundle a(Intent intent) {
        return AppLinks.getAppLinkExtras(intent);
    }
}
