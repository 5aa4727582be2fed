// Stand-in: scrambled name for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (not served). There is no service to connect to: a built client counts as connected at once.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class c_2 {
    public final Context context;
    final List<Object> apis;

    c_2(Context context, List<Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    /** isConnected(). */
    public boolean i() {
        return true;
    }

    /** GoogleApiClient.Builder, with the fields that enableAutoManage sets: b holder, c client id, d listener. */
    public static final class a_2 {
        final Context context;
        final List<Object> apis = new ArrayList<Object>();
        public Object b;
        public int c;
        public Object d;

        public a_2(Context context) {
            this.context = context;
        }

        /** addApi(Api). */
        public a_2 a(Object api) {
            apis.add(api);
            return this;
        }

        /** addApi(Api, options). */
        public a_2 a(Object api, Object options) {
            apis.add(api);
            return this;
        }

        /** build(). */
        public c_2 b() {
            return new c_2(context, apis);
        }
    }
}
