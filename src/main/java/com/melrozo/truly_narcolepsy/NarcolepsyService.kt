/*
 * A foreground service that runs a clock from the moment the phone is unlocked and asks whether
 * you are awake when that clock runs out. Screen broadcasts drive it: an unlock starts the clock
 * through restartClock, and screen off clears every clock. schedule picks the nearer of two
 * deadlines, time since unlock or time since the last tap seen by TapWatch, and posts one runnable
 * on the main looper. A "passed" outcome restarts the clock, and any other outcome is only
 * recorded. The companion exposes the live instance and wall-clock copies of the deadlines for
 * display.
 */
package com.melrozo.truly_narcolepsy

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melrozo.truly_overlay.TapWatch

/**
 * The waiting watch. A foreground service that shows a note while it runs,
 * listens for the screen turning on and off, and asks whether you are awake
 * when a clock runs out.
 */
class NarcolepsyService : Service() {

    /**
     * all posting and cancelling happens on the main looper, so the clock fields are only touched
     * from one thread here
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * one shared Runnable, so removeCallbacks(due) cancels whatever check is pending before a new
     * one is posted
     */
    private val due = Runnable { checkNow() }

    /**
     * elapsedRealtime when the clock started, which keeps counting through deep sleep; 0 means no
     * clock is running
     */
    private var unlockedAt = 0L

    /**
     * user present means the keyguard was dismissed, and screen off ends the clock outright
     */
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                Intent.ACTION_USER_PRESENT -> {
                    // unlocking silences any alarm
                    NarcolepsyAlarm.stop()
                    unlocked()
                }
                // screen on only counts as an unlock when no keyguard is up; otherwise the later
                // user present broadcast starts the clock
                Intent.ACTION_SCREEN_ON -> if (!keyguardLocked()) unlocked()
                Intent.ACTION_SCREEN_OFF -> locked()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // set before anything else so the companion's touchesSeen can reach this service's touch
        // watcher
        instance = this
        channels()

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // exported, since the screen broadcasts come from the system and not from this app
        ContextCompat.registerReceiver(this, screen, filter,
            ContextCompat.RECEIVER_EXPORTED)

        // started while the screen is already on and the phone is already
        // open, so start the clock now rather than waiting for the next
        // unlock
        if (screenOn() && !keyguardLocked()) unlocked()
    }

    /**
     * startForegroundService expects startForeground soon after, so the note is posted first; if
     * that fails, or watching is off, the service stops itself
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!foreground()) { stopSelf(); return START_NOT_STICKY }
        if (!NarcolepsySettings.watching(this)) {
            stopSelf(); return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // unregistering a receiver that is not registered throws, which is ignored here
        try { unregisterReceiver(screen) } catch (_: Exception) {}
        main.removeCallbacks(due)
        watchTouches(false)
        // clearing the wall copies means readers of the companion see no running clock once the
        // service is gone
        unlockedAt = 0L
        unlockedSinceWall = 0L
        checkDueWall = 0L
        activeSinceWall = 0L
        idleDueWall = 0L
        // only cleared if it still points here, so a newer instance created in the meantime is
        // kept
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun unlocked() {
        // already waiting: leave the existing clock alone
        if (unlockedAt != 0L) return
        restartClock()
    }

    /**
     * drops both clocks and the touch watcher and zeroes the wall copies, so the next unlock
     * starts fresh
     */
    private fun locked() {
        main.removeCallbacks(due)
        watchTouches(false)
        unlockedAt = 0L
        unlockedSinceWall = 0L
        checkDueWall = 0L
        activeSinceWall = 0L
        idleDueWall = 0L
        // let the check know the screen went off
        NarcolepsyCheck.screenWentOff()
    }

    /** start or push the clock from now */
    fun restartClock() {
        // the idle clock is reset to the same moment, so a fresh wait counts taps from the unlock
        // too
        unlockedAt = SystemClock.elapsedRealtime()
        unlockedSinceWall = System.currentTimeMillis()
        activeAt = unlockedAt
        activeSinceWall = unlockedSinceWall
        schedule()
    }

    /**
     * Work out which clock is due next: so many minutes since unlocking, or
     * so many minutes since the last tap. Either, both, or off.
     */
    fun schedule() {
        // cancel first so there is never more than one pending check
        main.removeCallbacks(due)
        if (unlockedAt == 0L) {
            // no clock: clear what the display shows and stop listening for taps
            checkDueWall = 0L; idleDueWall = 0L; watchTouches(false); return
        }
        val now = SystemClock.elapsedRealtime()

        var nextIn: Long = Long.MAX_VALUE

        if (NarcolepsySettings.timeOn(this)) {
            val wait = NarcolepsySettings.waitMillis(this)
            // e.g. a 20 minute wait (1,200,000 ms) with 5 minutes (300,000 ms) already gone leaves
            // 900,000 ms; a wait already overdue gives 0, so the check runs at once
            nextIn = (wait - (now - unlockedAt)).coerceAtLeast(0L)
        }

        val idle = NarcolepsySettings.idleMinutes(this)
        if (idle > 0f) {
            watchTouches(true)
            // e.g. 2.5 idle minutes gives 150,000 ms, and a last tap 60,000 ms ago leaves 90,000
            // ms
            val idleWait = (idle * 60_000).toLong() - (now - activeAt)
            val due = idleWait.coerceAtLeast(0L)
            idleDueWall = System.currentTimeMillis() + due
            // the earlier of the two deadlines wins
            nextIn = minOf(nextIn, due)
        } else {
            watchTouches(false)
            idleDueWall = 0L
            activeSinceWall = 0L
        }

        // still MAX_VALUE only when the time clock is off and idle is 0
        if (nextIn == Long.MAX_VALUE) {
            // both off: nothing to wait for
            checkDueWall = 0L
            // the note is still refreshed so its text matches the settings
            foreground(); return
        }
        // the wall time the posted check should run, for display
        checkDueWall = System.currentTimeMillis() + nextIn
        main.postDelayed(due, nextIn)
        foreground()
    }

    /**
     * runs on the main thread when the due runnable fires
     */
    private fun checkNow() {
        checkDueWall = 0L
        // already asking
        if (NarcolepsyCheck.showing) {
            // e.g. 30 check seconds gives 35,000 ms, so the retry comes after the open check has
            // had time to finish
            val defer = (NarcolepsySettings.checkSeconds(this) + 5) * 1000L
            checkDueWall = System.currentTimeMillis() + defer
            main.postDelayed(due, defer)
            return
        }
        // without overlay permission the miss is recorded, an alert is posted, and a full new wait
        // starts before trying again
        if (!Settings.canDrawOverlays(this)) {
            NarcolepsySettings.recordCheck(this, "noOverlay")
            alert("The check could not appear",
                  "Truly Awake needs \"Display over other apps\" to show the dot. Tap to fix it.")
            restartClock()
            return
        }
        // a check that could not be shown starts the next wait right away
        if (!NarcolepsyCheck.show(this, false,
                NarcolepsySettings.blackOnMiss(this)) { outcome ->
                checked(outcome)
            }) {
            // show returning false means no check is open, so the next wait begins; when it opens,
            // its outcome arrives later through checked
            restartClock()
        }
    }

    /** record the outcome; a pass starts the next wait */
    private fun checked(outcome: String) {
        // every outcome is recorded, but only "passed" starts a new wait from here
        NarcolepsySettings.recordCheck(this, outcome)
        if (outcome == "passed") restartClock()
    }

    private fun screenOn(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager ?: return false
        // interactive means the screen is on
        return pm.isInteractive
    }

    private fun keyguardLocked(): Boolean {
        val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager ?: return false
        return km.isKeyguardLocked
    }

    private fun channels() {
        // channels only exist from Android O; on older versions the channel ids are ignored
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(WATCH_CHANNEL, "Waiting",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while Truly Awake is waiting to check you are awake."
                setShowBadge(false)
            })
        nm.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL, "Checks",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "When a check could not appear."
            })
    }

    private fun openApp(): PendingIntent? {
        // without a launch intent the notes have no tap action
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // request code 0 with update current, so both notes share the same PendingIntent
        return PendingIntent.getActivity(this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * builds the note text from the settings and calls startForeground again, replacing the note
     * under the same id; returns false if the system refuses
     */
    private fun foreground(): Boolean {
        // name the clocks that are actually running
        val timeWord = NarcolepsySettings.minuteWords(NarcolepsySettings.minutes(this))
        val idle = NarcolepsySettings.idleMinutes(this)
        val timeOn = NarcolepsySettings.timeOn(this)
        val idleWord = NarcolepsySettings.minuteWords(idle) + " without a tap"

        val line = when {
            timeOn && idle > 0f ->
                "You'll be asked if you're awake after $timeWord of using your " +
                "phone, or $idleWord. Tap to change."
            timeOn -> "You'll be asked if you're awake after $timeWord of using " +
                "your phone. Tap to change."
            idle > 0f -> "You'll be asked if you're awake after $idleWord. " +
                "Tap to change."
            else -> "Tap to choose when you'll be asked if you're awake."
        }

        val note = NotificationCompat.Builder(this, WATCH_CHANNEL)
            .setSmallIcon(R.drawable.truly_narcolepsy_note)
            .setContentTitle("Truly Awake is waiting")
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(line))
            .setContentIntent(openApp())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // from Android 14 a foreground service type has to be given with the note
                startForeground(WATCH_NOTE, note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(WATCH_NOTE, note)
            }
            return true
        } catch (e: Exception) {
            // onStartCommand stops the service when this returns false
            Log.w(NarcolepsySettings.TAG, "startForeground: $e")
            return false
        }
    }

    private fun alert(title: String, words: String) {
        val n = NotificationCompat.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.truly_narcolepsy_note)
            .setContentTitle(title)
            .setContentText(words)
            .setStyle(NotificationCompat.BigTextStyle().bigText(words))
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .build()
        try {
            // a SecurityException from notify is dropped, so the alert is simply not shown
            NotificationManagerCompat.from(this).notify(ALERT_NOTE, n)
        } catch (_: SecurityException) {
        }
    }

    /**
     * nothing binds to this service
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val WATCH_CHANNEL = "truly_narcolepsy_watch"
        private const val ALERT_CHANNEL = "truly_narcolepsy_alerts"
        /**
         * separate ids, so an alert never replaces the ongoing note
         */
        private const val WATCH_NOTE = 7301
        private const val ALERT_NOTE = 7302

        /**
         * volatile because it is read from outside the service; set only inside this class
         */
        @Volatile var instance: NarcolepsyService? = null
            private set

        // wall-clock copies of the clocks, for display
        @Volatile var unlockedSinceWall = 0L
            private set
        @Volatile var checkDueWall = 0L
            private set
        @Volatile var activeSinceWall = 0L
            private set
        @Volatile var idleDueWall = 0L
            private set

        /**
         * 0 when no service is running or no touch watcher is active
         */
        val touchesSeen: Long get() = instance?.touches?.seen ?: 0L

        fun start(context: Context): Boolean {
            return try {
                // false when the system refuses the start; the exception is logged
                ContextCompat.startForegroundService(
                    context, Intent(context, NarcolepsyService::class.java))
                true
            } catch (e: Exception) {
                Log.w(NarcolepsySettings.TAG, "start watch: $e")
                false
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NarcolepsyService::class.java))
        }
    }

    // the service instance carries the touch watcher
    private var activeAt = 0L
    private var touches: TapWatch? = null

    /**
     * the same test schedule uses to decide whether taps matter
     */
    private fun idleOn(): Boolean = NarcolepsySettings.idleMinutes(this) > 0f

    /** called on each tap seen: pushes the idle clock on from now */
    private fun active() {
        // taps while no clock is running are ignored
        if (unlockedAt == 0L) return
        activeAt = SystemClock.elapsedRealtime()
        activeSinceWall = System.currentTimeMillis()
        // only the idle deadline moves on, since unlockedAt is left as it was
        schedule()
    }

    private fun watchTouches(on: Boolean) {
        if (on) {
            // the watcher is built only once and reports each tap to active()
            if (touches == null) touches = TapWatch(this) { active() }
            touches?.start()
        } else {
            touches?.stop()
            // dropped so the next time touches are watched a new watcher is made
            touches = null
        }
    }
}
