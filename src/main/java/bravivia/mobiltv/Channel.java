/*
 * Holds one channel's thirteen text attributes, all starting as empty strings, and converts them
 * to and from a positional String array so a channel can travel as an intent string-array extra,
 * as PlayerDefault reads it under "CHANNEL". buildHeaders turns the stored user agent and a JSON
 * object string of extra headers into the header map used for page and stream requests.
 */
package bravivia.mobiltv;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Channel {

    private String id = "";
    private String name = "";
    private String category = "";
    private String description = "";
    private String logo = "";
    private String url = "";
    private String tag = "";
    private String type = "";
    private String pattern = "";
    private String baseUrl = "";
    private String note = "";
    private String headers = "";
    private String userAgent = "";

    /**
     * Reads positions 0 to 12 in the same order toArray writes them, so the two must change
     * together; an array shorter than 13 throws ArrayIndexOutOfBoundsException and a null array
     * throws NullPointerException before any Channel is returned.
     */
    public static Channel fromArray(String[] array) {
        Channel channel = new Channel();
        channel.setId(array[0]);
        channel.setName(array[1]);
        channel.setCategory(array[2]);
        channel.setDescription(array[3]);
        channel.setLogo(array[4]);
        channel.setUrl(array[5]);
        channel.setTag(array[6]);
        channel.setType(array[7]);
        channel.setPattern(array[8]);
        channel.setBaseUrl(array[9]);
        channel.setNote(array[10]);
        channel.setHeaders(array[11]);
        channel.setUserAgent(array[12]);
        return channel;
    }

    String[] toArray() {
        return new String[]{id, name, category, description, logo, url, tag, type, pattern, baseUrl, note, headers, userAgent};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    // Extra headers are stored as a JSON object string
    public Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (!userAgent.isEmpty()) {
            headers.put("user-agent", userAgent);
        }
        if (!this.headers.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(this.headers);
                // keys() returns a fresh iterator on every call, so the loop always reads the
                // first remaining key; removing that key afterwards is what lets the loop advance
                // and end.
                while (jsonObject.keys().hasNext()) {
                    String key = jsonObject.keys().next();
                    headers.put(key, jsonObject.getString(key));
                    jsonObject.remove(key);
                }
            } catch (Exception e) {
                // A malformed JSON string is only logged; the map keeps whatever was added before
                // the failure, such as the user agent.
                Log.e("Channel", e.getMessage(), e);
            }
        }
        return headers;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }
}
