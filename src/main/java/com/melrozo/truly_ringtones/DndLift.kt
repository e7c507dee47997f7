package com.melrozo.truly_ringtones

import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Lets a loud ring through Do Not Disturb while the app has notification policy access,
 * and puts the interruption filter back afterwards.
 */
object DndLift {

  /** The filter in force before [lift] changed it, or null when it changed nothing. */
  private var before: Int? = null

  fun lift(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    if (!nm.isNotificationPolicyAccessGranted) return
    val filter = nm.currentInterruptionFilter
    // Only a filter that holds sounds back is lifted.
    if (filter == NotificationManager.INTERRUPTION_FILTER_ALL ||
        filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return
    try {
      nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
      before = filter
    } catch (e: Exception) {}
  }

  fun restore(context: Context) {
    val filter = before ?: return
    before = null
    try {
      context.getSystemService(NotificationManager::class.java)?.setInterruptionFilter(filter)
    } catch (e: Exception) {}
  }
}
