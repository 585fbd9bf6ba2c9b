package se.cylaria.viska.voice.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ui.UiText

/**
 * Kontinuerlig PCM-inspelning (mono, 16 kHz, s16). Anropar [onFrame] per 100 ms-chunk
 * (3200 byte) på en bakgrundstråd.
 *
 * Fel rapporteras till [onError]. [onFinished] anropas exakt en gång när inspelningstråden
 * lämnat sin loop och frigjort mikrofonen — även om mikrofonen aldrig gick att starta.
 */
class Recorder(
    private val onFrame: (ByteArray) -> Unit,
    /** Fel att visa användaren — lokaliserat via [se.cylaria.viska.voice.ui.UiText]. */
    private val onError: (UiText) -> Unit,
    /** Anropas i en `finally` när inspelningstråden lämnar: exakt en gång, även utan mikrofonåtkomst. */
    private val onFinished: () -> Unit = {},
) {
    companion object {
        const val RATE = 16000
        // 100 ms mono s16 = 16000 * 0.1 * 2 byte.
        const val FRAME_BYTES = 3200
    }

    @Volatile private var running = false
    private var worker: Thread? = null

    fun start() {
        if (running) return
        running = true
        // The `finally` makes every exit from `loop()` report `onFinished` exactly once, including
        // early returns and thrown errors. The daemon thread does not keep the process alive.
        worker = thread(isDaemon = true, name = "viska-recorder") {
            try { loop() } finally { onFinished() }
        }
    }

    private fun loop() {
        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer holds at least four frames (4 × 3200 = 12800 bytes), or the platform minimum
        // if that is larger.
        val record = try {
            AudioRecord(
                /*source =*/ MediaRecorder.AudioSource.VOICE_RECOGNITION,
                /*sampleRateInHz =*/ RATE,
                /*channelConfig =*/ AudioFormat.CHANNEL_IN_MONO,
                /*audioFormat =*/ AudioFormat.ENCODING_PCM_16BIT,
                /*bufferSizeInBytes =*/ maxOf(minBuf, FRAME_BYTES * 4)
            )
        } catch (e: Exception) {
            // Resetting `running` on each failed start lets a later `start()` spawn a new thread.
            running = false
            onError(UiText.Res(R.string.cannot_start_microphone))
            return
        }
        // Construction can succeed without an initialized state. The recorder must still be
        // released before returning.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            running = false
            onError(UiText.Res(R.string.microphone_not_initialized))
            return
        }
        try {
            record.startRecording()
            var chunk = ByteArray(FRAME_BYTES)
            while (running) {
                var off = 0
                // A single `read` may return fewer bytes than requested, so this loop fills the
                // chunk piecewise. It also checks `running` so that `stop()` ends a half-filled
                // frame.
                while (off < FRAME_BYTES && running) {
                    val n = record.read(chunk, off, FRAME_BYTES - off)
                    // A negative count is an error code. Returning still passes through the
                    // `finally` below, which stops and releases the recorder.
                    if (n < 0) {
                        onError(UiText.Res(R.string.microphone_error_code, listOf(n)))
                        return
                    }
                    off += n
                }
                // A partial frame left when stopping is dropped, so `onFrame` only ever receives
                // full 3200-byte arrays.
                if (off == FRAME_BYTES) {
                    onFrame(chunk)
                    // Each frame gets a fresh array because `onFrame` may keep the previous one.
                    // Reusing it would overwrite delivered audio.
                    chunk = ByteArray(FRAME_BYTES)
                }
            }
        } catch (t: Throwable) {
            // Inspelningen kan kasta; rapportera felet i stället för att låta tråden dö tyst.
            val detail = t.message ?: t.javaClass.simpleName
            onError(UiText.Res(R.string.microphone_error_detail, listOf(UiText.Raw(detail))))
        } finally {
            // `stop()` can throw if recording never started. `release()` must run regardless.
            try { record.stop() } catch (_: Exception) {}
            record.release()
            running = false
        }
    }

    /** Begär stopp och väntar kort (högst 500 ms) på att inspelningstråden avslutas. */
    fun stop() {
        // The thread is not interrupted. The loop sees the flag between reads.
        running = false
        awaitFinished(timeoutMs = 500)
    }

    /**
     * Blockerar upp till [timeoutMs] ms tills inspelningstråden avslutats (och därmed
     * anropat [onFinished]). Returnerar `true` om tråden är klar eller aldrig startats,
     * annars `false`.
     */
    fun awaitFinished(timeoutMs: Long): Boolean {
        val t = worker ?: return true
        // Inspelningstråden får inte vänta på sig själv.
        if (t === Thread.currentThread()) return false
        try {
            t.join(timeoutMs)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can still observe it.
            Thread.currentThread().interrupt()
        }
        return !t.isAlive
    }

    /** Sant om inspelningstråden redan lämnat sin loop (eller aldrig startats). Icke-blockerande snapshot. */
    val isFinished: Boolean
        get() = worker?.isAlive != true
}
