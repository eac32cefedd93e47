/*
 * Schedules and cancels alarms through AlarmManager. setAlarmTimer keeps the whole JSON as an
 * intent extra and keys the alarm by its alarmId. When the alarm fires, AlarmReceiver passes the
 * JSON text on. cancelAlarmTimer rebuilds the same PendingIntent by that id, so it cancels the
 * alarm armed under that id.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Arms one alarm per local notification: after the JSON's "delay" seconds AlarmReceiver hands the
 * JSON to NotificationUtil.notifyMsg, which shows it and arms the alarm again.
 */
public class AlarmTimerUtil {

    /**
     * The alarmId becomes the request code. PendingIntents match on the intent's component and
     * request code, not on extras, so a lookup with null content still finds the alarm armed with
     * content.
     */
    private static PendingIntent pendingIntent(Context context, int alarmId, String content, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("content", content);
        // FLAG_IMMUTABLE is added to every caller's flags because Android 12 and later reject
        // PendingIntents that declare no mutability.
        return PendingIntent.getBroadcast(context, alarmId, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setAlarmTimer(Activity activity, JSONObject obj) {
        int alarmId = obj.optInt("alarmId");
        // A missing delay reads as 0, so the alarm fires at once. Example: delay 3600 gives now +
        // 3,600,000 ms. A missing alarmId likewise reads as 0, so such alarms all share one slot.
        long triggerAt = System.currentTimeMillis() + obj.optLong("delay") * 1000L;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT makes a second call with the same alarmId replace the stored JSON.
        // The alarm is re-armed for the new time, so one id never has two pending alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt,
                pendingIntent(activity, alarmId, obj.toString(), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelAlarmTimer(Activity activity, int alarmId) {
        // With FLAG_NO_CREATE, getBroadcast returns null when no alarm exists for this id, and
        // then nothing happens.
        PendingIntent pending = pendingIntent(activity, alarmId, null, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pending);
            // The PendingIntent is cancelled as well, so a later NO_CREATE lookup for this id
            // finds nothing.
            pending.cancel();
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // content is the JSON text stored by setAlarmTimer and is null only if the extra is
            // absent.
            NotificationUtil.notifyMsg(intent.getStringExtra("content"));
        }
    }
}
