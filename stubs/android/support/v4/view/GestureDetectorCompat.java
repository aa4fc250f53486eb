/*
 * Stand-in for the support library's GestureDetectorCompat (an AAR, which Maven puts on no class
 * path), with the members the player calls: the platform GestureDetector.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;

public class GestureDetectorCompat extends GestureDetector {

    public GestureDetectorCompat(Context context, OnGestureListener listener) {
        super(context, listener);
    }
}
