/*
 * Reads the install time and the Firebase token from LauncherPrefs, falling back to the given time
 * or an empty string when they are unset.
 */
package app.sdk

object InstallInfo {
    fun getInstallTime(time:Long):Long{
        return LauncherPrefs.prefs?.getLong("install_time",time) ?: time
    }


    fun getFirebaseToken():String{
        return LauncherPrefs.prefs?.getString("firebaseToken","") ?: ""
    }
    fun saveFirebaseToken(string: String){
        LauncherPrefs.putString("firebaseToken",string)
    }
}
