/*
 * Stand-in for ExoPlayer 2 (not served), under the name the player screen calls: the HTTP data source.
 * Its factory fetches a URL whole with the user agent and the request properties it was given.
 */
package com.google.android.exoplayer2.k;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class j {

    public abstract static class b_2 {

        private final String userAgent;
        private final RequestProperties requestProperties = new RequestProperties();

        protected b_2(String userAgent) {
            this.userAgent = userAgent;
        }

        public RequestProperties c() {
            return requestProperties;
        }

        public byte[] open(Uri uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> property : requestProperties.properties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            // ExoPlayer's HTTP source fails on any code outside 200 to 299 with its own exception;
            // this stub fails only from 400 up, with a plain IOException.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        }
    }

    public static final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        public void a(Map<String, String> properties) {
            this.properties.putAll(properties);
        }
    }
}
