package com.melrozo.example

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: attaches both plugins as the Flutter engine would, sends a few calls as the Dart
 * side would, and prints what comes back. Run with `mvn -B -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val host = FlutterHost(Robolectric.buildActivity(Activity::class.java).setup().get())
        fun show(call: String, reply: FlutterHost.Reply) =
            println("$call -> " + if (reply.notImplemented) "not implemented" else reply.value)

        show("status", host.narcolepsy("status"))
        show("setMinutes 90", host.narcolepsy("setMinutes", "minutes" to 90))
        show("setIdleMinutes 2.5", host.narcolepsy("setIdleMinutes", "minutes" to 2.5))
        show("setWatching on", host.narcolepsy("setWatching", "on" to true))
        val note = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        println("note: " + note.extras.getString("android.title") + ": " + note.extras.getString("android.text"))
        show("tryCheck", host.narcolepsy("tryCheck", "black" to false))

        val pick = host.ringtones("pick", "ringtone" to true)
        val picker = shadowOf(host.activity).nextStartedActivityForResult
        println("pick opened " + picker.intent.action)
        host.binding.onActivityResult(picker.requestCode, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_RINGTONE_URI))
        show("pick", pick)
        show("unknown", host.ringtones("unknown"))
        show("setWatching off", host.narcolepsy("setWatching", "on" to false))
        show("status", host.narcolepsy("status"))
    }
}
