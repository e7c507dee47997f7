package com.melrozo.truly_narcolepsy

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.round

/**
 * Stored settings of the checker, kept in one preferences file.
 */
object NarcolepsySettings {

    const val TAG = "TrulyNarcolepsy"

    const val MIN_MINUTES = 0.5f
    const val MAX_MINUTES = 60f
    const val DEFAULT_MINUTES = 5f
    const val DEFAULT_IDLE_MINUTES = 5f
    const val IDLE_OFF = 0f

    /** Marks a buzz or ding time that is switched off. */
    const val NEVER = -1
    const val MIN_CHECK_SECONDS = 5
    const val MAX_CHECK_SECONDS = 900
    const val DEFAULT_CHECK_SECONDS = 120

    const val MIN_TAPS = 1
    const val MAX_TAPS = 10
    const val DEFAULT_TAPS = 5
    const val MIN_SPEED = 20
    const val MAX_SPEED = 200
    const val DEFAULT_SPEED = 80
    const val DEFAULT_DRAGS = 3
    const val DEFAULT_BUZZ_AFTER = 10
    const val DEFAULT_DING_AFTER = 15

    const val STYLE_DOT = "dot"
    const val STYLE_SHAPES = "shapes"

    private const val PREFS = "truly_narcolepsy"
    private const val WATCHING = "watching"
    private const val MINUTES = "minutes"
    private const val TIMES_BOUND = "times_bound"
    private const val BLACK_ON_MISS = "black_on_miss"
    private const val TIME_ON = "time_on"
    private const val IDLE_MINUTES = "idle_minutes"
    private const val IDLE_ON = "idle_on"
    private const val ALARM = "alarm_on_fail"
    private const val TAPS = "taps"
    private const val SPEED = "speed"
    private const val CHECK_SECONDS = "check_seconds"
    private const val BUZZ_AFTER = "buzz_after"
    private const val BUZZ_FROM_END = "buzz_from_end"
    private const val BUZZ_ON = "buzz_on"
    private const val DING_AFTER = "ding_after"
    private const val DING_FROM_END = "ding_from_end"
    private const val DING_ON = "ding_on"
    private const val STYLE = "style"
    private const val DRAGS = "drags"
    private const val LAST_AT = "last_check_at"
    private const val LAST_OUTCOME = "last_check_outcome"

    /**
     * Half a minute, then once a minute up to half an hour, steps of 5 min after it
     * (35..60 min).
     */
    val MINUTE_STEPS: FloatArray =
        (listOf(MIN_MINUTES) + (1..30).map { it.toFloat() } + (35..60 step 5).map { it.toFloat() })
            .toFloatArray()

    /**
     * Every step lies within MIN_CHECK_SECONDS..MAX_CHECK_SECONDS.
     */
    val CHECK_STEPS = intArrayOf(5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 300, 420, 600)

    /** Index of the entry in [MINUTE_STEPS] closest to [minutes]. */
    fun minuteStep(minutes: Float): Int =
        MINUTE_STEPS.indices.minByOrNull { kotlin.math.abs(MINUTE_STEPS[it] - minutes) } ?: 0

    /** Spells a minute count out in hours, minutes and seconds. */
    fun minuteWords(minutes: Float): String {
        // Rounded to whole seconds. For example, 1.5 gives 90, shown as "1 minute 30 seconds". 62
        // gives "1 hour 2 minutes".
        val total = round(minutes * 60f).toInt()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"
        val parts = mutableListOf<String>()
        if (h > 0) parts += plural(h, "hour")
        if (m > 0) parts += plural(m, "minute")
        // A zero or sub-second value still yields "0 seconds" rather than an empty string.
        if (s > 0 || parts.isEmpty()) parts += plural(s, "second")
        return parts.joinToString(" ")
    }

    internal fun store(context: Context): SharedPreferences = prefs(context)

    /** Keys describing the current state rather than a choice, so a profile leaves them out. */
    internal val NOT_IN_PROFILE: Set<String>
        get() = setOf(WATCHING, LAST_AT, LAST_OUTCOME)

    /** Preset for use while driving. */
    internal val DRIVING: Map<String, Any>
        get() = mapOf(
            TIME_ON to false,
            IDLE_ON to true,
            IDLE_MINUTES to 2f,
            ALARM to false,
            BLACK_ON_MISS to true,
            STYLE to STYLE_DOT,
            TAPS to 3,
            SPEED to DEFAULT_SPEED,
            CHECK_SECONDS to 90,
            TIMES_BOUND to true,
            BUZZ_ON to true,
            BUZZ_AFTER to 15,
            BUZZ_FROM_END to -75,
            DING_ON to true,
            DING_AFTER to 15,
            DING_FROM_END to -75
        )

    /** Preset for use at a desk. */
    internal val DESK_JOB: Map<String, Any>
        get() = mapOf(
            TIME_ON to false,
            IDLE_ON to true,
            IDLE_MINUTES to 15f,
            ALARM to true,
            BLACK_ON_MISS to false,
            STYLE to STYLE_DOT,
            TAPS to 3,
            SPEED to DEFAULT_SPEED,
            CHECK_SECONDS to 90,
            TIMES_BOUND to false,
            BUZZ_ON to true,
            BUZZ_AFTER to 30,
            DING_ON to true,
            DING_AFTER to 30
        )

    /**
     * Going through the application context means any context passed in reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun watching(context: Context): Boolean =
        prefs(context).getBoolean(WATCHING, false)

    fun setWatching(context: Context, on: Boolean) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context).edit().putBoolean(WATCHING, on).apply()
    }

    fun blackOnMiss(context: Context): Boolean =
        prefs(context).getBoolean(BLACK_ON_MISS, true)

    fun setBlackOnMiss(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(BLACK_ON_MISS, on).apply()
    }

    fun timeOn(context: Context): Boolean =
        prefs(context).getBoolean(TIME_ON, true)

    fun setTimeOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(TIME_ON, on).apply()
    }

    /** Read as any stored number and range-checked, falling back to the default. */
    fun minutes(context: Context): Float =
        (prefs(context).all[MINUTES] as? Number)?.toFloat()?.coerceIn(MIN_MINUTES, MAX_MINUTES)
            ?: DEFAULT_MINUTES

    fun setMinutes(context: Context, minutes: Float) {
        prefs(context).edit().putFloat(MINUTES, minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)).apply()
    }

    /**
     * For example, the minimum of 0.5 minutes is 30000 ms.
     */
    fun waitMillis(context: Context): Long = (minutes(context) * 60_000L).toLong()

    fun alarmOnFail(context: Context): Boolean =
        prefs(context).getBoolean(ALARM, false)

    fun setAlarmOnFail(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(ALARM, on).apply()
    }

    fun taps(context: Context): Int =
        prefs(context).getInt(TAPS, DEFAULT_TAPS).coerceIn(MIN_TAPS, MAX_TAPS)

    fun setTaps(context: Context, taps: Int) {
        prefs(context).edit().putInt(TAPS, taps.coerceIn(MIN_TAPS, MAX_TAPS)).apply()
    }

    fun speed(context: Context): Int =
        prefs(context).getInt(SPEED, DEFAULT_SPEED).coerceIn(MIN_SPEED, MAX_SPEED)

    fun setSpeed(context: Context, speed: Int) {
        prefs(context).edit().putInt(SPEED, speed.coerceIn(MIN_SPEED, MAX_SPEED)).apply()
    }

    /** The idle time in effect: the chosen one, or [IDLE_OFF] while idle watching is off. */
    fun idleMinutes(context: Context): Float =
        if (idleOn(context)) idleMinutesChosen(context) else IDLE_OFF

    /** The idle time last chosen, regardless of whether idle watching is on. */
    fun idleMinutesChosen(context: Context): Float {
        val chosen = (prefs(context).all[IDLE_MINUTES] as? Number)?.toFloat()
            ?: DEFAULT_IDLE_MINUTES
        // A zero or negative stored time is the off marker, not a chosen time, so the default is
        // offered instead.
        return if (chosen <= 0f) DEFAULT_IDLE_MINUTES
               else chosen.coerceIn(MIN_MINUTES, MAX_MINUTES)
    }

    fun setIdleMinutes(context: Context, minutes: Float) {
        prefs(context).edit().putFloat(IDLE_MINUTES, minutes.coerceIn(MIN_MINUTES, MAX_MINUTES)).apply()
    }

    /** Without a stored flag, idle watching counts as on when a positive idle time is stored. */
    fun idleOn(context: Context): Boolean {
        val store = prefs(context)
        if (store.contains(IDLE_ON)) return store.getBoolean(IDLE_ON, false)
        // Zero (IDLE_OFF) or a missing time means off, so only a positive stored number turns idle
        // watching on.
        return ((store.all[IDLE_MINUTES] as? Number)?.toFloat() ?: 0f) > 0f
    }

    fun setIdleOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(IDLE_ON, on).apply()
    }

    fun checkSeconds(context: Context): Int =
        prefs(context).getInt(CHECK_SECONDS, DEFAULT_CHECK_SECONDS).coerceIn(MIN_CHECK_SECONDS, MAX_CHECK_SECONDS)

    fun setCheckSeconds(context: Context, seconds: Int) {
        prefs(context).edit().putInt(CHECK_SECONDS, seconds.coerceIn(MIN_CHECK_SECONDS, MAX_CHECK_SECONDS)).apply()
    }

    /** Whether the buzz and ding times are kept relative to the end of the check time. */
    fun timesBound(context: Context): Boolean =
        prefs(context).getBoolean(TIMES_BOUND, false)

    fun buzzOn(context: Context): Boolean = isOn(context, BUZZ_ON, BUZZ_AFTER, DEFAULT_BUZZ_AFTER)
    fun dingOn(context: Context): Boolean = isOn(context, DING_ON, DING_AFTER, DEFAULT_DING_AFTER)

    fun setBuzzOn(context: Context, on: Boolean) =
        setOn(context, BUZZ_ON, BUZZ_AFTER, BUZZ_FROM_END, DEFAULT_BUZZ_AFTER, on)
    fun setDingOn(context: Context, on: Boolean) =
        setOn(context, DING_ON, DING_AFTER, DING_FROM_END, DEFAULT_DING_AFTER, on)

    /** Without a stored flag, a cue counts as on unless its time is [NEVER]. */
    private fun isOn(context: Context, onKey: String, key: String, default: Int): Boolean {
        val store = prefs(context)
        if (store.contains(onKey)) return store.getBoolean(onKey, true)
        // With no flag stored, the cue's own time decides whether it is on.
        return absolute(context, key, default) != NEVER
    }

    private fun setOn(context: Context, onKey: String, key: String, endKey: String, default: Int, on: Boolean) {
        // Turning on a cue whose time is NEVER gives it the default time.
        if (on && absolute(context, key, default) == NEVER) setAfter(context, key, endKey, default)
        prefs(context).edit().putBoolean(onKey, on).apply()
    }

    fun buzzAfter(context: Context): Int =
        if (!buzzOn(context)) NEVER else chosen(context, BUZZ_AFTER, BUZZ_FROM_END, DEFAULT_BUZZ_AFTER)
    fun setBuzzAfter(context: Context, seconds: Int) = setAfter(context, BUZZ_AFTER, BUZZ_FROM_END, seconds)

    fun dingAfter(context: Context): Int =
        if (!dingOn(context)) NEVER else chosen(context, DING_AFTER, DING_FROM_END, DEFAULT_DING_AFTER)
    fun setDingAfter(context: Context, seconds: Int) = setAfter(context, DING_AFTER, DING_FROM_END, seconds)

    private fun chosen(context: Context, key: String, endKey: String, default: Int): Int {
        val after = after(context, key, endKey, default)
        // A cue whose flag is on but whose time is NEVER reports its default instead of -1.
        return if (after == NEVER) default else after
    }

    /** Offset from the end of the check time, or null when times are not bound or the cue is off. */
    fun buzzFromEnd(context: Context): Int? =
        if (!buzzOn(context)) null else fromEnd(context, BUZZ_AFTER, BUZZ_FROM_END, DEFAULT_BUZZ_AFTER)
    fun dingFromEnd(context: Context): Int? =
        if (!dingOn(context)) null else fromEnd(context, DING_AFTER, DING_FROM_END, DEFAULT_DING_AFTER)

    /**
     * The range starts at NEVER so that -1 survives as the off marker. Any lower value, such as
     * -5, becomes NEVER.
     */
    private fun absolute(context: Context, key: String, default: Int) =
        prefs(context).getInt(key, default).coerceIn(NEVER, MAX_CHECK_SECONDS)

    /** Usually negative: the cue comes that many seconds before the check time runs out. */
    private fun fromEnd(context: Context, key: String, endKey: String, default: Int): Int? {
        if (!timesBound(context)) return null
        val absolute = absolute(context, key, default)
        if (absolute == NEVER) return null
        // Bound times follow the check time. With no stored offset, one is derived from the
        // absolute time: 10 s with 120 check seconds gives -110.
        return prefs(context).getInt(endKey, absolute - checkSeconds(context))
    }

    private fun after(context: Context, key: String, endKey: String, default: Int): Int =
        fromEnd(context, key, endKey, default)?.let {
            (it + checkSeconds(context)).coerceIn(0, MAX_CHECK_SECONDS)
        } ?: absolute(context, key, default)

    private fun setAfter(context: Context, key: String, endKey: String, seconds: Int) {
        val value = seconds.coerceIn(NEVER, MAX_CHECK_SECONDS)
        val editor = prefs(context).edit().putInt(key, value)
        // Offsets are only written while times are bound. A NEVER time leaves the old offset in
        // place, but fromEnd ignores it because the absolute time is NEVER.
        if (value != NEVER && timesBound(context)) editor.putInt(endKey, value - checkSeconds(context))
        editor.apply()
    }

    fun setTimesBound(context: Context, bound: Boolean) {
        // An unchanged setting returns early, leaving the stored times untouched.
        if (bound == timesBound(context)) return
        // Read the effective times under the old setting before switching it. A cue that is off
        // keeps its own time, so a NEVER time stays the off marker.
        val buzz = if (buzzOn(context)) chosen(context, BUZZ_AFTER, BUZZ_FROM_END, DEFAULT_BUZZ_AFTER)
            else after(context, BUZZ_AFTER, BUZZ_FROM_END, DEFAULT_BUZZ_AFTER)
        val ding = if (dingOn(context)) chosen(context, DING_AFTER, DING_FROM_END, DEFAULT_DING_AFTER)
            else after(context, DING_AFTER, DING_FROM_END, DEFAULT_DING_AFTER)
        val check = checkSeconds(context)
        // The effective times are written back as absolute ones, so unbinding keeps the times that
        // were in effect. Binding also stores them as offsets from the current check time.
        val editor = prefs(context).edit()
            .putBoolean(TIMES_BOUND, bound)
            .putInt(BUZZ_AFTER, buzz)
            .putInt(DING_AFTER, ding)
        if (bound) {
            if (buzz != NEVER) editor.putInt(BUZZ_FROM_END, buzz - check)
            if (ding != NEVER) editor.putInt(DING_FROM_END, ding - check)
        }
        editor.apply()
    }

    /**
     * Any stored value other than STYLE_SHAPES reads as STYLE_DOT.
     */
    fun style(context: Context): String =
        if (prefs(context).getString(STYLE, STYLE_DOT) == STYLE_SHAPES) STYLE_SHAPES else STYLE_DOT

    fun setStyle(context: Context, style: String) {
        prefs(context).edit().putString(STYLE, if (style == STYLE_SHAPES) STYLE_SHAPES else STYLE_DOT).apply()
    }

    /**
     * The range 1..10 is written inline here and in setDrags, and the two must agree.
     */
    fun drags(context: Context): Int =
        prefs(context).getInt(DRAGS, DEFAULT_DRAGS).coerceIn(1, 10)

    fun setDrags(context: Context, drags: Int) {
        prefs(context).edit().putInt(DRAGS, drags.coerceIn(1, 10)).apply()
    }

    /** Stores when the last check ran and how it came out. */
    fun recordCheck(context: Context, outcome: String) {
        prefs(context).edit()
            .putLong(LAST_AT, System.currentTimeMillis())
            .putString(LAST_OUTCOME, outcome)
            .apply()
    }

    /** Zero before any check has been recorded. */
    fun lastCheckAt(context: Context): Long = prefs(context).getLong(LAST_AT, 0L)

    fun lastCheckOutcome(context: Context): String? = prefs(context).getString(LAST_OUTCOME, null)

}
