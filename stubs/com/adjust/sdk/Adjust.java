// Stand-in for the Adjust SDK (not the vendor's code): keeps the SDK's state and what was tracked,
// so a run can print it. onCreate refuses an invalid config; events are tracked only once a valid
// config was given and while the SDK is enabled, with the session's callback parameters added.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Adjust {
    private static AdjustConfig config;
    private static boolean enabled = true;
    private static int sessions = 0;
    private static final Map<String, String> sessionParameters = new LinkedHashMap<String, String>();
    private static final List<String> trackedEvents = new ArrayList<String>();

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig.isValid()) {
            config = adjustConfig;
        }
    }

    public static synchronized void onResume() {
        if (config != null && enabled) {
            // In this stub every onResume counts a new session, while Adjust starts a new session
            // only after a pause longer than its session interval.
            sessions++;
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        sessionParameters.put(key, value);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null || !enabled) {
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>(sessionParameters);
        parameters.putAll(event.callbackParameters);
        trackedEvents.add(event.eventToken + parameters);
    }

    /** The config onCreate accepted, or null. */
    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    public static synchronized int getSessionCount() {
        return sessions;
    }

    /** Each tracked event as its token followed by its callback parameters. */
    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<String>(trackedEvents);
    }
}
