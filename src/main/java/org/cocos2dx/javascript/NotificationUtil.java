/*
 * Turns JSON requests into Android notifications and alarm timers for the stored activity, and
 * onCreate must run first. addNotify takes a new id from a counter kept in shared preferences and
 * passes the request to AlarmTimerUtil. notifyMsg hands its payload to AlarmTimerUtil and posts a
 * notification at once under the payload's id. clearAllNotify cancels the posted notifications and
 * every alarm id from 1 up to the counter, then resets the counter.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class NotificationUtil
{
  private static Activity mActivity = null;

  public static void onCreate(Activity activity)
  {
    mActivity = activity;
  }

  /**
   * Expects JSON with an int "alarmId" and a string "content". A missing key throws a
   * JSONException, which the catch logs, and nothing is posted. alarmId doubles as the
   * notification id, so a later message with the same id replaces the earlier one on screen.
   */
  public static void notifyMsg(String content)
  {
    String TAG = "GameLog";
    try
    {
      Log.i(TAG, "收到通知:" + content);
      JSONObject obj = new JSONObject(content);
      // Runs before the keys are read, so AlarmTimerUtil still receives the object when alarmId or
      // content is missing.
      AlarmTimerUtil.setAlarmTimer(mActivity, obj);
      int alarmId = obj.getInt("alarmId");
      String msg = obj.getString("content");
      int notifyIcon = getIconId(); //通知栏中显示的icon
      NotificationManager notifyManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      Intent intent  = new Intent(mActivity, mActivity.getClass());
      // Every call uses request code 1 and the same intent for the activity's own class, so all
      // notifications share one PendingIntent that reopens the activity.
      PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 1, intent, PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder;
      // Channels exist from API 26 on. Creating a channel on every call is harmless, because an
      // existing channel with this id keeps the user's settings.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        String channelId = "SJSGame";
        int importance = NotificationManager.IMPORTANCE_HIGH; // 通知的重要级别
        CharSequence name = "SJSGame";
        NotificationChannel notificationChannel= new NotificationChannel(channelId, name, importance);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.enableVibration(true);
        // Alternating off and on durations in milliseconds, starting with a 100 ms delay.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationChannel.setShowBadge(true); //桌面launcher消息角标
        notifyManager.createNotificationChannel(notificationChannel);    
        builder = new Notification.Builder(mActivity, channelId);
      }
      else
      {
        builder = new Notification.Builder(mActivity);
      }
      builder.setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setContentTitle(getAppName())
      .setContentText(msg)
      .setOngoing(false)
      .setSmallIcon(notifyIcon)
      .setDefaults(Notification.DEFAULT_ALL)
      .setWhen(System.currentTimeMillis());
      
      Notification notify = builder.build();
      if (notify != null) 
      {
        notifyManager.notify(alarmId, notify);    
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns 0 when the app package has no mipmap named ic_launcher.
   */
  public static int getIconId()
  {
    String packageName = mActivity.getPackageName();
    return mActivity.getResources().getIdentifier("ic_launcher", "mipmap", packageName);
  }

  /**
   * Returns an empty string when no activity is stored or the label lookup throws.
   */
  public static String getAppName()
  {
    String appName = "";
    try 
    {
      if (null != mActivity) 
      {
        PackageManager packageManager = mActivity.getPackageManager();
        appName = String.valueOf(packageManager.getApplicationLabel(mActivity.getApplicationInfo()));
      }
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    return appName;
  }

  /**
   * Ids start at 1: with no stored counter, the first call uses 0 + 1. commit writes
   * synchronously, so the new counter is saved before the alarm is set, and the id stays used even
   * if setAlarmTimer throws.
   */
  public static void addNotify(String content)
  {
    try
    {
      JSONObject newObj = new JSONObject(content);
      SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
      int maxAlarmId = sharedPreferences.getInt("KEY_MAX_ALARM_ID", 0);
      int curAlarmId = maxAlarmId + 1;
      newObj.put("alarmId", curAlarmId);
      sharedPreferences.edit().putInt("KEY_MAX_ALARM_ID", curAlarmId).commit();
      AlarmTimerUtil.setAlarmTimer(mActivity, newObj);
    }
    catch (Exception e) 
    {
      Log.e("GameLog", "添加通知失败", e);
    }
  }

  /**
   * Alarm ids are cancelled as a contiguous range from 1 up to the stored maximum, which matches
   * how addNotify hands them out. For example, a counter of 3 cancels alarms 1, 2 and 3. Removing
   * the key makes the next addNotify start again at 1.
   */
  public static void clearAllNotify()
  {
    try
    {
      NotificationManager notificationManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
      SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE);
      int maxAlarmId = sharedPreferences.getInt("KEY_MAX_ALARM_ID", 0);
      sharedPreferences.edit().remove("KEY_MAX_ALARM_ID").commit();
      for(int idx=1; idx <= maxAlarmId; ++idx)
      {
        AlarmTimerUtil.cancelAlarmTimer(mActivity, idx);
      }
    }
    catch (Exception e) 
    {
      Log.e("GameLog", "取消通知失败", e);
    }
  }
}
