package se.cylaria.viska.voice.session

import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.ServerConfig

/**
 * Effective dictation configuration for one session. Immutable, so a session works with the
 * values it was created with.
 *
 *  - [engineMode] selects which engine owns transcription (`"server"` by default).
 *  - [localModelId] + [localProgressive] + [deviceFallbackAuto] are the local-engine knobs.
 *  - [cloudProofread] + [cloudProofreadModel] control the cloud proofreading pass.
 *  - [ollamaKey] is an optional API key for cloud models; null when none is set.
 *  - [fallbackServers] lists additional servers besides [server].
 */
data class SessionConfig(
    val server: ServerConfig?,
    val lang: String = "sv",
    val proofread: ProofreadMode = ProofreadMode.INTUITIVE,
    val proofreadPrompt: String? = null,
    val silenceSeconds: Double = 2.0,
    val maxAudioSeconds: Double = 600.0,
    val progressive: Boolean = false,
    val showPartials: Boolean = false,  // "Visa utkast" — show unstable draft tail
    val features: Set<String> = emptySet(),
    val engineMode: String = "server",
    val localModelId: String = "kb-whisper-small-ggml-q5",
    val localProgressive: Boolean = true,
    val deviceFallbackAuto: Boolean = false,
    val cloudProofread: Boolean = true,
    val cloudProofreadModel: String = "deepseek-v4.1-flash:1017",
    val ollamaKey: String? = null,
    val fallbackServers: List<ServerConfig> = emptyList(),
) {
    // Leaves out servers, keys and prompts so the config can be logged safely.
    override fun toString() = "SessionConfig(engineMode=$engineMode, lang=$lang, proofread=$proofread)"
}
