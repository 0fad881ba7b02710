package app.pip

import android.app.Activity
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.Process
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers.setStaticField

/** Keeps the PiP params last given: Robolectric drops them. */
@Implements(Activity::class)
class ShadowPipActivity : ShadowActivity() {
    /**
     * Null until PiP is entered or params are set; shownTitles throws on it before then.
     */
    var params: PictureInPictureParams? = null

    /**
     * Calls through so the base shadow still handles entering PiP, which the
     * isInPictureInPictureMode checks read.
     */
    @Implementation
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        this.params = params
        return super.enterPictureInPictureMode(params)
    }

    /**
     * Records without calling through, so later updates of the shown buttons stay readable through
     * params.
     */
    @Implementation
    protected fun setPictureInPictureParams(params: PictureInPictureParams) {
        this.params = params
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPipActivity::class])
class PipPluginTest {
    /**
     * Field initializers run in order, so the engine exists before the fields below read it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor
    private val channel = dart.handlers.keys.single()
    private val plugin = activity.flutterEngine!!.plugins.get(PipPlugin::class.java) as PipPlugin

    /**
     * Returns the reply's text, such as "success: true", "error: ...", "notImplemented", or "no
     * reply" when the handler never answered.
     */
    private fun call(method: String, arguments: Any? = null) = dart.send(channel, MethodCall(method, arguments)).toString()

    private fun enterPip() = call("enterPipMode", mapOf("width" to 1280, "height" to 720))

    private fun givePipFeature() = shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)

    private fun shownTitles() = Shadow.extract<ShadowPipActivity>(activity).params!!.actions.map { it.title.toString() }

    private fun press(button: RemoteAction) {
        button.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startAttachesChannelAndReceiver() {
        // Robolectric reports no PiP feature by default, so the answer is false.
        assertEquals("success: false", call("isAvailable"))
        // Exactly one ActionReceiver is registered, and its filter must cover every button's
        // action and the close-system-dialogs action.
        val filter = shadowOf(activity.application).registeredReceivers.single { it.broadcastReceiver is ActionReceiver }.intentFilter
        for (button in plugin.buildStopActions()!! + plugin.buildStartActions()!!) {
            assertTrue(filter.hasAction(shadowOf(button.actionIntent).savedIntent.action))
        }
        assertTrue(filter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        // stopActions[1] is the Clean button.
        val clean = shadowOf(plugin.stopActions!![1].actionIntent).savedIntent
        // Destroying the first activity detaches its plugin, so only the plugin of the next
        // activity can react below.
        controller.pause().stop().destroy()
        val sdk = Build.VERSION.SDK_INT
        // The next activity is built as if on API 32; finally restores the real level even if
        // setup throws.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        val next = try { Robolectric.buildActivity(MainActivity::class.java).setup().get() } finally { setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "other" })
        // The same Clean intent is sent once from another package's context and once from the app
        // itself.
        for (sender in listOf(activity.createPackageContext("other", 0), next)) sender.sendBroadcast(clean)
        shadowOf(Looper.getMainLooper()).idle()
        // Of those two broadcasts exactly one must reach Dart.
        assertEquals(1, next.flutterEngine!!.dartExecutor.toDart.size)
    }

    @Test
    fun isAvailableNeedsFeatureAndAppOp() {
        assertEquals("success: false", call("isAvailable"))
        givePipFeature()
        assertEquals("success: true", call("isAvailable"))
        // Setting the PiP app op to ignored makes isAvailable false even with the feature present.
        shadowOf(activity.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("success: false", call("isAvailable"))
    }

    @Test
    fun enterPipModeShowsStopSetAndNeedsWidthAndHeight() {
        // A missing height or width gives an error reply and leaves the activity out of PiP.
        assertTrue(call("enterPipMode", mapOf("height" to 720)).startsWith("error"))
        assertTrue(call("enterPipMode", mapOf("width" to 1280)).startsWith("error"))
        assertFalse(activity.isInPictureInPictureMode)
        assertEquals("success: null", enterPip())
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(listOf("Stop", "Clean"), shownTitles())
        // After a configuration-change detach and reattach, enterPipMode must act on the new
        // activity.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(next))
        enterPip()
        assertTrue(next.isInPictureInPictureMode)
    }

    @Test
    fun otherMethodIsNotImplemented() {
        // Any method the plugin does not know replies notImplemented.
        assertEquals("notImplemented", call("startCapture"))
    }

    @Test
    fun buttonsTellDartAndSwapSets() {
        enterPip()
        // Stop and Start each swap the shown set, Clean does not, and every press sends exactly
        // one call to Dart.
        press(plugin.stopActions!![0])
        assertEquals(listOf("Start", "Clean"), shownTitles())
        press(plugin.startActions!![0])
        assertEquals(listOf("Stop", "Clean"), shownTitles())
        press(plugin.stopActions!![1])
        assertEquals(listOf("onActionStop", "onActionStart", "onActionClean"), dart.toDart.map { it.method })
    }

    @Test
    fun homeOrRecentsEntersPipWhereSupported() {
        // The close-system-dialogs broadcast, sent on home or recents, enters PiP only once the
        // feature is present.
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isInPictureInPictureMode)
        givePipFeature()
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun destroyDetachesPlugin() {
        // Built before destroy, since the plugin's button lists are not read after it detaches.
        val clean = plugin.buildStopActions()!![1]
        controller.pause().stop().destroy()
        // After destroy the channel has no handler, so the messenger itself answers
        // notImplemented.
        assertEquals("notImplemented", call("isAvailable"))
        press(clean)
        assertTrue(dart.toDart.isEmpty())
    }
}
