/*
 * Posts a high-priority notification whose tap opens PushClickActivity with the given id as an
 * extra, then logs a pushView event through AdRevenueTracker. On API 26 and up, it first registers
 * a channel that has no sound, vibration, lights or badge. Exceptions thrown while the channel or
 * notification is built or posted are caught and printed, and no event is logged in that case.
 */
package app.sdk

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.tracking.AdRevenueTracker
import com.bravinex.LayaApp
import com.bravinex.R
import com.bravinex.firebase.PushClickActivity
import java.util.UUID

object NotificationHelper {
    fun showNotification(id: String, title: String, body: String) {
        // Without notification permission (a runtime permission from API 33; older versions post
        // without it) this returns silently: nothing is posted and no pushView event is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(
                LayaApp.app!!,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        } else {
            val intent = Intent(LayaApp.app!!, PushClickActivity::class.java)
            intent.putExtra("id", id)
            // A random request code keeps each PendingIntent distinct. Without it, an equal intent
            // would reuse an earlier PendingIntent that still carries an older "id" extra, because
            // extras are not compared.
            val pendingIntent = PendingIntent.getActivity(
                LayaApp.app!!,
                UUID.randomUUID().hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE
            )
            try {
                // The same string serves as both channel id and channel name. Creating a channel
                // that already exists changes only its name and description, so repeating this for
                // every notification keeps the user's settings.
                val CHANNEL_ID_RECALL = "channel_Id_recall"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        CHANNEL_ID_RECALL,
                        CHANNEL_ID_RECALL, NotificationManager.IMPORTANCE_HIGH
                    )
                    // 设置无声和无振动
                    channel.setSound(null, null)
                    channel.enableVibration(false)
                    channel.enableLights(false)
                    channel.setShowBadge(false)
                    val manager = LayaApp.app!!.getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager
                    manager.createNotificationChannel(channel)
                }
                val builder =
                    NotificationCompat.Builder(LayaApp.app!!, CHANNEL_ID_RECALL)
                builder.setSmallIcon(R.mipmap.ic_launcher)
                builder.setWhen(System.currentTimeMillis())
                // This priority only matters below API 26. From API 26, the channel's
                // IMPORTANCE_HIGH decides how the notification is shown.
                builder.priority = NotificationCompat.PRIORITY_MAX
                builder.setContentTitle(title)
                builder.setContentText(body)
                builder.setContentIntent(pendingIntent)
                val notification = builder.build()
                val managerCompat = NotificationManagerCompat.from(LayaApp.app!!)
                // A numeric id becomes the notification id, so a repeated id replaces the earlier
                // notification. Any non-numeric id maps to 0, so those notifications replace one
                // another: "42" gives 42, and "abc" gives 0.
                managerCompat.notify(id.toIntOrNull() ?: 0, notification)
                // This event is reached only after notify returns without throwing.
                val b = Bundle()
                b.putString("id", id)
                AdRevenueTracker.logEvent("pushView", b)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
