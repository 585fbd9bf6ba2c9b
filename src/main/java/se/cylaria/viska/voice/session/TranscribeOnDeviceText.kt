/*
 * Transcribes one buffer with no prompt, using the language override before the fallback config's
 * language.
 */
package se.cylaria.viska.voice.session

suspend fun DictationSession.transcribeOnDeviceText(audio: ShortArray, fallbackConfig: SessionConfig): String =
    localSpeech!!.transcribe(
        audio,
        langOverride ?: fallbackConfig.lang,
        prompt = null,
    )
