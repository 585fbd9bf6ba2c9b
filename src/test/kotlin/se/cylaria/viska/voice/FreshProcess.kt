package se.cylaria.viska.voice

import kotlinx.coroutines.cancel
import org.robolectric.shadows.ShadowAudioRecord
import se.cylaria.viska.voice.diag.AppDiagnostics
import se.cylaria.viska.voice.local.LocalServices
import se.cylaria.viska.voice.local.ModelDownloads
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.RecordingGate
import se.cylaria.viska.voice.stubs.StandInKeyStore

/**
 * Android starts each test's app in a new process; Robolectric keeps the process-wide singletons
 * between tests, so each test clears them first.
 */
object FreshProcess {
    fun start() {
        StandInKeyStore.install()
        ShadowAudioRecord.clearSource()
        // The last test's dictation, if any, ends with its process: its recorder stops.
        (field(DictationRuntime::class.java, "INSTANCE").get(null) as DictationRuntime?)?.let {
            it.controller.cancel()
            it.scope.cancel()
        }
        field(DictationRuntime::class.java, "INSTANCE").set(null, null)
        field(AppDiagnostics::class.java, "log").set(AppDiagnostics, null)
        field(ModelDownloads::class.java, "instance").set(ModelDownloads, null)
        field(RecordingGate::class.java, "holder").set(RecordingGate, null)
        field(LocalServices::class.java, "active").set(LocalServices, null)
        field(LocalServices::class.java, "model").set(LocalServices, null)
        field(LocalServices::class.java, "callbacksRegistered").setBoolean(LocalServices, false)
    }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
}
