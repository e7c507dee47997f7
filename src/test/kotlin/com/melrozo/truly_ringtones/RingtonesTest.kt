/*
 * Tests the ringtones plugin and LoudRing under Robolectric. The system picker's answer arrives
 * only through an activity result. Created media players are recorded so playback can be checked
 * by state. LoudRing's alarm ring changes volume, vibration and Do Not Disturb and must undo each
 * change on stop. The dong tone's completion callback fires on simulated time.
 */
package com.melrozo.truly_ringtones

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import com.melrozo.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class RingtonesTest : HostTest() {
    private val sound = Uri.parse("content://media/internal/audio/media/7")
    private val players = mutableListOf<MediaPlayer>()

    @Before fun sounds() {
        // ShadowMediaPlayer plays only data sources registered with addMediaInfo; this gives the
        // sound a 60-second duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, sound), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Every MediaPlayer created from here on is recorded, so playing() can ask whether any of
        // them is STARTED.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        for (stream in listOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION)) audio().setStreamVolume(stream, 5, 0)
    }

    private fun playing() = players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    @Test fun pickOpensTheSystemPickerAndAnswersThePickedSound() {
        val pick = host.ringtones("pick", "ringtone" to true, "current" to sound.toString())
        val picker = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))
        // A second pick made while the first is still open is answered at once with null, and the
        // first stays unanswered.
        val second = host.ringtones("pick", "ringtone" to false)
        assertTrue(second.answered)
        assertNull(second.value)
        assertFalse(pick.answered)

        // The first pick is answered only when the picker's result arrives under its request code,
        // as a map of URI and title.
        host.binding.onActivityResult(picker.requestCode, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        assertEquals(mapOf("uri" to sound.toString(), "title" to "7"), pick.value)

        val cancelled = host.ringtones("pick")
        host.binding.onActivityResult(shadowOf(host.activity).nextStartedActivityForResult.requestCode,
            Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
    }

    @Test fun playStopsARingtoneAfterFiveSecondsAndRingGoesOnUntilStop() {
        host.ringtones("play", "uri" to sound.toString(), "ringtone" to true)
        assertTrue(playing())
        advance(4.9)
        assertTrue(playing())
        // A ringtone preview stops at exactly five seconds: still started at 4.9 s, stopped at 5.0
        // s.
        advance(0.1)
        assertFalse(playing())

        host.ringtones("ring", "uri" to sound.toString())
        // Even after the sound's full registered 60 seconds a player is still started, so a ring
        // lasts until stop.
        advance(60.0)
        assertTrue(playing())
        host.ringtones("stop")
        assertFalse(playing())
        // An unknown method name is answered as not implemented.
        assertTrue(host.ringtones("chime").notImplemented)
    }

    @Test fun loudRingRingsOnTheAlarmStreamAndStopUndoesIt() {
        val ring = LoudRing(host.app)
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        ring.start(sound)
        assertTrue(ring.ringing)
        assertTrue(playing())
        assertTrue(vibrating())
        // While ringing, the alarm stream is raised to its maximum; stop must put back the earlier
        // volume of 2.
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_ALARM), alarmVolume())
        ring.stop()
        assertFalse(ring.ringing)
        assertFalse(playing())
        assertFalse(vibrating())
        assertEquals(2, alarmVolume())
    }

    @Test fun loudRingLetsSoundsThroughDoNotDisturbOnlyWithPolicyAccess() {
        val nm = host.app.getSystemService(NotificationManager::class.java)!!
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        val ring = LoudRing(host.app)
        ring.start()
        // Without notification policy access the Do Not Disturb filter is left untouched.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        ring.stop()

        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        ring.start()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        ring.stop()
        // With access, start opens the filter to ALL, and stop restores the filter that was in
        // force before.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
    }

    @Test fun dongPlaysItsToneOnceAndCallsBackWhenDone() {
        var writes = 0
        val written = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> writes++ }
        ShadowAudioTrack.addAudioDataListener(written)
        // ShadowAudioTrack keeps listeners statically, so the finally block removes this one
        // before it can count writes in other tests.
        try {
            var done = false
            LoudRing(host.app).dong { done = true }
            advance(LoudRing.DONG_MILLIS / 1000.0)
            assertEquals(1, writes)
            // At exactly DONG_MILLIS the tone has been written once, but the done callback has not
            // fired yet; it needs up to 0.2 s more.
            assertFalse(done)
            advance(0.2)
            assertTrue(done)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(written)
        }
    }
}
