/*
 * Robolectric tests of PlayerWeb: each starts the activity with an address in the URL extra and
 * checks, through the shadow WebView, the loaded URL, JavaScript, landscape orientation and how
 * page load errors close the screen.
 */
package bravivia.mobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerWebTest {

    /**
     * setup runs create, start and resume, so the load has been requested before the activity is
     * returned.
     */
    static PlayerWeb open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerWeb.class).putExtra("URL", url);
        return Robolectric.buildActivity(PlayerWeb.class, intent).setup().get();
    }

    /** A request for the main page or for one of the resources it loads. */
    static WebResourceRequest request(boolean mainFrame) {
        // The proxy answers every method with mainFrame, so only boolean ones such as
        // isForMainFrame are usable.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void loadsTheUrlWithJavaScriptAndClosesOnAPageLoadError() {
        PlayerWeb player = open("https://localhost:18443/pages/radyo.html");
        WebView webView = player.webView;
        assertEquals("https://localhost:18443/pages/radyo.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        assertFalse(player.isFinishing());

        // A failed resource must leave the screen open; only the main-frame failure below toasts
        // and finishes. The error is null, so the client may not read it.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), null);
        assertFalse(player.isFinishing());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        assertEquals(MainActivityTest.text(R.string.error_channel_can_not_open), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void invalidUrlCloses() {
        // A string with a space and no scheme finishes the activity already during setup.
        assertTrue(open("kanal yok").isFinishing());
    }
}
