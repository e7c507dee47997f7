/*
 * Exposes a Flutter method channel that reads and writes narcolepsy settings through
 * NarcolepsySettings, starts and stops NarcolepsyService, manages saved profiles, and shows
 * on-screen checks. Each incoming call is routed by its method name. Most setters write a value
 * and then reply with the value read back from NarcolepsySettings, so Dart sees what the store
 * holds rather than what it sent. Handlers that change timing also ask the running service, if one
 * exists, to reschedule. The application context captured at engine attach is the state every
 * handler depends on.
 */
package com.melrozo.truly_narcolepsy

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_BUZZ_AFTER
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_CHECK_SECONDS
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_DING_AFTER
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_DRAGS
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_IDLE_MINUTES
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_MINUTES
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_SPEED
import com.melrozo.truly_narcolepsy.NarcolepsySettings.DEFAULT_TAPS
import com.melrozo.truly_narcolepsy.NarcolepsySettings.STYLE_DOT

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter ↔ native bridge for the narcolepsy settings, profiles and checks.
 * Keeps track of the foreground activity while one is attached.
 */
class TrulyNarcolepsyPlugin : FlutterPlugin, ActivityAware {

    /**
     * Follows the activity lifecycle callbacks below and is null between a config-change detach
     * and the matching reattach.
     */
    private var activity: Activity? = null
    /**
     * Kept so onDetachedFromEngine can remove the handler from the same channel it was installed
     * on.
     */
    private var channel: MethodChannel? = null
    /**
     * Application-scoped context from the engine binding; after onDetachedFromEngine it is null,
     * and the handler then answers any call with null instead of acting.
     */
    private var app: Context? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        app = engine.applicationContext
        val ch = MethodChannel(engine.binaryMessenger, CHANNEL)
        channel = ch

        // The context is re-checked on every call, not captured once, because engine detach clears
        // it while the handler may still be reached.
        ch.setMethodCallHandler { call, result ->
            val ctx = app ?: run { result.success(null); return@setMethodCallHandler }
            when (call.method) {

                "status" -> result.success(status(ctx))

                "setWatching" -> {
                    // A missing or null "on" counts as false, so a call without the argument turns
                    // watching off.
                    val on = call.argument<Boolean>("on") == true
                    // The flag is stored before the service is touched, so status() reports the
                    // requested state whatever start returns.
                    NarcolepsySettings.setWatching(ctx, on)
                    // Starting replies with whatever NarcolepsyService.start returns, while
                    // stopping always replies true.
                    if (on) result.success(NarcolepsyService.start(ctx))
                    else { NarcolepsyService.stop(ctx); result.success(true) }
                }

                "setMinutes" ->
                    NarcolepsySettings.setMinutes(ctx, call.argument<Number>("minutes")?.toFloat() ?: DEFAULT_MINUTES).also {
                        // instance is null when the service is not running, and then no reschedule
                        // happens; the reply reads minutes back, so sending the integer 7 stores
                        // 7f and returns 7.0.
                        NarcolepsyService.instance?.schedule() // apply the new wait now
                        result.success(NarcolepsySettings.minutes(ctx).toDouble())
                    }

                "setTaps" ->
                    NarcolepsySettings.setTaps(ctx, call.argument<Int>("taps") ?: DEFAULT_TAPS).also {
                        // When "taps" is missing, DEFAULT_TAPS is stored; the other integer
                        // setters below follow the same fallback-then-read-back pattern.
                        result.success(NarcolepsySettings.taps(ctx))
                    }

                "setSpeed" ->
                    NarcolepsySettings.setSpeed(ctx, call.argument<Int>("speed") ?: DEFAULT_SPEED).also {
                        result.success(NarcolepsySettings.speed(ctx))
                    }

                "setStyle" ->
                    NarcolepsySettings.setStyle(ctx, call.argument<String>("style") ?: STYLE_DOT).also {
                        result.success(NarcolepsySettings.style(ctx))
                    }

                "setBlackOnMiss" ->
                    NarcolepsySettings.setBlackOnMiss(ctx, call.argument<Boolean>("on") == true).also {
                        result.success(NarcolepsySettings.blackOnMiss(ctx))
                    }

                "setDrags" ->
                    NarcolepsySettings.setDrags(ctx, call.argument<Int>("drags") ?: DEFAULT_DRAGS).also {
                        result.success(NarcolepsySettings.drags(ctx))
                    }

                "setCheckSeconds" ->
                    NarcolepsySettings.setCheckSeconds(ctx, call.argument<Int>("seconds") ?: DEFAULT_CHECK_SECONDS).also {
                        result.success(NarcolepsySettings.checkSeconds(ctx))
                    }

                "setIdleMinutes" -> {
                    // The argument is read as Number so that both Dart ints and doubles are
                    // accepted, e.g. 3 becomes 3f and 2.5 stays 2.5f.
                    val m = call.argument<Number>("minutes")?.toFloat() ?: DEFAULT_IDLE_MINUTES
                    // A value of zero or less switches idle watching off instead of being stored,
                    // so the previously chosen minutes are kept; sending 0 replies with the old
                    // idleMinutesChosen value.
                    if (m <= 0f) NarcolepsySettings.setIdleOn(ctx, false)
                    else NarcolepsySettings.setIdleMinutes(ctx, m)
                    // The reschedule runs on both branches, since either branch changes what the
                    // service waits for.
                    NarcolepsyService.instance?.schedule()
                    result.success(NarcolepsySettings.idleMinutesChosen(ctx).toDouble())
                }

                "setIdleOn" -> {
                    // Missing "on" switches idle watching off; the running service is rescheduled
                    // so the change takes effect at once.
                    NarcolepsySettings.setIdleOn(ctx, call.argument<Boolean>("on") == true)
                    NarcolepsyService.instance?.schedule()
                    result.success(NarcolepsySettings.idleOn(ctx))
                }

                "setTimeOn" -> {
                    // Same pattern as idle: store, reschedule if running, and reply with the
                    // stored flag.
                    NarcolepsySettings.setTimeOn(ctx, call.argument<Boolean>("on") == true)
                    NarcolepsyService.instance?.schedule()
                    result.success(NarcolepsySettings.timeOn(ctx))
                }

                "setBuzzAfter" ->
                    NarcolepsySettings.setBuzzAfter(ctx, call.argument<Int>("seconds") ?: DEFAULT_BUZZ_AFTER).also {
                        result.success(NarcolepsySettings.buzzAfter(ctx))
                    }

                "setBuzzOn" ->
                    NarcolepsySettings.setBuzzOn(ctx, call.argument<Boolean>("on") == true).also {
                        result.success(NarcolepsySettings.buzzOn(ctx))
                    }

                "setDingAfter" ->
                    NarcolepsySettings.setDingAfter(ctx, call.argument<Int>("seconds") ?: DEFAULT_DING_AFTER).also {
                        result.success(NarcolepsySettings.dingAfter(ctx))
                    }

                "setDingOn" ->
                    NarcolepsySettings.setDingOn(ctx, call.argument<Boolean>("on") == true).also {
                        result.success(NarcolepsySettings.dingOn(ctx))
                    }

                "setTimesBound" ->
                    NarcolepsySettings.setTimesBound(ctx, call.argument<Boolean>("bound") == true).also {
                        result.success(NarcolepsySettings.timesBound(ctx))
                    }

                "setAlarmOnFail" ->
                    NarcolepsySettings.setAlarmOnFail(ctx, call.argument<Boolean>("on") == true).also {
                        result.success(NarcolepsySettings.alarmOnFail(ctx))
                    }

                "stopAlarm" -> { NarcolepsyAlarm.stop(); result.success(true) }

                "tryCheck" -> {
                    // A missing "black" argument means false.
                    val black = call.argument<Boolean>("black") == true
                    tryCheck(ctx, black, result)
                }

                "profiles" -> result.success(NarcolepsyProfiles.names(ctx))

                "saveProfile" ->
                    result.success(NarcolepsyProfiles.save(ctx, call.argument<String>("name") ?: ""))

                "loadProfile" ->
                    if (NarcolepsyProfiles.load(ctx, call.argument<String>("name") ?: "")) {
                        // Apply the loaded set (settings already written); pick up
                        // whether we're watching + re-schedule so sliders land.
                        val watching = NarcolepsySettings.timeOn(ctx) || NarcolepsySettings.idleOn(ctx)
                        // Watching is derived from the loaded profile rather than kept from
                        // before; with timeOn false and idleOn true it becomes true, and the
                        // service is started and rescheduled.
                        NarcolepsySettings.setWatching(ctx, watching)
                        if (watching) {
                            NarcolepsyService.start(ctx)
                            NarcolepsyService.instance?.schedule()
                        } else NarcolepsyService.stop(ctx)
                        // True means the profile was loaded, and false is sent only when
                        // NarcolepsyProfiles.load returns false.
                        result.success(true)
                    } else result.success(false)

                "deleteProfile" -> {
                    // The reply is true whatever delete did, including for a name that does not
                    // exist.
                    NarcolepsyProfiles.delete(ctx, call.argument<String>("name") ?: "")
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Clearing the handler and the context means later calls on this channel are not served by
     * this plugin instance.
     */
    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        app = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    /**
     * During a configuration change the activity is dropped until
     * onReattachedToActivityForConfigChanges supplies the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    override fun onDetachedFromActivity() { activity = null }

    /**
     * Combines stored settings with the service's live companion values and the overlay, check and
     * alarm flags in one map; "running" is true only while NarcolepsyService.instance is set, and
     * Float settings are widened to Double before they go to Dart.
     */
    private fun status(ctx: Context) = mapOf(
        "watching" to NarcolepsySettings.watching(ctx),
        "running" to (NarcolepsyService.instance != null),
        "minutes" to NarcolepsySettings.minutes(ctx).toDouble(),
        "taps" to NarcolepsySettings.taps(ctx),
        "speed" to NarcolepsySettings.speed(ctx),
        "style" to NarcolepsySettings.style(ctx),
        "drags" to NarcolepsySettings.drags(ctx),
        "checkSeconds" to NarcolepsySettings.checkSeconds(ctx),
        "idleMinutes" to NarcolepsySettings.idleMinutesChosen(ctx).toDouble(),
        "idleOn" to NarcolepsySettings.idleOn(ctx),
        "timeOn" to NarcolepsySettings.timeOn(ctx),
        "buzzOn" to NarcolepsySettings.buzzOn(ctx),
        "blackOnMiss" to NarcolepsySettings.blackOnMiss(ctx),
        "dingOn" to NarcolepsySettings.dingOn(ctx),
        "activeSince" to NarcolepsyService.activeSinceWall,
        "idleDue" to NarcolepsyService.idleDueWall,
        "touchesSeen" to NarcolepsyService.touchesSeen,
        "buzzAfter" to NarcolepsySettings.buzzAfter(ctx),
        "dingAfter" to NarcolepsySettings.dingAfter(ctx),
        "timesBound" to NarcolepsySettings.timesBound(ctx),
        "buzzFromEnd" to NarcolepsySettings.buzzFromEnd(ctx),
        "dingFromEnd" to NarcolepsySettings.dingFromEnd(ctx),
        "unlockedSince" to NarcolepsyService.unlockedSinceWall,
        "checkDue" to NarcolepsyService.checkDueWall,
        "overlay" to Settings.canDrawOverlays(ctx),
        "checking" to NarcolepsyCheck.showing,
        "alarmOnFail" to NarcolepsySettings.alarmOnFail(ctx),
        "alarmRinging" to NarcolepsyAlarm.ringing,
        "lastCheckAt" to NarcolepsySettings.lastCheckAt(ctx),
        "lastCheckOutcome" to NarcolepsySettings.lastCheckOutcome(ctx),
    )

    /** Show a check on the overlay and send its outcome back over the channel.
     *  Answers "noOverlay" without the overlay permission and "busy" when a
     *  check is already showing; a pass restarts the service's clock. */
    private fun tryCheck(ctx: Context, black: Boolean, result: MethodChannel.Result) {
        // Drawing at all needs the overlay permission on recent Android.
        if (!Settings.canDrawOverlays(ctx)) { result.success("noOverlay"); return }
        // The callback may run long after this method returns, once the user finishes the check;
        // only the outcome "passed" restarts the service's clock, and every outcome string is
        // forwarded unchanged.
        val ok = NarcolepsyCheck.show(ctx, true, black) { outcome ->
            if (outcome == "passed") NarcolepsyService.instance?.restartClock() // passing ends the rep
            // Replying after the Flutter engine detaches throws; a dropped
            // delivery is fine (status() shows the truth), a crash isn't.
            try { result.success(outcome) } catch (_: Exception) {}
        }
        // A false return from show means no check was shown, so "busy" is the only reply this call
        // gives.
        if (!ok) result.success("busy")          // a check is already on screen
    }

    /**
     * The channel name must match the one the Dart side opens, or no calls arrive here.
     */
    companion object { private const val CHANNEL = "melrozo/narcolepsy" }
}
