/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the Smooth Streaming
 * chunk source factory.
 */
package com.google.android.exoplayer2.h.e;

import com.google.android.exoplayer2.k.j;

public final class a_2 {

    public static final class a_3 {

        public a_3(j.b_2 dataSourceFactory) {
        }
    }
}
