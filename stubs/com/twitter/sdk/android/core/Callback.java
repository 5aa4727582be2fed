// Stand-in for the Twitter SDK's com.twitter.sdk.android.core.Callback (not served).
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(T result);

    public abstract void failure(TwitterException exception);
}
