package se.cylaria.viska.voice.audio

import android.os.Build
import android.util.Log

/** Picks Opus when the features allow it and the device supports it; everything else degrades to pcm16. */
object AudioEncoders {
    fun create(features: Set<String>): AudioEncoder {
        // Opus is tried only from API 29 (Q) up; below that, or if construction throws, raw pcm16
        // is used.
        if ("opus" in features && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return OggOpusEncoder()
            } catch (error: Exception) {
                Log.w("ViskaAudio", "Opus encoder unavailable: ${error.javaClass.simpleName}")
            }
        }
        return PcmEncoder()
    }
}
