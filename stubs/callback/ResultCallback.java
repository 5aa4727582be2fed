// Stand-in: the outside callback interface callback.ResultCallback, as its callers use it: one
// success with the result, or one failure with a message.
package callback;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(String message);
}
