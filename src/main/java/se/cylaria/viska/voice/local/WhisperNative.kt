/*
 * Binds the viska_whisper library, which is loaded when the object is first initialised. Each init
 * call returns a Long handle that the matching transcribe, abort, speech and free calls take.
 */
package se.cylaria.viska.voice.local

/** JNI bindings to the native library viska_whisper. */
object WhisperNative {
    init {
        System.loadLibrary("viska_whisper")
    }

    external fun nativeInit(modelPath: String, threads: Int): Long
    external fun nativeTranscribe(
        handle: Long,
        pcm: FloatArray,
        language: String?,
        prompt: String?,
    ): Array<LocalSegment>
    external fun nativeAbort(handle: Long)
    external fun nativeFree(handle: Long)

    /** Voice activity detection model. */
    external fun nativeVadInit(vadModelPath: String): Long
    external fun nativeVadSpeech(handle: Long, pcm: FloatArray): FloatArray?
    external fun nativeVadFree(handle: Long)
}
