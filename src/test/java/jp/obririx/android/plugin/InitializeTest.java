package jp.obririx.android.plugin;

import static org.junit.Assert.*;

import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

public class InitializeTest extends SdkTestCase {
    @Test
    public void initializeRunsTheChainAgainstTheServer() throws Exception {
        ValdelixConnect.setContext(activity);
        ValdelixConnect.initialize("deploy-1", "user-1", true);
        waitUntil(() -> ValdelixConnect.isInitialized());
        System.out.println("result " + ValdelixConnect.isInitializedResult());
        Thread.sleep(3000);
        for (Object r : server.received()) System.out.println(r);
        assertTrue(ValdelixConnect.isInitializedResult());
    }
}
