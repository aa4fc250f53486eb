/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the playback error.
 */
package com.google.android.exoplayer2;

public class f_2 extends Exception {

    public f_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
