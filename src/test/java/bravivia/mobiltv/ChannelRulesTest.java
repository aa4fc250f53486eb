/*
 * Checks ChannelAdapter's filter rules and Channel's request headers on hand-built channels, with
 * no server. Each filter form runs over AppDirectory.channels rather than the adapter's own empty
 * starting list. Results arrive through the filter's asynchronous publish step, so filtered clears
 * the adapter's list and waits on the main looper until a new one lands.
 */
package bravivia.mobiltv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {

    /**
     * Fills the thirteen-slot array Channel.fromArray reads: id, name and category first, the url
     * at index 5, type "direct" at index 7, and every other slot empty.
     */
    static Channel channel(String id, String name, String category, String url) {
        return Channel.fromArray(new String[]{id, name, category, "", "", url, "", "direct", "", "", "", "", ""});
    }

    static List<String> filtered(ChannelAdapter adapter, String query) throws InterruptedException {
        // Null marks "not yet filtered", so the wait below ends only when this query's result is
        // published, never on a list left from the previous call.
        adapter.channels = null;
        adapter.getFilter().filter(query);
        MainActivityTest.await(() -> adapter.channels != null);
        List<String> names = new ArrayList<>();
        for (Channel c : adapter.channels) names.add(c.getName());
        return names;
    }

    @Test
    public void filterFormsStartFromAllChannels() throws Exception {
        String url = "https://localhost:18443/streams/haber1.m3u8";
        AppDirectory.channels = new ArrayList<>(Arrays.asList(channel("0", "Tüm TRT", "0", url), channel("1", "TRT 1", "1", url),
                channel("2", "Spor Kanalı", "2", url), channel("3", "TRT Radyo", "2", "")));
        ChannelAdapter adapter = new ChannelAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>());

        // The test expects both the category-"0" entry and the entry with an empty url to be
        // dropped here.
        assertEquals(Arrays.asList("TRT 1", "Spor Kanalı"), filtered(adapter, "CHANNELS_ONLY"));
        assertEquals(Arrays.asList("TRT 1"), filtered(adapter, "CHANNEL:trt1"));
        assertEquals(Arrays.asList("Spor Kanalı", "TRT Radyo"), filtered(adapter, "CATEGORY:2"));
        assertEquals(4, filtered(adapter, "CATEGORY:0").size());
        assertEquals(Arrays.asList("Tüm TRT", "TRT 1", "TRT Radyo"), filtered(adapter, "trt"));
        assertEquals(4, filtered(adapter, "").size());
        assertEquals(2, adapter.indexOfId("2"));
        // An unknown id gives 0, the first row, not -1.
        assertEquals(0, adapter.indexOfId("99"));
    }

    @Test
    public void buildHeadersJoinsUserAgentAndTheJsonHeaders() {
        Channel channel = channel("1", "TRT 1", "1", "");
        assertEquals(new HashMap<>(), channel.buildHeaders());

        channel.setUserAgent("Agent/1");
        channel.setHeaders("{\"Referer\": \"https://localhost/\", \"X-Token\": \"abc\"}");
        Map<String, String> expected = new HashMap<>();
        expected.put("user-agent", "Agent/1");
        expected.put("Referer", "https://localhost/");
        expected.put("X-Token", "abc");
        assertEquals(expected, channel.buildHeaders());

        // Malformed JSON drops only the JSON headers; the user agent stays.
        channel.setHeaders("{not json");
        expected.remove("Referer");
        expected.remove("X-Token");
        assertEquals(expected, channel.buildHeaders());
    }
}
