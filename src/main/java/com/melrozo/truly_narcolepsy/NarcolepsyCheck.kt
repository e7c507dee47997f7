package com.melrozo.truly_narcolepsy

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.melrozo.truly_ringtones.LoudRing
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * The check on the overlay: a moving dot to tap, or a shape to drag onto its outline, before
 * the check time runs out. A buzz and a ding cue the user while it waits; a miss can leave a
 * black cover and ring the alarm. One check at a time.
 */
object NarcolepsyCheck {

    @Volatile var showing = false
        private set

    private val main = Handler(Looper.getMainLooper())
    /** Every timer of the check is posted with this token, so ending it cancels them all. */
    private val token = Any()

    private var app: Context? = null
    private var window: View? = null
    private var cover: View? = null
    private var trial = false
    private var black = false
    private var outcomeTo: ((String) -> Unit)? = null
    private var ding: LoudRing? = null
    private var buzzer: Vibrator? = null

    /** False, without calling back, when a check is already up or the window cannot be added. */
    fun show(context: Context, trial: Boolean, black: Boolean, onOutcome: (String) -> Unit): Boolean {
        if (showing) return false
        val app = context.applicationContext
        val root = FrameLayout(app).apply { setBackgroundColor(DIM) }
        if (NarcolepsySettings.style(app) == NarcolepsySettings.STYLE_SHAPES)
            shapes(app, root, NarcolepsySettings.drags(app))
        else dot(app, root, NarcolepsySettings.taps(app), NarcolepsySettings.speed(app))
        if (!add(app, root)) return false
        this.app = app
        this.trial = trial
        this.black = black
        window = root
        outcomeTo = onOutcome
        showing = true

        val seconds = NarcolepsySettings.checkSeconds(app)
        later(seconds * 1000L) { end("missed") }
        // A cue at or past the end of the check would outlive it, so it is not given.
        val buzzAfter = NarcolepsySettings.buzzAfter(app)
        if (buzzAfter != NarcolepsySettings.NEVER && buzzAfter < seconds) later(buzzAfter * 1000L) { buzz(app) }
        val dingAfter = NarcolepsySettings.dingAfter(app)
        if (dingAfter != NarcolepsySettings.NEVER && dingAfter < seconds)
            later(dingAfter * 1000L) { ding = LoudRing(app).also { it.dong() } }
        return true
    }

    /** A check on screen ends with "screenOff", and a black cover goes. */
    fun screenWentOff() {
        end("screenOff")
        cover?.let { remove(it) }
        cover = null
    }

    private fun end(outcome: String) {
        val onOutcome = outcomeTo ?: return
        val app = app ?: return
        outcomeTo = null
        main.removeCallbacksAndMessages(token)
        window?.let { remove(it) }
        window = null
        ding?.stop()
        ding = null
        buzzer?.cancel()
        buzzer = null
        showing = false
        if (outcome == "missed") {
            if (black) showCover(app)
            if (!trial && NarcolepsySettings.alarmOnFail(app)) NarcolepsyAlarm.start(app)
        }
        onOutcome(outcome)
    }

    private fun later(millis: Long, what: Runnable) {
        main.postAtTime(what, token, SystemClock.uptimeMillis() + millis)
    }

    /** One dot, moving at [speed] dp a second and turning at the edges, tapped [taps] times. */
    private fun dot(app: Context, root: FrameLayout, taps: Int, speed: Int) {
        val density = app.resources.displayMetrics.density
        val size = (DOT_DP * density).toInt()
        val dot = View(app).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(COLOR) }
        }
        root.addView(dot, FrameLayout.LayoutParams(size, size))
        var left = taps
        dot.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN && --left <= 0) end("passed")
            true
        }
        val angle = Random.nextDouble(0.0, 2 * Math.PI)
        val step = speed * density * FRAME_MILLIS / 1000f
        var dx = (cos(angle) * step).toFloat()
        var dy = (sin(angle) * step).toFloat()
        onFirstLayout(root) { w, h ->
            dot.x = Random.nextFloat() * (w - size).coerceAtLeast(0)
            dot.y = Random.nextFloat() * (h - size).coerceAtLeast(0)
            val frame = object : Runnable {
                override fun run() {
                    val maxX = (root.width - size).toFloat()
                    val maxY = (root.height - size).toFloat()
                    var x = dot.x + dx
                    var y = dot.y + dy
                    if (x < 0f || x > maxX) { dx = -dx; x = x.coerceIn(0f, maxX.coerceAtLeast(0f)) }
                    if (y < 0f || y > maxY) { dy = -dy; y = y.coerceIn(0f, maxY.coerceAtLeast(0f)) }
                    dot.x = x
                    dot.y = y
                    later(FRAME_MILLIS, this)
                }
            }
            later(FRAME_MILLIS, frame)
        }
    }

    /** One solid shape, dragged onto its outline [drags] times; the outline moves after each. */
    private fun shapes(app: Context, root: FrameLayout, drags: Int) {
        val density = app.resources.displayMetrics.density
        val size = (SHAPE_DP * density).toInt()
        val outline = View(app).apply {
            background = GradientDrawable().apply { setStroke((3 * density).toInt(), COLOR) }
        }
        val shape = View(app).apply { background = GradientDrawable().apply { setColor(COLOR) } }
        root.addView(outline, FrameLayout.LayoutParams(size, size))
        root.addView(shape, FrameLayout.LayoutParams(size, size))

        // Somewhere on screen, clear of the other view where the screen has room.
        fun place(v: View, awayFrom: View) {
            val w = (root.width - size).coerceAtLeast(0)
            val h = (root.height - size).coerceAtLeast(0)
            repeat(20) {
                v.x = Random.nextFloat() * w
                v.y = Random.nextFloat() * h
                if (hypot(v.x - awayFrom.x, v.y - awayFrom.y) > size * 1.5f) return
            }
        }
        onFirstLayout(root) { _, _ -> place(shape, outline); place(outline, shape) }

        var left = drags
        var downX = 0f
        var downY = 0f
        var fromX = 0f
        var fromY = 0f
        shape.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; fromX = v.x; fromY = v.y }
                MotionEvent.ACTION_MOVE -> { v.x = fromX + e.rawX - downX; v.y = fromY + e.rawY - downY }
                MotionEvent.ACTION_UP ->
                    // Dropped mostly onto the outline: it snaps there and counts.
                    if (abs(v.x - outline.x) < size / 2f && abs(v.y - outline.y) < size / 2f) {
                        v.x = outline.x
                        v.y = outline.y
                        if (--left <= 0) end("passed") else place(outline, v)
                    }
            }
            true
        }
    }

    private fun onFirstLayout(root: View, then: (Int, Int) -> Unit) {
        root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int,
                                        ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                then(r - l, b - t)
            }
        })
    }

    private fun buzz(app: Context) {
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Vibrator::class.java)
        } ?: return
        buzzer = v
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(BUZZ_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(BUZZ_MILLIS)
        }
    }

    /** A black screen after a miss, until it is tapped or the screen goes off. */
    private fun showCover(app: Context) {
        if (cover != null) return
        val v = View(app).apply { setBackgroundColor(0xFF000000.toInt()) }
        v.setOnClickListener { remove(v); if (cover === v) cover = null }
        if (add(app, v)) cover = v
    }

    private fun add(app: Context, view: View): Boolean {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT)
        return try {
            (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun remove(view: View) {
        try {
            (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
        } catch (_: Exception) {}
    }

    private const val DIM = 0x99000000.toInt()
    private const val COLOR = 0xFFFFC107.toInt()
    private const val DOT_DP = 56
    private const val SHAPE_DP = 72
    private const val FRAME_MILLIS = 16L
    private const val BUZZ_MILLIS = 400L
}
