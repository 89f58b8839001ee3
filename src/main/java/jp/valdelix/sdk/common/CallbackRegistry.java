/*
 * Passes a listener container from the code that starts an activity for a result to that activity,
 * keyed by the request code. Registering a code again replaces the earlier container.
 * releaseCallback removes as it reads, so each container is taken only once.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The listener containers of the activities the SDK starts for a result, by request code. The
 * started activity takes its own with releaseCallback.
 */
public class CallbackRegistry {
    private static final Map<Integer, ValdelixListenerContainer> containers =
            new HashMap<Integer, ValdelixListenerContainer>();

    private CallbackRegistry() {
    }

    public static synchronized void registerCallback(int requestCode, ValdelixListenerContainer container) {
        containers.put(requestCode, container);
    }

    /**
     * Removes the container registered under the code and returns it, or null if there is none.
     */
    public static synchronized ValdelixListenerContainer releaseCallback(int requestCode) {
        // Both methods hold the class lock, so a release never runs at the same time as a
        // registration.
        return containers.remove(requestCode);
    }
}
