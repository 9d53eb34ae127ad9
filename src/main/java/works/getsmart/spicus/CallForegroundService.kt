/*
 * Keeps a call alive as a foreground service with an ongoing call notification that has a hang-up
 * action. start() packs a title, a text, a session id and an optional call bundle into an intent
 * and asks the system to start the service. onStartCommand creates the channel, builds the
 * notification and promotes the service with startForegroundSafe, which tries several foreground
 * service types in turn. Each outcome is reported as a status string to CallAcceptBridge. After a
 * successful promotion, audio is switched to communication mode with the speaker on, and onDestroy
 * turns this back.
 */
package works.getsmart.spicus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.hiennv.flutter_callkit_incoming.CallkitIncomingBroadcastReceiver

/**
 * 통화 중 알림을 띄우고 포그라운드로 승격되는 서비스.
 */
class CallForegroundService : Service() {

    /**
     * The extra keys are shared by start() and onStartCommand, so both sides must use the same
     * names for the values to arrive.
     */
    companion object {
        const val CHANNEL_ID = "spicus_lesson_call_fg"
        const val NOTIF_ID = 71001
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_SID = "session_id"
        const val EXTRA_CALL_DATA = "call_data"
        private const val TAG = "AI_CALL_ACCEPT"

        /**
         * 서비스 시작 요청. true=요청 성공 / false=요청 실패.
         */
        fun start(
            ctx: Context,
            title: String,
            text: String,
            sessionId: String,
            callData: android.os.Bundle? = null,
        ): Boolean {
            // callData is put only when present; onStartCommand reads it back with getBundleExtra,
            // which yields null when it is absent.
            val intent = Intent(ctx, CallForegroundService::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TEXT, text)
                putExtra(EXTRA_SID, sessionId)
                if (callData != null) putExtra(EXTRA_CALL_DATA, callData)
            }
            return try {
                // From API 26 a service started with startForegroundService must call
                // startForeground soon after it starts, which onStartCommand does through
                // startForegroundSafe.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
                // true only means the system accepted the start request; the promotion result is
                // reported later from onStartCommand.
                true
            } catch (e: Throwable) {
                Log.e(TAG, "CallForegroundService.start fail $e", e)
                // Any throwable, such as a refused background start, is reported as
                // "start_request_failed:" plus the exception's simple class name, for example
                // "start_request_failed:IllegalStateException".
                CallAcceptBridge.reportForegroundStatus(
                    sessionId,
                    "start_request_failed:${e.javaClass.simpleName}",
                )
                false
            }
        }

        fun stop(ctx: Context) {
            try {
                // Failures are only logged, so callers need no error handling.
                ctx.stopService(Intent(ctx, CallForegroundService::class.java))
            } catch (e: Throwable) { Log.e(TAG, "CallForegroundService.stop fail $e") }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // orEmpty turns a missing extra into "", so the blank check below covers both a missing
        // and an empty session id.
        val sessionId = intent?.getStringExtra(EXTRA_SID).orEmpty()
        // A null intent comes from a system restart; with no session id there is nothing to show,
        // so this start is stopped and not rescheduled.
        if (intent == null || sessionId.isBlank()) {
            Log.e(TAG, "reject sticky restart without session")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "나루 모닝콜"
        val text = intent.getStringExtra(EXTRA_TEXT) ?: "통화 중"
        val callData = intent.getBundleExtra(EXTRA_CALL_DATA)
        // Channel creation and notification building sit inside the guard too, so a throw from any
        // of them ends in the same "promotion_failed" path as every startForeground attempt
        // failing.
        val result = try {
            ensureChannel()
            startForegroundSafe(buildNotification(title, text, sessionId, callData))
        } catch (e: Throwable) {
            Log.e(TAG, "onStartCommand promotion guard $e", e)
            null
        }
        if (result == null) {
            CallAcceptBridge.reportForegroundStatus(sessionId, "promotion_failed")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // On success the status is the string from startForegroundSafe, for example
        // "promoted:manifest".
        CallAcceptBridge.reportForegroundStatus(sessionId, result)
        // 음성통화 라우팅 — speakerphone on
        try {
            // Audio routing is set only after promotion succeeded; a failure here is logged and
            // the service keeps running.
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = true
        } catch (e: Throwable) { Log.e(TAG, "audio route setup fail $e") }
        // Not sticky on success either, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    private fun buildNotification(
        title: String,
        text: String,
        sessionId: String,
        callData: android.os.Bundle?,
    ): android.app.Notification {
        // "끊기" 액션 버튼 — CallkitIncomingBroadcastReceiver 의 ended intent 로 전달.
        val endIntent = if (callData != null) {
            // A new Bundle copied from callData is passed to the receiver helper, not callData
            // itself.
            CallkitIncomingBroadcastReceiver.getIntentEnded(this, android.os.Bundle(callData))
        } else {
            // callData 가 없으면 EXTRA_CALLKIT_ID 만 채운 minimal data 로 ended intent 생성.
            CallkitIncomingBroadcastReceiver.getIntentEnded(this, minimalCallData(sessionId))
        }.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The request code is the session id's hash, so different sessions normally get separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras for a repeated session, and API
        // 31+ requires a mutability flag such as FLAG_IMMUTABLE.
        val endPending = android.app.PendingIntent.getBroadcast(
            this,
            sessionId.hashCode(),
            endIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                   android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing keeps the user from swiping it away, and only-alert-once keeps reposts under the
        // same NOTIF_ID silent.
        return androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "끊기", endPending)
            .build()
    }

    /**
     * callData 미수신 시 EXTRA_CALLKIT_ID 만 채운 minimal data.
     */
    private fun minimalCallData(sessionId: String): android.os.Bundle {
        // The session id is used as the call id and is also put in the extra map under
        // "session_id"; the headers are an empty map.
        return android.os.Bundle().apply {
            putString("EXTRA_CALLKIT_ID", sessionId)
            putSerializable("EXTRA_CALLKIT_EXTRA", hashMapOf<String, Any>("session_id" to sessionId))
            putSerializable("EXTRA_CALLKIT_HEADERS", hashMapOf<String, String>())
        }
    }

    /**
     * Returns "promoted:" plus the service type that worked, "promoted:manifest" when the overload
     * without a type succeeded, or null when every attempt threw.
     */
    private fun startForegroundSafe(notification: android.app.Notification): String? {
        val attempts = mutableListOf<Int?>()
        // On API 30+ the order is microphone, phone call, both combined, then no explicit type;
        // the first attempt that does not throw wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attempts.add(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            attempts.add(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            attempts.add(
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            )
            attempts.add(null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            attempts.add(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            attempts.add(null)
        } else {
            attempts.add(null)
        }

        var lastError: Throwable? = null
        for (serviceType in attempts.distinct()) {
            try {
                // The overload taking a service type exists only from API 29, hence the second
                // version check.
                if (serviceType != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, notification, serviceType)
                } else {
                    startForeground(NOTIF_ID, notification)
                }
                val status = "promoted:${serviceType?.toString() ?: "manifest"}"
                Log.e(TAG, "startForeground ok $status")
                return status
            } catch (e: Throwable) {
                Log.e(TAG, "startForeground type=$serviceType fail $e")
                lastError = e
            }
        }
        // Only the last failure is logged with its stack trace; earlier ones were logged in the
        // loop.
        if (lastError != null) {
            Log.e(TAG, "startForeground all failed", lastError)
        }
        return null
    }

    override fun onDestroy() {
        try {
            // Reverses the routing set in onStartCommand; errors are ignored so teardown still
            // reaches super.onDestroy.
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Throwable) {}
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        super.onDestroy()
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        // Low importance shows the notification without sound. Creating a channel whose id already
        // exists does not add a second one, so this can run on every start.
        val ch = NotificationChannel(CHANNEL_ID, "나루 모닝콜 통화", NotificationManager.IMPORTANCE_LOW)
        ch.description = "모닝콜 음성 통화 유지"
        nm.createNotificationChannel(ch)
    }
}
