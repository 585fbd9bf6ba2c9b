package se.cylaria.viska.voice.local

/** Speech-to-text over an already-captured PCM clip. */
interface LocalSpeech {
    /**
     * pcm holds 16-bit samples; returns the recognised text for the whole clip. A null prompt
     * decodes without one.
     */
    suspend fun transcribe(pcm: ShortArray, lang: String, prompt: String?): String
}
