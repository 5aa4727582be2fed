// Stand-in: scrambled name for the Twitter SDK's EventNamespace (not served); a_2 is its Builder (client,
// page, section, component, element, action), a() builds.
package com.twitter.sdk.android.core.internal.scribe;

public final class c_2 {
    final String name;

    c_2(String name) {
        this.name = name;
    }

    public static final class a_2 {
        public String a;
        public String b;
        public String c;
        public String d;
        public String e;
        public String f;

        public c_2 a() {
            return new c_2(a + ":" + b + ":" + c + ":" + d + ":" + e + ":" + f);
        }
    }
}
