/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the player.
 * It renders nothing. Preparing a source fetches the source's URL off the main thread; a failure
 * reaches each listener's a(f_2) on the main thread.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.h.l;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ac {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<v.a_2> listeners = new ArrayList<>();
    public l source;
    public boolean playWhenReady;
    public boolean released;

    public void a(SurfaceView surfaceView) {
    }

    public void a(v.a_2 listener) {
        listeners.add(listener);
    }

    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void a(l source) {
        this.source = source;
        new Thread(() -> {
            try {
                source.load();
            } catch (IOException e) {
                mainHandler.post(() -> {
                    for (v.a_2 listener : listeners) {
                        listener.a(new f_2(e));
                    }
                });
            }
        }).start();
    }

    public void a() {
        // Real release stops loading; this stub only sets the flag, so a running load can still
        // report to listeners.
        released = true;
    }
}
