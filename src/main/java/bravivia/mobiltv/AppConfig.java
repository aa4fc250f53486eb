/*
 * Holds one static default user agent, which the player tests compare with the User-Agent header
 * the local server recorded.
 */
package bravivia.mobiltv;

/**
 * App-wide settings. userAgent is the browser user agent sent with page and stream requests when
 * a channel names none of its own.
 */
public class AppConfig {

    public static String userAgent = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.99 Mobile Safari/537.36";
}
