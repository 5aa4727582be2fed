// Stand-in for the app's hook into Samsung's pen (S Pen) hover SDK, which no registry serves: a view tells
// the listener when the pen starts or stops hovering over it. Nothing on this device registers one.
package flipboard.samsung.spen;

import android.view.View;

public interface SPenHoverListener {
    void onHoverEnter(View view);

    void onHoverExit(View view);
}
