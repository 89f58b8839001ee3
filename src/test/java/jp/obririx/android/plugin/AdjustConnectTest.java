/*
 * Checks that AdjustConnect's singleton, given an activity, passes its app token, environment and
 * log level into the Adjust config, and that trackEvent records an event with its single key and
 * value.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;

import java.util.Arrays;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.LogLevel;

import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

public class AdjustConnectTest extends SdkTestCase {
    @Test
    public void initializeHandsOnItsTokenAndEnvironmentAndEventsCarryTheirParameter() {
        AdjustConnect adjust = AdjustConnect.getInstance();
        adjust.setContext(activity);
        adjust.initialize("abcdefabcdef", "sandbox", LogLevel.VERBOSE, 1, 2, 3, 4, 5);
        // Of the five trailing numbers, only the first appears in the config's string, as its
        // secret.
        assertEquals("AdjustConfig(abcdefabcdef, sandbox, VERBOSE, secret 1)", String.valueOf(Adjust.getConfig()));

        adjust.trackEvent("evt001", "stage", "3");
        assertEquals(Arrays.asList("evt001{stage=3}"), Adjust.getTrackedEvents());
    }
}
