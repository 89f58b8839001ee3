/*
 * Keeps server responses in process memory under string keys, with an optional lifetime held in a
 * second map. Expiry is checked only when asked: get removes an entry whose time has passed before
 * reading, so a stale value stays in memory until someone asks for it.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Server responses kept in memory, each for its own lifetime or for as long as the process runs.
 */
public class ResponseCache {
    private static final Map<String, Object> values = new HashMap<String, Object>();
    /** Expiry in milliseconds since the epoch, for the entries that have one. */
    private static final Map<String, Long> expiries = new HashMap<String, Long>();

    private ResponseCache() {
    }

    /**
     * Null when the key is absent or its lifetime has passed.
     */
    public static synchronized Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            // remove runs under the same lock get already holds, so the expired entry is gone
            // before the read that returns null.
            remove(key);
        }
        return values.get(key);
    }

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
        // Putting without a lifetime drops any earlier expiry, so the value then lives until it is
        // removed or cleared.
        expiries.remove(key);
    }

    public static synchronized void put(String key, Object value, long ttlSeconds) {
        values.put(key, value);
        // For example, a ttl of 60 at time t ms expires at t + 60000. Because the check is expiry
        // < now, the value is still returned at exactly that time.
        expiries.put(key, System.currentTimeMillis() + ttlSeconds * 1000);
    }

    public static synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    public static synchronized void clear() {
        values.clear();
        expiries.clear();
    }
}
