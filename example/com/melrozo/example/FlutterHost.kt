package com.melrozo.example

import android.app.Activity
import android.app.Service
import android.os.Looper
import com.melrozo.truly_narcolepsy.TrulyNarcolepsyPlugin
import com.melrozo.truly_ringtones.TrulyRingtonesPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does the Flutter engine's part and Android's, under Robolectric: attaches both plugins to the
 * application context and an activity, sends calls as the Dart side would, and runs the
 * services they start.
 */
class FlutterHost(val activity: Activity) {
    val app = activity.application
    val messenger = BinaryMessenger()
    val binding = ActivityPluginBinding(activity)
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    init {
        val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
        TrulyNarcolepsyPlugin().apply { onAttachedToEngine(engine); onAttachedToActivity(binding) }
        TrulyRingtonesPlugin().apply { onAttachedToEngine(engine); onAttachedToActivity(binding) }
    }

    /** What a call was answered, as Dart would see it. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { answered = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; value = errorCode }
        override fun notImplemented() { answered = true; notImplemented = true }
    }

    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        messenger.send(channel, MethodCall(method, arguments), reply)
        settle()
        return reply
    }

    fun narcolepsy(method: String, vararg arguments: Pair<String, Any?>) =
        send("melrozo/narcolepsy", method, mapOf(*arguments))

    fun ringtones(method: String, vararg arguments: Pair<String, Any?>) =
        send("melrozo/ringtones", method, mapOf(*arguments))

    /** Runs what is due on the main thread, then starts and stops services as Android would. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, 1)
            else services[name] = Robolectric.buildService(
                Class.forName(name).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) { services.remove(name); controller.destroy() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
