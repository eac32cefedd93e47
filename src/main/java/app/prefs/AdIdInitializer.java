/*
 * Picks a device id once per install and then reports it. A background thread tries the
 * advertising id first, then the Android id, then a random UUID, and stores the result under did
 * and did_type in PrefsHelper. Only after storing does it call AppsFlyerTracker.updateCustomData
 * and EventTracker.sendAttribution, because sendAttribution returns early while did is empty.
 */
package app.prefs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.bravinex.util.LogUtil;

import java.util.UUID;

import analytics.AppsFlyerTracker;
import app.sdk.AppContext;
import app.sdk.DeviceUtils;

/**
 * Stores a device id (advertising id, Android id or a random UUID) once, then updates the
 * custom data and sends the attribution request.
 */
public final class AdIdInitializer {

    private static final String TAG_EVENT_ID = "layaSdk.EventId";

    public static void initAdvertisingId() {
        Context context = AppContext.context;
        String did = PrefsHelper.getString("did", "");
        // A stored did ends the call, so later calls neither pick a new id nor resend attribution.
        if (!did.isEmpty()) {
            // already inited, skip
            return;
        }
        // The advertising id lookup blocks, so it runs on a new thread and the caller returns at
        // once.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // A null id, or one equal to the fixed string compared here, moves on to the
                // Android id; only this branch also saves gid.
                if (idInfo.getId() != null && !idInfo.getId().equals("00000000-0000-0000-0000-000000000000")) {
                    LogUtil.d(TAG_EVENT_ID, "gid " + idInfo.getId());
                    PrefsHelper.saveString("did", idInfo.getId());
                    PrefsHelper.saveString("did_type", "google");
                    PrefsHelper.saveString("gid", idInfo.getId());
                } else if (!DeviceUtils.getAndroidId().equals("")) {
                    LogUtil.d(TAG_EVENT_ID, "aid " + DeviceUtils.getAndroidId());
                    PrefsHelper.saveString("did", DeviceUtils.getAndroidId());
                    PrefsHelper.saveString("did_type", "android");
                } else {
                    LogUtil.d(TAG_EVENT_ID, "uid " + UUID.randomUUID().toString());
                    PrefsHelper.saveString("did", UUID.randomUUID().toString());
                    PrefsHelper.saveString("did_type", "uuid");
                }
                AppsFlyerTracker.updateCustomData();
                EventTracker.sendAttribution();
            } catch (Exception e) {
                // Any failure, such as the advertising id service being unavailable, still stores
                // a random UUID and sends attribution.
                e.printStackTrace();
                LogUtil.d(TAG_EVENT_ID, "uid " + UUID.randomUUID().toString());
                PrefsHelper.saveString("did", UUID.randomUUID().toString());
                PrefsHelper.saveString("did_type", "uuid");
                AppsFlyerTracker.updateCustomData();
                EventTracker.sendAttribution();
            }
        }).start();
    }
}
