/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the DASH media source
 * factory.
 */
package com.google.android.exoplayer2.h.c;

import android.net.Uri;

import com.google.android.exoplayer2.h.l;
import com.google.android.exoplayer2.k.j;

public final class d {

    public static final class c {

        private final j.b_2 dataSourceFactory;

        /**
         * Unlike ExoPlayer, the chunk source factory goes unused.
         */
        public c(g.a_2 chunkSourceFactory, j.b_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public l a(Uri uri) {
            return new l(dataSourceFactory, uri) {
            };
        }
    }
}
