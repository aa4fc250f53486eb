/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the track selector.
 */
package com.google.android.exoplayer2.j;

public class b_2 {
}
