/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the default HTTP data source
 * factory.
 */
package com.google.android.exoplayer2.k;

public class i extends j.b_2 {

    public i(String userAgent) {
        super(userAgent);
    }
}
