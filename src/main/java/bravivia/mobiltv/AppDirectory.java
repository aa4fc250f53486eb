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

    public static List<Channel> apps = new ArrayList<>();
    public static List<Channel> extraApps = new ArrayList<>();

    /**
     * Rebuilds both lists from the remote JSON. It returns true even for an empty body, leaving
     * both lists empty. Any exception clears both lists and returns false, so callers never see a
     * half-filled list.
     */
    public static Boolean loadApps(Context context) {
        try {
            url = context.getString(R.string.url);
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // New list objects are assigned rather than cleared, so a caller still holding the old
            // list keeps its old contents.
            apps = new ArrayList<>();
            extraApps = new ArrayList<>();

            // Fails early when the list URL is not reachable over HTTPS.
            URL uRL = new URL(url);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) uRL.openConnection();
            httpsURLConnection.getInputStream().close();

            Request.Builder requestBuilder = new Request.Builder().url(url);
            Request request = requestBuilder.build();
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            String jsonBuilder = "";
            if (response.isSuccessful())
                jsonBuilder = response.body().string();
            response.close();

            if (!jsonBuilder.isEmpty()) {
                JSONObject root = new JSONObject(jsonBuilder);
                JSONArray jArray;
                // If "Y" or "X" is absent, optJSONArray gives null and length() throws, which
                // lands in the catch and returns false.
                jArray = root.optJSONArray("Y");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject game = jArray.optJSONObject(i);

                    Channel app = new Channel();
                    // getString throws on any missing key, so one incomplete entry makes the whole
                    // load fail.
                    app.setId(game.getString("A"));
                    app.setName(game.getString("B"));
                    app.setCategory(game.getString("C"));
                    app.setDescription(game.getString("D"));
                    app.setLogo(game.getString("E"));
                    app.setUrl(game.getString("F"));
                    app.setTag(game.getString("G"));
                    app.setType(game.getString("H"));
                    app.setPattern(game.getString("I"));
                    app.setBaseUrl(game.getString("J"));
                    app.setNote(game.getString("K"));
                    app.setHeaders(game.getString("L"));
                    app.setUserAgent(game.getString("M"));

                    // With "hide-alternatives" on, only the first entry for each exact name is
                    // kept; later entries with the same name are skipped.
                    if (sp.getBoolean("hide-alternatives", false)) {
                        if (list.contains(app.getName())) {
                            continue;
                        } else {
                            list.add(app.getName());
                        }
                    }
                    apps.add(app);

                }
                jArray = root.optJSONArray("X");
                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject game = jArray.optJSONObject(i);
                    Channel app = new Channel();
                    app.setCategory(game.getString("A"));
                    app.setName(game.getString("B"));
                    app.setLogo(game.getString("C"));
                    app.setDescription(game.getString("D"));
                    extraApps.add(app);

                }
            }
            return true;
        } catch (Exception e) {
            apps = new ArrayList<>();
            extraApps = new ArrayList<>();
            return false;
        }
    }

    public static void sendReport(final Channel channel, final Context context) {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                try {
                    String param = "app=mobiltv2&mail=" + URLEncoder.encode("sorunbildir@" + channel.getId(), "utf-8") + "&mesaj=" + URLEncoder.encode(channel.getName(), "utf-8");
                    byte[] postDataBytes = param.getBytes(Charset.forName("UTF-8"));
                    // This counts UTF-8 bytes, not characters, so a two-byte letter in the name
                    // adds 2 to Content-Length.
                    int postDataLength = postDataBytes.length;
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://apps.example/communication/communication.php").openConnection();
                    connection.setDoOutput(true);
                    // Redirects are not followed, so only the first response is read.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    connection.setUseCaches(false);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(postDataBytes);

                    String inputLine;
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    // Only a first line exactly equal to "OK" counts as sent. An empty response
                    // makes readLine return null, which throws and yields false.
                    if ((inputLine = in.readLine()).equals("OK")) return inputLine.equals("OK");
                    else return false;
                } catch (Exception e) {
                    return false;
                }
            }

            protected void onPostExecute(Boolean reported) {
                // This runs on the UI thread after the request and shows the success or failure
                // message.
                if (context == null) return;
                Context ctx = context;
                Toast.makeText(ctx, reported ? R.string.report_sent : R.string.report_fail, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

}
