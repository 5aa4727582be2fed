// Stand-in: scrambled name for Account Kit's AccountKitLoginResult (not served): a() = getAccessToken(),
// b() = getError(), c() = wasCancelled().
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a login's token, error and cancel flag; a() is null without a token; parcels keep that
 * field order.
 */
public final class e_2 implements Parcelable {
    private final String token;
    private final String error;
    private final boolean cancelled;

    public e_2(String token, String error, boolean cancelled) {
        this.token = token;
        this.error = error;
        this.cancelled = cancelled;
    }

    public a_2 a() {
        return token == null ? null : new a_2(token);
    }

    public String b() {
        return error;
    }

    public boolean c() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(token);
        out.writeString(error);
        out.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<e_2> CREATOR = new Creator<e_2>() {
        @Override
        public e_2 createFromParcel(Parcel in) {
            return new e_2(in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public e_2[] newArray(int size) {
            return new e_2[size];
        }
    };
}
