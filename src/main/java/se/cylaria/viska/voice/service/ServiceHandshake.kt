package se.cylaria.viska.voice.service

import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Start handshake. `arm` is synchronized and runs BEFORE the may-throw
// service start, so an exception thrown synchronously by the start can still
// complete the pending callback with the failure. A timeout bounds a start
// that never reports back.
class ServiceHandshake(
    private val scope: CoroutineScope,
    private val timeoutMs: Long = 4_000L,
) {
    private var pending: ((Throwable?) -> Unit)? = null
    private var timer: Job? = null

    @Synchronized
    fun arm(done: (Throwable?) -> Unit) {
        pending = done
        // Re-arming replaces the earlier callback, which is then dropped without ever being
        // invoked.
        timer?.cancel()
        // The timeout goes through complete(), so it loses cleanly to a real report that arrives
        // first.
        timer = scope.launch {
            delay(timeoutMs)
            complete(TimeoutException("Foreground service did not report within ${timeoutMs} ms"))
        }
    }

    // Fires `done` exactly once; a later complete() is a no-op. Returns whether
    // this call fired the callback.
    fun complete(error: Throwable?): Boolean {
        val cb: ((Throwable?) -> Unit)?
        synchronized(this) {
            cb = pending
            pending = null
            timer?.cancel()
            timer = null
        }
        // The callback runs outside the lock, so it may re-arm or block without holding the
        // monitor.
        if (cb == null) return false
        cb(error)
        return true
    }
}
