/*
 * Boots the app the way a device launcher would and prints what the channel list shows, one row
 * per line: the name, then the description when it is visible. The launcher activity comes from
 * the package manager's answer to a MAIN/LAUNCHER intent, so it follows the manifest rather than a
 * class named here. The sample list server runs for the whole test and is stopped in finally, even
 * when startup throws.
 */
package bravivia.mobiltv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import listserver.ListServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not part of the test run: starts the list server stand-in with its
 * sample data, starts the launcher activity that the manifest names, and prints the channel list,
 * a row a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ListServer server = new ListServer(ListServer.SAMPLES).start();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            ListView list = activity.findViewById(R.id.listChannels);
            // Polls up to 400 times at 25 ms, about ten seconds, idling the main looper so the
            // list load's posted result can attach the adapter; it does not fail on timeout.
            for (int i = 0; i < 400 && list.getAdapter() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ListAdapter adapter = list.getAdapter();
            // With no adapter after the wait, nothing is printed.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                TextView description = row.findViewById(R.id.textChannelDescription);
                System.out.println(((TextView) row.findViewById(R.id.textChannelName)).getText()
                        + (description.getVisibility() == View.VISIBLE ? " - " + description.getText() : ""));
            }
        } finally {
            server.stop();
        }
    }
}
