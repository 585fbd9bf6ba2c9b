/*
 * Suspending contract: proofread dictated text in a language, with a model and key.
 */
package se.cylaria.viska.voice.proofread

interface CloudProofreader {
    suspend fun proofread(text: String, lang: String, prompt: String?, model: String, key: String): String
}
