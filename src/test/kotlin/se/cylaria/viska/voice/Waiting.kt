package se.cylaria.viska.voice

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits up to [timeoutMs] for [done] while the main looper runs what is due: the recorder, OkHttp
 * and the stand-in servers work on threads of their own. Each round the looper's clock moves on by
 * [clockStep]; zero keeps it still, so no timer of the app fires meanwhile.
 */
fun waitFor(what: String, clockStep: Duration = Duration.ZERO, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        if (clockStep.isZero) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(clockStep)
        Thread.sleep(25)
    }
}
