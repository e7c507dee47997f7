package com.melrozo.truly_narcolepsy

import android.content.Context
import com.melrozo.truly_ringtones.LoudRing

/**
 * The alarm a missed check rings: one [LoudRing] on the device's default alarm sound,
 * until [stop] or an unlock.
 */
object NarcolepsyAlarm {

    private var ring: LoudRing? = null

    val ringing: Boolean get() = ring?.ringing == true

    fun start(context: Context) {
        val r = ring ?: LoudRing(context).also { ring = it }
        r.start()
    }

    /** Undoes everything the ring changed; nothing when nothing rings. */
    fun stop() {
        ring?.stop()
        ring = null
    }
}
