package jp.obririx.android.plugin;

import static org.junit.Assert.*;

import java.util.Arrays;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.LogLevel;

import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

public class AdjustConnectTest extends SdkTestCase {
    @Test
    public void initializeStartsASessionAndEventsCarryTheirParametersWhileEnabled() {
        AdjustConnect adjust = AdjustConnect.getInstance();
        adjust.setContext(activity);
        adjust.initialize("abcdefabcdef", "sandbox", LogLevel.VERBOSE, 1, 2, 3, 4, 5);
        assertNotNull(Adjust.getConfig());
        assertEquals(1, Adjust.getSessionCount());

        adjust.addSessionCallbackParameter("player", "p1");
        adjust.trackEvent("evt001", "stage", "3");
        adjust.setEnabled(false);
        assertFalse(adjust.isEnabled());
        adjust.trackEvent("evt002", "stage", "4");
        assertEquals(Arrays.asList("evt001{player=p1, stage=3}"), Adjust.getTrackedEvents());
    }
}
