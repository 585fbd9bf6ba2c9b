package se.cylaria.viska.voice.tile

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.diag.AppDiagnostics
import se.cylaria.viska.voice.service.ServiceHost
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.HostSelector
import se.cylaria.viska.voice.ui.UiText

/**
 * Quick Settings tile: dictate without a field. A tap starts a dictation through the foreground
 * service in the remembered language and a second tap stops it. With no field bound, the
 * coordinator copies the result to the clipboard and posts its notice.
 */
class QuickDictateTileService : TileService() {
    private val runtime get() = DictationRuntime.get(this)

    /** Keeps the tile's state in step with the session while the tile is visible. */
    private var watcher: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        watcher?.cancel()
        // Dispatched, not immediate: a refused start sets its Error state before the coordinator
        // clears the pending start, and the refresh has to come after both.
        watcher = runtime.scope.launch(Dispatchers.Main) { runtime.controller.session.state.collect { refresh() } }
    }

    override fun onStopListening() {
        watcher?.cancel()
        watcher = null
        super.onStopListening()
    }

    override fun onClick() {
        val coordinator = runtime.coordinator
        val controller = runtime.controller
        // A second tap finishes the running dictation, which then delivers its result.
        if (coordinator.isActive()) {
            controller.stop()
            return
        }
        val lang = controller.prefs.defaultLanguage()
        val selector = HostSelector(
            hosts = listOf(ServiceHost(applicationContext, runtime.handshake)),
            memory = runtime.hostMemory,
            device = AppDiagnostics.deviceInfo(this),
            diagnostics = runtime.diagnostics,
        )
        // No field: the panel target stays null, so the result goes to the clipboard.
        coordinator.onPanelShown(null) {
            selector.start(lang) { e ->
                controller.session.failToStart(
                    UiText.Res(R.string.cannot_start_recording_detail, listOf(e.javaClass.simpleName)),
                )
                coordinator.startHandled()
            }
        }
        refresh()
    }

    private fun refresh() {
        val tile = qsTile ?: return
        tile.state = if (runtime.coordinator.isActive()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
