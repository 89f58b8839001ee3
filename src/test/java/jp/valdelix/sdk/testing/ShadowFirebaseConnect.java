/*
 * Under Robolectric, a call to FirebaseConnect.nativeOnFinishInitialize runs this method instead
 * and is recorded in NativeCalls as "Firebase.nativeOnFinishInitialize".
 */
package jp.valdelix.sdk.testing;

import jp.obririx.android.plugin.FirebaseConnect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's native side of FirebaseConnect: records the callback.
 */
@Implements(FirebaseConnect.class)
public class ShadowFirebaseConnect {
    @Implementation
    protected static void nativeOnFinishInitialize() {
        NativeCalls.record("Firebase.nativeOnFinishInitialize");
    }
}
