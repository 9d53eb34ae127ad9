package works.getsmart.spicus

import android.util.Log

/**
 * 통화 포그라운드 상태를 세션별로 기록한다.
 */
class CallAcceptBridge {

    companion object {
        private const val TAG = "AI_CALL_ACCEPT"

        fun reportForegroundStatus(sessionId: String, status: String) {
            Log.e(TAG, "foreground status sessionId=$sessionId status=$status")
        }
    }
}
