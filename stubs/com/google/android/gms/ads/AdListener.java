/*
 * Stand-in for Google Play services' ad listener (ads are not rebuilt here): the two callbacks the
 * app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
