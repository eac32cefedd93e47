// Stand-in for Google Mobile Ads' ResponseInfo (see MobileAds): the stand-in is the ad source.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo adapter = new AdapterResponseInfo();

    public String getResponseId() { return responseId; }
    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return adapter; }

    public static class AdapterResponseInfo {
        /**
         * The same name is returned for every ad, whereas the SDK names whichever source filled
         * the request.
         */
        public String getAdSourceName() { return "AdMob Network"; }
    }
}
