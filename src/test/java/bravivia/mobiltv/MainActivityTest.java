/*
 * Drives MainActivity under Robolectric against the local list server to check loading, tapping
 * each kind of channel, favorites, categories, search, settings, sharing, the sleep timer, back
 * handling and player results. Background work posts its results to the main looper, so the
 * helpers poll with await and read the latest toast, dialog or started intent through Robolectric
 * shadows. Static state shared across tests, AdCounter.count and MainActivity.sleepTimer, is reset
 * before each case, and any server a test starts is stopped after it.
 */
package bravivia.mobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import listserver.ListServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The sample list's channel names in list order, including two "Haber 1" entries that share
     * one name; the click positions below index into this list.
     */
    static final List<String> SAMPLE_NAMES = Arrays.asList("Haber 1", "Haber 1", "Spor", "Belgesel", "Müzik", "Radyo Web", "Kanal Sitesi", "Spor Sayfası");

    /**
     * Started by the test or by serveList and stopped after each test, so a test that stops it
     * early sets it to null.
     */
    ListServer server;
    /**
     * Created by the first serveList call of a test and reused by later calls.
     */
    Path listFolder;

    /** Idles the main looper until the check holds, for results that background threads post. */
    static void await(BooleanSupplier check) throws InterruptedException {
        // Up to 400 rounds of a 25 ms sleep plus a looper idle, about ten seconds; on timeout it
        // returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 400 && !check.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void awaitToast(int id) throws InterruptedException {
        // Waits for the toast text, then asserts it, so a timeout fails showing the expected and
        // actual texts.
        await(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A list entry with every key: the id and name, category "1", a direct sample stream, and then
     * the given key and value pairs (a null value leaves the key out).
     */
    static String entry(String id, String name, String... fields) throws Exception {
        JSONObject entry = new JSONObject();
        // Every key from A to M, thirteen in all, is first set empty so the entry has the full key
        // set that the loading test shows is required.
        for (char key = 'A'; key <= 'M'; key++) entry.put(String.valueOf(key), "");
        entry.put("A", id).put("B", name).put("C", "1").put("F", "https://localhost:18443/streams/haber1.m3u8").put("H", "direct");
        for (int i = 0; i < fields.length; i += 2) {
            // Pairs are read two at a time, so fields must have even length; a null value removes
            // the key, which is how a test builds an entry missing one.
            if (fields[i + 1] == null) entry.remove(fields[i]);
            else entry.put(fields[i], fields[i + 1]);
        }
        return entry.toString();
    }

    /**
     * Serves a list with these channel entries and no categories, beside the sample pages and
     * streams, from a folder of its own.
     */
    void serveList(String... entries) throws Exception {
        // The first call copies the whole sample tree and starts a server on the copy; later calls
        // only rewrite list.json, so the running server hands out the new list on the next load.
        if (listFolder == null) {
            listFolder = Files.createTempDirectory("list");
            try (Stream<Path> samples = Files.walk(ListServer.SAMPLES)) {
                for (Path from : (Iterable<Path>) samples::iterator) {
                    Path to = listFolder.resolve(ListServer.SAMPLES.relativize(from).toString());
                    if (Files.isDirectory(from)) Files.createDirectories(to);
                    else Files.copy(from, to);
                }
            }
            server = new ListServer(listFolder).start();
        }
        // Key Y takes the channel entries and key X, the categories, stays an empty array.
        Files.writeString(listFolder.resolve("list.json"), "{\"Y\": [" + String.join(",", entries) + "], \"X\": []}");
    }

    static List<String> names(MainActivity activity) {
        return names(activity.channelList);
    }

    /** The names of the channels a list shows, in order. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty name list instead of failing.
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

    static void click(MainActivity activity, int position) {
        // The position doubles as the row id; no row view is passed.
        activity.channelList.performItemClick(null, position, position);
    }

    static void longClick(MainActivity activity, int position) {
        // Calls the long-click listener directly with a null row view, the position doubling as
        // the id.
        activity.channelList.getOnItemLongClickListener().onItemLongClick(activity.channelList, null, position, position);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent awaitStarted(MainActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-slot array carries it
        // out of the polling lambda; each started activity can be taken only once.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static Channel played(Intent intent) {
        // Fails unless the intent targets PlayerDefault, then rebuilds the channel from its
        // "CHANNEL" string array extra, the form Channel.toArray produces.
        assertEquals(PlayerDefault.class.getName(), intent.getComponent().getClassName());
        return Channel.fromArray(intent.getStringArrayExtra("CHANNEL"));
    }

    @Before
    public void resetProcessState() {
        // Statics outlive a single test in this process, so the play count and any sleep timer
        // left by an earlier case are cleared.
        AdCounter.count = 0;
        MainActivity.sleepTimer = null;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * No server is running, so the list request fails and the connection error toast appears.
     */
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

        // Row 0 shows its description; row 3, Belgesel, has none, and its description view is
        // hidden entirely (GONE, not blank).
        View first = activity.channelList.getAdapter().getView(0, null, activity.channelList);
        assertEquals("Gün boyu haberler", ((TextView) first.findViewById(R.id.textChannelDescription)).getText().toString());
        View noDescription = activity.channelList.getAdapter().getView(3, null, activity.channelList);
        assertEquals(View.GONE, noDescription.findViewById(R.id.textChannelDescription).getVisibility());
    }

    /**
     * Entry two lacks key M; the test expects the whole list to be rejected, leaving no adapter
     * and an empty AppDirectory.channels rather than showing entry one alone.
     */
    @Test
    public void oneEntryMissingAKeyFailsTheWholeLoad() throws Exception {
        serveList(entry("1", "Kanal A"), entry("2", "Kanal B", "M", null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitToast(R.string.error_connection_failed);
        assertNull(activity.channelList.getAdapter());
        assertTrue(AppDirectory.channels.isEmpty());
    }

    /**
     * With hide-alternatives stored before start, one "Haber 1" leaves the list, and row 0 still
     * has id "1", so the first channel of a repeated name is the one kept.
     */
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
        serveList(entry("1", "Kanal A"));
        MainActivity activity = startLoaded();
        assertEquals(Arrays.asList("Kanal A"), names(activity));

        // The second serveList rewrites list.json under the running server; only the refresh item
        // makes the activity fetch it again.
        serveList(entry("1", "Kanal A"), entry("2", "Kanal B"));
        shadowOf(activity).clickMenuItem(R.id.app_bar_refresh);
        await(() -> names(activity).size() == 2);
        assertEquals(Arrays.asList("Kanal A", "Kanal B"), names(activity));
    }

    @Test
    public void tapOpensEachKindOfChannel() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();

        // Rows 5, 6 and 7 are the web, browser and stream-page kinds. Row 5 opens the in-app web
        // player with a URL extra, and row 6 opens the page with an external ACTION_VIEW. Row 7
        // shows a please-wait toast, then uses ACTION_VIEW on the stream found on its page.
        click(activity, 5);
        Intent web = awaitStarted(activity);
        assertEquals(PlayerWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("https://localhost:18443/pages/radyo.html", web.getStringExtra("URL"));

        click(activity, 6);
        Intent browser = awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:18443/pages/site.html", browser.getDataString());

        // Resetting keeps this click from being the third counted play, which would go to the
        // interstitial instead of opening the channel.
        AdCounter.count = 0;
        click(activity, 7);
        assertEquals(text(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals("https://localhost:18443/streams/spor.m3u8", awaitStarted(activity).getDataString());

        click(activity, 2);
        Channel pattern = played(awaitStarted(activity));
        // A pattern channel is handed to the player exactly as listed; its page is not looked up
        // here.
        assertEquals(Arrays.asList(AppDirectory.channels.get(2).toArray()), Arrays.asList(pattern.toArray()));

        AdCounter.count = 0;
        click(activity, 4);
        await(() -> dialog() != null);
        assertEquals(Arrays.asList("Link 1", "Link 2"), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(1);
        Channel link = played(awaitStarted(activity));
        assertEquals("direct", link.getType());
        assertEquals("https://127.0.0.1:18443/streams/muzik-sd.m3u8", link.getUrl());
        // Choosing "Link 2" plays a direct copy carrying the resolved URL, while the listed
        // channel keeps its graphm3u8 type.
        assertEquals("graphm3u8", AppDirectory.channels.get(4).getType());
    }

    /**
     * With K set to "1", the channel plays the same link that picking "Link 2" gave above, and no
     * dialog is shown. A page with no links shows error_links_not_found. A missing page shows
     * error_channel, starts nothing and leaves the activity open.
     */
    @Test
    public void linkLookupsPlayTheNotedLinkOrShowTheirErrors() throws Exception {
        String page = "https://localhost:18443/pages/";
        serveList(entry("1", "Noted", "F", page + "muzik.html", "H", "graphm3u8", "K", "1"),
                entry("2", "No links", "F", page + "site.html", "H", "graphm3u8"),
                entry("3", "Lost page", "F", page + "missing.html", "G", "openbrowser", "H", "pattern", "I", "file: \"([^\"]+)\""));
        MainActivity activity = startLoaded();

        click(activity, 0);
        assertEquals("https://127.0.0.1:18443/streams/muzik-sd.m3u8", played(awaitStarted(activity)).getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(activity, 1);
        awaitToast(R.string.error_links_not_found);

        AdCounter.count = 0;
        click(activity, 2);
        awaitToast(R.string.error_channel);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * The count starts at zero from resetProcessState, so plays one and two start at once and the
     * third is parked in pendingChannel. Idling the looper lets the interstitial close, after
     * which the parked channel starts and the field is cleared.
     */
    @Test
    public void everyThirdPlayShowsTheInterstitialAndOpensTheChannelWhenItCloses() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        click(activity, 0);
        assertEquals("1", played(shadowOf(activity).getNextStartedActivity()).getId());
        click(activity, 1);
        assertEquals("2", played(shadowOf(activity).getNextStartedActivity()).getId());

        click(activity, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("3", activity.pendingChannel.getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", played(shadowOf(activity).getNextStartedActivity()).getId());
        assertNull(activity.pendingChannel);
    }

    @Test
    public void longPressTogglesFavoriteAndReportsABrokenChannel() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        SharedPreferences favorites = activity.getPreferences(Context.MODE_PRIVATE);

        longClick(activity, 2);
        assertEquals(Arrays.asList(text(R.string.favorite_add), text(R.string.report_bug)), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(0);
        // Favorites are stored as ids wrapped in semicolons: adding id 3 to the empty string gives
        // ";3;", and removing it leaves ";".
        assertEquals(";3;", favorites.getString("favorites", ""));
        assertEquals(text(R.string.favorite_added), ShadowToast.getTextOfLatestToast());

        longClick(activity, 2);
        assertEquals(text(R.string.favorite_remove), shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(";", favorites.getString("favorites", ""));

        longClick(activity, 2);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(text(R.string.report_bug), shadowOf(dialog()).getTitle());
        confirm();
        awaitToast(R.string.report_sent);
        // The report carries app and mail fields and the channel's name as mesaj; with the server
        // stopped, the same report gives report_fail.
        assertEquals(Arrays.asList("app=mobiltv2, mail=sorunbildir@3, mesaj=Spor"), server.reports);

        server.stop();
        server = null;
        longClick(activity, 2);
        shadowOf(dialog()).clickOnItem(1);
        confirm();
        awaitToast(R.string.report_fail);
    }

    @Test
    public void favoritesMenuListsOpensAndRemovesFavorites() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        shadowOf(activity).clickMenuItem(R.id.app_bar_favorites);
        assertEquals(text(R.string.favorites_empty), ShadowToast.getTextOfLatestToast());

        // Ids 5 and 3 are stored in that order but shown in list order, Spor before Müzik.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("favorites", ";5;3;").commit();
        shadowOf(activity).clickMenuItem(R.id.app_bar_favorites);
        await(() -> names(activity).size() == 2);
        assertEquals(Arrays.asList("Spor", "Müzik"), names(activity));

        click(activity, 0);
        assertEquals("3", played(awaitStarted(activity)).getId());

        // Removing a favorite from the favorites view refreshes it; removing the last one returns
        // to the full list and leaves category view.
        longClick(activity, 0);
        shadowOf(dialog()).clickOnItem(0);
        await(() -> names(activity).size() == 1);
        assertEquals(Arrays.asList("Müzik"), names(activity));

        longClick(activity, 0);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(SAMPLE_NAMES, names(activity));
        assertFalse(activity.inCategoryView);
    }

    @Test
    public void favoritesStringMatchesWholeIdsOnly() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        // Id 10 is not in the sample list and must not match id 1, so only id 4, Belgesel,
        // appears; ";;" holds no id and counts as empty.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("favorites", ";10;4;").commit();
        shadowOf(activity).clickMenuItem(R.id.app_bar_favorites);
        await(() -> activity.inCategoryView);
        assertEquals(Arrays.asList("Belgesel"), names(activity));

        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("favorites", ";;").commit();
        shadowOf(activity).clickMenuItem(R.id.app_bar_favorites);
        assertEquals(text(R.string.favorites_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoriesMenuFiltersByCategoryAndReturns() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        shadowOf(activity).clickMenuItem(R.id.app_bar_categories);
        // The category rows come back as Channel items, so names reads them like channels; "Tüm
        // Kanallar" at position 0 is the row that shows every channel.
        assertEquals(Arrays.asList("Tüm Kanallar", "Haber", "Spor ve Belgesel", "Müzik"), names(activity));

        click(activity, 2);
        await(() -> names(activity).size() == 3);
        assertEquals(Arrays.asList("Spor", "Belgesel", "Spor Sayfası"), names(activity));
        click(activity, 1);
        assertEquals("4", played(awaitStarted(activity)).getId());

        // The categories item toggles: pressed inside a category view, it returns straight to the
        // full list.
        shadowOf(activity).clickMenuItem(R.id.app_bar_categories);
        assertEquals(SAMPLE_NAMES, names(activity));

        shadowOf(activity).clickMenuItem(R.id.app_bar_categories);
        click(activity, 0);
        await(() -> names(activity).size() == SAMPLE_NAMES.size());
        assertEquals(SAMPLE_NAMES, names(activity));
        // After picking the all-channels row, back leaves category view and the adapter again
        // holds a list equal to AppDirectory.channels.
        activity.onBackPressed();
        assertFalse(activity.inCategoryView);
        assertEquals(AppDirectory.channels, ((ChannelAdapter) activity.channelList.getAdapter()).channels);
    }

    @Test
    public void searchFiltersTheCurrentListAsYouType() throws Exception {
        // With show-time on the activity keeps its action bar, which builds the menu.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("show-time", true).commit();
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();

        // Matching ignores case, so "SPOR" finds both Spor rows; after the categories item, the
        // query filters the category rows instead, leaving Müzik.
        search.setQuery("SPOR", false);
        await(() -> names(activity).size() == 2);
        assertEquals(Arrays.asList("Spor", "Spor Sayfası"), names(activity));

        shadowOf(activity).clickMenuItem(R.id.app_bar_categories);
        search.setQuery("müz", false);
        await(() -> names(activity).size() == 1);
        assertEquals(Arrays.asList("Müzik"), names(activity));
    }

    @Test
    public void settingsSwitchesAreStoredAndApplied() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        shadowOf(activity).clickMenuItem(R.id.app_bar_settings);
        AlertDialog dialog = dialog();
        assertEquals(text(R.string.settings), shadowOf(dialog).getTitle());

        // Fixed player starts checked; each switch writes its settings key as soon as it flips.
        Switch fixedPlayer = dialog.findViewById(R.id.switchFixedPlayer);
        assertTrue(fixedPlayer.isChecked());
        fixedPlayer.setChecked(false);
        assertFalse(settings.getBoolean("fixed-player", true));

        // Full screen stays on while show-time is off; turning show-time on clears FLAG_FULLSCREEN
        // at once.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ((Switch) dialog.findViewById(R.id.switchShowTime)).setChecked(true);
        assertTrue(settings.getBoolean("show-time", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((Switch) dialog.findViewById(R.id.switchHideAlternatives)).setChecked(true);
        assertTrue(settings.getBoolean("hide-alternatives", false));
        // Hide-alternatives reloads the list, so the shorter list is awaited.
        await(() -> names(activity).size() == SAMPLE_NAMES.size() - 1);
        assertEquals(SAMPLE_NAMES.subList(1, SAMPLE_NAMES.size()), names(activity));
    }

    @Test
    public void shareSendsTheShareTextWithThePackageName() throws Exception {
        // No server is needed: the shared text is only the share_text resource followed by the
        // package name.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.app_bar_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(text(R.string.share_text) + "bravivia.mobiltv", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Clicks the latest dialog's positive button; the dialog posts the listener's call. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepTimerIsSetWithMinutesAndCanBeCancelled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirming with the minutes field untouched sets no timer. " 5 " is accepted despite its
        // spaces, and the toast formats 5 into sleepmessage. Once a timer exists, the same item
        // asks sleepask instead, and confirming cancels it.
        shadowOf(activity).clickMenuItem(R.id.app_bar_sleepmode);
        confirm();
        assertNull(MainActivity.sleepTimer);

        shadowOf(activity).clickMenuItem(R.id.app_bar_sleepmode);
        ((EditText) dialog().findViewById(R.id.editMins)).setText(" 5 ");
        confirm();
        assertNotNull(MainActivity.sleepTimer);
        assertEquals(String.format(text(R.string.sleepmessage), 5), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.app_bar_sleepmode);
        assertEquals(text(R.string.sleepask), shadowOf(dialog()).getMessage());
        confirm();
        assertNull(MainActivity.sleepTimer);
        assertEquals(text(R.string.sleepcanceled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesSubViewsThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        shadowOf(activity).clickMenuItem(R.id.app_bar_categories);
        // Back first leaves the category view without finishing.
        activity.onBackPressed();
        assertEquals(SAMPLE_NAMES, names(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(text(R.string.exit_touch_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Idling 2.1 s lets the two-second window lapse, so the next back only shows the toast
        // again, and only the press after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerResultsOpenAChannelOrShowTheError() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        MainActivity activity = startLoaded();
        // Request code 100 with result 4 opens the channel with id 4, the way PlayerDefault hands
        // back a tapped id; -1 and -2 show the video and channel error toasts.
        activity.onActivityResult(100, 4, null);
        assertEquals("4", played(shadowOf(activity).getNextStartedActivity()).getId());

        activity.onActivityResult(100, -1, null);
        assertEquals(text(R.string.error_video), ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(100, -2, null);
        assertEquals(text(R.string.error_channel), ShadowToast.getTextOfLatestToast());
    }
}
