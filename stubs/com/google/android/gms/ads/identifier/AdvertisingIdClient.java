// Stand-in for the advertising-id client of Google Play services (not the vendor's code): the
// device's advertising id is a random id kept in this app's "advertising_id" preferences, with the
// user's limit-ad-tracking choice under "limit_ad_tracking" there. Like the real client it refuses
// to block the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Never throws the declared IOException or Play services exceptions in this stub, unlike the
     * real client, which throws them when Play services are missing or fail.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from the main thread can lead to deadlock");
        }
        SharedPreferences device = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = device.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            device.edit().putString("id", id).commit();
        }
        return new Info(id, device.getBoolean("limit_ad_tracking", false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "Info(" + id + ", limitAdTracking=" + limitAdTrackingEnabled + ")";
        }
    }
}
