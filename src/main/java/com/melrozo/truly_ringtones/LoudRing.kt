/*
 * Drives two kinds of loud alarm-stream output: dong renders a decaying bell into a static
 * AudioTrack and plays it once, while start loops a MediaPlayer over the first playable sound URI
 * and repeats a vibration pattern. Both first call stop, then take a partial wake lock, call
 * DndLift.lift, raise the alarm volume through loudest and request transient audio focus before
 * any sound starts. Each resource lives in a nullable field. stop is the one teardown: it releases
 * those fields, restores any saved alarm volume and calls DndLift.restore, so the fields are what
 * tie the start paths to it.
 */
package com.melrozo.truly_ringtones

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.sin

/**
 * Loud ringing on the ALARM stream: volume raised, audio focus taken,
 * vibration on, and a partial wake lock held while it plays. Everything
 * is undone by [stop].
 */
class LoudRing(context: Context) {
  /**
   * Held as the application context, so this object can outlive an Activity without keeping that
   * Activity alive.
   */
  private val context = context.applicationContext
  /**
   * Posts the dong completion callback on the main thread, and stop removes it from the same
   * handler.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Shared by the AudioTrack, the MediaPlayer, the focus request and the vibration, so all of them
   * are routed as alarms.
   */
  private val alarmAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ALARM)
    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
    .build()

  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Alarm volume seen before loudest changed it. It stays null when no change was made, so stop
   * only restores a level that was actually altered.
   */
  private var volumeBefore: Int? = null
  private var focus: AudioFocusRequest? = null
  private var track: AudioTrack? = null
  /**
   * Pending completion callback of dong, kept so stop can cancel it; a stop before it fires means
   * onDone is never called.
   */
  private var dongDone: Runnable? = null

  /**
   * True while any of the three outputs is held, including a dong in progress, which only sets
   * track.
   */
  val ringing: Boolean get() = player != null || vibrator != null || track != null

  /**
   * Plays a synthesized bell tone once on the alarm stream at the given
   * share of the maximum volume, then stops and calls [onDone].
   */
  fun dong(volume: Float = 1f, onDone: (() -> Unit)? = null) {
    stop()
    // The 5200 ms timeout covers the 3200 ms bell plus the 200 ms grace of the done timer. The
    // lock is not reference counted, so the single release in stop frees it.
    wakeLock = context.getSystemService(PowerManager::class.java)
      ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "truly:loud_dong")
      ?.apply { setReferenceCounted(false); acquire(5_200) }
    DndLift.lift(context)
    // Never below 10% so the bell stays audible
    loudest(volume.coerceIn(0.1f, 1f))
    requestFocus()
    // The bell is rendered once and played from a static buffer.
    try {
      val pcm = dongPcm()
      // Static mode needs the whole clip up front: 141120 16-bit mono samples make a 282240-byte
      // buffer, which is why the size is pcm.size * 2.
      val t = AudioTrack.Builder()
        .setAudioAttributes(alarmAttributes)
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        )
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(pcm.size * 2)
        .build()
      t.write(pcm, 0, pcm.size)
      t.play()
      track = t
    } catch (e: Exception) {}
    // Clears dongDone before calling stop, so stop does not try to cancel the callback that is
    // already running, and invokes onDone only after everything is torn down.
    val done = Runnable { dongDone = null; stop(); onDone?.invoke() }
    // A null track means synthesis or AudioTrack setup failed, and done then runs at once;
    // otherwise it runs 3400 ms after play.
    dongDone = done
    // If synth failed, still report done instead of dangling forever
    main.postDelayed(done, if (track == null) 0 else DONG_MILLIS + 200)
  }

  /**
   * Sums seven exponentially decaying sines over a 220 Hz base. For example, the 2.0 partial rings
   * at 440 Hz with amplitude 0.5 and a 0.5 s decay time.
   */
  private fun dongPcm(): ShortArray {
    // Bell partials: frequency ratio to the base, amplitude, decay time in seconds.
    val partials = arrayOf(
      doubleArrayOf(0.5, 0.45, 1.6),
      doubleArrayOf(1.0, 1.0, 1.1),
      doubleArrayOf(1.19, 0.5, 0.7),
      doubleArrayOf(1.5, 0.35, 0.6),
      doubleArrayOf(2.0, 0.5, 0.5),
      doubleArrayOf(2.74, 0.25, 0.3),
      doubleArrayOf(4.07, 0.15, 0.2),
    )
    val base = 220.0
    // 3200 ms at 44100 Hz gives 141120 samples.
    val n = (SAMPLE_RATE * DONG_MILLIS / 1000).toInt()
    val raw = DoubleArray(n)
    var peak = 0.0
    for (i in 0 until n) {
      val t = i.toDouble() / SAMPLE_RATE
      var s = 0.0
      for (p in partials) s += p[1] * exp(-t / p[2]) *
        sin(2.0 * Math.PI * base * p[0] * t)
      // The first 4 ms, 176 samples, ramp linearly up from silence.
      val swell = if (t < 0.004) t / 0.004 else 1.0 // no digital click
      // Linear fade over the last 0.15 s: at t = 3.125 s the factor is (3.2 - 3.125) / 0.15 = 0.5.
      val fade = ((DONG_MILLIS / 1000.0 - t) / 0.15).coerceIn(0.0, 1.0)
      raw[i] = s * swell * fade
      if (abs(raw[i]) > peak) peak = abs(raw[i])
    }
    // Scales the loudest sample to 32000, just under the 16-bit limit of 32767. An all-silent
    // buffer keeps norm at 0 instead of dividing by zero.
    val norm = if (peak > 0) 32_000 / peak else 0.0
    val pcm = ShortArray(n)
    for (i in 0 until n) pcm[i] = (raw[i] * norm).toInt().toShort()
    return pcm
  }

  /**
   * The ten-minute default only bounds the wake lock; playback and vibration keep looping until
   * stop.
   */
  fun start(uri: Uri? = null, maxMillis: Long = 10 * 60 * 1000) {
    stop()
    wakeLock = context.getSystemService(PowerManager::class.java)
      ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "truly:loud_ring")
      ?.apply { setReferenceCounted(false); acquire(maxMillis) }
    DndLift.lift(context)
    loudest()
    requestFocus()
    play(uri)
    vibrate()
  }

  /**
   * Each field is nulled after it is released, so a second call finds nothing to undo. The stop
   * calls on player and track are wrapped because stop can throw in some player states, and
   * release still runs after them.
   */
  fun stop() {
    player?.let {
      try { it.stop() } catch (e: Exception) {}
      it.release()
    }
    player = null
    dongDone?.let { main.removeCallbacks(it) }
    dongDone = null
    track?.let {
      try { it.stop() } catch (e: Exception) {}
      it.release()
    }
    track = null
    vibrator?.cancel()
    vibrator = null
    val am = context.getSystemService(AudioManager::class.java)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focus?.let { am?.abandonAudioFocusRequest(it) }
      } else {
        am?.abandonAudioFocus(null)
      }
    } catch (e: Exception) {}
    focus = null
    // Restores the volume only when loudest saved one, and any failure is swallowed so that
    // teardown continues.
    volumeBefore?.let { before -> am?.let { try { it.setStreamVolume(AudioManager.STREAM_ALARM, before, 0) } catch (e: Exception) {} } }
    volumeBefore = null
    DndLift.restore(context)
    // The isHeld check skips a lock whose timeout has already expired.
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
  }

  private fun loudest(share: Float = 1f) {
    val am = context.getSystemService(AudioManager::class.java) ?: return
    try {
      val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
      val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
      // Rounds up and clamps to at least 1: with max 7, a share of 0.1 gives ceil(0.7) = 1 and a
      // share of 0.5 gives ceil(3.5) = 4.
      val target = ceil(max * share.toDouble()).toInt().coerceIn(1, max)
      if (current != target) {
        volumeBefore = current
        am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
      }
    } catch (e: Exception) {}
  }

  /**
   * Each candidate gets a fresh MediaPlayer; on any failure in setup, prepare or start, that
   * player is released and the next candidate is tried. distinct drops repeated URIs. If none
   * plays, player stays null and only the vibration remains.
   */
  private fun play(uri: Uri?) {
    // Try the given URI first, then the device's alarm, ringtone and
    // notification sounds, until one of them plays.
    val candidates = listOfNotNull(
      uri,
      RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM),
      RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
      RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION),
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
    ).distinct()
    for (candidate in candidates) {
      val p = MediaPlayer()
      try {
        p.setAudioAttributes(alarmAttributes)
        p.setDataSource(context, candidate)
        p.isLooping = true
        p.setVolume(1f, 1f)
        p.prepare()
        p.start()
        player = p
        return
      } catch (e: Exception) {
        p.release()
      }
    }
  }

  /**
   * Transient gain asks other audio to pause while the alarm sounds. On O and later the request
   * object is kept so stop can abandon that same object; older releases abandon with a null
   * listener.
   */
  private fun requestFocus() {
    val am = context.getSystemService(AudioManager::class.java) ?: return
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(alarmAttributes)
          .build()
        am.requestAudioFocus(request)
        focus = request
      } else {
        @Suppress("DEPRECATION")
        am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      }
    } catch (e: Exception) {}
  }

  /**
   * The vibrator is recorded only when one exists, so ringing reflects a real buzz. The waveform
   * is 0 ms delay, 800 ms on and 600 ms off, and cancel in stop ends it.
   */
  private fun vibrate() {
    val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Vibrator::class.java)
    }
    if (v == null || !v.hasVibrator()) return
    vibrator = v
    // Repeat from index 0: buzzes until stopped
    val pattern = longArrayOf(0, 800, 600)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationEffect.createWaveform(pattern, 0), alarmAttributes)
      } else {
        @Suppress("DEPRECATION")
        v.vibrate(pattern, 0, alarmAttributes)
      }
    } catch (e: Exception) {}
  }

  companion object {
    private const val SAMPLE_RATE = 44_100
    /**
     * Bell length in ms, which sets both the sample count and the delay before done runs.
     */
    const val DONG_MILLIS = 3_200L
  }
}
