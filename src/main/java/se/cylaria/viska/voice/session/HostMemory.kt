package se.cylaria.viska.voice.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The last working path (tried first by the cascade) and the live active path.
 */
class HostMemory {
    @Volatile var remembered: HostPath? = null // last path that started successfully
    private val _active = MutableStateFlow<HostPath?>(null) // the path currently in use
    /**
     * Exposed read-only, so outside code changes the active path through setActive alone.
     */
    val active: StateFlow<HostPath?> = _active
    fun setActive(path: HostPath?) { _active.value = path }
}
