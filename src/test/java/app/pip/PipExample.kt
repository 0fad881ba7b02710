// The start: launches MainActivity under Robolectric and plays the Dart side over the stand-in engine's
// messenger, printing each reply and each call that reached Dart. Run it as the README says.
package app.pip

import android.app.RemoteAction
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipExample {
    @Test
    fun run() {
        // setup() runs onCreate, so the engine already exists and PipPlugin is added and attached
        // to this activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without this system feature isAvailable replies false.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val engine = activity.flutterEngine!!
        val dart = engine.dartExecutor
        // single() throws unless exactly one channel handler is registered, which here is the
        // plugin's.
        val channel = dart.handlers.keys.single()
        println("isAvailable -> " + dart.send(channel, MethodCall("isAvailable", null)))
        println("enterPipMode 1280x720 -> " + dart.send(channel, MethodCall("enterPipMode", mapOf("width" to 1280, "height" to 720))))
        val plugin = engine.plugins.get(PipPlugin::class.java) as PipPlugin
        fun press(button: RemoteAction) {
            println("press " + button.title)
            // Fires the button's broadcast, then idles the main looper so the receiver runs before
            // the next line prints.
            button.actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // stopActions[0] is Stop and swaps the shown set to the start buttons, whose first is
        // Start; stopActions[1] is Clean.
        press(plugin.stopActions!![0])
        press(plugin.startActions!![0])
        press(plugin.stopActions!![1])
        // Expected order is onActionStop, onActionStart, onActionClean, one per press.
        println("calls that reached Dart: " + dart.toDart.map { it.method })
    }
}
