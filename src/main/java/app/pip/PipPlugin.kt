/*
 * Connects a Flutter method channel to Android picture-in-picture mode and turns taps on the PiP
 * window's buttons back into channel calls. Dart calls isAvailable or enterPipMode through
 * onMethodCall, and enterPip stores the aspect ratio and enters PiP showing the stop set of
 * actions. Each button sends a package-scoped broadcast, which the receiver registered in
 * onAttachedToEngine hands to onAction. onAction notifies Dart and swaps the window between the
 * start and stop sets. The channel and receiver are tied to the engine, while the activity binding
 * is replaced on each attach and read by every PiP call.
 */
package app.pip

import android.annotation.TargetApi
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Process
import android.util.Rational
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Serves as both the channel handler and the ActionListener given to ActionReceiver, so Dart calls
 * and button broadcasts are handled by one object.
 */
class PipPlugin : FlutterPlugin, MethodCallHandler, ActionListener, ActivityAware {
    lateinit var mChannel: MethodChannel
    lateinit var mBinding: ActivityPluginBinding
    /**
     * Created on engine attach and passed to unregisterReceiver on detach, so the same instance
     * must stay here between the two.
     */
    var receiver: ActionReceiver? = null

    /**
     * Built on first use and then reused for every params update, so the lists keep whatever
     * action limit was seen at the first build.
     */
    var startActions: List<RemoteAction>? = null
    var stopActions: List<RemoteAction>? = null
    /**
     * Set by enterPip and reused by onAction so that swapping buttons keeps the window shape;
     * onAction relies on enterPip having run first.
     */
    lateinit var mRational: Rational

    /**
     * Works as a two-state toggle: start shows pause plus clean, and stop shows play plus clean.
     * Clean only notifies Dart and leaves the buttons unchanged.
     */
    override fun onAction(action: String) {
        when(action) {
            ACTION_CAPTURE_START -> {
                // Dart is notified before the buttons change, so a tap on play reports
                // onActionStart and then shows pause and clean.
                mChannel.invokeMethod("onActionStart", null)
                mBinding.activity.setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(mRational)
                        .setActions(buildStopActions())
                        .build()
                )
            }
            ACTION_CAPTURE_STOP -> {
                mChannel.invokeMethod("onActionStop", null)
                mBinding.activity.setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(mRational)
                        .setActions(buildStartActions())
                        .build()
                )
            }
            ACTION_CAPTURE_CLEAN -> {
                mChannel.invokeMethod("onActionClean", null)
            }
            // This system broadcast is also in the filter and is handed to the activity rather
            // than to Dart.
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                (mBinding.activity as MainActivity).requestShowPca()
            }
        }
    }

    // PendingIntent flags; API 34+ additionally allows the implicit broadcast intent
    val pendingFlags by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun buildStartActions(): List<RemoteAction>? {
        // Example: with a limit of 3, play and clean are both added. With 1, only clean fits. With
        // 0, null is returned and passed on to setActions.
        val max = mBinding.activity.maxNumPictureInPictureActions
        if (startActions != null) {
            return startActions
        }
        if (max < 1) {
            return null
        }
        val start = mutableListOf<RemoteAction>()
        // Clean is the button kept when only one slot exists, so play is added only when there is
        // room for both.
        if (max >= 2) {
            start.add(
                RemoteAction(
                    Icon.createWithResource(mBinding.activity, R.drawable.ic_play_arrow_24),
                    mBinding.activity.getString(R.string.pip_start),
                    mBinding.activity.getString(R.string.pip_start),
                    PendingIntent.getBroadcast(
                        mBinding.activity,
                        0,
                        actionIntent(ACTION_CAPTURE_START),
                        pendingFlags
                    )
                )
            )
        }
        // Request code 0 is shared by every broadcast here, but the intents differ by action, so
        // each gets its own PendingIntent, and FLAG_UPDATE_CURRENT only refreshes the one with the
        // same action.
        start.add(
            RemoteAction(
                Icon.createWithResource(mBinding.activity, R.drawable.ic_delete_forever_24),
                mBinding.activity.getString(R.string.pip_clean),
                mBinding.activity.getString(R.string.pip_clean),
                PendingIntent.getBroadcast(
                    mBinding.activity,
                    0,
                    actionIntent(ACTION_CAPTURE_CLEAN),
                    pendingFlags
                )
            )
        )
        // Cached even when it holds only clean, so later calls return this same list whatever the
        // limit reads then.
        startActions = start
        return start
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun buildStopActions(): List<RemoteAction>? {
        if (stopActions != null) {
            return stopActions
        }
        val max = mBinding.activity.maxNumPictureInPictureActions
        if (max < 1) {
            return null
        }
        val stop = mutableListOf<RemoteAction>()
        if (max >= 2) {
            stop.add(
                RemoteAction(
                    Icon.createWithResource(mBinding.activity, R.drawable.ic_pause_fill_24),
                    mBinding.activity.getString(R.string.pip_stop),
                    mBinding.activity.getString(R.string.pip_stop),
                    PendingIntent.getBroadcast(
                        mBinding.activity,
                        0,
                        actionIntent(ACTION_CAPTURE_STOP),
                        pendingFlags
                    )
                )
            )
        }
        stop.add(
            RemoteAction(
                Icon.createWithResource(mBinding.activity, R.drawable.ic_delete_forever_24),
                mBinding.activity.getString(R.string.pip_clean),
                mBinding.activity.getString(R.string.pip_clean),
                PendingIntent.getBroadcast(
                    mBinding.activity,
                    0,
                    actionIntent(ACTION_CAPTURE_CLEAN),
                    pendingFlags
                )
            )
        )
        stopActions = stop
        return stop
    }

    private fun actionIntent(action: String): Intent {
        // The package is set so the broadcast reaches only this app. The receiver is registered as
        // not exported on API 33+, below that behind a signature permission.
        return Intent(action).setPackage(mBinding.activity.packageName)
    }

    fun enterPip(width: Int, height: Int) {
        // Stored before entering so that later onAction updates reuse the same ratio. An exception
        // thrown while entering is reported by onMethodCall as a channel error.
        mRational = Rational(width, height)
        mBinding.activity.enterPictureInPictureMode(
            PictureInPictureParams.Builder()
                .setAspectRatio(mRational)
                .setActions(buildStopActions())
                .build()
        )
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side.
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "reqable_pip")
        mChannel.setMethodCallHandler(this)
        receiver = ActionReceiver(this)
        // Holds the three capture actions and the close-system-dialogs broadcast, and all four are
        // routed to onAction.
        val filter = IntentFilter()
        filter.addAction(ACTION_CAPTURE_START)
        filter.addAction(ACTION_CAPTURE_STOP)
        filter.addAction(ACTION_CAPTURE_CLEAN)
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // Registering on the application context ties the receiver to the engine rather than to an
        // activity, so it survives activity recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flutterPluginBinding.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            flutterPluginBinding.applicationContext.registerReceiver(receiver, filter, "${flutterPluginBinding.applicationContext.packageName}.PIP_ACTIONS", null)
        }
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Undoes both registrations made in onAttachedToEngine.
        mChannel.setMethodCallHandler(null)
        flutterPluginBinding.applicationContext.unregisterReceiver(receiver)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Replaced on every attach. All PiP calls read the activity through this binding, so they
        // need an activity to have been attached.
        mBinding = binding
    }

    /**
     * The previous binding is kept, not cleared, when the activity detaches.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        mBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "isAvailable" -> {
                // Returns the static check run against the current activity.
                result.success(isPipSupported(mBinding.activity))
            }
            "enterPipMode" -> {
                // Arguments arrive as any Number and are truncated to Int. A missing one throws
                // here, before the try, so it is not reported through result.error.
                val width = call.argument<Number>("width")!!.toInt()
                val height = call.argument<Number>("height")!!.toInt()
                // A failure inside enterPip is returned as an error with the exception message,
                // and the early return keeps success from also being sent.
                try {
                    enterPip(width, height)
                } catch (e: Exception) {
                    result.error("enterPipMode", e.message, null)
                    return
                }
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    companion object {
        private const val ACTION_CAPTURE_START = "com.reqable.androie.ACTION_CAPTURE_START"
        private const val ACTION_CAPTURE_STOP = "com.reqable.androie.ACTION_CAPTURE_STOP"
        private const val ACTION_CAPTURE_CLEAN = "com.reqable.androie.ACTION_CAPTURE_CLEAN"

        /**
         * Runs three checks in order: API 26 or newer, then the device feature, then the per-app
         * op. It is true only when the op mode is allowed, so a user who turned PiP off for the
         * app gets false.
         */
        fun isPipSupported(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false
            }
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                return false
            }
            val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // checkOpNoThrow returns a mode instead of throwing, and any mode other than allowed,
            // such as ignored or default, counts as unsupported.
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
        }
    }
}
