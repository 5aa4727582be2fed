// Stand-in: scrambled name for the Facebook SDK's com.facebook.login.LoginClient (stood in: Facebook's sign-in
// service can't be reached from here); nested c_2 is LoginClient.Request, the permissions that a login asks
// for.
package com.facebook.d;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class i {
    private i() {
    }

    /** LoginClient.Request. */
    public static final class c_2 {
        final Set<String> permissions;

        c_2(Collection<String> permissions) {
            this.permissions = permissions == null
                    ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<String>(permissions));
        }
    }
}
