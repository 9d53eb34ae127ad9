/*
 * Drives CallAcceptBridge through Host, which sends real broadcasts to the manifest receiver and
 * runs the service those broadcasts start. Each test then checks the started intents, the call
 * state read back over the call_state channel and the shown notifications. Every test gets a fresh
 * Host, because JUnit builds a new instance for each test method.
 */
package works.getsmart.spicus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native call actions, each as Android delivers the broadcast to the manifest's receiver. */
@RunWith(RobolectricTestRunner::class)
class CallAcceptBridgeTest {
    private val host = Host()

    @Test
    fun acceptStoresTheCallOnceAndStartsTheServiceWithItsData() {
        host.callkit("ACCEPT", "c1")
        val started = host.startedIntents.single()
        assertEquals("c1", started.getStringExtra("session_id"))
        assertEquals("c1", started.getBundleExtra("call_data")!!.getString("EXTRA_CALLKIT_ID"))
        assertEquals("c1", host.call("call_state", "takeAccepted"))
        // The take methods hand each state out once, so a second read gives null.
        assertNull(host.call("call_state", "takeAccepted"))
    }

    @Test
    fun aRepeatedAcceptStartsNothing() {
        host.callkit("ACCEPT", "c1")
        host.call("call_state", "takeAccepted")
        host.callkit("ACCEPT", "c1")
        assertEquals(1, host.startedIntents.size)
        // The accept claim refuses the second ACCEPT, so no second start intent is recorded and
        // nothing new is stored.
        assertNull(host.call("call_state", "takeAccepted"))
    }

    @Test
    fun declineStoresTheRejection() {
        host.callkit("DECLINE", "c2")
        assertEquals("c2", host.call("call_state", "takeRejected"))
    }

    @Test
    fun endedAfterAcceptStoresTheEndAndStopsTheService() {
        host.callkit("ACCEPT", "c1")
        host.callkit("ENDED", "c1")
        assertEquals("c1", host.call("call_state", "takeEnded"))
        // The service was destroyed and its ongoing notification removed.
        assertNull(host.service)
        assertTrue(host.notifications().isEmpty())
    }

    @Test
    fun theHangUpActionOfACallFgServiceReachesTheReceiver() {
        host.call("call_fg", "start", mapOf("session_id" to "s1"))
        host.tap("끊기")
        assertNull(host.service)
        // Nothing was accepted, so saveEnded stores the end as a rejection.
        assertEquals("s1", host.call("call_state", "takeRejected"))
    }
}
