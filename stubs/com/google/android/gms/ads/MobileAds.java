// Stand-in for Google Mobile Ads (AdMob), which cannot serve ads here: MobileAds initialises at
// once on the main looper; every ad type loads for any non-empty unit id unless a test marks the
// id no-fill, and reports the paid value a test set for the unit (0 by default); the viewer of a
// rewarded ad earns the reward unless a test marks the unit as skipped.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MobileAds {
    public static final Set<String> noFillUnits = new HashSet<>();
    public static final Map<String, Long> paidMicros = new HashMap<>();
    public static final Set<String> skippedUnits = new HashSet<>();
    static final Handler main = new Handler(Looper.getMainLooper());

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // A plain Object is passed as the status, whereas the SDK passes an InitializationStatus
        // that describes each adapter.
        main.post(() -> listener.onInitializationComplete(new Object()));
    }

    static boolean fills(String unitId) {
        return unitId != null && !unitId.isEmpty() && !noFillUnits.contains(unitId);
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    static AdValue paid(String unitId) {
        Long micros = paidMicros.get(unitId);
        return new AdValue(micros == null ? 0L : micros, "USD");
    }
}
