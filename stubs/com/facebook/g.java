// Stand-in: scrambled name for the Facebook SDK's com.facebook.FacebookCallback (not served):
// a(result) = onSuccess, a() = onCancel, a(exception) = onError.
package com.facebook;

public interface g<RESULT> {
    void a(RESULT result);

    void a();

    void a(i error);
}
