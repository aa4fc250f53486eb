/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the media source event
 * listener; b is the completed load.
 */
package com.google.android.exoplayer2.h;

public interface m {

    void b(int windowIndex, l.a_2 periodId, b_2 loadInfo, c loadData);

    final class b_2 {
    }

    final class c {
    }
}
