/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the DASH chunk source
 * factory.
 */
package com.google.android.exoplayer2.h.c;

import com.google.android.exoplayer2.k.j;

public final class g {

    public static final class a_2 {

        public a_2(j.b_2 dataSourceFactory) {
        }
    }
}
