// Stand-in for the Flutter engine (no registry serves io.flutter): its messenger and its plugins.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's engine, ties each added plugin to this activity.
 */
class FlutterEngine(activity: Activity) {
    val dartExecutor = BinaryMessenger()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, dartExecutor), ActivityPluginBinding(activity))

    fun destroy() = plugins.removeAll()
}
