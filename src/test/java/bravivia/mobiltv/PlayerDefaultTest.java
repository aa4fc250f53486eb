/*
 * Runs PlayerDefault against the sample list server and checks how each channel type becomes a
 * stream request and which headers reach the server. It also covers what the player reports back
 * and how its overlay, bars and channel list behave. Before each case the list is loaded into
 * AppDirectory.channels through the app's own loader, so channels can be taken by position. The
 * server records each request's headers by path, and request polls for them. Stream lookup
 * finishes off the main thread, so play waits until the spinner leaves VISIBLE or the activity
 * finishes.
 */
package bravivia.mobiltv;

import static bravivia.mobiltv.MainActivityTest.await;
import static bravivia.mobiltv.MainActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ac;
import com.sun.net.httpserver.Headers;

import java.util.Arrays;
import java.util.HashMap;

import listserver.ListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerDefaultTest {

    static final String PAGES = "https://localhost:18443/pages/";

    ListServer server;

    @Before
    public void loadList() throws Exception {
        server = new ListServer(ListServer.SAMPLES).start();
        assertTrue(AppDirectory.loadChannels(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A channel as the list gives it: id, name, url, type, pattern, baseUrl, headers, userAgent. */
    static Channel channel(String id, String url, String type, String pattern, String baseUrl) {
        // Category "1", url at index 5, type at 7, pattern at 8 and base url at 9; the other slots
        // stay empty, so the channel has no headers or user agent of its own.
        return Channel.fromArray(new String[]{id, "Kanal " + id, "1", "", "", url, "", type, pattern, baseUrl, "", "", ""});
    }

    static ActivityController<PlayerDefault> controller(Channel channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerDefault.class).putExtra("CHANNEL", channel.toArray());
        // setup runs create, start and resume, so playback begins at once.
        return Robolectric.buildActivity(PlayerDefault.class, intent).setup();
    }

    static PlayerDefault play(Channel channel) throws InterruptedException {
        PlayerDefault player = controller(channel).get();
        // INVISIBLE also counts as done, which is how a failed load leaves the spinner.
        await(() -> player.progressBar.getVisibility() != View.VISIBLE || player.isFinishing());
        return player;
    }

    Headers request(String path) throws InterruptedException {
        // requests is keyed by path without the host and holds the headers sent for that path.
        await(() -> server.requests.containsKey(path));
        return server.requests.get(path);
    }

    @Test
    public void directPlaysTheUrlAndHidesSpinnerAndNameOnceLoaded() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(0));
        assertEquals(View.GONE, player.progressBar.getVisibility());
        assertEquals(View.GONE, player.channelNameView.getVisibility());
        assertTrue(player.player.playWhenReady);
        // With no user agent of its own, the channel sends AppConfig.userAgent.
        assertEquals(AppConfig.userAgent, request("/streams/haber1.m3u8").getFirst("User-Agent"));
    }

    @Test
    public void patternFetchesThePageWithTheChannelHeadersAndPlaysBaseUrlPlusGroup() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(2));
        assertEquals(View.GONE, player.progressBar.getVisibility());
        // Channel 2 carries its own user agent and an X-Token header, and both go with the page
        // fetch and with the stream request.
        for (String path : Arrays.asList("/pages/spor.html", "/streams/spor.m3u8")) {
            assertEquals("SporPlayer/1.0", request(path).getFirst("User-Agent"));
            assertEquals("spor123", request(path).getFirst("X-Token"));
        }

        // Without a pattern of its own the first quoted m3u8 link is taken.
        player = play(channel("9", PAGES + "muzik.html", "staticpattern", "", ""));
        assertEquals(View.GONE, player.progressBar.getVisibility());
        // Of the page's two quoted links, only muzik-hd, the first, is requested.
        assertTrue(server.requests.containsKey("/streams/muzik-hd.m3u8"));
        assertFalse(server.requests.containsKey("/streams/muzik-sd.m3u8"));
    }

    @Test
    public void iframeFollowsTheIframeAndPlaysItsFirstLinkWithThePageAsReferer() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(3));
        assertEquals(View.GONE, player.progressBar.getVisibility());
        assertEquals(AppConfig.userAgent, request("/pages/belgesel.html").getFirst("User-Agent"));
        // The page URL becomes the Referer for both the iframe fetch and the stream; the embed
        // page's second link is never requested.
        Headers iframe = request("/pages/belgesel-embed.html");
        assertEquals(AppConfig.userAgent, iframe.getFirst("User-Agent"));
        assertEquals(PAGES + "belgesel.html", iframe.getFirst("Referer"));
        Headers stream = request("/streams/belgesel.m3u8");
        assertEquals(AppConfig.userAgent, stream.getFirst("User-Agent"));
        assertEquals(PAGES + "belgesel.html", stream.getFirst("Referer"));
        assertFalse(server.requests.containsKey("/streams/belgesel-yedek.m3u8"));
    }

    @Test
    public void invalidUrlReturnsMinusTwoAndAFailedLoadShowsErrorVideo() throws Exception {
        // With this pattern on the spor page, no playable URL results; the player finishes with
        // -2, which MainActivity turns into error_channel.
        PlayerDefault invalid = play(channel("9", PAGES + "spor.html", "pattern", "file: \"([^\"]+)\"", ""));
        assertTrue(invalid.isFinishing());
        assertEquals(-2, shadowOf(invalid).getResultCode());

        // A stream the load cannot fetch leaves the spinner INVISIBLE and puts error_video in the
        // name view instead of finishing.
        PlayerDefault failed = play(channel("9", "https://localhost:18443/streams/yok.m3u8", "direct", "", ""));
        assertEquals(View.INVISIBLE, failed.progressBar.getVisibility());
        assertEquals(MainActivityTest.text(R.string.error_video), failed.channelNameView.getText().toString());
    }

    @Test
    public void streamKindFollowsTheUrl() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(0));
        // Case and a query string do not hide the kind: each URL picks its own source class,
        // checked through the enclosing class of player.source.
        String[][] kinds = {
                {"live.m3u8?token=x", "com.google.android.exoplayer2.h.d.j$a_2"},
                {"live.mpd", "com.google.android.exoplayer2.h.c.d$c"},
                {"live.ism/manifest", "com.google.android.exoplayer2.h.e.d$a_2"},
                {"live.MP4", "com.google.android.exoplayer2.h.j$a_2"}};
        for (String[] kind : kinds) {
            player.playStream("https://localhost:18443/streams/" + kind[0], new HashMap<>());
            assertEquals(kind[0], kind[1], player.player.source.getClass().getEnclosingClass().getName());
        }
    }

    @Test
    public void tapTogglesTheOverlayAndBackHidesItFirst() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(2));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap; it shows the overlay with
        // the playing channel, position 2, selected in its list.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, player.controllerLayout.getVisibility());
        assertEquals(2, player.channelList.getSelectedItemPosition());

        player.onBackPressed();
        assertEquals(View.GONE, player.controllerLayout.getVisibility());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void volumeAndBrightnessBarsSetStreamVolumeAndWindowBrightness() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(0));
        ((SeekBar) player.findViewById(R.id.seekAudio)).setProgress(3);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) player.findViewById(R.id.seekLight)).setProgress(35);
        assertEquals(0.35f, player.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void channelListReturnsTheTappedIdAndCategoriesFilterIt() throws Exception {
        PlayerDefault player = play(AppDirectory.channels.get(0));
        await(() -> names(player.channelList).size() == 8);
        Button categories = player.findViewById(R.id.btnCategories);

        // The categories button swaps the list to category rows and its own label to channels;
        // Haber, category 1, holds three entries.
        categories.performClick();
        assertEquals(Arrays.asList("Tüm Kanallar", "Haber", "Spor ve Belgesel", "Müzik"), names(player.channelList));
        assertEquals(MainActivityTest.text(R.string.channels), categories.getText().toString());
        player.channelList.performItemClick(null, 1, 1);
        await(() -> names(player.channelList).size() == 3);
        assertEquals(Arrays.asList("Haber 1", "Haber 1", "Kanal Sitesi"), names(player.channelList));

        categories.performClick();
        await(() -> names(player.channelList).size() == 8);
        assertEquals(MainActivityTest.text(R.string.categories), categories.getText().toString());
        categories.performClick();
        // Picking the first category row brings back all eight channels.
        player.channelList.performItemClick(null, 0, 0);
        await(() -> names(player.channelList).size() == 8);

        // Tapping row 6 finishes with result code 7, that row's id, which MainActivity's result
        // handler then opens.
        player.channelList.performItemClick(null, 6, 6);
        assertEquals(7, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
    }

    @Test
    public void pauseResumeAndReleaseReachThePlayer() throws Exception {
        ActivityController<PlayerDefault> controller = controller(AppDirectory.channels.get(0));
        ac exoPlayer = controller.get().player;
        // Pause clears playWhenReady and resume sets it back; destroy releases the player object
        // and nulls the field.
        controller.pause();
        assertFalse(exoPlayer.playWhenReady);
        controller.resume();
        assertTrue(exoPlayer.playWhenReady);
        controller.pause().stop().destroy();
        assertTrue(exoPlayer.released);
        assertNull(controller.get().player);

        // Left while its page lookup runs: the late result builds no player.
        controller = controller(AppDirectory.channels.get(2)).pause().stop().destroy();
        request("/pages/spor.html");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().player);
    }
}
