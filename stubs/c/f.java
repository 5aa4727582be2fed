// Stand-in: scrambled name for OkHttp 3's okhttp3.Callback (onFailure and onResponse keep their names),
// taking the scrambled Call and Response.
package c;

import java.io.IOException;

public interface f {
    void onFailure(e_2 call, IOException e);

    void onResponse(e_2 call, ac response) throws IOException;
}
