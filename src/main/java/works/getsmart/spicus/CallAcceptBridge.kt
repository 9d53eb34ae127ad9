/*
 * Receives the callkit plugin's accept, decline and end broadcasts, finds the call and session ids
 * in the bundled data and records the outcome in CallStateStore. An accept also starts
 * CallForegroundService with that data, and an end stops it. Each action first claims its call in
 * CallStateStore, so a repeat of the same broadcast for the same call does nothing.
 */
package works.getsmart.spicus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * AndroidManifest 에 등록한 receiver — callkit 의 ACCEPT/DECLINE/ENDED action 을 받아
 * 통화 상태를 기록하고 포그라운드 서비스를 시작/종료한다.
 */
class CallAcceptBridge : BroadcastReceiver() {

    companion object {
        private const val TAG = "AI_CALL_ACCEPT"

        /**
         * Only logs, at error level; it stores nothing.
         */
        fun reportForegroundStatus(sessionId: String, status: String) {
            Log.e(TAG, "foreground status sessionId=$sessionId status=$status")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The data has the shape that CallForegroundService.minimalCallData builds: the session id
        // is "session_id" in EXTRA_CALLKIT_EXTRA, else the call id.
        val data = intent.getBundleExtra("EXTRA_CALLKIT_INCOMING_DATA")
        // Without a bundle, callId is empty, and the accept claim refuses a blank id, so such an
        // ACCEPT is ignored.
        val callId = data?.getString("EXTRA_CALLKIT_ID").orEmpty()
        val extra = data?.getSerializable("EXTRA_CALLKIT_EXTRA") as? Map<*, *>
        val sessionId = extra?.get("session_id") as? String ?: callId
        // Only the part after the last dot counts, so
        // "<package>.com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT" becomes
        // "ACTION_CALL_ACCEPT"; any other action matches no branch and does nothing.
        val action = intent.action.orEmpty().substringAfterLast('.')
        Log.e(TAG, "receiver $action callId=$callId sessionId=$sessionId")
        when (action) {
            "ACTION_CALL_ACCEPT" -> if (CallStateStore.claimAcceptHandling(context, callId)) {
                CallStateStore.saveAccepted(context, callId)
                CallForegroundService.start(context, "나루 모닝콜", "통화 중", sessionId, data)
            }
            "ACTION_CALL_DECLINE" -> if (CallStateStore.claimTerminalHandling(context, callId)) {
                CallStateStore.saveRejected(context, callId)
            }
            "ACTION_CALL_ENDED" -> if (CallStateStore.claimTerminalHandling(context, callId)) {
                CallStateStore.saveEnded(context, callId)
                CallForegroundService.stop(context)
            }
        }
    }
}
