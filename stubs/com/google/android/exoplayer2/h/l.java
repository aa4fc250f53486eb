/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the media source. Loading
 * fetches its URL and reports the completed load to the listener through the listener's Handler.
 */
package com.google.android.exoplayer2.h;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.k.j;

import java.io.IOException;

public abstract class l {

    public static final class a_2 {
    }

    private final j.b_2 dataSourceFactory;
    private final Uri uri;
    private Handler handler;
    private m listener;

    protected l(j.b_2 dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    public void a(Handler handler, m listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void load() throws IOException {
        dataSourceFactory.open(uri);
        if (listener != null) {
            // ExoPlayer passes real window and load details; here the window is 0, the rest empty.
            handler.post(() -> listener.b(0, new a_2(), new m.b_2(), new m.c()));
        }
    }
}
