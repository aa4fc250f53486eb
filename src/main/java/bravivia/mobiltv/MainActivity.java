/*
 * Shows the channel list from AppDirectory in one ListView and switches it between all channels,
 * categories, one category and favorites by changing the adapter and the click handlers together.
 * Taps pass through an interstitial-ad gate (showAdIfReady), which may hold the chosen channel in
 * pendingChannel until the ad closes. openChannel then sends the channel to a browser, a web
 * player, a link resolver or PlayerDefault, based on its tag and type. Child activities all start
 * with one request code, and their result code can name the next channel to open. Favorites are a
 * semicolon-delimited string in this activity's own preferences, while the options menu edits a
 * separate "settings" file.
 */
package bravivia.mobiltv;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    /**
     * The single list view that every mode reuses; only its adapter and listeners change between
     * modes.
     */
    ListView channelList;
    /**
     * Set by the first Back press and cleared 2000 ms later by a posted Runnable, so only a second
     * Back inside that window exits.
     */
    Boolean backPressedOnce = false;
    /**
     * Holds whichever adapter is on screen, so the search box and the category click filter the
     * list the user is looking at; it is null until the first list is shown.
     */
    ChannelAdapter adapter;

    /**
     * True while categories, one filtered category or favorites are shown, so that Back and the
     * categories menu item return to the full list instead of leaving.
     */
    Boolean inCategoryView = false;

    /**
     * Read from the "settings" file, which is separate from the getPreferences file that holds
     * favorites; the two are never mixed.
     */
    SharedPreferences settings;

    /**
     * The three listener pairs are built once in onCreate and are swapped onto channelList by the
     * show* methods and the category click.
     */
    AdapterView.OnItemClickListener onChannelClick;
    AdapterView.OnItemLongClickListener onChannelLongClick;

    AdapterView.OnItemClickListener onCategoryClick;
    AdapterView.OnItemLongClickListener onCategoryLongClick;

    AdapterView.OnItemClickListener onFavoriteClick;
    AdapterView.OnItemLongClickListener onFavoriteLongClick;

    /**
     * The one request code for every child activity; onActivityResult ignores results that carry
     * any other code.
     */
    Integer requestCode = 100;

    InterstitialAd interstitialAd;
    /**
     * Holds a channel chosen while an interstitial is showing; onAdClosed opens it and clears it,
     * so it must not be cleared anywhere else first.
     */
    Channel pendingChannel = null;

    /**
     * Static, so a running timer outlives this activity instance and the sleep menu item can still
     * find it and cancel it after the activity is recreated.
     */
    static CountDownTimer sleepTimer = null;

    /**
     * Favorites are stored as ";id;id;" so that each id has a separator on both sides. For
     * example, "" becomes ";" and then ";5;", and adding 7 gives ";5;7;". Duplicates are not
     * checked here; the long-click menu offers "add" only when the id is absent.
     */
    private void addFavorite(String channelId) {
        String favorites = getPreferences(Context.MODE_PRIVATE).getString("favorites", "");

        if(favorites.isEmpty()) {
            favorites = ";";
        }

        favorites += channelId + ";";

        getPreferences(Context.MODE_PRIVATE).edit().putString("favorites", favorites).apply();

        Toast.makeText(MainActivity.this, R.string.favorite_added, Toast.LENGTH_LONG).show();
    }

    private void removeFavorite(String channelId) {
        String favorites = getPreferences(Context.MODE_PRIVATE).getString("favorites", "");

        // Replacing ";id;" with ";" keeps the neighbouring ids wrapped in separators. Removing 5
        // from ";5;7;" gives ";7;", and removing the last id leaves ";".
        favorites = favorites.replace(";" + channelId + ";", ";");

        getPreferences(Context.MODE_PRIVATE).edit().putString("favorites", favorites).apply();

        Toast.makeText(MainActivity.this, R.string.favorite_removed, Toast.LENGTH_LONG).show();
    }

    /**
     * The result follows the order of AppDirectory.channels, not the order favorites were added. Ids
     * "0" and "1000" are never listed, even if stored.
     */
    private List<Channel> getFavoriteChannels() {
        String favorites = getPreferences(Context.MODE_PRIVATE).getString("favorites", "");
        List<Channel> channels = new ArrayList<>();

        // Matching on ";id;" rather than the bare id stops id "1" from matching a stored "10" or
        // "21".
        for(Channel c : AppDirectory.channels) {
            if(c.getId().equals("0") || c.getId().equals("1000")) continue;

            if(favorites.contains(";" + c.getId() + ";")) {
                channels.add(c);
            }
        }

        return channels;
    }

    /**
     * Counts as empty when only separators remain, so the ";" left after removing the last
     * favorite returns false.
     */
    private Boolean hasFavorites() {
        String favorites = getPreferences(Context.MODE_PRIVATE).getString("favorites", "");
        favorites = favorites.replace(";", "");
        return (favorites.length() > 0);
    }

    /**
     * Reads preferences off the main thread and binds the result in onPostExecute, which runs on
     * the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void showFavorites() {
        new AsyncTask<Void, Void, List<Channel>>() {
            @Override
            protected List<Channel> doInBackground(Void... voids) {
                return getFavoriteChannels();
            }

            protected void onPostExecute(List<Channel> channels) {
                adapter = new ChannelAdapter(MainActivity.this, channels);
                channelList.setAdapter(adapter);
                channelList.setOnItemClickListener(onFavoriteClick);
                channelList.setOnItemLongClickListener(onFavoriteLongClick);
                // Favorites count as a sub-view, so Back returns to the full list.
                inCategoryView = true;
            }
        }.execute();
    }

    /**
     * Resets both listeners together so that taps open channels, whichever mode was showing
     * before.
     */
    private void showAllChannels() {
        adapter = new ChannelAdapter(MainActivity.this, AppDirectory.channels);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(onChannelClick);
        channelList.setOnItemLongClickListener(onChannelLongClick);
        inCategoryView = false;
    }

    /**
     * Category rows are Channel objects too, so the same adapter type and getCategory() serve both
     * kinds of list.
     */
    private void showCategories() {
        // The categories list is built from AppDirectory.categories.
        adapter = new ChannelAdapter(MainActivity.this, AppDirectory.categories);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(onCategoryClick);
        channelList.setOnItemLongClickListener(onCategoryLongClick);
        inCategoryView = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Updates the security provider before any network use; both failure kinds are only
        // logged, so the app carries on with the existing provider.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("ProviderInstaller", e.getMessage(), e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("ProviderInstaller", e.getMessage(), e);
        }

        settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Title-less fullscreen is applied only when the clock setting is off.
        // requestWindowFeature has to run before setContentView, or the platform throws, so this
        // block must stay above the layout call.
        if(!settings.getBoolean("show-time", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        setContentView(R.layout.activity_main);

        channelList = findViewById(R.id.listChannels);
        // Starts the async load before the listeners below are assigned. This works because
        // onPostExecute is posted to the main thread and cannot run until onCreate returns, by
        // which time onChannelClick exists for showAllChannels.
        loadChannels();

        // When the ad gate shows an interstitial, the channel is parked and opened later from
        // onAdClosed instead of now.
        onChannelClick = (parent, view, position, id) -> {
            final Channel channel = (Channel) parent.getAdapter().getItem(position);

            if(showAdIfReady()) {
                pendingChannel = channel;
                return;
            }

            openChannel(channel);
        };

        onChannelLongClick = (parent, view, position, id) -> {
            final Channel channel = (Channel) parent.getAdapter().getItem(position);
            // Rows with no URL, and the row with id "0", get no options menu. Returning false lets
            // the system treat the long press as unhandled.
            if(channel.getUrl().isEmpty()) return false;

            if(channel.getId().equals("0"))
                return false;

            // Computed once when the dialog opens, so option 0 reads as add or remove to match the
            // stored state at that moment.
            final Boolean isFavorite = getPreferences(Context.MODE_PRIVATE)
                    .getString("favorites", "")
                    .contains(";" + channel.getId() + ";");

            String[] options = {
                    (isFavorite) ? getString(R.string.favorite_remove) : getString(R.string.favorite_add),
                    getString(R.string.report_bug)
            };

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.options)
                    .setItems(options, (dialog, which) -> {
                        switch (which) {
                            case 0: {
                                if(isFavorite) {
                                    removeFavorite(channel.getId());
                                }
                                else {
                                    addFavorite(channel.getId());
                                }
                                break;
                            }
                            case 1: {
                                // A second confirmation comes before AppDirectory.sendReport, so a
                                // stray tap does not send a report.
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.report_bug)
                                        .setMessage(R.string.error_channel)
                                        .setPositiveButton(R.string.yes, (innerDialog, innerWhich) -> {
                                            AppDirectory.sendReport(channel, MainActivity.this);
                                        })
                                        .setNegativeButton(R.string.no, null)
                                        .show();
                                break;
                            }
                        }
                    })
                    .show();

            return true;
        };

        channelList.setOnItemClickListener(onChannelClick);
        channelList.setOnItemLongClickListener(onChannelLongClick);

        onFavoriteClick = (parent, view, position, id) -> {
            final Channel channel = (Channel) parent.getAdapter().getItem(position);

            if(showAdIfReady()) {
                pendingChannel = channel;
                return;
            }

            openChannel(channel);
        };

        // In the favorites view the only option is removal; the list is then rebuilt, or the full
        // list is shown if that was the last favorite.
        onFavoriteLongClick = (parent, view, position, id) -> {
            final Channel channel = (Channel) parent.getAdapter().getItem(position);

            String[] options = new String[] {
                    getString(R.string.favorite_remove)
            };

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.options)
                    .setItems(options, (dialog, which) -> {
                        if(which == 0) {
                            removeFavorite(channel.getId());

                            if(hasFavorites()) {
                                showFavorites();
                            }
                            else {
                                showAllChannels();
                            }
                        }
                    })
                    .show();

            return true;
        };

        // Sends "CATEGORY:" plus the tapped category to the current adapter's filter; how that
        // query is matched is decided inside ChannelAdapter. The listeners are then swapped so
        // that taps on the filtered rows open channels, while inCategoryView stays true so Back
        // goes to the full list.
        onCategoryClick = (parent, view, position, id) -> {
            final Channel channel = (Channel) parent.getAdapter().getItem(position);

            adapter.getFilter().filter("CATEGORY:" + channel.getCategory());
            inCategoryView = true;

            channelList.setSelection(0);
            channelList.setOnItemClickListener(onChannelClick);
            channelList.setOnItemLongClickListener(onChannelLongClick);
        };

        // Consumes the long press so that category rows show no menu.
        onCategoryLongClick = (parent, view, position, id) -> {
            // Listener do nothing
            return true;
        };

        // Initialize Admob
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Initialize Admob Banner Ad
        AdView mAdView = findViewById(R.id.adView);
        // The banner view becomes visible only once an ad has actually loaded.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);

        // Initialize Admob Interstitial Ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // An interstitial can be shown only once, so each close opens the parked channel and then
        // requests the next ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if(pendingChannel != null) {
                    openChannel(pendingChannel);
                    pendingChannel = null;
                }

                loadAd();
            }
        });

        loadAd();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows an interstitial at most on every third request. With count 0 the call returns false
     * and count becomes 1, then 2. The third call resets count to 0 and shows the ad only if one
     * is loaded, so an unloaded ad still restarts the cycle. A true result means the caller must
     * park its channel in pendingChannel.
     */
    private Boolean showAdIfReady() {
        if(AdCounter.count < 2) { // Wait at least 2 play for Interstitials
            AdCounter.count++;
            return false;
        }

        AdCounter.count = 0;

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }

        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadChannels() {
        // AppDirectory.loadChannels runs off the main thread. On failure the current list stays and a
        // toast is shown.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Returns whether loading succeeded; only on success is the full list rebound, so
                // a refresh that fails leaves the previous list and listeners in place.
                return AppDirectory.loadChannels(MainActivity.this);
            }

            protected void onPostExecute(Boolean result) {
                if(result) {
                    showAllChannels();
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.error_connection_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void openChannel(final Channel channel) {
        // A channel with an empty URL is ignored without any message.
        if(channel.getUrl().isEmpty()) return;

        if(channel.getTag().equals("openbrowser")) {
            // Pattern channels fetch a page first, then open the regex's first capture group
            // appended to getBaseUrl() in the browser. Only the connect timeout is set to 3000 ms.
            if(channel.getType().equals("pattern") || channel.getType().equals("staticpattern")) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            URL url = new URL(channel.getUrl());
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.setConnectTimeout(3000);
                            Map<String, String> headers = channel.buildHeaders();
                            for (String s : headers.keySet()) {
                                urlConnection.addRequestProperty(s, headers.get(s));
                            }

                            BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String fileContent = "";
                            String line;
                            while ((line = r.readLine()) != null) {
                                // Lines are joined with '\n' so the channel's pattern can rely on
                                // line boundaries. The graphm3u8 fetch below joins lines without
                                // separators.
                                fileContent += line + '\n';
                            }
                            r.close();

                            Pattern p = Pattern.compile(channel.getPattern());
                            Matcher m = p.matcher(fileContent);

                            if (m.find()) {
                                return channel.getBaseUrl() + m.group(1);
                            }
                        }
                        catch (Exception e) {
                            Log.e("PlayerDefault", e.getMessage(), e);
                        }

                        // Any failure, or a pattern that does not match, yields "", which
                        // isValidUrl rejects, so the user sees the error_channel toast.
                        return "";
                    }

                    protected void onPostExecute(String url) {
                        if(URLUtil.isValidUrl(url)) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(url));
                            startActivityForResult(browserIntent, requestCode);
                        }
                        else {
                            Toast.makeText(MainActivity.this, R.string.error_channel, Toast.LENGTH_SHORT).show();
                        }
                    }

                }.execute();

                // Runs right after execute, so this toast appears while the fetch is still in
                // progress.
                Toast.makeText(MainActivity.this, R.string.please_wait, Toast.LENGTH_LONG).show();
            }
            else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(channel.getUrl()));
                startActivityForResult(browserIntent, requestCode);
            }
        }
        else if(channel.getTag().equals("webplayer")) {
            Intent intent = new Intent(MainActivity.this, PlayerWeb.class);
            intent.putExtra("URL", channel.getUrl());
            startActivityForResult(intent, requestCode);
        }
        else if(channel.getType().equals("graphm3u8")) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        URL url = new URL(channel.getUrl());
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setConnectTimeout(3000);

                        Map<String, String> headers = channel.buildHeaders();
                        for (String s : headers.keySet()) {
                            urlConnection.addRequestProperty(s, headers.get(s));
                        }

                        BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String fileContent = "";
                        String line;
                        while ((line = r.readLine()) != null) {
                            fileContent += line;
                        }
                        r.close();

                        // An empty body and a failed fetch both return "", and both end in the
                        // error_channel_can_not_open toast.
                        return fileContent;
                    } catch (Exception e) {
                        return "";
                    }
                }

                protected void onPostExecute(String data) {
                    if (!data.isEmpty()) {
                        Matcher matcher = Patterns.WEB_URL.matcher(data);
                        List<String> links = new ArrayList<>();
                        while (matcher.find()) {
                            String link = matcher.group(0);
                            if(link.contains(".m3u8")) {
                                link = link.replace("\\/", "/");
                                links.add(link);
                            }
                        }

                        String[] linkArray = new String[links.size()];
                        links.toArray(linkArray);

                        if(links.size() == 0) {
                            Toast.makeText(MainActivity.this, R.string.error_links_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String[] linkNames = new String[linkArray.length];
                        for(int i = 0; i < linkNames.length; i++) {
                            linkNames[i] = "Link " + (i + 1);
                        }

                        // The player opens directly when there is exactly one link or when the
                        // note is set. A numeric note picks the link by index: note "2" with 3
                        // links plays the third, and note "5" falls back to 0. A note that is not
                        // a number is logged and also uses link 0.
                        if(linkArray.length == 1 || !channel.getNote().isEmpty()) {
                            Integer lnk = 0;
                            if(!channel.getNote().isEmpty()) {
                                try {
                                    lnk = Integer.valueOf(channel.getNote());
                                    if(lnk >= linkArray.length) lnk = 0;
                                }
                                catch (Exception e) {
                                    Log.e("MainActivity", e.getMessage(), e);
                                }
                            }

                            // Builds a copy through toArray/fromArray so that setting the type to
                            // "direct" and the resolved URL does not change the listed channel.
                            Channel linkChannel = Channel.fromArray(channel.toArray());
                            linkChannel.setType("direct");
                            linkChannel.setUrl(linkArray[lnk]);

                            Intent intent = new Intent(MainActivity.this, PlayerDefault.class);
                            intent.putExtra("CHANNEL", linkChannel.toArray());
                            startActivityForResult(intent, requestCode);
                        }
                        else {
                            // With several links the user picks one from "Link 1", "Link 2" and so
                            // on. The ad gate is applied again here, because the pick is a fresh
                            // play.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Link Seçiniz")
                                    .setItems(linkNames, (dialog, which) -> {
                                        Channel linkChannel = Channel.fromArray(channel.toArray());
                                        linkChannel.setType("direct");
                                        linkChannel.setUrl(linkArray[which]);

                                        if(showAdIfReady()) {
                                            pendingChannel = linkChannel;
                                            return;
                                        }

                                        Intent intent = new Intent(MainActivity.this, PlayerDefault.class);
                                        intent.putExtra("CHANNEL", linkChannel.toArray());
                                        startActivityForResult(intent, requestCode);
                                    })
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.error_channel_can_not_open, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
        else {
            // Any other tag and type goes to the default player with the whole channel passed as
            // an array.
            Intent intent = new Intent(MainActivity.this, PlayerDefault.class);
            intent.putExtra("CHANNEL", channel.toArray());
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if(code == requestCode) {
            // A positive result code is read as the id of the next channel to open, which goes
            // through the ad gate like a tap. Codes -1 and -2 show error toasts; -1 is also the
            // value of Activity.RESULT_OK. Zero does nothing.
            if (result > 0) {
                for (Channel channel : AppDirectory.channels) {
                    if (channel.getId().equals(String.valueOf(result))) {
                        if (showAdIfReady()) {
                            pendingChannel = channel;
                            return;
                        }

                        openChannel(channel);
                        break;
                    }
                }
            }
            else if (result == -1) {
                Toast.makeText(this, R.string.error_video, Toast.LENGTH_LONG).show();
            }
            else if (result == -2) {
                Toast.makeText(MainActivity.this, R.string.error_channel, Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(code, result, data);
    }

    @Override
    public void onBackPressed() {
        // In any sub-view, Back returns to the full list instead of counting toward exit.
        if(inCategoryView) {
            showAllChannels();
            inCategoryView = false;
        }
        else {
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }

            backPressedOnce = true;
            Toast.makeText(this, R.string.exit_touch_message, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The search field filters whatever adapter is current, so it searches categories,
        // favorites or channels depending on the mode.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();

        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView, since filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(adapter != null) adapter.getFilter().filter(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.app_bar_refresh: {
                loadChannels();
                break;
            }
            case R.id.app_bar_categories: {
                // The same item toggles: from any sub-view it returns to the full list, otherwise
                // it shows categories.
                if(inCategoryView)
                    showAllChannels();
                else
                    showCategories();
                break;
            }
            case R.id.app_bar_favorites: {
                if(hasFavorites()) {
                    showFavorites();
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.favorites_empty, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.app_bar_settings: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View settingsView = inflater.inflate(R.layout.settings_popup, null);

                final Switch switchFixedPlayer = settingsView.findViewById(R.id.switchFixedPlayer);
                final Switch switchShowTime = settingsView.findViewById(R.id.switchShowTime);
                final Switch switchHideAlternatives = settingsView.findViewById(R.id.switchHideAlternatives);

                // Defaults must match those read elsewhere: "fixed-player" defaults to true, and
                // the other two default to false, like the check in onCreate.
                switchFixedPlayer.setChecked(settings.getBoolean("fixed-player", true));
                switchShowTime.setChecked(settings.getBoolean("show-time", false));
                switchHideAlternatives.setChecked(settings.getBoolean("hide-alternatives", false));

                switchFixedPlayer.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    settings.edit().putBoolean("fixed-player", isChecked).apply();
                });

                // Toggling at runtime changes only the fullscreen flag. The title feature is
                // decided once in onCreate before setContentView.
                switchShowTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    settings.edit().putBoolean("show-time", isChecked).apply();

                    if(isChecked) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    else {
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        );
                    }
                });

                // Saves the value and then reloads the channel list.
                switchHideAlternatives.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    settings.edit().putBoolean("hide-alternatives", isChecked).apply();
                    loadChannels();
                });

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.settings)
                        .setView(settingsView)
                        .setPositiveButton(R.string.close, null)
                        .show();

                break;
            }
            case R.id.app_bar_share: {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The package name is appended straight after share_text, so that string must end
                // where the name should follow.
                String shareBody = getString(R.string.share_text) + getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                break;
            }
            case R.id.app_bar_sleepmode: {
                // Without a running timer the item asks for minutes and starts one; with a timer
                // running, it offers to cancel it.
                if (sleepTimer == null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View sleepView = inflater.inflate(R.layout.sleep_popup, null);
                    final EditText minutesInput = sleepView.findViewById(R.id.editMins);

                    new AlertDialog.Builder(MainActivity.this)
                            .setView(sleepView)
                            .setPositiveButton(R.string.set, (dialog, which) -> {
                                String value = minutesInput.getText().toString().trim();
                                // Empty input does nothing, and values below 1 start no timer.
                                if(value.isEmpty()) return;
                                Integer minutes = Integer.parseInt(value);
                                if(minutes >= 1) {
                                    // The countdown uses minutes * 60000 ms with 1 s ticks, so 30
                                    // minutes gives 1,800,000 ms. onTick does nothing, and only
                                    // onFinish acts.
                                    sleepTimer = new CountDownTimer(minutes * 60000, 1000) {
                                        @Override
                                        public void onTick(long l) {
                                        }
                                        @Override
                                        public void onFinish() {
                                            Toast.makeText(MainActivity.this, R.string.sleepclose, Toast.LENGTH_SHORT).show();
                                            // finish alone would leave the process alive, so
                                            // onFinish also kills the process and calls
                                            // System.exit to end playback fully.
                                            finish();
                                            Process.killProcess(Process.myPid());
                                            System.exit(0);
                                        }
                                    }.start();
                                    Toast.makeText(MainActivity.this, String.format(getString(R.string.sleepmessage), minutes), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.sleepmode)
                            .setMessage(R.string.sleepask)
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                // Rechecked inside the dialog because the timer may have fired, or
                                // been cleared, while the dialog was open.
                                if (sleepTimer != null) {
                                    sleepTimer.cancel();
                                    sleepTimer = null;
                                }
                                Toast.makeText(MainActivity.this, R.string.sleepcanceled, Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
