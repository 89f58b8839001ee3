// Stand-in for the Adjust SDK (not the vendor's code): asked whether a deferred deep link opens.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
