/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the plain (extractor) media
 * source factory.
 */
package com.google.android.exoplayer2.h;

import android.net.Uri;

public final class j {

    public static final class a_2 {

        private final com.google.android.exoplayer2.k.j.b_2 dataSourceFactory;

        public a_2(com.google.android.exoplayer2.k.j.b_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public l a(Uri uri) {
            return new l(dataSourceFactory, uri) {
            };
        }
    }
}
