// Stand-in: scrambled name for OkHttp 3's okhttp3.Call, delegating to the served call it wraps.
package c;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class e_2 {
    private final Call real;

    e_2(Call real) {
        this.real = real;
    }

    /** execute(): runs the call on this thread. */
    public ac b() throws IOException {
        return new ac(real.execute());
    }

    /** enqueue(Callback): runs the call on OkHttp's dispatcher and reports to the callback there. */
    public void a(final f callback) {
        real.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e_2.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(e_2.this, new ac(response));
            }
        });
    }
}
