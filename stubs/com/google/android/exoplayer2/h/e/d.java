/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the Smooth Streaming
 * media source factory.
 */
package com.google.android.exoplayer2.h.e;

import android.net.Uri;

import com.google.android.exoplayer2.h.l;
import com.google.android.exoplayer2.k.j;

public final class d {

    public static final class a_2 {

        private final j.b_2 dataSourceFactory;

        /**
         * Unlike ExoPlayer, the chunk source factory goes unused.
         */
        public a_2(com.google.android.exoplayer2.h.e.a_2.a_3 chunkSourceFactory, j.b_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public l a(Uri uri) {
            return new l(dataSourceFactory, uri) {
            };
        }
    }
}
