// Stand-in: scrambled name for the Facebook SDK's com.facebook.FacebookCallback (stood in: Facebook's sign-in
// service can't be reached from here): a(result) = onSuccess, a() = onCancel, a(exception) = onError.
package com.facebook;

public interface g<RESULT> {
    void a(RESULT result);

    void a();

    void a(i error);
}
