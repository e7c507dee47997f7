/*
 * Bridges a Flutter MethodChannel to the Android ringtone picker and to Ringtone playback. Calls
 * on the channel are routed by method name. pick launches the system picker through the bound
 * Activity and parks the Result in pending until onActivityResult answers it. play and ring reply
 * at once and keep their Ringtone in playing. Activity attach and detach add and remove this
 * object as a result listener, and stop, called before every new sound and on engine detach, ends
 * both auditions and looping rings.
 */
package com.melrozo.truly_ringtones

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * System ring pickers for Flutter.
 *
 * - pick(): RingtoneManager.ACTION_RINGTONE_PICKER for ringtone or
 *   notification sounds; answers with the picked uri and its title.
 * - play(): auditions a sound as a notification; ringtones stop after 5s.
 * - ring(): plays a ringtone looping as a notification ringtone until stop().
 */
class TrulyRingtonesPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

  companion object {
    const val CHANNEL = "melrozo/ringtones"
    /**
     * Request code that marks picker results as belonging to this plugin.
     */
    const val CODE = 6527
  }

  private var channel: MethodChannel? = null
  private var app: Context? = null
  private var binding: ActivityPluginBinding? = null
  /**
   * Result of the one picker request in flight; only one can be pending at a time.
   */
  private var pending: MethodChannel.Result? = null
  private var playing: Ringtone? = null
  /**
   * Guards the pre-P restart loop; stop clears it so that the loop ends.
   */
  private var ringing = false
  private val main = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
    app = engine.applicationContext
    channel = MethodChannel(engine.binaryMessenger, CHANNEL).also {
      // The ringtone flag counts as true only when the argument is exactly true; a missing or
      // non-boolean value means notification. play, ring and stop answer a null success as soon as
      // their call returns, even if nothing played.
      it.setMethodCallHandler { call, result ->
        when (call.method) {
          "pick" -> pick(call.argument("current"), call.argument<Any>("ringtone") == true, result)
          "play" -> { play(call.argument("uri"), call.argument<Any>("ringtone") == true); result.success(null) }
          "ring" -> { ring(call.argument("uri")); result.success(null) }
          "stop" -> { stop(); result.success(null) }
          else -> result.notImplemented()
        }
      }
    }
  }

  /**
   * Stops any sound before dropping the context that sound lookups need.
   */
  override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
    stop()
    channel?.setMethodCallHandler(null)
    channel = null
    app = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = attach(binding)
  override fun onDetachedFromActivityForConfigChanges() = detach()
  override fun onDetachedFromActivity() = detach()

  /**
   * Reattaching after a config change goes through here too, so the listener is added again on the
   * new binding.
   */
  private fun attach(b: ActivityPluginBinding) {
    binding = b
    b.addActivityResultListener(this)
  }

  private fun detach() {
    binding?.removeActivityResultListener(this)
    binding = null
  }

  private fun pick(current: String?, ringtone: Boolean, result: MethodChannel.Result) {
    val activity = binding?.activity
    // A second pick while one is pending, or a pick with no Activity, answers null at once instead
    // of queueing.
    if (pending != null || activity == null) {
      result.success(null)
      return
    }
    pending = result
    val type = if (ringtone) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION
    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
      putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
      putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current?.let(Uri::parse))
    }
    try {
      activity.startActivityForResult(intent, CODE)
    } catch (e: Exception) {
      // If the picker cannot be launched, the pending slot is freed so later picks are not
      // blocked.
      pending = null
      result.success(null)
    }
  }

  /**
   * A null uri falls back to the default URI for the type. The function returns null once the
   * engine is detached or when no Ringtone can be made.
   */
  private fun sound(uri: String?, type: Int, usage: Int): Ringtone? {
    val context = app ?: return null
    val raw = uri?.let(Uri::parse) ?: RingtoneManager.getDefaultUri(type)
    val ringtone = RingtoneManager.getRingtone(context, raw) ?: return null
    ringtone.audioAttributes = AudioAttributes.Builder()
      .setUsage(usage)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    return ringtone
  }

  private fun play(uri: String?, ringtone: Boolean) {
    try {
      stop()
      val type = if (ringtone) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION
      val s = sound(uri, type, AudioAttributes.USAGE_NOTIFICATION)
      s?.play()
      playing = s
      // The 5 s cutoff checks identity, so it stops only this sound and not one started later.
      if (ringtone && s != null) main.postDelayed({ if (playing === s) stop() }, 5_000)
    } catch (e: Exception) {
    }
  }

  private fun ring(uri: String?) {
    try {
      stop()
      // isLooping is set only from API 28, the level where it is available; older releases rely on
      // keepRinging.
      val s = sound(uri, RingtoneManager.TYPE_RINGTONE, AudioAttributes.USAGE_NOTIFICATION_RINGTONE) ?: return
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) s.isLooping = true
      s.play()
      playing = s
      ringing = true
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) keepRinging(s)
    } catch (e: Exception) {
    }
  }

  // Before API 28 a Ringtone cannot loop, so restart it whenever it ends.
  private fun keepRinging(s: Ringtone) {
    // Re-posts itself every second while this ringtone is still current and ringing, so a stop or
    // a newer sound ends the chain at the next tick. A restart can lag the end of the sound by up
    // to about a second.
    main.postDelayed({
      if (ringing && playing === s) {
        if (!s.isPlaying) s.play()
        keepRinging(s)
      }
    }, 1_000)
  }

  /**
   * playing is cleared even if Ringtone.stop throws.
   */
  private fun stop() {
    ringing = false
    try {
      playing?.stop()
    } catch (e: Exception) {
    }
    playing = null
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Other request codes return false so that other listeners can handle them.
    if (requestCode != CODE) return false
    // pending is cleared before answering so that a new pick can start; with no pick pending,
    // result is null and nothing is answered.
    val result = pending
    pending = null
    // A cancel, a missing intent or no picked URI all answer null.
    val uri = if (resultCode == Activity.RESULT_OK && data != null) {
      @Suppress("DEPRECATION")
      data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
    } else {
      null
    }
    if (uri == null) {
      result?.success(null)
    } else {
      // Prefers the Activity for the title lookup and falls back to the app context. A failed
      // lookup leaves the title null, but the uri is still returned.
      val context = binding?.activity ?: app
      val title = context?.let {
        try {
          RingtoneManager.getRingtone(it, uri)?.getTitle(it)
        } catch (e: Exception) {
          null
        }
      }
      result?.success(mapOf("uri" to uri.toString(), "title" to title))
    }
    return true
  }
}
