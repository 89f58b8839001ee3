/*
 * Collects the names of the native callbacks that the shadow classes pass to record, in order of
 * arrival, for tests to read with all. clear empties the list between tests.
 */
package jp.valdelix.sdk.testing;

import java.util.ArrayList;
import java.util.List;

/**
 * The native callbacks the game's side received, recorded by the bridges' shadows.
 */
public final class NativeCalls {
    private static final List<String> calls = new ArrayList<String>();
    /** Also prints each callback as it comes, for the example host. */
    public static volatile boolean echo = false;

    private NativeCalls() {
    }

    static synchronized void record(String call) {
        calls.add(call);
        if (echo) {
            System.out.println("  native callback: " + call);
        }
    }

    public static synchronized List<String> all() {
        // A copy, so a caller can iterate over it while callbacks keep arriving on other threads.
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
