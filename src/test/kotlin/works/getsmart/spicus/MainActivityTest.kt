/*
 * Checks MainActivity's method channels as the Dart side sees them, sending each call through a
 * fresh Host. call_fg starts and stops CallForegroundService, and call_state reads, takes and
 * clears what CallStateStore holds. The foreground tests read the service's last foreground
 * notification and the AudioManager mode and speakerphone. The state tests seed CallStateStore
 * directly and read it back with peek.
 */
package works.getsmart.spicus

import android.app.Notification
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.getsmart.spicus.Host.Companion.NOT_IMPLEMENTED

/** The channel jobs, each as the Dart side calls them on the MainActivity that Android launched. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()

    /**
     * Lists the title, the text and every action title in that order, so a single equals compares
     * the whole notification as it is shown.
     */
    private fun shown(n: Notification) = listOf(
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
        n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
    ) + n.actions.map { it.title.toString() }

    /**
     * peek answers a map whose state is an empty string when nothing is stored.
     */
    private fun stored() = host.call("call_state", "peek") as Map<*, *>

    @Test
    fun unknownMethodsAnswerNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, host.call("call_fg", "pause"))
        // Both channels have handlers, so these answers come from the handlers themselves, not
        // from the messenger's path for a channel without one.
        assertEquals(NOT_IMPLEMENTED, host.call("call_state", "markRejected"))
    }

    @Test
    fun callFgStartShowsTheOngoingCallInTheForeground() {
        assertEquals(true, host.call("call_fg", "start", mapOf("title" to "Lesson", "text" to "Talking", "session_id" to "s1")))
        val service = shadowOf(host.service!!.get())
        val n = service.lastForegroundNotification
        assertEquals(71001, service.lastForegroundNotificationId)
        assertFalse(service.isForegroundStopped)
        assertEquals(listOf(n), host.notifications())
        assertEquals("spicus_lesson_call_fg", n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Lesson", "Talking", "끊기"), shown(n))
        // Starting the call also sets in-communication mode with the speakerphone on; stop
        // restores normal mode with the speakerphone off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.audio.mode)
        assertTrue(host.audio.isSpeakerphoneOn)
    }

    @Test
    fun callFgStartNeedsASessionAndDefaultsTitleAndText() {
        // A blank session_id starts nothing: no service, no notification and no change to the
        // audio.
        host.call("call_fg", "start", mapOf("title" to "Lesson", "session_id" to " "))
        assertNull(host.service)
        assertTrue(host.notifications().isEmpty())
        assertEquals(AudioManager.MODE_NORMAL, host.audio.mode)

        host.call("call_fg", "start", mapOf("session_id" to "s1"))
        // Without a title and text, the notification falls back to the same defaults that
        // CallAcceptBridge passes on accept.
        assertEquals(listOf("나루 모닝콜", "통화 중", "끊기"), shown(host.notifications().single()))
    }

    @Test
    fun callFgStopEndsTheServiceAndRestoresAudio() {
        host.call("call_fg", "start", mapOf("session_id" to "s1"))
        assertEquals(true, host.call("call_fg", "stop"))
        assertNull(host.service)
        assertTrue(host.notifications().isEmpty())
        assertEquals(AudioManager.MODE_NORMAL, host.audio.mode)
        assertFalse(host.audio.isSpeakerphoneOn)
    }

    @Test
    fun callStateHandsEachDecisionOnceAndIgnoresMarkAccepted() {
        CallStateStore.saveAccepted(host.app, "c1")
        // markAccepted answers true yet changes nothing, so the stored call stays c1.
        assertEquals(true, host.call("call_state", "markAccepted", mapOf("call_id" to "c2")))
        assertEquals("c1", stored()["call_id"])
        assertEquals("ACCEPTED", stored()["state"])
        assertEquals("c1", host.call("call_state", "takeAccepted"))
        assertNull(host.call("call_state", "takeAccepted"))

        CallStateStore.saveRejected(host.app, "c2")
        // takeEnded gives null while the stored state is a rejection and leaves it for
        // takeRejected.
        assertNull(host.call("call_state", "takeEnded"))
        assertEquals("c2", host.call("call_state", "takeRejected"))
        assertNull(host.call("call_state", "takeRejected"))

        CallStateStore.saveAccepted(host.app, "c3")
        CallStateStore.saveEnded(host.app, "c3")
        assertEquals("c3", host.call("call_state", "takeEnded"))
        assertNull(host.call("call_state", "takeEnded"))
    }

    @Test
    fun callStateClearsAllOrOnlyTheGivenCall() {
        CallStateStore.saveAccepted(host.app, "c1")
        // clearIfCall with another id answers true and keeps c1; only a matching id clears the
        // store.
        assertEquals(true, host.call("call_state", "clearIfCall", mapOf("call_id" to "c2")))
        assertEquals("c1", stored()["call_id"])
        host.call("call_state", "clearIfCall", mapOf("call_id" to "c1"))
        assertEquals("", stored()["state"])

        CallStateStore.saveAccepted(host.app, "c1")
        assertEquals(true, host.call("call_state", "clear"))
        assertEquals("", stored()["state"])
    }
}
