/*
 * Stand-in for the support library's AppCompatActivity (an AAR, which Maven puts on no class
 * path): the platform Activity, whose members the app calls.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
