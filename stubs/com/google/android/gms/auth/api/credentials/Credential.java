// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.Credential (not
// served): b = id, c = name, e = id tokens, f = password; a_2 is Credential.Builder (a = id, e = password).
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the Play services class, which keeps every field it is given, this stub drops the account
 * type, generated password, given and family names and token id, and its parcel leaves out the
 * picture Uri, so d is null after a round trip.
 */
public final class Credential implements Parcelable {
    public final String b;
    public final String c;
    public final Uri d;
    public final List<IdToken> e;
    public final String f;

    public Credential(int versionCode, String id, String name, Uri profilePictureUri, List<IdToken> idTokens,
                      String password, String accountType, String generatedPassword, String givenName,
                      String familyName, String tokenId) {
        this.b = id;
        this.c = name;
        this.d = profilePictureUri;
        this.e = idTokens == null ? Collections.<IdToken>emptyList() : idTokens;
        this.f = password;
    }

    public static final class a_2 {
        public String a;
        public String b;
        public Uri c;
        public List<IdToken> d;
        public String e;
        public String f;
        public String g;
        public String h;
        public String i;
        public String j;

        public a_2(String id) {
            this.a = id;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(b);
        out.writeString(c);
        out.writeString(f);
        out.writeInt(e.size());
        for (IdToken token : e) {
            out.writeString(token.b);
            out.writeString(token.c);
        }
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String password = in.readString();
            List<IdToken> tokens = new ArrayList<IdToken>();
            for (int n = in.readInt(); n > 0; n--) {
                tokens.add(new IdToken(in.readString(), in.readString()));
            }
            return new Credential(4, id, name, null, tokens, password, null, null, null, null, null);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
