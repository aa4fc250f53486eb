/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the media source event
 * listener with empty callbacks.
 */
package com.google.android.exoplayer2.h;

public abstract class g implements m {

    @Override
    public void b(int windowIndex, l.a_2 periodId, m.b_2 loadInfo, m.c loadData) {
    }
}
