/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the player factory.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class h_2 {

    public static ac a(Context context, com.google.android.exoplayer2.j.b_2 trackSelector) {
        return new ac();
    }
}
