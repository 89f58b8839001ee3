package jp.valdelix.sdk.testing;

import java.util.ArrayList;
import java.util.List;

/**
 * The native callbacks the game's side received, recorded by the bridges' shadows.
 */
public final class NativeCalls {
    private static final List<String> calls = new ArrayList<String>();

    private NativeCalls() {
    }

    static synchronized void record(String call) {
        calls.add(call);
    }

    public static synchronized List<String> all() {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
