/*
 * Calls CallStateStore directly against Robolectric's application and checks its rules through the
 * shared preferences it writes. Stored states expire after 90 seconds, and the accept and terminal
 * claims refuse a repeat within ten minutes. The accept guard keeps at most 16 entries, and a
 * rejection never replaces an acceptance of the same call. Tests seed spicus_call_state and the
 * two guard files by hand to place times around now.
 */
package works.getsmart.spicus

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.getsmart.spicus.CallStateStore.claimAcceptHandling
import works.getsmart.spicus.CallStateStore.claimTerminalHandling

@RunWith(RobolectricTestRunner::class)
class CallStateStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val tenMinutes = 10 * 60_000L

    private fun prefs(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Renders the peeked state as "state call_id", so an empty store reads as a single space.
     */
    private fun stored() = CallStateStore.peek(ctx).let { "${it["state"]} ${it["call_id"]}" }

    private fun storeAcceptedAt(atMs: Long) {
        prefs("spicus_call_state").edit()
            .putString("state", "ACCEPTED").putString("call_id", "c1").putLong("at_ms", atMs).commit()
    }

    @Test
    fun aStateOlderThan90SecondsIsDroppedOnRead() {
        // 91 seconds is just past the 90-second limit, so takeAccepted returns null, and a fresh
        // copy then also peeks as empty.
        storeAcceptedAt(now - 91_000)
        assertNull(CallStateStore.takeAccepted(ctx))
        storeAcceptedAt(now - 91_000)
        assertEquals(" ", stored())
    }

    @Test
    fun acceptGuardRefusesARepeatWithinTenMinutesAndKeeps16Entries() {
        assertTrue(claimAcceptHandling(ctx, "c1"))
        assertFalse(claimAcceptHandling(ctx, "c1"))
        // A blank id is never claimed.
        assertFalse(claimAcceptHandling(ctx, " "))

        val guard = prefs("spicus_call_accept_guard")
        // An entry dated in the future and one just over ten minutes old both count as free, so
        // both can be claimed again.
        guard.edit().putLong("future", now + 60_000).putLong("expired", now - tenMinutes - 1_000).commit()
        assertTrue(claimAcceptHandling(ctx, "future"))
        assertTrue(claimAcceptHandling(ctx, "expired"))

        val edit = guard.edit()
        (1..20).forEach { edit.putLong("old$it", now - 1_000 - it) }
        edit.commit()
        // Claiming "new" trims the guard to its 16 newest times: old1, stored 1,001 ms back, stays
        // among them, while old20, stored 1,020 ms back, is among the oldest and goes.
        assertTrue(claimAcceptHandling(ctx, "new"))
        assertEquals(16, guard.all.size)
        assertTrue(guard.contains("new"))
        assertTrue(guard.contains("old1"))
        assertFalse(guard.contains("old20"))
    }

    @Test
    fun terminalGuardRefusesARepeatWithinTenMinutes() {
        assertTrue(claimTerminalHandling(ctx, "c1"))
        assertFalse(claimTerminalHandling(ctx, "c1"))
        assertTrue(claimTerminalHandling(ctx, "c2"))
        prefs("spicus_call_terminal_guard").edit().putLong("c3", now - tenMinutes - 1_000).commit()
        assertTrue(claimTerminalHandling(ctx, "c3"))
    }

    @Test
    fun rejectedNeverReplacesAcceptedOfTheSameCall() {
        CallStateStore.saveAccepted(ctx, "c1")
        CallStateStore.saveRejected(ctx, "c1")
        assertEquals("ACCEPTED c1", stored())
        CallStateStore.saveRejected(ctx, "c2")
        assertEquals("REJECTED c2", stored())
    }

    @Test
    fun saveEndedFollowsTheStoredState() {
        // With nothing accepted, an end is stored as a rejection; the end of the other call c2
        // then leaves c1's rejection in place.
        CallStateStore.saveEnded(ctx, "c1")
        assertEquals("REJECTED c1", stored())
        CallStateStore.saveEnded(ctx, "c2")
        assertEquals("REJECTED c1", stored())

        CallStateStore.saveAccepted(ctx, "c3")
        CallStateStore.saveEnded(ctx, "c3")
        assertEquals("ENDED c3", stored())

        CallStateStore.saveAccepted(ctx, "c4")
        CallStateStore.saveEnded(ctx, "c5")
        assertEquals("ACCEPTED c4", stored())
        // Once c5's accept is claimed, its end replaces the accepted c4, though the unclaimed c5
        // end above did not.
        claimAcceptHandling(ctx, "c5")
        CallStateStore.saveEnded(ctx, "c5")
        assertEquals("ENDED c5", stored())
    }

    @Test
    fun flutterAcceptLeavesARecentNativeAcceptAlone() {
        claimAcceptHandling(ctx, "c1")
        // A native accept claimed on c1 makes the Flutter accept answer true yet store nothing,
        // while the unclaimed c2 is stored.
        assertTrue(CallStateStore.saveAcceptedFromFlutter(ctx, "c1"))
        assertEquals(" ", stored())
        assertTrue(CallStateStore.saveAcceptedFromFlutter(ctx, "c2"))
        assertEquals("ACCEPTED c2", stored())
    }
}
