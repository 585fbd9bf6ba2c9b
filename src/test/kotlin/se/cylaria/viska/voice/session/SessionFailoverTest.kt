/*
 * Runs real DictationSession objects over the WebSocket DictationClient against local
 * DictationServerStandIn servers to check failover, retry, trimming, authentication and timeouts.
 * server() starts and configures a server and pairs it with a ServerConfig. session() builds a
 * session with short timeouts, and config() builds a Swedish SessionConfig with proofreading off
 * and the given fallbacks. dictate() feeds the 22 prepared frames, stops, and waits for Done or
 * Error while stepping the main looper. tearDown cancels the coroutine scope and closes every
 * server.
 */
package se.cylaria.viska.voice.session

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.waitFor
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.DictationClient
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.stubs.DictationServerStandIn
import se.cylaria.viska.voice.stubs.StandInMicrophone
import se.cylaria.viska.voice.ui.resolve

/** J4: a dictation session against stand-in servers over the real WebSocket transport. */
@RunWith(RobolectricTestRunner::class)
class SessionFailoverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the whole scope
     * is cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val servers = ArrayList<DictationServerStandIn>()

    /** 2.2 s of speech, in the recorder's 100 ms frames. */
    private val frames = StandInMicrophone.wav().toList().chunked(3200) { it.toByteArray() }

    @Before
    fun setUp() {
        FreshProcess.start()
    }

    @After
    fun tearDown() {
        scope.cancel()
        servers.forEach { it.close() }
    }

    private fun server(label: String, configure: DictationServerStandIn.() -> Unit = {}) =
        DictationServerStandIn().start().also { servers += it; it.configure() }.let { it to ServerConfig(label, it.url, it.token) }

    private fun session(autoRecover: Boolean = true, uploadStallMs: Long = 60_000, maxQueuedBytes: Long = 2_000_000) =
        DictationSession(
            DictationClient(), scope, connectTimeoutMs = 1_000, resultTimeoutMs = 1_500, maxQueuedBytes = maxQueuedBytes,
            autoRecover = autoRecover, uploadStallMs = uploadStallMs,
        )

    private fun config(primary: ServerConfig, vararg fallbacks: ServerConfig) =
        SessionConfig(primary, lang = "sv", proofread = ProofreadMode.OFF, silenceSeconds = 0.0, fallbackServers = fallbacks.toList())

    /** The app's timers run as the test waits: the looper's clock keeps pace with the real threads. */
    private val clockStep = Duration.ofMillis(25)

    /** Records the speech, stops, and waits for the outcome. */
    private fun DictationSession.dictate(config: SessionConfig, audio: List<ByteArray> = frames): SessionState {
        start(config)
        // All frames are queued before stop, so the outcome covers the whole 2.2 s.
        audio.forEach(::onAudio)
        stop()
        return outcome()
    }

    private fun DictationSession.outcome(): SessionState {
        waitFor("the outcome", clockStep) { state.value is SessionState.Done || state.value is SessionState.Error }
        return state.value
    }

    /**
     * Each cast throws if the state is the other kind, so a wrong outcome fails the test at the
     * cast.
     */
    private fun SessionState.text() = (this as SessionState.Done).result.text
    private fun SessionState.notice() = (this as SessionState.Done).result.notice?.resolve(app)
    private fun SessionState.error() = (this as SessionState.Error).message.resolve(app)

    @Test
    fun fallsBackPastADeadAndAModellessServer() {
        val (lab, labConfig) = server("Lab") { installedLanguages = setOf("en") }
        val (home, homeConfig) = server("Home")
        val (dead, deadConfig) = server("Dead")
        // Closed before use, so the connection to Dead fails.
        dead.close()
        val s = session()
        // Dead is primary, with Lab and then Home as fallbacks; Lab has only en, so the sv request
        // moves on to Home, whose result is kept.
        val done = s.dictate(config(deadConfig, labConfig, homeConfig))
        assertEquals("heard 2200 ms of audio in sv", done.text())
        assertEquals(app.getString(R.string.server_fallback_used, "Dead", "Home"), done.notice())
        assertEquals(homeConfig, s.resultServer)
        // Lab opened one session before refusing, and Home took exactly one.
        assertEquals(1, lab.sessions)
        assertEquals(1, home.sessions)
    }

    @Test
    fun modelNotInstalledIsARetryableError() {
        val (lab, labConfig) = server("Lab") { installedLanguages = setOf("en") }
        val s = session()
        val error = s.dictate(config(labConfig))
        // The error names the missing language through the Swedish string resource.
        assertEquals(app.getString(R.string.host_model_missing, app.getString(R.string.swedish)), error.error())
        assertEquals(true, (error as SessionState.Error).retryable)

        // The model is installed on the server; a retry resends the kept recording.
        lab.installedLanguages = null
        s.retry()
        assertEquals("heard 2200 ms of audio in sv", s.outcome().text())
    }

    @Test
    fun recordingIsKeptWithinTheServersLimit() {
        // The server refuses the whole recording and names its limit: it is trimmed half a second below and resent.
        val (_, strictConfig) = server("Strict") { failNext("too_long", maxAudioSeconds = 2.0) }
        val s = session()
        val trimmed = s.dictate(config(strictConfig))
        // 2.2 s recorded against a 2.0 s limit, trimmed half a second below it to 1.5 s, so the
        // server hears 1500 ms.
        assertEquals("heard 1500 ms of audio in sv", trimmed.text())
        // The notice's duration is built from 0 minutes and 2 seconds.
        val duration = app.getString(R.string.duration_minutes_seconds, 0, 2)
        assertEquals(app.getString(R.string.audio_trimmed, duration), trimmed.notice())

        // A limit announced when the session opens ends the recording there by itself.
        val (_, cappedConfig) = server("Capped") { maxAudioSeconds = 2.0 }
        s.start(config(cappedConfig))
        // Waits for Connected, so the announced limit is known before any frame is sent.
        waitFor("the connection", clockStep) { s.connection.value is ConnState.Connected }
        frames.forEach(s::onAudio)
        // Stop is never called; the session ends by itself at 1500 ms.
        assertEquals("heard 1500 ms of audio in sv", s.outcome().text())
    }

    @Test
    fun authFailureIsFinal() {
        val (home, homeConfig) = server("Home")
        val s = session()
        // Only the token differs; the label and url stay those of Home.
        val error = s.dictate(config(homeConfig.copy(token = "not-the-token")))
        assertEquals(app.getString(R.string.server_error, "unauthorized", "invalid bearer token"), error.error())
        assertFalse((error as SessionState.Error).retryable)
        assertFalse(s.canTranscribeOnDevice.value)
        // No automatic retry follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, home.sessions)
        assertEquals(error, s.state.value)
    }

    @Test
    fun silentServersTimeOut() {
        // No result: the attempt times out and is retried once, automatically.
        val (slow, slowConfig) = server("Slow") { stallNext(DictationServerStandIn.Stall.RESULT) }
        val s = session()
        // The first attempt stalls before its result and times out after 1,500 ms; the automatic
        // retry succeeds, so Slow sees two sessions.
        assertEquals("heard 2200 ms of audio in sv", s.dictate(config(slowConfig)).text())
        assertEquals(2, slow.sessions)

        // No answer to `start` while a fallback is left: the fallback takes the recording.
        val (mute, muteConfig) = server("Mute") { stallNext(DictationServerStandIn.Stall.READY) }
        val (_, homeConfig) = server("Home")
        assertEquals("heard 2200 ms of audio in sv", s.dictate(config(muteConfig, homeConfig)).text())
        // Mute is tried once, then Home takes the recording.
        assertEquals(1, mute.sessions)

        // A server that stops reading the audio: the upload stalls and the attempt fails.
        val (_, stuckConfig) = server("Stuck") { stallNext(DictationServerStandIn.Stall.UPLOAD) }
        // 6,000 frames of 100 ms, or 600 s of audio, built by cycling the 22 frames.
        val long = List(600 * 10) { frames[it % frames.size] }
        // autoRecover is off, so the stall ends in Error. A 1,000 ms stall limit and a
        // 100,000-byte queue make the unread upload fail quickly, and maxAudioSeconds 600 admits
        // the whole recording.
        val stalled = session(autoRecover = false, uploadStallMs = 1_000, maxQueuedBytes = 100_000)
            .dictate(config(stuckConfig).copy(maxAudioSeconds = 600.0), long)
        assertEquals(app.getString(R.string.cannot_reach_server, app.getString(R.string.upload_stalled)), stalled.error())
    }
}
