package se.cylaria.viska.voice.net

/**
 * The models the backend is configured to use per role (`effective`) and the ones it is
 * actually running (`loaded`).
 */
data class ModelsInfo(
    val effective: Map<String, String>,
    val loaded: List<String>,
)
