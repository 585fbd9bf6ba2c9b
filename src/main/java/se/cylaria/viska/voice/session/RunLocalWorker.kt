/*
 * Takes audio cuts from a channel until it closes, transcribes each on the default dispatcher, and
 * keeps the non-empty results; when the channel closes, it proofreads the joined text and
 * completes the session. Each state write runs under the session lock and is checked against the
 * generation number, so a superseded run cannot post partials, a result or an error.
 */
package se.cylaria.viska.voice.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.local.LocalProgressiveSegmenter
import se.cylaria.viska.voice.ui.UiText

internal suspend fun DictationSession.runLocalWorker(
    queue: Channel<LocalProgressiveSegmenter.Cut>,
    config: SessionConfig,
    generation: Int,
) {
    try {
        val segments = mutableListOf<String>()
        for (cut in queue) {
            // The context is rebuilt before each cut; with 500 characters of segments, only the
            // last 200 go in as the prompt, and an empty context becomes null.
            val context = segments.joinToString(" ")
            // The tail of the text so far is passed as prompt unless the cut asks for a reset.
            val text = withContext(Dispatchers.Default) {
                localSpeech!!.transcribe(
                    cut.pcm, langOverride ?: config.lang, if (cut.resetPrompt) null else context.takeLast(200).ifEmpty { null })
            }.trim()
            if (text.isNotEmpty()) segments += text
            synchronized(lock) {
                if (generation != gen) return@synchronized
                if (config.showPartials) _partialText.value = segments.joinToString(" ")
            }
        }
        val raw = segments.joinToString(" ")
        val proofread = proofreadLocal(raw, config)
        synchronized(lock) { if (generation == gen && _state.value == SessionState.Transcribing) completeLocalLocked(proofread) }
    } catch (c: CancellationException) {
        // Cancellation is rethrown so it is not reported as a missing model.
        throw c
    } catch (_: Exception) {
        // Any other failure is reported as a missing local model.
        synchronized(lock) {
            if (generation == gen) _state.value = SessionState.Error(UiText.Res(R.string.local_model_missing), false)
        }
    }
}
