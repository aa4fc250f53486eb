package bravivia.mobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import listserver.ListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final List<String> SAMPLE_NAMES = Arrays.asList("Haber 1", "Haber 1", "Spor", "Belgesel", "Müzik", "Radyo Web", "Kanal Sitesi", "Spor Sayfası");

    ListServer server;
    Path listFolder;

    /** Idles the main looper until the check holds, for results that background threads post. */
    static void await(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void awaitToast(int id) throws InterruptedException {
        await(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    /** A list entry with every key, the given id, name and category, and a direct stream. */
    static String entry(String id, String name, String category) {
        return "{\"A\": \"" + id + "\", \"B\": \"" + name + "\", \"C\": \"" + category + "\", \"D\": \"\", \"E\": \"\", "
                + "\"F\": \"https://localhost:18443/streams/haber1.m3u8\", \"G\": \"\", \"H\": \"direct\", \"I\": \"\", "
                + "\"J\": \"\", \"K\": \"\", \"L\": \"\", \"M\": \"\"}";
    }

    /** Serves a list with these channel entries and no categories from a folder of its own. */
    void serveList(String... entries) throws Exception {
        if (listFolder == null) {
            listFolder = Files.createTempDirectory("list");
            server = new ListServer(listFolder).start();
        }
        Files.writeString(listFolder.resolve("list.json"), "{\"Y\": [" + String.join(",", entries) + "], \"X\": []}");
    }

    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = activity.channelList.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Channel) adapter.getItem(i)).getName());
        }
        return names;
    }

    static MainActivity startLoaded() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.channelList.getAdapter() != null);
        return activity;
    }

    @Before
    public void resetProcessState() {
        AdCounter.count = 0;
        MainActivity.sleepTimer = null;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void startWithoutServerShowsConnectionFailed() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitToast(R.string.error_connection_failed);
    }

    @Test
    public void startShowsTheListedChannelsInOrder() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        assertEquals(SAMPLE_NAMES, names(activity));

        View first = activity.channelList.getAdapter().getView(0, null, activity.channelList);
        assertEquals("Gün boyu haberler", ((TextView) first.findViewById(R.id.textChannelDescription)).getText().toString());
        View noDescription = activity.channelList.getAdapter().getView(3, null, activity.channelList);
        assertEquals(View.GONE, noDescription.findViewById(R.id.textChannelDescription).getVisibility());
    }

    @Test
    public void oneEntryMissingAKeyFailsTheWholeLoad() throws Exception {
        serveList(entry("1", "Kanal A", "1"), entry("2", "Kanal B", "1").replace(", \"M\": \"\"", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitToast(R.string.error_connection_failed);
        assertNull(activity.channelList.getAdapter());
        assertTrue(AppDirectory.apps.isEmpty());
    }

    @Test
    public void hideAlternativesKeepsTheFirstChannelOfAName() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("hide-alternatives", true).commit();
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        assertEquals(SAMPLE_NAMES.subList(1, SAMPLE_NAMES.size()), names(activity));
        assertEquals("1", ((Channel) activity.channelList.getAdapter().getItem(0)).getId());
    }

    @Test
    public void refreshLoadsTheListAgain() throws Exception {
        serveList(entry("1", "Kanal A", "1"));
        MainActivity activity = startLoaded();
        assertEquals(Arrays.asList("Kanal A"), names(activity));

        serveList(entry("1", "Kanal A", "1"), entry("2", "Kanal B", "1"));
        shadowOf(activity).clickMenuItem(R.id.app_bar_refresh);
        await(() -> names(activity).size() == 2);
        assertEquals(Arrays.asList("Kanal A", "Kanal B"), names(activity));
    }
}
