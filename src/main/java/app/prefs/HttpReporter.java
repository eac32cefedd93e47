/*
 * Posts form-encoded report bodies and stores what the replies return. post logs the fields of
 * attribution and event requests, sends the body on a new thread and passes the whole reply to
 * three savers. saveCookies keeps server cookies, and saveAttribution keeps the promo fields from
 * the attribution reply. saveAttributionFromEvent keeps promo fields from an event reply only when
 * its server timestamp is newer than the stored one. Each saver parses the reply itself and
 * swallows its own errors, so one failure does not stop the others, and EventTracker reads the
 * saved values into its next request.
 */
package app.prefs;

import com.bravinex.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sdk.RequestLogger;

public final class HttpReporter {

    private static final String TAG = "layaSdk.HttpUtils";

    /**
     * Acts only on URLs containing attribution and a c of 0. d is read as a string and parsed
     * again, and its four promo keys are required in order. A missing key throws: if promo_adgroup
     * is absent, network and campaign are already saved while adgroup and creative keep their old
     * values.
     */
    public static void saveAttribution(String urlString, StringBuilder response) {
        try {
            if (urlString.contains("attribution")) {
                JSONObject jsResponse = new JSONObject(response.toString());
                int c = jsResponse.getInt("c");
                String d = jsResponse.getString("d");
                if (c == 0) {
                    JSONObject jsd = new JSONObject(d);
                    String src = jsd.getString("promo_source");
                    LogUtil.d(TAG, "Get network=" + src);
                    PrefsHelper.saveString("at_network", src);
                    String camp = jsd.getString("promo_campaign");
                    LogUtil.d(TAG, "Get campaign=" + camp);
                    PrefsHelper.saveString("at_campaign", camp);
                    String adgr = jsd.getString("promo_adgroup");
                    LogUtil.d(TAG, "Get adgroup=" + adgr);
                    PrefsHelper.saveString("at_adgroup", adgr);
                    String crtv = jsd.getString("promo_creative");
                    LogUtil.d(TAG, "Get creative=" + crtv);
                    PrefsHelper.saveString("at_creative", crtv);
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "Save attribution error,e=" + e);
        }
    }

    /**
     * Needs a c of 0 and at least one entry in cookies. Entries are joined as key=value with &, so
     * [{key a, value 1}, {key b, value 2}] is stored as a=1&b=2. A missing array or a bad entry
     * throws before the save and leaves the stored value as it was.
     */
    public static void saveCookies(StringBuilder response) {
        try {
            JSONObject jsResponse = new JSONObject(response.toString());
            int c = jsResponse.getInt("c");
            JSONArray d = jsResponse.getJSONArray("cookies");
            StringBuilder resCookies = new StringBuilder();
            if (c == 0 && d.length() >= 1) {
                for (int i = 0; i < d.length(); i++) {
                    JSONObject cookie = d.getJSONObject(i);
                    String skey = cookie.getString("key");
                    String sval = cookie.getString("value");
                    // An empty builder marks the first pair, which gets no leading &.
                    if (resCookies.toString().equals("")) {
                        resCookies = new StringBuilder(skey + "=" + sval);
                    } else {
                        resCookies.append("&").append(skey).append("=").append(sval);
                    }
                }
                PrefsHelper.saveString("cookies", resCookies.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The request fields are logged on the caller's thread; only the network work runs on the new
     * thread, so the call returns at once.
     */
    public static void post(String urlString, String body) {
        if (urlString.contains("attribution")) {
            HashMap<String, String> params = new HashMap<>();
            // Each pair is split at its first =, so a value containing = stays whole; a pair with
            // no = is dropped, and a repeated key keeps its last value.
            String[] ps = body.split("&");
            for (String pair : ps) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    params.put(parts[0], parts[1]);
                }
            }
            RequestLogger.logPostRequest(TAG, "api/v1/attribution", params);
        }

        if (urlString.contains("api/v1/event")) {
            HashMap<String, String> params = new HashMap<>();
            String[] ps = body.split("&");
            for (String pair : ps) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    params.put(parts[0], parts[1]);
                }
            }
            RequestLogger.logPostRequest(TAG, "api/v1/event", params);
        }

        new Thread(() -> {
            HttpsURLConnection urlConnection = null;
            try {
                // content-length is the UTF-8 byte count, which matches the bytes written below,
                // not the character count.
                byte[] bytes = body.getBytes("UTF-8");
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // Connecting and reading each wait up to 20 seconds before throwing into the catch
                // below.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=utf-8");
                urlConnection.setRequestProperty("content-length", String.valueOf(bytes.length));
                OutputStream os = urlConnection.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
                // An error status makes getInputStream throw, so nothing below runs and no pref is
                // updated from that reply.
                InputStream is = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);

                BufferedReader br = new BufferedReader(isr);
                String inputLine;
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which is enough for a JSON reply.
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
                LogUtil.d(TAG, "callback=" + response);
                try {
                    // This parse only logs c; the savers below parse the reply again on their own.
                    JSONObject jsResponse = new JSONObject(response.toString());
                    int c = jsResponse.getInt("c");
                    LogUtil.d(TAG, "c=" + c);
                } catch (Exception e) {
                    LogUtil.d(TAG, "json error,e=" + e);
                }
                // All three run on every reply that was read; each checks the URL or the fields it
                // needs and does nothing otherwise.
                saveCookies(response);
                saveAttribution(urlString, response);
                saveAttributionFromEvent(urlString, response);
                br.close();
                isr.close();
                is.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                LogUtil.d(TAG, "try get error,e=" + e);
            } finally {
                // Also after a failed status or stream, so the connection is not left open.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }).start();
    }

    /**
     * Acts only on event URLs, and a missing c counts as -1 and is skipped like any other non-zero
     * code. Example: with 1000 stored, a reply timestamp of 1500 saves the non-empty promo values
     * and stores 1500; a later reply with 1200 changes nothing.
     */
    public static void saveAttributionFromEvent(String urlString, StringBuilder response) {
        try {
            if (!urlString.contains("api/v1/event")) {
                return;
            }
            JSONObject jsResponse = new JSONObject(response.toString());
            int code = jsResponse.optInt("c", -1);
            if (code != 0) {
                LogUtil.d(TAG, "saveAttributionFromEvent: response code=" + code + ", skip");
                return;
            }

            JSONObject data = jsResponse.optJSONObject("d");
            if (data == null) {
                LogUtil.d(TAG, "saveAttributionFromEvent: d is null, skip");
                return;
            }

            // A missing promo_srv_timestamp reads as 0, so it never replaces a stored value of 0
            // or more.
            long srvTimestamp = data.optLong("promo_srv_timestamp", 0L);
            long sdkTimestamp = PrefsHelper.prefs.getLong("promo_sdk_timestamp", 0L);

            LogUtil.d(TAG, "saveAttributionFromEvent: srvTimestamp=" + srvTimestamp + ", sdkTimestamp=" + sdkTimestamp);

            if (srvTimestamp > sdkTimestamp) {
                String promoSource = data.optString("promo_source", "");
                String promoCampaign = data.optString("promo_campaign", "");
                String promoAdgroup = data.optString("promo_adgroup", "");
                String promoCreative = data.optString("promo_creative", "");

                // Empty values are skipped so the older attribution is kept, but the timestamp
                // below is saved even if all four are empty.
                if (!promoSource.isEmpty()) {
                    PrefsHelper.saveString("at_network", promoSource);
                    LogUtil.d(TAG, "saveAttributionFromEvent: promo_source=" + promoSource);
                }
                if (!promoCampaign.isEmpty()) {
                    PrefsHelper.saveString("at_campaign", promoCampaign);
                    LogUtil.d(TAG, "saveAttributionFromEvent: promo_campaign=" + promoCampaign);
                }
                if (!promoAdgroup.isEmpty()) {
                    PrefsHelper.saveString("at_adgroup", promoAdgroup);
                    LogUtil.d(TAG, "saveAttributionFromEvent: promo_adgroup=" + promoAdgroup);
                }
                if (!promoCreative.isEmpty()) {
                    PrefsHelper.saveString("at_creative", promoCreative);
                    LogUtil.d(TAG, "saveAttributionFromEvent: promo_creative=" + promoCreative);
                }

                PrefsHelper.saveLong("promo_sdk_timestamp", srvTimestamp);
                LogUtil.d(TAG, "saveAttributionFromEvent: promo_sdk_timestamp updated to " + srvTimestamp);
            } else {
                LogUtil.d(TAG, "saveAttributionFromEvent: srvTimestamp <= sdkTimestamp, skip update");
            }

        } catch (Exception e) {
            LogUtil.d(TAG, "saveAttributionFromEvent error: " + e);
        }
    }
}
