/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the player, holding its event
 * listener, of which the app overrides the error callback.
 */
package com.google.android.exoplayer2;

public interface v {

    interface a_2 {
        void a(f_2 error);
    }
}
