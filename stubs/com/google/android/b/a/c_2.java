// Stand-in for the YouTube player library's player (scrambled name c_2); the library is not served.
// The stand-in plays nothing: it keeps the video it was given and reports its states to the listeners.
package com.google.android.b.a;

public interface c_2 {
    /** release(). */
    void a();

    /** pause(). */
    void b();

    /** Whether the player was released. */
    boolean c();

    /** addFullscreenControlFlag(int): 4 = fullscreen whenever the screen is landscape. */
    void a(int flag);

    /** setOnFullscreenListener. */
    void a(b_2 listener);

    /** setOnSystemUiVisibilityChangeListener. */
    void a(c_3 listener);

    /** loadVideo(String videoId). */
    void a(String videoId);

    /** OnInitializedListener: the player is ready, or it could not be set up. */
    interface a_2 {
        void a(c_2 player, boolean wasRestored);

        void a(com.google.android.b.a.b_2 result);
    }

    /** OnFullscreenListener. */
    interface b_2 {
        void a_(boolean fullscreen);
    }

    /** Told when the player changed the system UI's visibility. */
    interface c_3 {
        void a();
    }
}
