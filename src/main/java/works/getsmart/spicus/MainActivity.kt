/*
 * MainActivity hosts the Flutter UI and connects two Dart method channels to native code. The
 * first channel starts or stops CallForegroundService with a title, a text and a session id. The
 * second reads or clears the call state kept by CallStateStore and returns each result straight to
 * Dart. Both handlers are registered in configureFlutterEngine, and any method name they do not
 * recognise is answered with notImplemented.
 */
package works.getsmart.spicus

import android.content.Intent
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/// MainActivity — 통화 포그라운드 서비스 제어와 통화 상태 조회용 MethodChannel 을 등록한다.
class MainActivity : FlutterActivity() {

    /**
     * Dart must use these exact channel strings, or its calls will find no handler.
     */
    private val fgChannel = "works.getsmart.spicus/call_fg"
    private val stateChannel = "works.getsmart.spicus/call_state"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read before super.onCreate, so the log shows the launching intent as it
        // arrived; a null intent or null extras is logged as null.
        val extras = intent?.extras?.keySet()
        Log.e(
            "AI_CALL_LIFECYCLE",
            "MainActivity onCreate taskId=$taskId activity=${hashCode()} " +
                "pid=${android.os.Process.myPid()} intent=$intent extras=$extras",
        )
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest launch
        // instead of the one that created the activity.
        setIntent(intent)
        Log.e(
            "AI_CALL_LIFECYCLE",
            "MainActivity onNewIntent taskId=$taskId activity=${hashCode()} intent=$intent",
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.e("AI_CALL_LIFECYCLE", "configureFlutterEngine activity=${hashCode()}")
        // The activity is kept in a local and passed as the context to both the service and the
        // store.
        val activity = this

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, fgChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Missing arguments fall back to fixed defaults, so starting the service does
                    // not fail for lack of a title or text.
                    val title = call.argument<String>("title") ?: "나루 모닝콜"
                    val text = call.argument<String>("text") ?: "통화 중"
                    val sessionId = call.argument<String>("session_id") ?: ""
                    CallForegroundService.start(activity, title, text, sessionId)
                    result.success(true)
                }
                "stop" -> {
                    CallForegroundService.stop(activity)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // markAccepted 는 무시한다. 통화 상태는 receiver 가 관리한다.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, stateChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "markAccepted" -> {
                    // The id is used only in the log, and the store is left unchanged.
                    val id = call.argument<String>("call_id") ?: ""
                    Log.e("AI_CALL_ACCEPT", "Flutter markAccepted ignored; receiver owns state id=$id")
                    result.success(true)
                }
                "takeAccepted" -> result.success(CallStateStore.takeAccepted(activity))
                "peek" -> result.success(CallStateStore.peek(activity))
                "takeEnded" -> result.success(CallStateStore.takeEnded(activity))
                "takeRejected" -> {
                    result.success(CallStateStore.takeRejected(activity))
                }
                "clear" -> {
                    CallStateStore.clear(activity)
                    result.success(true)
                }
                "clearIfCall" -> {
                    val id = call.argument<String>("call_id") ?: ""
                    CallStateStore.clearIfCall(activity, id)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        // Calling peek here logs the current call state once both channels are ready.
        Log.e("AI_CALL_ACCEPT", "MainActivity engine ready state=${CallStateStore.peek(activity)}")
    }

    override fun onDestroy() {
        // The isChangingConfigurations flag shows whether this destroy is a configuration
        // recreation or a real finish.
        Log.e(
            "AI_CALL_LIFECYCLE",
            "MainActivity onDestroy activity=${hashCode()} " +
                "changingConfig=$isChangingConfigurations",
        )
        super.onDestroy()
    }
}
