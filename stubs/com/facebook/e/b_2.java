// Stand-in: scrambled name for the Messenger SDK's com.facebook.messenger.MessengerUtils (stood in with the
// Facebook SDK, whose services can't be reached from here): a(participants) = the participants' ids of a
// thread, given comma-separated.
package com.facebook.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b_2 {
    private b_2() {
    }

    public static List<String> a(String participants) {
        if (participants == null || participants.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (String id : participants.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
