// Stand-in: scrambled name for the Messenger SDK's com.facebook.messenger.MessengerThreadParams (stood in with
// the Facebook SDK, whose services can't be reached from here): what Messenger hands an app it opens to reply
// in a thread. a = origin, b = thread token, c = metadata (what the app put in the content it sent), d =
// participants.
package com.facebook.e;

import java.util.List;

public class a_2 {
    public final int a;
    public final String b;
    public final String c;
    public final List<String> d;

    public a_2(int origin, String threadToken, String metadata, List<String> participants) {
        this.a = origin;
        this.b = threadToken;
        this.c = metadata;
        this.d = participants;
    }

    /** Origin: how the user came to the app from Messenger. */
    public static final class a_3 {
        /** REPLY_FLOW. */
        public static final int a = 0;
        /** COMPOSE_FLOW. */
        public static final int b = 1;
        /** UNKNOWN. */
        public static final int c = 2;

        private a_3() {
        }
    }
}
