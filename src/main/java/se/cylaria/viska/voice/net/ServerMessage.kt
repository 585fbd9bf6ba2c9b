package se.cylaria.viska.voice.net

/** Messages received from the server. */
sealed interface ServerMessage {
    /**
     * @property maxAudioSeconds the server's configured audio-length cap, or null if not reported
     * @property progressive true if the server produces progressive partials
     */
    data class Ready(
        val maxAudioSeconds: Double? = null,
        val progressive: Boolean = false,
    ) : ServerMessage
    /**
     * Only expected after Ready reported progressive as true. seq tells successive partials apart.
     */
    data class Partial(val seq: Long, val text: String) : ServerMessage
    data class Result(val result: DictationResult) : ServerMessage

    /**
     * @property maxAudioSeconds the server's audio-length limit, or null
     */
    data class Error(
        val code: String,
        val message: String,
        val maxAudioSeconds: Double? = null,
    ) : ServerMessage
    /**
     * Carries the raw received text for messages that fit none of the other types.
     */
    data class Unknown(val text: String) : ServerMessage
}
