/*
 * Drives the device-facing parts of the SDK after Boot.start(): push messages and push clicks,
 * topic subscription and push-token upload to the local backend, the notification-permission round
 * trip, local alarm notifications, status-bar height, VPN detection and device ids. Results are
 * read from Robolectric shadows of NotificationManager, AlarmManager and the package manager, from
 * events recorded by the test FirebaseAnalytics, and from Boot.callbacks. Some tests change global
 * state (Build.VERSION.SDK_INT, Cocos2dxHelper.safeArea, the backend secret) and set it back in a
 * finally block or at the end, so later tests see the usual values.
 */
package com.bravinex

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import app.net.RequestParams
import app.sdk.ActivityTracker
import app.sdk.LauncherPrefs
import com.appsflyer.AppsFlyerLib
import com.bravinex.firebase.MessagingService
import com.bravinex.firebase.PushClickActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import example.ExampleHostActivity
import org.cocos2dx.javascript.AlarmTimerUtil
import org.cocos2dx.javascript.NotchHelper
import org.cocos2dx.javascript.NotificationUtil
import org.cocos2dx.lib.Cocos2dxHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.Job
import java.net.NetworkInterface
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Pairs each recorded analytics event name with the id string in its bundle, so assertions can
     * tie an event to a push id.
     */
    private fun firebaseEvents() = FirebaseAnalytics.getInstance(app).events.map { it.first to it.second.getString("id") }

    @Test
    fun aType0PushShowsANotificationAndOtherPushesShowNothing() {
        Boot.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // The test expects neither message to post anything: the first carries the
        // uninstall-tracking flag, and the second is type 1. The count of 0 below checks this.
        service.onMessageReceived(RemoteMessage(mapOf("af-uinstall-tracking" to "true", "type" to "0", "id" to "11")))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "1", "id" to "12", "title" to "t", "body" to "b")))
        assertEquals(0, notifications.size())
        service.onMessageReceived(RemoteMessage(mapOf("type" to "0", "id" to "13", "title" to "Daily gift", "body" to "Come and get it")))
        // The notification is looked up under the push's id, 13.
        val shown = notifications.getNotification(13)
        assertEquals("channel_Id_recall", shown.channelId)
        assertEquals("Daily gift", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Come and get it", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // containsAll allows other events in between and in any order.
        assertTrue(firebaseEvents().containsAll(listOf("notificationProcess" to "13", "pushView" to "13")))

        // With the permission denied, SDK_INT is forced to 32, below Android 13 where
        // POST_NOTIFICATIONS became a runtime permission, and the message must still show.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            service.onMessageReceived(RemoteMessage(mapOf("type" to "0", "id" to "14", "title" to "Old phone", "body" to "b")))
        } finally {
            // SDK_INT is a static shared by every later test in the JVM, so it is set back to 35
            // even if the call throws.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals("Old phone", notifications.getNotification(14).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aPushClickLogsStartsTheLauncherAndFinishes() {
        Boot.start()
        val launcher = ComponentName(app, ExampleHostActivity::class.java)
        // Robolectric's package manager knows no launcher activity, so the example host is
        // registered with a MAIN/LAUNCHER filter for the click to find.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // The id extra, 77, is what the pushClick event is expected to carry.
        val click = Robolectric.buildActivity(PushClickActivity::class.java, Intent().putExtra("id", "77")).setup().get()
        assertEquals(launcher, shadowOf(click).nextStartedActivity.component)
        assertTrue(click.isFinishing)
        assertTrue("pushClick" to "77" in firebaseEvents())
    }

    /**
     * True once the scope's job has no live children, that is, every upload launched there has
     * ended, whether or not it succeeded.
     */
    private fun uploadsDone() = MessagingService.scope.coroutineContext[Job]!!.children.none()

    @Test
    fun startUpSubscribesTheTopicAndUploadsANewTokenOnce() {
        val messaging = FirebaseMessaging.getInstance()
        // A fresh token each run, because the backend is shared across tests and keeps tokens from
        // earlier ones. A reused token would break the count of 1 below.
        messaging.currentToken = "token-${System.nanoTime()}"
        Boot.start()
        // The topic is "all" plus the last digit of install_time, so an install_time ending in 3
        // gives all3.
        assertTrue("all" + (LauncherPrefs.prefs!!.getLong("install_time", 0L) % 10) in messaging.topics)
        Boot.await("token upload") { messaging.currentToken in Boot.backend.pushTokens && uploadsDone() }
        // Subscribing again after the upload must not send the same token a second time. The sleep
        // gives a wrongly launched upload time to arrive before the count.
        MessagingService.TopicSubscriber.subscribeToTopic(app)
        Boot.idle()
        Thread.sleep(300)
        assertEquals(1, Boot.backend.pushTokens.count { it == messaging.currentToken })

        messaging.currentToken = "token-refused-${System.nanoTime()}"
        // The backend now holds a secret the client does not share, so the upload is refused. The
        // wait is therefore for the upload to end, not for the token to appear.
        Boot.backend.secret = "another-secret!!"
        MessagingService.TopicSubscriber.subscribeToTopic(app)
        Boot.await("the refused upload") { uploadsDone() }
        Boot.backend.secret = Boot.SECRET
        // With the secret restored, a new subscription must retry the token that was refused.
        MessagingService.TopicSubscriber.subscribeToTopic(app)
        Boot.await("the upload sent again") { messaging.currentToken in Boot.backend.pushTokens }

        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("token-new")
        // onNewToken is expected to hand the new token to AppsFlyer for uninstall tracking.
        assertEquals("token-new", AppsFlyerLib.getInstance().uninstallToken)
    }

    /**
     * Reads the newest answer, so each step checks the reply it caused as long as that reply is
     * newer than the one before.
     */
    private fun permissionAnswer(): Boolean = Boot.callbacks.last { it.first == "requestPostNotificationsPermissionCallback" }.second.getBoolean("result")

    @Test
    fun thePermissionRequestAnswersOnEveryPath() {
        Boot.start()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // With no current activity there is nothing to ask from, and the request is expected to
        // answer false at once.
        ActivityTracker.currentActivity = null
        requestPostNotificationsPermission()
        assertFalse(permissionAnswer())

        ActivityTracker.currentActivity = host
        requestPostNotificationsPermission()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host).lastRequestedPermission.requestedPermissions.single())
        // Robolectric never answers a permission request by itself, so the denial is delivered to
        // the host directly.
        host.onRequestPermissionsResult(9999, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(permissionAnswer())

        // Android answers a second request at once while the first is open, so the user's next
        // answer comes to a new activity.
        val next = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        requestPostNotificationsPermission()
        // Granting first makes the permission check agree with the result sent to the new
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        next.onRequestPermissionsResult(9999, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(permissionAnswer())

        // With the list cleared and the permission granted, a further request must answer true on
        // its own, with no result delivered.
        Boot.callbacks.clear()
        requestPostNotificationsPermission()
        assertTrue(permissionAnswer())
    }

    @Test
    fun aLocalNotificationIsArmedShownRearmedAndCleared() {
        Boot.start()
        Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // delay is in seconds, so 3600 is one hour. The alarm must fire no earlier than now plus 3
        // 590 000 ms, leaving ten seconds for time that passes during the call.
        NotificationUtil.addNotify("""{"content":"Your energy is full","delay":3600}""")
        val armed = alarms.nextScheduledAlarm!!
        assertTrue(armed.triggerAtTime >= System.currentTimeMillis() + 3_590_000)

        // Calling onReceive with the intent saved in the alarm's PendingIntent does what the alarm
        // firing would.
        AlarmTimerUtil.AlarmReceiver().onReceive(app, shadowOf(armed.operation).savedIntent)
        val shown = notifications.getNotification(1)
        assertEquals("Laya SDK", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // After the notification shows, an alarm is expected to be armed again.
        assertTrue(alarms.peekNextScheduledAlarm() != null)

        NotificationUtil.clearAllNotify()
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(0, notifications.size())
        // Clearing also resets the stored highest alarm id to 0.
        assertEquals(0, app.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", 0).getInt("KEY_MAX_ALARM_ID", 0))
    }

    @Test
    fun theStatusBarHeightComesFromTheDimenUnlessTheEngineReportsASafeArea() {
        Boot.start()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // The platform's status_bar_height dimen, looked up by name in the android package.
        val dimen = host.resources.getDimensionPixelSize(host.resources.getIdentifier("status_bar_height", "dimen", "android"))
        try {
            assertEquals(dimen, NotchHelper.getStatusBarHeight())
            assertEquals(0, NotchHelper.getNotchHeight())
            // A first safe-area value of 88 from the engine takes the place of the dimen.
            Cocos2dxHelper.safeArea = floatArrayOf(88f, 0f, 0f, 0f)
            assertEquals(88, NotchHelper.getStatusBarHeight())
        } finally {
            // safeArea is static, so it goes back to all zeros for later tests even if an
            // assertion fails.
            Cocos2dxHelper.safeArea = floatArrayOf(0f, 0f, 0f, 0f)
        }
    }

    @Test
    fun vpnInterfacesAndTheDeviceIds() {
        Boot.start()
        // Each case pairs interface names with the expected answer. lo with eth0 is no VPN, while
        // tun0, ppp0 or a name containing vpn each count as one.
        for ((names, vpn) in listOf(listOf("lo", "eth0") to false, listOf("lo", "tun0") to true, listOf("ppp0") to true, listOf("my-vpn") to true)) {
            val interfaces = names.map { name -> Mockito.mock(NetworkInterface::class.java).also { Mockito.`when`(it.name).thenReturn(name) } }
            // The static mock ends with use, so NetworkInterface is real again after each case.
            Mockito.mockStatic(NetworkInterface::class.java).use {
                it.`when`<Any> { NetworkInterface.getNetworkInterfaces() }.thenReturn(Collections.enumeration(interfaces))
                assertEquals(names.toString(), vpn, isOpenVpn())
            }
        }

        // getDid is expected to return the did stored in the myevent preferences.
        assertEquals(app.getSharedPreferences("myevent", 0).getString("did", ""), getDid())
        // The stored did and the cached deviceId field, set through reflection, are both blanked,
        // so the uid checks run with no device id.
        LauncherPrefs.putString("did", "")
        RequestParams::class.java.getDeclaredField("deviceId").apply { isAccessible = true }.set(RequestParams, "")
        setUid("uid-1")
        // A second setUid must not replace the first: getUid still gives uid-1.
        setUid("uid-2")
        assertEquals("uid-1", getUid())
    }
}
