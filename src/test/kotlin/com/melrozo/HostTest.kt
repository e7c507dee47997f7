package com.melrozo

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.melrozo.example.FlutterHost
import com.melrozo.truly_narcolepsy.NarcolepsyAlarm
import com.melrozo.truly_narcolepsy.NarcolepsyCheck
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The plugins attached through the Flutter stand-in, with the overlay permission granted. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortWritingAudioTrack::class])
abstract class HostTest {
    lateinit var host: FlutterHost

    @Before fun attach() {
        ShadowSettings.setCanDrawOverlays(true)
        host = FlutterHost(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /** The objects outlive a test in Robolectric's sandbox, so what a test left going ends here. */
    @After fun detach() {
        NarcolepsyCheck.screenWentOff()
        NarcolepsyAlarm.stop()
        host.narcolepsy("setWatching", "on" to false)
    }

    fun status(key: String) = (host.narcolepsy("status").value as Map<*, *>)[key]

    fun advance(seconds: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))
        host.settle()
    }

    fun broadcast(action: String) {
        host.app.sendBroadcast(Intent(action))
        host.settle()
    }

    /** The overlay windows other than the activity's own. */
    fun overlays(): List<View> {
        val wm = host.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return (shadowOf(wm) as ShadowWindowManagerImpl).views.filter { it !== host.activity.window.decorView }
    }

    /** The check's window: the full-screen overlay with the dot or the shapes in it. */
    fun checkWindow() = overlays().single { it is ViewGroup } as ViewGroup

    fun touch(window: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        host.settle()
    }

    /** Taps the middle of a view in its window. */
    fun tap(view: View) {
        val window = view.rootView
        touch(window, MotionEvent.ACTION_DOWN, view.x + view.width / 2f, view.y + view.height / 2f)
        touch(window, MotionEvent.ACTION_UP, view.x + view.width / 2f, view.y + view.height / 2f)
    }

    fun audio() = host.app.getSystemService(AudioManager::class.java)!!

    fun alarmVolume() = audio().getStreamVolume(AudioManager.STREAM_ALARM)

    fun vibrating() =
        shadowOf(host.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

    fun notes() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
}
