/*
 * Loads a channel directory from the JSON document at the URL in string resources into two public
 * static lists, and posts problem reports about a channel to a fixed endpoint. loadChannels resets
 * both lists, fetches the document with OkHttp, and builds channels from array "Y" and categories
 * from array "X". Any exception leaves both lists empty and makes it return false. sendReport does
 * its network work on an AsyncTask and shows the outcome as a toast on the main thread.
 */
package bravivia.mobiltv;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDirectory {

    public static String url;

    public static List<Channel> channels = new ArrayList<>();
    public static List<Channel> categories = new ArrayList<>();

    /**
     * Blocks on network calls, so callers must run it off the main thread. It also sets the static
     * url as a side effect.
     */
    public static Boolean loadChannels(Context context) {
        try {
            url = context.getString(R.string.url);
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // New lists are assigned rather than cleared, so a reference taken before this call
            // keeps its old contents.
            channels = new ArrayList<>();
            categories = new ArrayList<>();

            // Fails early when the list URL is not reachable over HTTPS.
            URL listUrl = new URL(url);
            // An http URL makes this cast throw ClassCastException, which the catch turns into a
            // false result.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) listUrl.openConnection();
            httpsURLConnection.getInputStream().close();

            Request request = new Request.Builder().url(url).build();
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            String json = "";
            // A non-success status leaves json empty, so the method still returns true, with both
            // lists empty.
            if (response.isSuccessful())
                json = response.body().string();
            response.close();

            if (!json.isEmpty()) {
                JSONObject root = new JSONObject(json);
                JSONArray jArray;
                // If the key is absent, optJSONArray gives null and the length call throws, so the
                // whole load fails.
                jArray = root.optJSONArray("Y");
                List<String> names = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject item = jArray.optJSONObject(i);

                    Channel channel = new Channel();
                    // Each getString throws when its key is missing. That aborts the entire load,
                    // including channels already added.
                    channel.setId(item.getString("A"));
                    channel.setName(item.getString("B"));
                    channel.setCategory(item.getString("C"));
                    channel.setDescription(item.getString("D"));
                    channel.setLogo(item.getString("E"));
                    channel.setUrl(item.getString("F"));
                    channel.setTag(item.getString("G"));
                    channel.setType(item.getString("H"));
                    channel.setPattern(item.getString("I"));
                    channel.setBaseUrl(item.getString("J"));
                    channel.setNote(item.getString("K"));
                    channel.setHeaders(item.getString("L"));
                    channel.setUserAgent(item.getString("M"));

                    // With this setting on, only the first channel of each name is kept. For
                    // example, entries named A, A, B yield two channels.
                    if (sp.getBoolean("hide-alternatives", false)) {
                        if (names.contains(channel.getName())) {
                            continue;
                        } else {
                            names.add(channel.getName());
                        }
                    }
                    channels.add(channel);

                }
                jArray = root.optJSONArray("X");
                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject item = jArray.optJSONObject(i);
                    // Categories reuse Channel, but only category, name, logo and description are
                    // filled.
                    Channel category = new Channel();
                    category.setCategory(item.getString("A"));
                    category.setName(item.getString("B"));
                    category.setLogo(item.getString("C"));
                    category.setDescription(item.getString("D"));
                    categories.add(category);

                }
            }
            return true;
        } catch (Exception e) {
            // Discards any partial results so callers never see a half-parsed directory.
            channels = new ArrayList<>();
            categories = new ArrayList<>();
            return false;
        }
    }

    /**
     * Returns at once; the result reaches the user only through the toast.
     */
    public static void sendReport(final Channel channel, final Context context) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The form body has a fixed app value, a mail field built from a fixed prefix
                    // plus the channel id, and the channel name as the message, each URL-encoded.
                    String param = "app=mobiltv2&mail=" + URLEncoder.encode("sorunbildir@" + channel.getId(), "utf-8") + "&mesaj=" + URLEncoder.encode(channel.getName(), "utf-8");
                    byte[] postDataBytes = param.getBytes(Charset.forName("UTF-8"));
                    int postDataLength = postDataBytes.length;
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://apps.example/communication/communication.php").openConnection();
                    connection.setDoOutput(true);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("charset", "utf-8");
                    // The length counts encoded UTF-8 bytes, not characters.
                    connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    connection.setUseCaches(false);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(postDataBytes);

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    // Only an exact first line of OK counts as success. An empty response makes
                    // readLine return null, which throws and yields false.
                    return in.readLine().equals("OK");
                } catch (Exception e) {
                    return false;
                }
            }

            protected void onPostExecute(Boolean reported) {
                // A null context skips the toast.
                if (context == null) return;
                Toast.makeText(context, reported ? R.string.report_sent : R.string.report_fail, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

}
