package com.melrozo.truly_narcolepsy

import android.content.Intent
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import com.melrozo.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSettings

class CheckTest : HostTest() {

    private fun drag(from: View, to: View) {
        val window = from.rootView
        val half = from.width / 2f
        touch(window, MotionEvent.ACTION_DOWN, from.x + half, from.y + half)
        touch(window, MotionEvent.ACTION_MOVE, to.x + half, to.y + half)
        touch(window, MotionEvent.ACTION_UP, to.x + half, to.y + half)
    }

    @Test fun theDotPassesAfterItsTapsAndTapsBesideItDoNotCount() {
        host.narcolepsy("setTaps", "taps" to 2)
        val reply = host.narcolepsy("tryCheck")
        assertEquals(true, status("checking"))
        advance(1.0)
        val window = checkWindow()
        val dot = window.getChildAt(0)
        val moved = dot.x
        tap(dot)
        touch(window, MotionEvent.ACTION_DOWN, if (dot.x > 130) 5f else 315f, if (dot.y > 200) 5f else 465f)
        assertFalse(reply.answered)
        advance(0.5)
        assertTrue(dot.x != moved)
        tap(dot)
        assertEquals("passed", reply.value)
        assertEquals(false, status("checking"))
        assertTrue(overlays().isEmpty())
    }

    @Test fun theShapesPassAfterTheirDragsOntoTheMovingOutline() {
        host.narcolepsy("setStyle", "style" to "shapes")
        host.narcolepsy("setDrags", "drags" to 2)
        val reply = host.narcolepsy("tryCheck")
        val window = checkWindow()
        val outline = window.getChildAt(0)
        val shape = window.getChildAt(1)
        drag(shape, window) // dropped beside the outline
        drag(shape, outline)
        assertFalse(reply.answered)
        assertTrue(shape.x != outline.x || shape.y != outline.y)
        drag(shape, outline)
        assertEquals("passed", reply.value)
    }

    @Test fun aCheckLeftAloneIsMissedAndLeavesTheBlackCoverButATrialRingsNoAlarm() {
        host.narcolepsy("setCheckSeconds", "seconds" to 5)
        host.narcolepsy("setAlarmOnFail", "on" to true)
        val reply = host.narcolepsy("tryCheck", "black" to true)
        advance(4.9)
        assertFalse(reply.answered)
        advance(0.1)
        assertEquals("missed", reply.value)
        assertEquals(false, status("alarmRinging"))
        val cover = overlays().single()
        tap(cover)
        assertTrue(overlays().isEmpty())

        host.narcolepsy("tryCheck", "black" to false)
        advance(5.0)
        assertTrue(overlays().isEmpty())
    }

    @Test fun theBuzzAndTheDingComeAtTheirSecondsAndNotWhenOff() {
        // The ding raises the alarm stream for its bell tone.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        host.narcolepsy("setCheckSeconds", "seconds" to 30)
        host.narcolepsy("setBuzzAfter", "seconds" to 10)
        host.narcolepsy("setDingAfter", "seconds" to 20)
        host.narcolepsy("tryCheck")
        advance(9.9)
        assertFalse(vibrating())
        advance(0.1)
        assertTrue(vibrating())
        advance(9.9)
        assertEquals(2, alarmVolume())
        advance(0.1)
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_ALARM), alarmVolume())
        advance(10.0)
        assertEquals(2, alarmVolume())
        assertFalse(vibrating())

        host.narcolepsy("setBuzzOn", "on" to false)
        host.narcolepsy("setDingAfter", "seconds" to 30) // at the end of the check: none
        host.narcolepsy("tryCheck")
        for (second in 1..30) {
            advance(1.0)
            assertFalse(vibrating())
            assertEquals(2, alarmVolume())
        }
    }

    @Test fun aSecondTryIsBusyAndWithoutTheOverlayThereIsNone() {
        host.narcolepsy("tryCheck")
        assertEquals("busy", host.narcolepsy("tryCheck").value)
        NarcolepsyCheck.screenWentOff()
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals("noOverlay", host.narcolepsy("tryCheck").value)
    }

    @Test fun theWatchChecksWhenTheWaitRunsOutAndRecordsTheOutcome() {
        host.narcolepsy("setMinutes", "minutes" to 0.5)
        host.narcolepsy("setTaps", "taps" to 1)
        host.narcolepsy("setWatching", "on" to true)
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertEquals(0L, status("checkDue"))
        broadcast(Intent.ACTION_USER_PRESENT)
        advance(29.9)
        assertEquals(false, status("checking"))
        advance(0.1)
        assertEquals(true, status("checking"))

        tap(checkWindow().getChildAt(0))
        assertEquals("passed", status("lastCheckOutcome"))
        assertTrue(status("checkDue") as Long > 0L)
        advance(30.0)
        assertEquals(true, status("checking"))
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertEquals("screenOff", status("lastCheckOutcome"))
        assertEquals(false, status("checking"))
        assertEquals(0L, status("checkDue"))
    }

    @Test fun aMissInTheWatchRingsTheAlarmUntilStopAlarmOrAnUnlock() {
        val am = audio()
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        host.narcolepsy("setMinutes", "minutes" to 0.5)
        host.narcolepsy("setCheckSeconds", "seconds" to 5)
        host.narcolepsy("setAlarmOnFail", "on" to true)
        host.narcolepsy("setWatching", "on" to true)
        advance(36.0)
        assertEquals("missed", status("lastCheckOutcome"))
        assertEquals(true, status("alarmRinging"))
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), alarmVolume())
        assertTrue(vibrating())
        assertEquals(true, host.narcolepsy("stopAlarm").value)
        assertEquals(false, status("alarmRinging"))
        assertEquals(2, alarmVolume())
        assertFalse(vibrating())

        broadcast(Intent.ACTION_SCREEN_OFF)
        broadcast(Intent.ACTION_USER_PRESENT)
        advance(36.0)
        assertEquals(true, status("alarmRinging"))
        broadcast(Intent.ACTION_USER_PRESENT)
        assertEquals(false, status("alarmRinging"))
    }

    @Test fun withoutTheOverlayTheWatchPostsAnAlertInstead() {
        ShadowSettings.setCanDrawOverlays(false)
        host.narcolepsy("setMinutes", "minutes" to 0.5)
        host.narcolepsy("setWatching", "on" to true)
        advance(30.0)
        assertEquals("noOverlay", status("lastCheckOutcome"))
        assertTrue(notes().any { it.extras.getString("android.title") == "The check could not appear" })
        assertNull(NarcolepsyCheck.takeIf { it.showing })
    }
}
