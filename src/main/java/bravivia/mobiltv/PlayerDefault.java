/*
 * Plays one channel full screen, choosing how to obtain its stream from the channel's type:
 * "direct" plays the stored URL at once, "pattern" and "staticpattern" fetch a page on a
 * background thread and cut the stream URL out with a regular expression, and "iframe" fetches a
 * page, then each iframe in it, looking for an m3u8 link. Background lookups write the found URL
 * into the shared channel field, then hand it to playStream on the UI thread. A single tap toggles
 * an overlay with volume and brightness sliders and a list that switches between channels and
 * categories; choosing a channel finishes the activity with that channel's id as the result code.
 */
package bravivia.mobiltv;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h.c.g;
import com.google.android.exoplayer2.h.l;
import com.google.android.exoplayer2.h.m;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.k.i;
import com.google.android.exoplayer2.k.j;
import com.google.android.exoplayer2.v;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerDefault extends AppCompatActivity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    ListView channelList;
    /**
     * Replaced whenever the list switches between categories and channels; the click listeners and
     * onSingleTapUp always read the current one.
     */
    ChannelAdapter adapter;
    AdapterView.OnItemClickListener channelClickListener;
    AdapterView.OnItemClickListener categoryClickListener;
    ac player;
    SurfaceView playerView;
    ProgressBar progressBar;
    TextView channelNameView;
    Channel channel;
    GestureDetectorCompat gestureDetector;
    WindowManager.LayoutParams windowParams;
    AudioManager audioManager;
    /**
     * Brightness is kept as a 0 to 100 slider value; volume and maxVolume are in STREAM_MUSIC
     * steps and stay 0 when no AudioManager is available.
     */
    int brightness;
    int volume;
    int maxVolume;
    RelativeLayout controllerLayout;
    SeekBar audioSeekBar;
    SeekBar lightSeekBar;

    /**
     * Builds a new player on each call and sends the given headers with its requests. It must run
     * on the UI thread, which is why the background lookups below hand off through runOnUiThread.
     * On a player error the activity stays open, with the spinner hidden and an error text in
     * place of the channel name. A lookup that ends after the screen is destroyed plays nothing.
     */
    void playStream(String url, Map<String, String> headers) {
        if (isDestroyed()) return;

        player = h_2.a(this, new com.google.android.exoplayer2.j.b_2());
        player.a(playerView);
        player.a(new v.a_2() {
            @Override
            public void a(f_2 exception) {
                Log.e("PlayerError", exception.getMessage(), exception);
                progressBar.setVisibility(View.INVISIBLE);
                channelNameView.setText(R.string.error_video);
            }
        });
        // Only the lowercase "user-agent" key that Channel.buildHeaders writes is recognised; a
        // JSON header spelled "User-Agent" does not change this choice, and AppConfig.userAgent is
        // used instead.
        j.b_2 dataSourceFactory = new i(headers.containsKey("user-agent") ? headers.get("user-agent") : AppConfig.userAgent);
        dataSourceFactory.c().a(headers);
        // The media source type is picked from the stream URL's extension
        l mediaSource;
        if (url.toLowerCase().contains(".m3u8")) {
            mediaSource = new com.google.android.exoplayer2.h.d.j.a_2(dataSourceFactory).a(Uri.parse(url));
        } else if (url.toLowerCase().contains(".mpd")) {
            mediaSource = new com.google.android.exoplayer2.h.c.d.c(new g.a_2(dataSourceFactory), dataSourceFactory).a(Uri.parse(url));
        } else if (url.toLowerCase().contains(".ism")) {
            mediaSource = new com.google.android.exoplayer2.h.e.d.a_2(new com.google.android.exoplayer2.h.e.a_2.a_3(dataSourceFactory), dataSourceFactory).a(Uri.parse(url));
        } else {
            mediaSource = new com.google.android.exoplayer2.h.j.a_2(dataSourceFactory).a(Uri.parse(url));
        }
        // The callback hides the spinner and the channel name that onCreate put on screen.
        mediaSource.a(new Handler(), new com.google.android.exoplayer2.h.g() {
            @Override
            public void b(int i, l.a_2 periodId, m.b_2 loadInfo, m.c loadData) {
                progressBar.setVisibility(View.GONE);
                channelNameView.setVisibility(View.GONE);
            }
        });
        player.a(true);
        player.a(mediaSource);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the overlay; any visibility other than GONE counts as open, and only a
        // press with the overlay closed leaves the activity.
        if (controllerLayout.getVisibility() != View.GONE) {
            controllerLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // With "show-time" off, the default, the title and status bar are hidden;
        // requestWindowFeature must run before setContentView below, or Android throws.
        if (!sharedPreferences.getBoolean("show-time", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_player_default);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        // On by default: the screen is locked to landscape, either way up, following the sensor.
        if (sharedPreferences.getBoolean("fixed-player", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        audioSeekBar = findViewById(R.id.seekAudio);
        // The bar's range matches the stream's volume steps, and each move sets the volume at
        // once; flag 0 means no system volume panel appears.
        audioSeekBar.setMax(maxVolume);
        audioSeekBar.setProgress(volume);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                volume = i;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        windowParams = getWindow().getAttributes();
        // A negative screenBrightness means this window sets no override, so the slider starts at
        // full; otherwise, for example, 0.5 becomes 50.
        brightness = windowParams.screenBrightness >= 0 ? (int) (windowParams.screenBrightness * 100) : 100;
        lightSeekBar = findViewById(R.id.seekLight);
        lightSeekBar.setMax(100);
        lightSeekBar.setProgress(brightness);
        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The float cast keeps the division fractional: 40 becomes 0.4, where integer
                // division would give 0 for every value below 100.
                windowParams.screenBrightness = (float) i / 100;
                getWindow().setAttributes(windowParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        channelList = findViewById(R.id.listChannels);
        // The filter result arrives asynchronously, so until it is published the list holds every
        // entry of AppDirectory.channels, including ones without a URL.
        adapter = new ChannelAdapter(this, AppDirectory.channels, true);
        adapter.getFilter().filter("CHANNELS_ONLY");

        channelClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected channel's id becomes the result code, so ids must be decimal
                // integers; any other id throws NumberFormatException here.
                Channel c = adapter.getChannel(i);
                setResult(Integer.parseInt(c.getId()));
                finish();
            }
        };

        categoryClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Entries in the category list are Channel objects whose category field names the
                // category; "0" gives all playable channels, anything else filters by that exact
                // category. A fresh adapter is built so the list returns to channel mode with
                // channelClickListener.
                Channel c = adapter.getChannel(i);
                adapter = new ChannelAdapter(PlayerDefault.this, AppDirectory.channels, true);
                if (c.getCategory().equals("0")) {
                    adapter.getFilter().filter("CHANNELS_ONLY");
                } else {
                    adapter.getFilter().filter("CATEGORY:" + c.getCategory());
                }
                channelList.setAdapter(adapter);
                channelList.setOnItemClickListener(channelClickListener);
            }
        };

        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(channelClickListener);

        final Button categoryButton = findViewById(R.id.btnCategories);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label serves as the mode flag: while it reads the categories
                // string, the list is showing channels, and a press switches to categories.
                if (categoryButton.getText().equals(getString(R.string.categories))) {
                    adapter = new ChannelAdapter(PlayerDefault.this, AppDirectory.categories, true);
                    channelList.setAdapter(adapter);
                    channelList.setOnItemClickListener(categoryClickListener);
                    categoryButton.setText(R.string.channels);
                } else {
                    adapter = new ChannelAdapter(PlayerDefault.this, AppDirectory.channels, true);
                    adapter.getFilter().filter("CHANNELS_ONLY");
                    channelList.setAdapter(adapter);
                    channelList.setOnItemClickListener(channelClickListener);
                    categoryButton.setText(R.string.categories);
                }
            }
        });

        controllerLayout = findViewById(R.id.controllerLayout);
        channelNameView = findViewById(R.id.textChannelName);
        progressBar = findViewById(R.id.progressBar);
        playerView = findViewById(R.id.playerView);

        // The extra must hold the 13 fields in Channel.toArray order; without it fromArray
        // receives null and onCreate throws.
        channel = Channel.fromArray(getIntent().getStringArrayExtra("CHANNEL"));
        channelNameView.setText(channel.getName());

        // The type checks are separate ifs; a type that matches none of them starts no playback at
        // all.
        if (channel.getType().equals("staticpattern") || channel.getType().equals("pattern")) {
            // Fetch the page and extract the stream path with the channel's pattern
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This runs off the main thread because Android forbids network calls
                        // there. html stays empty unless response.isSuccessful() holds, and then no
                        // match is found and nothing plays.
                        Request request = new Request.Builder().url(channel.getUrl()).headers(Headers.of(channel.buildHeaders())).build();
                        OkHttpClient client = new OkHttpClient();
                        Response response = client.newCall(request).execute();
                        String html = "";
                        if (response.isSuccessful()) {
                            html = response.body().string();
                        }
                        // Closed before matching, since the body has already been read into html.
                        response.close();
                        String pattern = channel.getPattern();
                        // An empty pattern falls back to one that captures any quoted string
                        // containing m3u8: for file:"https:\/\/host\/live.m3u8" group 1 is
                        // https:\/\/host\/live.m3u8. A custom pattern needs a capture group 1, or
                        // group(1) throws and the catch below logs it.
                        if (pattern.equals("")) {
                            pattern = "['\"]([^'\"]*m3u8[^'\"]*)['\"]";
                        }
                        Matcher matchRegex = Pattern.compile(pattern).matcher(html);
                        if (matchRegex.find()) {
                            channel.setUrl(channel.getBaseUrl() + matchRegex.group(1));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String playUrl = channel.getUrl().replace("\\/", "/");
                                    if (URLUtil.isValidUrl(playUrl)) {
                                        playStream(playUrl, channel.buildHeaders());
                                    } else {
                                        // -2 is the result code for a lookup that produced an
                                        // unusable URL.
                                        setResult(-2);
                                        finish();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Network errors, a bad pattern or a missing group all end here: the
                        // activity stays open with nothing playing.
                        Log.e("PlayerDefault", e.getMessage(), e);
                    }
                }
            });
            thread.start();
        }
        if (channel.getType().equals("direct")) {
            playStream(channel.getUrl().replace("\\/", "/"), channel.buildHeaders());
        }
        if (channel.getType().equals("iframe")) {
            // Follow each iframe on the page and look for an m3u8 URL inside it
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This lookup sends only AppConfig.userAgent; the channel's own headers
                        // and user agent are not used for the page or its iframes.
                        Request request = new Request.Builder().url(channel.getUrl()).header("user-agent", AppConfig.userAgent).build();
                        OkHttpClient client = new OkHttpClient();
                        Response response = client.newCall(request).execute();
                        String html = response.body().string();
                        // Each iframe src is resolved against the page URL and requested in page
                        // order, with the page URL as referer.
                        Matcher matchRegex = Pattern.compile("<iframe.*?src=['\"](.*?)['\"].*?>").matcher(html);
                        // The tag pattern's dot does not match line breaks, so an iframe tag split
                        // across lines is not found; its non-greedy parts stop at the first
                        // closing quote and bracket.
                        while (matchRegex.find()) {
                            // Relative src values are resolved against the final page URL after
                            // redirects; resolve returns null for a src it cannot parse, and
                            // building the request from null throws, ending the whole search in
                            // the catch below.
                            HttpUrl iframeUrl = response.request().url().resolve(matchRegex.group(1));

                            Request iframeRequest = new Request.Builder().url(iframeUrl).header("user-agent", AppConfig.userAgent).header("referer", channel.getUrl()).build();
                            OkHttpClient iframeClient = new OkHttpClient();
                            Response iframeResponse = iframeClient.newCall(iframeRequest).execute();
                            String iframeHtml = iframeResponse.body().string();

                            // All URL-like text in the iframe page is scanned in order, and a
                            // match counts once it contains ".m3u8"; later iframes are then not
                            // requested.
                            Matcher matchUrl = Patterns.WEB_URL.matcher(iframeHtml);
                            while (matchUrl.find()) {
                                if (matchUrl.group(0).toLowerCase().contains(".m3u8")) {
                                    channel.setUserAgent(AppConfig.userAgent);
                                    // setHeaders must run before setUrl because it reads the page
                                    // URL that the next line replaces; buildHeaders will then give
                                    // playStream AppConfig.userAgent and that page as Referer.
                                    channel.setHeaders("{\"Referer\": \"" + channel.getUrl() + "\"}");
                                    channel.setUrl(matchUrl.group(0).replace("\\/", "/"));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String playUrl = channel.getUrl().replace("\\/", "/");
                                            if (URLUtil.isValidUrl(playUrl)) {
                                                playStream(playUrl, channel.buildHeaders());
                                            } else {
                                                setResult(-2);
                                                finish();
                                            }
                                        }
                                    });
                                    // Only the first link found is played.
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If no iframe yields an m3u8 link, the thread just ends and nothing
                        // plays; errors are only logged.
                        Log.e("PlayerError", e.getMessage(), e);
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The field is only set once playStream has run, and it is cleared after the call.
        if (player != null) {
            player.a();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // The gesture callbacks other than onSingleTapUp do nothing beyond reporting the event as
        // handled.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    protected void onPause() {
        // player stays null until a lookup reaches playStream, so pausing before then does
        // nothing.
        if (player != null) {
            player.a(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (player != null) {
            player.a(true);
        }
        super.onResume();
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Each tap flips the overlay; when it opens in channel mode, the list jumps to the playing
        // channel, or to row 0 when indexOfId cannot find it, as for id "0". In category mode the
        // scroll position is left as is.
        controllerLayout.setVisibility(controllerLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        if (controllerLayout.getVisibility() == View.VISIBLE && channelList.getOnItemClickListener() == channelClickListener) {
            channelList.setSelection(adapter.indexOfId(channel.getId()));
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch reaching the activity goes through the detector first; the detector's return
        // value is ignored and the default handling decides the result.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
