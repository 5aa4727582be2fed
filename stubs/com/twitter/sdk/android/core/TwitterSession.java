// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.TwitterSession (not served): the signed-in
// user and its token.
package com.twitter.sdk.android.core;

public final class TwitterSession {
    public final long userId;
    public final String userName;
    public final String token;
    public final String secret;

    public TwitterSession(long userId, String userName, String token, String secret) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
        this.secret = secret;
    }
}
