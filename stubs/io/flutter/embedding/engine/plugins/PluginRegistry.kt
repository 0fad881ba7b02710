// Stand-in for the Flutter engine's plugin registry (no registry serves io.flutter).
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding, private val activityBinding: ActivityPluginBinding) {
    private val plugins = mutableMapOf<Class<out FlutterPlugin>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        // A second plugin of one class replaces the first undetached; Flutter's registry ignores
        // the duplicate.
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        if (plugin is ActivityAware) plugin.onAttachedToActivity(activityBinding)
    }

    fun get(type: Class<out FlutterPlugin>) = plugins[type]

    fun removeAll() {
        for (plugin in plugins.values) {
            if (plugin is ActivityAware) plugin.onDetachedFromActivity()
            plugin.onDetachedFromEngine(binding)
        }
        plugins.clear()
    }
}
