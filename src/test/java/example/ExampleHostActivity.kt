/*
 * Registers a LayaSdk callback, then binds this activity to the SDK and starts billing and the
 * notch and notification helpers. Each callback's args are URL-decoded, parsed as a JSON object,
 * printed and added to the shared received list, which ExampleHostRun reads. A permission result
 * with request code 9999 runs CocosPrefs.callback once and then clears it.
 */
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.sdk.CocosPrefs
import com.bravinex.LayaCallback
import com.bravinex.LayaSdk
import com.bravinex.initBilling
import org.cocos2dx.javascript.NotchHelper
import org.cocos2dx.javascript.NotificationUtil
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game's part, and no more: the activity that hands itself to the SDK, prints every callback
 * and forwards the notification-permission answer.
 */
class ExampleHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LayaSdk.addCallback(object : LayaCallback {
            override fun callback(method: String, args: String) {
                // Decoding happens before parsing, and JSONObject throws if the decoded text is
                // not a JSON object, so a callback carrying anything else fails here.
                val json = JSONObject(URLDecoder.decode(args, "UTF-8"))
                println("<- $method $json")
                received += method to json
            }
        })
        LayaSdk.bindLayaActivity(this)
        initBilling(this)
        NotchHelper.onCreate(this)
        NotificationUtil.onCreate(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9999) {
            // The callback is cleared after it runs, so a later 9999 result does not run it a
            // second time.
            CocosPrefs.callback?.run()
            CocosPrefs.callback = null
        }
    }

    companion object {
        /** Every callback the game received, in order. */
        val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    }
}
