package se.cylaria.viska.voice.service

import android.content.Context
import se.cylaria.viska.voice.session.DictationHost
import se.cylaria.viska.voice.session.HostPath

// Routes the dictation session through a foreground service; a denied start
// completes with an error rather than hanging.
class ServiceHost(
    private val ctx: Context,
    private val handshake: ServiceHandshake,
) : DictationHost {
    override val path = HostPath.SERVICE_FGS

    override fun start(lang: String, done: (Throwable?) -> Unit) {
        // Arming first means a synchronous throw and a silent start both end up completing `done`
        // exactly once.
        handshake.arm(done)
        try {
            DictationForegroundService.start(ctx, lang)
        } catch (e: Exception) {
            // Synchronous start failure: deliver the throwable so the session
            // surfaces a message, never a hang.
            handshake.complete(e)
        }
    }
}
