/*
 * Builds and posts device and attribution reports, and batches app events. sendAttribution and
 * sendEvents each assemble a form body of device, install and stored promo fields and hand it to
 * HttpReporter.post, which handles the reply on its own thread and updates the prefs that these
 * bodies read next time. The two logEvent overloads turn an event into a JSON object and queue it
 * in events. A second queued event sends the batch at once; otherwise a two-second timer flushes
 * it. events and flushTask are written by the logEvent tasks and by that timer, which all run on
 * the one scheduler thread, and each batch goes out on its own thread through sendEventsAsync.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.bravinex.util.LogUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import analytics.AppsFlyerTracker;
import app.net.RequestParams;
import app.sdk.AppContext;
import app.sdk.DeviceUtils;
import app.sdk.ManifestReader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventTracker {

    private static final String TAG_EVENT_UTILS = "layaSdk.EventUtils";

    /**
     * Checked only by sendAttribution, which skips its request when this is false.
     */
    public static final boolean enabled = true;
    /**
     * One worker thread runs every logEvent task and the flush timer in submission order, so their
     * updates to events and flushTask do not interleave.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null while a flush timer is pending and cleared by the timer when it fires, so at most
     * one timer is queued at a time.
     */
    public static ScheduledFuture flushTask;
    /**
     * After each send this is replaced by a new array rather than cleared, so the array handed to
     * sendEventsAsync is no longer appended to.
     */
    public static JSONArray events = new JSONArray();
    /**
     * Taken from the LAYA_SDK_BASE_URL manifest meta-data and reread on each send; paths such as
     * api/v1/event are appended directly, so the value needs a trailing slash.
     */
    public static String eventUrl;

    /**
     * Returns the installed version code of packageName, or -1 when the package is not found or no
     * info comes back. On API 28 and later the long version code is cast to int, which keeps only
     * its low 32 bits.
     */
    public static int getVersionCode(String packageName) {
        int res;
        try {
            PackageInfo packageInfo = AppContext.context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                res = -1;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                res = (int) packageInfo.getLongVersionCode();
            } else {
                res = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            res = -1;
        }
        return res;
    }

    /**
     * Posts the attribution request once a device id is stored; HttpReporter.saveAttribution saves
     * the reply, and these promo values are sent back in later bodies.
     */
    public static void sendAttribution() {
        String did = PrefsHelper.getString("did", "");
        if (did.isEmpty()) {
            // no device id stored yet
            return;
        }
        if (enabled) {
            LogUtil.d(TAG_EVENT_UTILS, "did = " + did);
            LogUtil.d(TAG_EVENT_UTILS, "getAttribution");

            eventUrl = ManifestReader.getMetaData(AppContext.context, "LAYA_SDK_BASE_URL");
            LogUtil.d(TAG_EVENT_UTILS, "logEvent:eBaseUrl =" + eventUrl);

            String url = eventUrl + "api/v1/attribution";
            Context context = AppContext.context;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            String densityDpi = String.valueOf(displayMetrics.densityDpi);
            eventUrl = ManifestReader.getMetaData(context, "LAYA_SDK_BASE_URL");
            String resolvedUid = RequestParams.resolveDeviceId(true);
            // Each value is appended as it is, without URL encoding, as key=value joined by &. sw
            // and sh are in dp: 1080 px at density 2.75 gives 392.7, which is truncated to 392.
            StringBuilder sb = new StringBuilder();
            sb.append("rid=").append(UUID.randomUUID().toString())
                    .append("&ts=").append(System.currentTimeMillis())
                    .append("&app=").append(context.getPackageName())
                    .append("&avc=").append(getVersionCode(context.getPackageName()))
                    .append("&did=").append(PrefsHelper.getString("did", ""))
                    .append("&andid=").append(DeviceUtils.getAndroidId())
                    .append("&adid=").append(PrefsHelper.getString("distinctId", ""))
                    .append("&sw=").append((int) (displayMetrics.widthPixels / displayMetrics.density))
                    .append("&sh=").append((int) (displayMetrics.heightPixels / displayMetrics.density))
                    .append("&lang=").append(DeviceUtils.getLanguage())
                    .append("&os=").append("android")
                    .append("&osv=").append(Build.VERSION.RELEASE)
                    .append("&brand=").append(Build.BRAND)
                    .append("&model=").append(Build.MODEL)
                    .append("&dpi=").append(densityDpi)
                    .append("&pvc=").append(2)
                    .append("&uid=").append(resolvedUid)
                    .append("&did_type=").append(PrefsHelper.getString("did_type", ""))
                    .append("&cookies=").append(PrefsHelper.getString("cookies", ""))
                    .append("&iavc=");
            SharedPreferences prefs = PrefsHelper.prefs;
            // iavc holds the version code seen at the first report. The stored value is read as an
            // int, or parsed if it was stored as a string, and it stays 0 when prefs is null or
            // both reads fail.
            int iavc = 0;
            if (prefs != null) {
                try {
                    iavc = prefs.getInt("iavc", 0);
                } catch (Exception e) {
                    // the value may be stored as a string
                    try {
                        iavc = Integer.parseInt(PrefsHelper.prefs.getString("iavc", "0"));
                    } catch (Exception ignored) {
                    }
                }
            }
            // nothing stored yet: remember the current version code
            if (iavc == 0) {
                // Example: a first report at version 15 stores 15, so a later report from version
                // 20 sends avc=20 with iavc=15.
                iavc = getVersionCode(context.getPackageName());
                PrefsHelper.saveIavc(iavc);
            }
            // The promo_* fields stay empty until an attribution or event reply has been saved,
            // and promo_sdk_timestamp stays 0 until an event reply sets it.
            String body = sb
                    .append(iavc)
                    .append("&mfr=").append(Build.MANUFACTURER)
                    .append("&mmp_id=").append(AppsFlyerTracker.getMmpid())
                    .append("&mmp_type=").append("appsflyer")
                    .append("&promo_source=").append(PrefsHelper.getString("at_network", ""))
                    .append("&promo_campaign=").append(PrefsHelper.getString("at_campaign", ""))
                    .append("&promo_adgroup=").append(PrefsHelper.getString("at_adgroup", ""))
                    .append("&promo_creative=").append(PrefsHelper.getString("at_creative", ""))
                    .append("&promo_sdk_timestamp=").append(PrefsHelper.prefs.getLong("promo_sdk_timestamp", 0L))
                    .toString();

            // Returns at once; the request and the handling of its reply run on a thread started
            // by post.
            HttpReporter.post(url, body);
        }
    }

    /**
     * Builds the same device fields as sendAttribution, adds svc=1 and the batch, and posts to
     * api/v1/event; HttpReporter.saveAttributionFromEvent may then update the stored promo fields
     * from the reply. It runs on the calling thread, which sendEventsAsync makes a new one for
     * each batch.
     */
    public static void sendEvents(JSONArray jsonArray) {

        LogUtil.d(TAG_EVENT_UTILS, "logEvent:jsonArray =" + jsonArray.toString());

        Context context = AppContext.context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        String densityDpi = String.valueOf(displayMetrics.densityDpi);
        eventUrl = ManifestReader.getMetaData(context, "LAYA_SDK_BASE_URL");
        String resolvedUid = RequestParams.resolveDeviceId(true);
        StringBuilder sb = new StringBuilder();
        sb.append("rid=").append(UUID.randomUUID().toString())
                .append("&ts=").append(System.currentTimeMillis())
                .append("&app=").append(context.getPackageName())
                .append("&avc=").append(getVersionCode(context.getPackageName()))
                .append("&did=").append(PrefsHelper.getString("did", ""))
                .append("&andid=").append(DeviceUtils.getAndroidId())
                .append("&adid=").append(PrefsHelper.getString("distinctId", ""))
                .append("&sw=").append((int) (displayMetrics.widthPixels / displayMetrics.density))
                .append("&sh=").append((int) (displayMetrics.heightPixels / displayMetrics.density))
                .append("&lang=").append(DeviceUtils.getLanguage())
                .append("&os=").append("android")
                .append("&osv=").append(Build.VERSION.RELEASE)
                .append("&brand=").append(Build.BRAND)
                .append("&model=").append(Build.MODEL)
                .append("&dpi=").append(densityDpi)
                .append("&pvc=").append(2)
                .append("&uid=").append(resolvedUid)
                .append("&did_type=").append(PrefsHelper.getString("did_type", ""))
                .append("&cookies=").append(PrefsHelper.getString("cookies", ""))
                .append("&iavc=");
        SharedPreferences prefs = PrefsHelper.prefs;
        int iavc = 0;
        if (prefs != null) {
            try {
                iavc = prefs.getInt("iavc", 0);
            } catch (Exception e) {
                // the value may be stored as a string
                try {
                    iavc = Integer.parseInt(PrefsHelper.prefs.getString("iavc", "0"));
                } catch (Exception ignored) {
                }
            }
        }
        // nothing stored yet: remember the current version code
        if (iavc == 0) {
            iavc = getVersionCode(context.getPackageName());
            PrefsHelper.saveIavc(iavc);
        }
        // The batch is appended as its JSON text without encoding; string values inside it were
        // already URL-encoded by logEvent.
        String body = sb
                .append(iavc)
                .append("&mfr=").append(Build.MANUFACTURER)
                .append("&svc=1")
                .append("&mmp_id=").append(AppsFlyerTracker.getMmpid())
                .append("&mmp_type=").append("appsflyer")
                .append("&promo_source=").append(PrefsHelper.getString("at_network", ""))
                .append("&promo_campaign=").append(PrefsHelper.getString("at_campaign", ""))
                .append("&promo_adgroup=").append(PrefsHelper.getString("at_adgroup", ""))
                .append("&promo_creative=").append(PrefsHelper.getString("at_creative", ""))
                .append("&promo_sdk_timestamp=").append(PrefsHelper.prefs.getLong("promo_sdk_timestamp", 0L))
                .append("&events=").append(jsonArray)
                .toString();
        LogUtil.d(TAG_EVENT_UTILS, "logEvent:body =" + body);
        HttpReporter.post(eventUrl + "api/v1/event", body);
    }

    /**
     * Queues one event without blocking the caller, because the work runs on scheduler. The event
     * gets a random eid, the time, cat 1 and its name. Only when eventParams is not null does it
     * also get a data object holding aats and every non-null param. String params are URL-encoded
     * as UTF-8, so "a b" becomes "a+b".
     */
    public static void logEvent(String eventName, Bundle eventParams) {
        scheduler.execute(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("eid", UUID.randomUUID().toString());
                json.put("ts", System.currentTimeMillis());
                json.put("cat", 1);
                json.put("event", eventName);
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("aats", System.currentTimeMillis());
                if (eventParams != null) {
                    for (String key : eventParams.keySet()) {
                        Object value = eventParams.get(key);
                        if (value != null) {
                            if (value instanceof String) {
                                String encoded = URLEncoder.encode((String) value, "UTF-8");
                                paramsJson.put(key, encoded);
                            } else {
                                paramsJson.put(key, value);
                            }
                        }
                    }
                    json.put("data", paramsJson);
                }
            } catch (Exception e) {
                // A failure while building keeps the fields already put, and the event is still
                // queued below.
                e.printStackTrace();
            }
            events.put(json);
            // send as soon as two events are queued, otherwise flush after two seconds
            if (events.length() >= 2) {
                sendEventsAsync(events);
                events = new JSONArray();
            } else if (events.length() > 0 && flushTask == null) {
                // Example: event A at time 0 starts this timer; if B arrives at 0.5 s, A and B are
                // sent together at once. flushTask stays set until the timer runs at 2 s, so no
                // second timer starts in between.
                flushTask = scheduler.schedule(() -> {
                    flushTask = null;
                    sendEventsAsync(events);
                    events = new JSONArray();
                }, 2, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Uses the same queuing and batching as the Bundle overload, but the params come from a JSON
     * object string and data is always attached, holding at least aats.
     */
    public static void logEvent(String eventName, String dataJson) {
        scheduler.execute(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("eid", UUID.randomUUID().toString());
                json.put("ts", System.currentTimeMillis());
                json.put("cat", 1);
                json.put("event", eventName);
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("aats", System.currentTimeMillis());
                if (dataJson != null && !dataJson.isEmpty()) {
                    // Invalid JSON throws here before data is put, so the event is queued with
                    // only eid, ts, cat and event.
                    JSONObject inputJson = new JSONObject(dataJson);
                    Iterator<String> keys = inputJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // opt returns JSONObject.NULL rather than null for a JSON null, so such a
                        // value passes this check and is copied.
                        Object value = inputJson.opt(key);
                        if (value != null) {
                            if (value instanceof String) {
                                String encoded = URLEncoder.encode((String) value, "UTF-8");
                                paramsJson.put(key, encoded);
                            } else {
                                paramsJson.put(key, value);
                            }
                        }
                    }
                }
                json.put("data", paramsJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
            events.put(json);
            // send as soon as two events are queued, otherwise flush after two seconds
            if (events.length() >= 2) {
                sendEventsAsync(events);
                events = new JSONArray();
            } else if (events.length() > 0 && flushTask == null) {
                flushTask = scheduler.schedule(() -> {
                    flushTask = null;
                    sendEventsAsync(events);
                    events = new JSONArray();
                }, 2, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Each batch gets a new thread, so building the body and posting it do not hold up the
     * scheduler thread, which keeps taking events meanwhile.
     */
    public static void sendEventsAsync(JSONArray batch) {
        new Thread(() -> sendEvents(batch)).start();
    }
}
