/*
 * Exercises the narcolepsy plugin only through its method calls. Each test sends a named call with
 * named arguments through host.narcolepsy, then checks the answered value, entries of the status
 * map read by status(), the single posted notification, or NarcolepsyService.instance. Setters
 * answer the value they actually stored, so any clamping shows in the reply itself. The assertions
 * rest on starting defaults from the test host, such as a five-minute use time, five taps, a
 * 120-second check and the built-in Driving and Desk job profiles.
 */
package com.melrozo.truly_narcolepsy

import com.melrozo.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PluginTest : HostTest() {

    /**
     * The "android.text" extra is the notification's body text; single() throws unless exactly one
     * notification is posted.
     */
    private fun noteText() = notes().single().extras.getString("android.text")

    @Test fun statusAnswersEverySettingAndClock() {
        // The key set is compared exactly, so adding or dropping a key in the plugin's status
        // answer fails this test.
        val keys = (host.narcolepsy("status").value as Map<*, *>).keys
        assertEquals(setOf("watching", "running", "minutes", "taps", "speed", "style", "drags",
            "checkSeconds", "idleMinutes", "idleOn", "timeOn", "buzzOn", "blackOnMiss", "dingOn",
            "activeSince", "idleDue", "touchesSeen", "buzzAfter", "dingAfter", "timesBound",
            "buzzFromEnd", "dingFromEnd", "unlockedSince", "checkDue", "overlay", "checking",
            "alarmOnFail", "alarmRinging", "lastCheckAt", "lastCheckOutcome"), keys)
    }

    @Test fun watchingStartsTheServiceWhoseNoteFollowsTheWaitSettings() {
        assertEquals(true, host.narcolepsy("setWatching", "on" to true).value)
        assertNotNull(NarcolepsyService.instance)
        assertEquals(true, status("running"))
        assertTrue(notes().single().extras.getString("android.title")!!.endsWith("is waiting"))
        assertTrue(noteText()!!.contains("after 5 minutes of using"))

        // A request of 90 minutes is stored and answered as 60.0, and the note's wording follows
        // the stored hour rather than the request.
        assertEquals(60.0, host.narcolepsy("setMinutes", "minutes" to 90).value)
        assertTrue(noteText()!!.contains("after 1 hour of using"))
        host.narcolepsy("setIdleMinutes", "minutes" to 2.5)
        // 2.5 idle minutes are worded as minutes plus leftover seconds, not as a decimal.
        assertTrue(noteText()!!.contains("or 2 minutes 30 seconds without a tap"))
        host.narcolepsy("setTimeOn", "on" to false)
        // With use-time watching off, the use clause drops out and only the idle clause is left in
        // the sentence.
        assertEquals("You'll be asked if you're awake after 2 minutes 30 seconds without a tap. Tap to change.",
            noteText())

        host.narcolepsy("setWatching", "on" to false)
        assertNull(NarcolepsyService.instance)
        assertEquals(false, status("watching"))
    }

    @Test fun settersKeepValuesWithinTheirRanges() {
        assertEquals(0.5, host.narcolepsy("setMinutes", "minutes" to 0.1).value)
        assertEquals(1, host.narcolepsy("setTaps", "taps" to 0).value)
        assertEquals(10, host.narcolepsy("setTaps", "taps" to 50).value)
        assertEquals(20, host.narcolepsy("setSpeed", "speed" to 5).value)
        assertEquals(200, host.narcolepsy("setSpeed", "speed" to 999).value)
        assertEquals(10, host.narcolepsy("setDrags", "drags" to 40).value)
        assertEquals(5, host.narcolepsy("setCheckSeconds", "seconds" to 1).value)
        assertEquals(900, host.narcolepsy("setCheckSeconds", "seconds" to 5000).value)
        assertEquals(900, host.narcolepsy("setBuzzAfter", "seconds" to 5000).value)
        // An unknown style name is answered as dot rather than rejected.
        assertEquals("dot", host.narcolepsy("setStyle", "style" to "stars").value)
        // Zero idle minutes switches idle watching off and keeps the earlier choice.
        assertEquals(2.0, host.narcolepsy("setIdleMinutes", "minutes" to 2).value)
        // Zero is not stored; the answer is the earlier 2.0, and only the idle switch changes.
        assertEquals(2.0, host.narcolepsy("setIdleMinutes", "minutes" to 0).value)
        assertEquals(false, status("idleOn"))
        // A cue set to NEVER is off; switching it on again gives it its default time.
        assertEquals(-1, host.narcolepsy("setDingAfter", "seconds" to -5).value)
        assertEquals(false, status("dingOn"))
        assertEquals(true, host.narcolepsy("setDingOn", "on" to true).value)
        // 15 seconds is the ding cue's default time.
        assertEquals(15, status("dingAfter"))
    }

    @Test fun boundCueTimesKeepTheirTimesThenFollowTheCheckTime() {
        host.narcolepsy("setBuzzAfter", "seconds" to 20)
        assertEquals(true, host.narcolepsy("setTimesBound", "bound" to true).value)
        assertEquals(20, status("buzzAfter"))
        // Binding stores each cue as an offset from the check time: 20 - 120 = -100 with the
        // 120-second check in force here.
        assertEquals(-100, status("buzzFromEnd"))
        assertEquals(300, host.narcolepsy("setCheckSeconds", "seconds" to 300).value)
        // 300 - 100 = 200 for the buzz; the ding default of 15 gives 15 - 120 = -105, so 300 - 105
        // = 195.
        assertEquals(200, status("buzzAfter"))
        assertEquals(195, status("dingAfter"))
        host.narcolepsy("setTimesBound", "bound" to false)
        host.narcolepsy("setCheckSeconds", "seconds" to 120)
        // Unbinding keeps the last absolute time, 200, even though it now exceeds the 120-second
        // check, and clears the offset.
        assertEquals(200, status("buzzAfter"))
        assertNull(status("buzzFromEnd"))
        host.narcolepsy("setDingAfter", "seconds" to -1)
        host.narcolepsy("setTimesBound", "bound" to true)
        // A cue at -1 gets no offset when bound and stays off.
        assertEquals(false, status("dingOn"))
        assertEquals(-1, status("dingAfter"))
    }

    @Test fun profilesSaveLoadAndDelete() {
        host.narcolepsy("setMinutes", "minutes" to 12.5)
        host.narcolepsy("setStyle", "style" to "shapes")
        assertEquals(true, host.narcolepsy("saveProfile", "name" to "Night").value)
        // An empty name is refused and adds nothing to the list.
        assertEquals(false, host.narcolepsy("saveProfile", "name" to "").value)
        // Built-in profiles come first, then saved ones in saving order.
        assertEquals(listOf("Driving", "Desk job", "Night"), host.narcolepsy("profiles").value)

        host.narcolepsy("setMinutes", "minutes" to 3)
        host.narcolepsy("setTaps", "taps" to 8)
        assertEquals(true, host.narcolepsy("loadProfile", "name" to "Night").value)
        assertEquals(12.5, status("minutes"))
        // Five is the taps value saved in Night; the later 8 is overwritten by the load.
        assertEquals(5, status("taps"))
        assertEquals("shapes", status("style"))
        // Loading a profile with something to watch starts the service, though this test never
        // called setWatching.
        assertEquals(true, status("running"))

        assertEquals(true, host.narcolepsy("loadProfile", "name" to "Driving").value)
        assertEquals(false, status("timeOn"))
        assertEquals(2.0, status("idleMinutes"))
        assertEquals(90, status("checkSeconds"))
        assertEquals(true, status("watching"))

        host.narcolepsy("setIdleOn", "on" to false)
        host.narcolepsy("saveProfile", "name" to "Off")
        host.narcolepsy("loadProfile", "name" to "Desk job")
        // Off was saved with use time off (from Driving) and idle off, so loading it stops
        // watching and the service even right after another profile.
        host.narcolepsy("loadProfile", "name" to "Off")
        assertEquals(false, status("watching"))
        assertEquals(false, status("running"))

        host.narcolepsy("deleteProfile", "name" to "Night")
        assertEquals(listOf("Driving", "Desk job", "Off"), host.narcolepsy("profiles").value)
        assertEquals(false, host.narcolepsy("loadProfile", "name" to "Night").value)
        // The stored setting is read directly from the app context, so the load must persist, not
        // only change the running service.
        assertFalse(NarcolepsySettings.idleOn(host.app))
    }
}
