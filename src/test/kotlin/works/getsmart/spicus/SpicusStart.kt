/*
 * Runs the steps given in the calls system property against one Host, for trying the channels by
 * hand. Each step is printed, carried out and followed by Host.report's lines on notifications and
 * audio.
 */
package works.getsmart.spicus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: `mvn -q test -Dtest=SpicusStart -Dcalls="call_fg start title=Lesson session_id=s1; call_state peek"`.
 * Steps: `<channel> <method> key=value…` (channel call_fg or call_state), `tap <title>`,
 * `callkit ACCEPT|DECLINE|ENDED <id>`.
 */
@RunWith(RobolectricTestRunner::class)
class SpicusStart {
    @Test
    fun run() {
        // Prints what was logged before this point, then sends all later log lines straight to
        // stdout.
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
        ShadowLog.stream = System.out
        val host = Host()
        for (step in System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(Regex("\\s+"))
            when (words[0]) {
                "tap" -> host.tap(step.substringAfter(' ').trim())
                "callkit" -> host.callkit(words[1], words[2])
                else -> println("= " + host.call(words[0], words[1],
                    words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }))
            }
            host.report().forEach(::println)
        }
    }
}
