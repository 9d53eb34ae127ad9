package works.getsmart.spicus

import android.app.Application
import android.util.Log

/// Application — 네이티브 통화 action 은 AndroidManifest 에 등록한 receiver 가 받는다.
class SpicusApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Only logs the process id at startup; no call action is handled here.
        Log.e("AI_CALL_ACCEPT", "SpicusApplication.onCreate pid=${android.os.Process.myPid()} " +
            "(manifest receiver owns native call actions)")
    }
}
