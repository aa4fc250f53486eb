/*
 * Stand-in for the support library's gesture detector compat class, under the name the player
 * calls (an AAR, which Maven puts on no class path): the platform GestureDetector.
 */
package android.support.v4.g;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class d extends GestureDetector {

    public d(Context context, OnGestureListener listener) {
        super(context, listener);
    }

    public void a(OnDoubleTapListener listener) {
        setOnDoubleTapListener(listener);
    }

    public boolean a(MotionEvent event) {
        return onTouchEvent(event);
    }
}
