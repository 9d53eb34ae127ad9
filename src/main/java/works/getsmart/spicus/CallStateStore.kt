/*
 * Keeps the call decision shared by the native call handlers and Flutter in SharedPreferences. One
 * file holds a single state, call id and timestamp record. It is written by saveAccepted,
 * saveRejected and saveEnded and read by peek or consumed once by the take methods. Two other
 * files map call ids to claim times and act as duplicate guards for ACCEPT and for REJECT/END
 * handling within a 10-minute window. Several save methods read the guards, so the accept claim
 * affects what later writes may do.
 */
package works.getsmart.spicus

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.Log

/**
 * Bridge state between the Android call UI and Flutter.
 *
 * The call decision is kept in SharedPreferences so it can be consumed once
 * by the Flutter side, also after a cold start.
 */
object CallStateStore {

    /**
     * This file holds only one record, so a new call's state replaces the previous call's.
     */
    private const val PREFS = "spicus_call_state"
    /**
     * The guards live in their own files because claimAcceptHandling clears its whole file on
     * every claim; sharing a file would wipe the other guard's entries.
     */
    private const val TERMINAL_GUARD_PREFS = "spicus_call_terminal_guard"
    private const val ACCEPT_GUARD_PREFS = "spicus_call_accept_guard"
    private const val KEY_STATE = "state"
    private const val KEY_CALL_ID = "call_id"
    private const val KEY_AT = "at_ms"
    private const val TAG = "AI_CALL_TRACE"

    /**
     * A stored state older than this is treated as stale and purged on read.
     */
    private const val TTL_MS = 90_000L

    /** ACCEPT intent 중복 처리 방지 */
    private val acceptGuardLock = Any()

    /**
     * 600,000 ms, which is 10 minutes; both guard files and wasAcceptHandledRecently use this
     * window.
     */
    private const val ACCEPT_GUARD_TTL_MS = 10 * 60 * 1000L
    /**
     * The accept guard keeps at most this many entries: 15 surviving ones plus the new claim.
     */
    private const val MAX_GUARD_ENTRIES = 16

    /**
     * ACCEPT 처리 선점. 동일 callId 가 [ACCEPT_GUARD_TTL_MS] 내에 이미 기록됐으면 false.
     * 거의 동시에 ACCEPT 가 여러 번 들어오면 첫 호출만 true.
     */
    @SuppressLint("ApplySharedPref")
    fun claimAcceptHandling(ctx: Context, callId: String): Boolean {
        // A blank id is never claimed, so callers get false just as for a duplicate.
        if (callId.isBlank()) return false
        val now = System.currentTimeMillis()
        // The lock orders claims only among threads of this process.
        synchronized(acceptGuardLock) {
            val p = ctx.getSharedPreferences(ACCEPT_GUARD_PREFS, Context.MODE_PRIVATE)
            val existing = p.getLong(callId, 0L)
            // Example: now 1,000,000 and stored 700,000 gives age 300,000, inside 0..600,000, so
            // this is a duplicate; a stored time ahead of now gives a negative age, which is
            // outside the range and allows a new claim.
            if (existing > 0L && (now - existing) in 0..ACCEPT_GUARD_TTL_MS) {
                Log.e(TAG, "accept guard duplicate callId=$callId ageMs=${now - existing}")
                return false
            }
            // Non-Long values and entries outside the window are dropped, and the rest is sorted
            // newest first and cut to 15.
            val toKeep = p.all.mapNotNull { (k, v) ->
                val ts = (v as? Long) ?: return@mapNotNull null
                val age = now - ts
                if (age in 0..ACCEPT_GUARD_TTL_MS) k to ts else null
            }.sortedByDescending { it.second }.take(MAX_GUARD_ENTRIES - 1)
            // The editor's clear() is applied before its puts on commit, so the file ends up with
            // exactly toKeep plus callId.
            val ed = p.edit().clear()
            toKeep.forEach { (k, ts) -> ed.putLong(k, ts) }
            // commit writes synchronously, but true is returned even when it fails.
            if (!ed.putLong(callId, now).commit()) {
                Log.e(TAG, "accept guard commit failed callId=$callId")
            }
            return true
        }
    }

    /**
     * A read-only check with the same window; it takes no lock and does not refresh the entry.
     */
    fun wasAcceptHandledRecently(ctx: Context, callId: String): Boolean {
        if (callId.isBlank()) return false
        val p = ctx.getSharedPreferences(ACCEPT_GUARD_PREFS, Context.MODE_PRIVATE)
        val ts = p.getLong(callId, 0L)
        if (ts <= 0L) return false
        val age = System.currentTimeMillis() - ts
        return age in 0..ACCEPT_GUARD_TTL_MS
    }

    /** REJECT/END 처리 선점 — 동일 callId 중복 처리 방지 */
    @SuppressLint("ApplySharedPref")
    fun claimTerminalHandling(ctx: Context, callId: String): Boolean {
        if (callId.isBlank()) return false
        val now = System.currentTimeMillis()
        synchronized(terminalGuardLock) {
            val p = ctx.getSharedPreferences(TERMINAL_GUARD_PREFS, Context.MODE_PRIVATE)
            val existing = p.getLong(callId, 0L)
            if (existing > 0L && (now - existing) in 0..ACCEPT_GUARD_TTL_MS) {
                Log.e(TAG, "terminal guard duplicate callId=$callId ageMs=${now - existing}")
                return false
            }
            // Unlike the accept guard, expired entries are removed one by one without a size cap.
            val ed = p.edit()
            p.all.forEach { (k, v) ->
                val ts = (v as? Long) ?: return@forEach
                val age = now - ts
                if (age !in 0..ACCEPT_GUARD_TTL_MS) ed.remove(k)
            }
            if (!ed.putLong(callId, now).commit()) {
                Log.e(TAG, "terminal guard commit failed callId=$callId")
            }
            return true
        }
    }

    @SuppressLint("ApplySharedPref")
    fun saveAccepted(ctx: Context, callId: String): Boolean {
        if (callId.isBlank()) return false
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STATE, "ACCEPTED")
            .putString(KEY_CALL_ID, callId)
            .putLong(KEY_AT, System.currentTimeMillis())
            .commit()
        Log.e(TAG, "store ACCEPTED callId=$callId persisted=$saved pid=${Process.myPid()}")
        return saved
    }

    /**
     * ACCEPTED hint from Flutter. If the native layer already handled the
     * ACCEPT recently, do not overwrite it.
     */
    fun saveAcceptedFromFlutter(ctx: Context, callId: String): Boolean {
        if (callId.isBlank()) return false
        // Returns true without writing, so a Flutter hint never overwrites the record while a
        // native accept for this call is under 10 minutes old.
        if (wasAcceptHandledRecently(ctx, callId)) {
            Log.e(TAG, "flutter ACCEPT ignored; native already handled callId=$callId")
            return true
        }
        return saveAccepted(ctx, callId)
    }

    fun saveRejected(ctx: Context, callId: String) {
        if (callId.isBlank()) return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "")
        val existingId = p.getString(KEY_CALL_ID, "")
        // An ACCEPTED record for the same call wins over a later reject; an ACCEPTED record for
        // another call is overwritten.
        if (state == "ACCEPTED" && existingId == callId) {
            Log.e(TAG, "store REJECTED ignored — already ACCEPTED callId=$callId")
            return
        }
        // apply writes asynchronously, unlike the commit in saveAccepted.
        p.edit()
            .putString(KEY_STATE, "REJECTED")
            .putString(KEY_CALL_ID, callId)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
        Log.e(TAG, "store REJECTED callId=$callId")
    }

    fun saveEnded(ctx: Context, callId: String) {
        if (callId.isBlank()) return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "")
        val existingId = p.getString(KEY_CALL_ID, "")
        // ACCEPTED for this call, or ACCEPTED with a blank id, writes ENDED. Otherwise, if this
        // call had no native accept in the last 10 minutes, ENDED and REJECTED stay, an empty
        // store becomes REJECTED, anything else stays, and the method returns. In every other case
        // ENDED is written.
        when {
            state == "ACCEPTED" && (existingId == callId || existingId.isNullOrBlank()) -> {}
            !wasAcceptHandledRecently(ctx, callId) -> {
                if (state == "ENDED" || state == "REJECTED") {
                    // 기존 terminal 유지 — 덮어쓰지 않음
                } else if (state.isNullOrBlank()) {
                    saveRejected(ctx, callId)
                }
                return
            }
        }
        p.edit()
            .putString(KEY_STATE, "ENDED")
            .putString(KEY_CALL_ID, callId)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
        Log.e(TAG, "store ENDED callId=$callId")
    }

    /**
     * 저장된 상태를 지우지 않고 읽는 peek.
     * @return "state" (ENDED|REJECTED|ACCEPTED|""), "call_id", "at_ms" 를 담은 Map.
     */
    fun peek(ctx: Context): Map<String, Any> {
        // The purge runs first, so a record older than 90 s reads as state "", call id "" and
        // at_ms 0.
        purgeIfStale(ctx)
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "") ?: ""
        val callId = p.getString(KEY_CALL_ID, "") ?: ""
        val atMs = p.getLong(KEY_AT, 0L)
        return mapOf("state" to state, "call_id" to callId, "at_ms" to atMs)
    }

    fun takeAccepted(ctx: Context): String? {
        purgeIfStale(ctx)
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "")
        val callId = p.getString(KEY_CALL_ID, "") ?: ""
        // The whole record is cleared on the first hit, so a second call returns null.
        return if (state == "ACCEPTED" && callId.isNotBlank()) {
            p.edit().clear().apply()
            Log.e(TAG, "takeAccepted consumed callId=$callId")
            callId
        } else {
            null
        }
    }

    /**
     * Unlike peek and takeAccepted, this method and takeEnded do not purge first, so an old
     * REJECTED or ENDED record is still returned.
     */
    fun takeRejected(ctx: Context): String? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "")
        val callId = p.getString(KEY_CALL_ID, "") ?: ""
        return if (state == "REJECTED" && callId.isNotBlank()) {
            p.edit().clear().apply()
            Log.e(TAG, "takeRejected callId=$callId")
            callId
        } else {
            null
        }
    }

    fun takeEnded(ctx: Context): String? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "")
        val callId = p.getString(KEY_CALL_ID, "") ?: ""
        return if (state == "ENDED" && callId.isNotBlank()) {
            p.edit().clear().apply()
            Log.e(TAG, "takeEnded callId=$callId")
            callId
        } else {
            null
        }
    }

    /**
     * Only the state record is cleared; both guard files keep their entries.
     */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        Log.e(TAG, "store cleared")
    }

    /**
     * Used by claimTerminalHandling; it is set when the object initializes, before any method can
     * run.
     */
    private val terminalGuardLock = Any()

    /**
     * A missing record reads as "", so an empty callId also matches and clears.
     */
    fun clearIfCall(ctx: Context, callId: String) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = p.getString(KEY_CALL_ID, "")
        if (stored == callId) {
            p.edit().clear().apply()
            Log.e(TAG, "clearIfCall callId=$callId")
        }
    }

    /**
     * Clears the stored state once it is older than [TTL_MS].
     */
    private fun purgeIfStale(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = p.getString(KEY_STATE, "") ?: ""
        // An empty state or a missing timestamp leaves the record as it is.
        if (state.isEmpty()) return
        val atMs = p.getLong(KEY_AT, 0L)
        if (atMs <= 0L) return
        val ageMs = System.currentTimeMillis() - atMs
        // Example: stored at 1,000,000 and read at 1,095,000 gives age 95,000 > 90,000, so the
        // record is cleared; at exactly 90,000 it is kept.
        if (ageMs > TTL_MS) {
            Log.e(TAG, "store purged stale state=$state ageMs=$ageMs")
            p.edit().clear().apply()
        }
    }
}
