/*
 * Initializes the SDK when the app process starts: Android creates this provider and calls
 * onCreate before any activity starts, and it runs once per process. The method stores the
 * Application in a static field and hands the context to the helper singletons. Order matters
 * because later steps read what earlier ones set, such as PrefsHelper.prefs, which the
 * install-timestamp check dereferences with !!. After that it sets up Firebase analytics and
 * consent, remote config, messaging topics, event trackers, ad SDKs and Facebook. A remote-config
 * flag then decides whether an IP lookup is launched in the background.
 */
package com.bravinex

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.ads.AdManager
import app.prefs.AdIdInitializer
import app.prefs.EventTracker as UmEventTracker
import app.prefs.PrefsHelper
import app.sdk.ActivityTracker
import app.sdk.ApiClient
import app.sdk.AppContext
import app.sdk.CocosPrefs
import app.sdk.InstallInfo
import app.sdk.LauncherPrefs
import app.sdk.ManifestReader
import app.tracking.AdRevenueTracker
import app.tracking.RemoteConfigHelper
import analytics.EventTracker
import analytics.FacebookTracker
import ipinfo.IpInfoFetcher
import com.google.firebase.analytics.FirebaseAnalytics
import com.bravinex.firebase.MessagingService
import com.bravinex.util.LogUtil
import kotlinx.coroutines.launch
import java.util.EnumMap

/**
 * ContentProvider that initializes the SDK when the app process starts.
 */
class LayaApp : ContentProvider() {

    /**
     * Gives other code access to the stored Application; it returns null until onCreate has run.
     */
    object AppHolder {
        fun getApp(): Application? = LayaApp.app
    }

    companion object {
        /**
         * Holds the Application for the whole process once onCreate sets it.
         * NotificationPermissions reads it with app!!, so touching that object before the provider
         * starts throws.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var app: Application? = null
    }

    override fun onCreate(): Boolean {
        app = context!!.applicationContext as Application
        AppContext.context = this.context
        PrefsHelper.prefs = context!!.getSharedPreferences("myevent", 0)
        AdIdInitializer.initAdvertisingId()
        ActivityTracker.register(context!!.applicationContext as Application)
        (context!!.applicationContext as Application).registerActivityLifecycleCallbacks(AdManager)
        CocosPrefs.application = context!!.applicationContext as Application
        ApiClient.baseUrl = (ManifestReader.readString(context!!.applicationContext, "LAYA_SDK_BASE_URL") ?: "")
        // The install time is written only while the stored value is still the default 0, so later
        // starts keep the first run's timestamp.
        if (InstallInfo.getInstallTime(0L) == 0L) {
            val now = System.currentTimeMillis()
            LauncherPrefs.putInstallTime(now)
        }
        // A second first-install timestamp is kept in the "myevent" preferences and follows the
        // same write-once rule, reading the prefs set above.
        if (PrefsHelper.prefs!!.getLong("first_install_timestamp", 0L) == 0L) {
            PrefsHelper.saveLong("first_install_timestamp", System.currentTimeMillis())
        }
        UmEventTracker.sendAttribution()
        AdRevenueTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(context!!.applicationContext)
        // Each of the four consent types is mapped to GRANTED and copied into an EnumMap, which
        // setConsent receives below.
        val consentStatus = EnumMap(mutableMapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED, // for Analytics
            FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED, // for Google Ads
            FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.GRANTED, // for Google Ads
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.GRANTED // for Google Ads
        ))
        AdRevenueTracker.firebaseAnalytics?.setConsent(consentStatus)
        RemoteConfigHelper.init(context!!.applicationContext)
        MessagingService.TopicSubscriber.subscribeToTopic(context!!.applicationContext)
        // Automatic event setup runs unless the manifest sets this flag to false; a missing entry
        // counts as true.
        if (ManifestReader.readBoolean(context!!, "LAYA_EVENT_AUTO_INIT", true)) {
            EventTracker.initAllTracked(context!!.applicationContext)
        }
        AdManager.initAdSdks(context!!.applicationContext)

        FacebookTracker.init(context!!.applicationContext)

        // ✅ 仅在启用时才执行后续逻辑
        if (!RemoteConfigHelper.getBool("block_china_ip")) {
            LogUtil.d("layaSdk.ChinaIpBlocker", "China IP block disabled")
        } else {
            LogUtil.d("layaSdk.ChinaIpBlocker", "China IP block enabled, checking IP...")
            // The IP check runs on the IP-info client's coroutine scope, so onCreate returns without
            // waiting for it.
            ipinfo.ApiClient.scope.launch {
                IpInfoFetcher.fetch()
            }
        }
        // Returning true tells Android the provider loaded successfully.
        return true
    }

    /** Unused ContentProvider methods */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
