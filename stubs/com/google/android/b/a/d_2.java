// Stand-in for the YouTube player library's player fragment (scrambled name d_2); the library is not served.
// It shows a black frame and plays nothing. initialize (a) reports a player to the listener once the fragment
// is started (an invalid key is reported when none is given); the player tells its fullscreen listener when
// the screen turns landscape or back, if asked to go fullscreen in landscape (flag 4).
package com.google.android.b.a;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class d_2 extends Fragment {
    private String key;
    private c_2.a_2 initListener;
    private Player player;

    /** initialize(String developerKey, OnInitializedListener). */
    public void a(String developerKey, c_2.a_2 listener) {
        key = developerKey;
        initListener = listener;
        if (getView() != null && player == null) {
            initialize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (player == null) {
            initialize();
        }
    }

    private void initialize() {
        if (initListener == null) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            initListener.a(b_2.INVALID_KEY);
        } else {
            player = new Player();
            initListener.a(player, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.a();
        }
        super.onDestroy();
    }

    static final class Player implements c_2 {
        String videoId;
        boolean released;
        boolean paused;
        boolean fullscreen;
        int flags;
        c_2.b_2 fullscreenListener;
        c_2.c_3 systemUiListener;

        @Override
        public void a() {
            released = true;
        }

        @Override
        public void b() {
            checkReleased();
            paused = true;
        }

        @Override
        public boolean c() {
            return released;
        }

        @Override
        public void a(int flag) {
            flags |= flag;
        }

        @Override
        public void a(c_2.b_2 listener) {
            fullscreenListener = listener;
        }

        @Override
        public void a(c_2.c_3 listener) {
            systemUiListener = listener;
        }

        @Override
        public void a(String videoId) {
            checkReleased();
            this.videoId = videoId;
            paused = false;
        }

        void onOrientation(boolean landscape) {
            if ((flags & 4) != 0 && landscape != fullscreen && !released) {
                fullscreen = landscape;
                if (fullscreenListener != null) {
                    fullscreenListener.a_(fullscreen);
                }
                if (systemUiListener != null) {
                    systemUiListener.a();
                }
            }
        }

        private void checkReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }
    }
}
