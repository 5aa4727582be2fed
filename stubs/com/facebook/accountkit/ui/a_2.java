// Stand-in: scrambled name for Account Kit's AccountKitConfiguration (not served); a_3 is its builder
// (a = login type, b = response type, n = title type; the others stay unset here).
package com.facebook.accountkit.ui;

import java.io.Serializable;

public final class a_2 implements Serializable {
    final x loginType;
    final AccountKitActivity.a_2 responseType;
    final AccountKitActivity.b_2 titleType;

    public a_2(x a, AccountKitActivity.a_2 b, Object c, Object d, Object e, Object f, Object g, Object h, Object i,
               Object j, Object k, Object l, Object m, AccountKitActivity.b_2 n, byte unused) {
        this.loginType = a;
        this.responseType = b;
        this.titleType = n;
    }

    public static final class a_3 {
        public x a;
        public AccountKitActivity.a_2 b;
        public Object c;
        public Object d;
        public Object e;
        public Object f;
        public Object g;
        public Object h;
        public Object i;
        public Object j;
        public Object k;
        public Object l;
        public Object m;
        public AccountKitActivity.b_2 n;

        public a_3(x loginType, AccountKitActivity.a_2 responseType) {
            this.a = loginType;
            this.b = responseType;
        }
    }
}
