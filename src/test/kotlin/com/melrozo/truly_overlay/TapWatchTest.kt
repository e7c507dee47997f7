/*
 * Checks the one-pixel-wide overlay window that sees taps anywhere on screen for idle watching.
 * Taps reach it as outside touches, are counted, and restart the idle clock. The window exists
 * only while idle watching is on and the screen is on.
 */
package com.melrozo.truly_overlay

import android.content.Intent
import android.view.MotionEvent
import com.melrozo.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test

class TapWatchTest : HostTest() {

    /** The tap watch's tiny window. */
    private fun watches() = overlays().filter { it.layoutParams.width == 1 }

    private fun watchIdle() {
        host.narcolepsy("setTimeOn", "on" to false)
        host.narcolepsy("setIdleMinutes", "minutes" to 1)
        host.narcolepsy("setIdleOn", "on" to true)
        host.narcolepsy("setWatching", "on" to true)
    }

    /**
     * With a one-minute idle limit, a tap at 40 s moves the check from 60 s to 100 s: 59.9 s later
     * none has begun, and 0.2 s later one has.
     */
    @Test fun tapsAnywhereAreCountedAndPushTheIdleClockOn() {
        watchIdle()
        advance(40.0)
        touch(watches().single(), MotionEvent.ACTION_OUTSIDE, 0f, 0f)
        assertEquals(1L, status("touchesSeen"))
        advance(59.9)
        assertEquals(false, status("checking"))
        advance(0.2)
        assertEquals(true, status("checking"))
    }

    @Test fun noWatchIsLeftWithIdleOffOrTheScreenOff() {
        watchIdle()
        assertEquals(1, watches().size)
        host.narcolepsy("setIdleOn", "on" to false)
        assertEquals(0, watches().size)
        host.narcolepsy("setIdleOn", "on" to true)
        assertEquals(1, watches().size)
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertEquals(0, watches().size)
    }
}
