// Stand-in for Google Play services' AdvertisingIdClient: there is no Play services here, so the
// id is the one a test set, else the zero id a device without one reports.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static String advertisingId = "00000000-0000-0000-0000-000000000000";

    /**
     * Never throws and works on any thread, whereas Play services' call throws
     * IllegalStateException on the main thread and fails when Play services is missing.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(advertisingId, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() { return id; }
        public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
    }
}
