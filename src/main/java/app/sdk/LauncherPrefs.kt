/*
 * Provides static-callable wrappers over the private "launcher" SharedPreferences. The preferences
 * are opened lazily from LayaApp.app on first use, so that must already be set. Getters return 0
 * for missing keys, and setters write asynchronously with apply().
 */
package app.sdk

import android.content.Context
import android.content.SharedPreferences
import com.bravinex.LayaApp

object LauncherPrefs {
    val prefs by lazy { openLauncherPrefs() }
    @JvmStatic
    fun getFloat(key:String):Float{
        return prefs?.getFloat(key,0f) ?:0f
    }
    @JvmStatic
    fun getInt(key:String):Int{
        return prefs?.getInt(key,0) ?:0
    }

    @JvmStatic
    fun putInt(int: Int,key: String){
        prefs!!.edit().putInt(key,int).apply()
    }
    @JvmStatic
    fun putInstallTime(time:Long){
        // Writes the same "install_time" key that InstallInfo.getInstallTime reads back.
        prefs!!.edit().putLong("install_time",time).apply()
    }
    @JvmStatic
    fun putFloat(key:String,float: Float){
        prefs!!.edit().putFloat(key,float).apply()
    }
    @JvmStatic
    fun putString(key:String,string: String){
        prefs!!.edit().putString(key,string).apply()
    }
    fun openLauncherPrefs(): SharedPreferences? =
        LayaApp.app!!.getSharedPreferences("launcher", Context.MODE_PRIVATE)
}
