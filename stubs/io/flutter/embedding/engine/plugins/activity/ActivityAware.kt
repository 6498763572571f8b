// Stand-in for the Flutter embedding, which is not served here: only the members the plugin uses.
package io.flutter.embedding.engine.plugins.activity

/**
 * Empty here; Flutter's ActivityPluginBinding provides getActivity() and listeners.
 */
interface ActivityPluginBinding

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
