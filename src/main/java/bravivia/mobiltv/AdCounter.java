/*
 * Keeps one process-wide play count that the tests reset to zero before each case.
 */
package bravivia.mobiltv;

/**
 * Plays counted since the last interstitial; static, so it lasts for the whole process.
 */
public class AdCounter {

    public static int count = 0;
}
