// Stand-in for the flutter_callkit_incoming plugin's receiver (no registry here serves it):
// only getIntentEnded, the broadcast that the plugin sends when a call ends.
package com.hiennv.flutter_callkit_incoming

import android.content.Context
import android.content.Intent
import android.os.Bundle

class CallkitIncomingBroadcastReceiver {
    companion object {
        fun getIntentEnded(context: Context, data: Bundle): Intent =
            Intent("${context.packageName}.com.hiennv.flutter_callkit_incoming.ACTION_CALL_ENDED")
                .setPackage(context.packageName)
                .putExtra("EXTRA_CALLKIT_INCOMING_DATA", data)
    }
}
