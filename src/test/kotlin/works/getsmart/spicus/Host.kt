/*
 * Plays Android and the Dart side for Robolectric tests. It launches MainActivity from the
 * package's launch intent, sends Dart method calls through that activity's engine messenger, sends
 * callkit broadcasts and taps notification actions. After each of these, settle drains the main
 * looper and plays out every service start and stop, keeping at most one CallForegroundService
 * controller in service and recording each start intent. report turns the shown notifications and
 * the audio state into text lines.
 */
package works.getsmart.spicus

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part, for the tests and the start: Android launches MainActivity from the manifest,
 * runs the service that the app starts and ends the one it stops; the Dart side calls through
 * the engine's messenger.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).setup().get()
    var service: ServiceController<CallForegroundService>? = null
    val startedIntents = mutableListOf<Intent>()
    private var startId = 0

    /** Sends a Dart call on works.getsmart.spicus/[channel]; gives the value, or NOT_IMPLEMENTED. */
    fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Any? {
        // A handler that calls neither success nor notImplemented leaves null here, the same value
        // a null result gives.
        var answer: Any? = null
        activity.flutterEngine.dartExecutor.binaryMessenger.send(
            "works.getsmart.spicus/$channel", method, args,
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun notImplemented() { answer = NOT_IMPLEMENTED }
            },
        )
        settle()
        return answer
    }

    /** Sends the action of that title on a shown notification. */
    fun tap(title: String) {
        // first throws NoSuchElementException when no shown action has that title.
        notifications().flatMap { it.actions.orEmpty().asList() }.first { it.title == title }.actionIntent.send()
        settle()
    }

    /** Sends a callkit broadcast (ACCEPT, DECLINE or ENDED) for [id], as the plugin's call screen would. */
    fun callkit(action: String, id: String) {
        // The action carries the package prefix and the plugin's path, and CallAcceptBridge reads
        // only the part after the last dot; setPackage keeps the broadcast inside this app.
        app.sendBroadcast(
            Intent("${app.packageName}.com.hiennv.flutter_callkit_incoming.ACTION_CALL_$action")
                .setPackage(app.packageName)
                .putExtra("EXTRA_CALLKIT_INCOMING_DATA", Bundle().apply { putString("EXTRA_CALLKIT_ID", id) }),
        )
        settle()
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    val audio: AudioManager get() = app.getSystemService(AudioManager::class.java)

    fun report(): List<String> = notifications().map {
        "notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
            "${it.extras.getCharSequence(Notification.EXTRA_TEXT)} | " +
            "actions=${it.actions.orEmpty().map { a -> a.title }}"
    } + "audio: mode=${audio.mode} speakerphone=${audio.isSpeakerphoneOn}"

    /** Delivers what is queued, and starts and ends the service as Android would. */
    private fun settle() {
        // Loops until a pass finds no queued work, because running a start or stop can post more
        // messages and queue more starts or stops.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedService
            when {
                started != null -> {
                    startedIntents += started
                    // Reuses a live controller, so a second start reaches the same service as
                    // another onStartCommand, as it would on a running service.
                    val s = service ?: Robolectric.buildService(CallForegroundService::class.java).create()
                    service = s
                    // startId rises by one with each start.
                    s.withIntent(started).startCommand(0, ++startId)
                    // A service that stopped itself during the command is destroyed at once.
                    if (shadowOf(s.get()).isStoppedBySelf) end()
                }
                shadowOf(app).nextStoppedService != null -> end()
                else -> return
            }
        }
    }

    private fun end() {
        service?.destroy()
        service = null
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
