package se.cylaria.viska.voice.local

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.waitFor
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ime.VoiceImeService
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.service.DictationForegroundService
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.DictationServerStandIn
import se.cylaria.viska.voice.stubs.StandInField
import se.cylaria.viska.voice.stubs.StandInHosts
import se.cylaria.viska.voice.stubs.StandInMicrophone

@RunWith(RobolectricTestRunner::class)
class OnDeviceDictationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() = FreshProcess.start()

    @Test
    fun deviceDictationShowsProgressivePreviewAndCommitsEngineText() = StandInHosts().start().use {
        val prefs = Keyboard.useDeviceEngine(app)
        prefs.showPartials = true
        // Eight spoken phrases (17.6 s): past 15 s the segmenter cuts at the next pause.
        val phrase = StandInMicrophone.wav()
        StandInMicrophone.play(ByteArray(phrase.size * 8).also { all -> repeat(8) { phrase.copyInto(all, it * phrase.size) } })
        val field = Keyboard.open(app)
        val session = DictationRuntime.get(app).controller.session

        Keyboard.await("a partial preview") { session.partialText.value.isNotEmpty() }
        val partial = session.partialText.value
        assertEquals(SessionState.Recording, session.state.value)
        assertTrue(partial, partial.matches(Keyboard.spoken(7)))
        compose.onNodeWithText(partial.takeLast(30), substring = true).assertExists()

        Keyboard.stopAfter(compose, app, 17_600)
        Keyboard.await("the text committed") { field.text.isNotEmpty() }
        // The engine described what it heard in each phrase; the preview was its first cut.
        assertTrue(field.text, field.text.matches(Keyboard.spoken(8)))
        assertTrue(field.text.startsWith(partial))
        assertEquals(SessionState.Idle, session.state.value)
    }

    @Test
    fun serverFailureOffersTranscriptionOnDeviceOnceAModelIsThere() = StandInHosts().start().use {
        val prefs = Keyboard.useDeviceEngine(app, install = false)
        // A server that has gone away: every attempt, and the automatic retry, fails to connect.
        val gone = DictationServerStandIn().start().apply { close() }
        prefs.addServer(ServerConfig("gone", gone.url, gone.token))
        prefs.setActive(0)
        prefs.engineMode = "server"
        StandInMicrophone.play(StandInMicrophone.wav())
        val field = Keyboard.open(app)
        val session = DictationRuntime.get(app).controller.session

        Keyboard.stopAfter(compose, app)
        Keyboard.await("the server error") { (session.state.value as? SessionState.Error)?.retryable == true }
        // Without a model on the phone only the retry is offered.
        compose.onNodeWithText(app.getString(R.string.transcribe_on_device)).assertDoesNotExist()
        Keyboard.install(app)
        compose.onNodeWithText(app.getString(R.string.try_again)).performClick()
        Keyboard.await("the offer") { session.canTranscribeOnDevice.value }
        compose.onNodeWithText(app.getString(R.string.transcribe_on_device)).performClick()
        Keyboard.await("the text committed") { field.text.isNotEmpty() }
        assertTrue(field.text, field.text.matches(Keyboard.spoken(1)))
        assertEquals(app.getString(R.string.device_fallback_used), ShadowToast.getTextOfLatestToast())
    }
}

/** Playing the system's part around the keyboard for on-device dictation. */
internal object Keyboard {
    /** What the stand-in engine says for [n] phrases of stubs/audio/dictation.wav, in Swedish. */
    fun spoken(n: Int) = Regex("sv speech 1\\.6 s, level 0\\.\\d\\d( sv speech 1\\.6 s, level 0\\.\\d\\d){${n - 1}}")

    /** Settings for on-device Swedish with the base model, downloaded from the stand-in host. */
    fun useDeviceEngine(app: Application, install: Boolean = true): ViskaPrefs {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val prefs = ViskaPrefs(app)
        prefs.engineMode = "device"
        prefs.language = "sv"
        prefs.setLocalModelFor("sv", "kb-whisper-base-ggml-q5")
        if (install) install(app)
        return prefs
    }

    fun install(app: Application) {
        ModelDownloads.start(app, "kb-whisper-base-ggml-q5")
        await("the model installed") { ModelDownloads.installed(app, "kb-whisper-base-ggml-q5") }
    }

    /**
     * A field of another app gets focus and the keyboard shows; the foreground service it asks
     * for is started, as Android would.
     */
    fun open(app: Application): StandInField {
        ime = Robolectric.buildService(VoiceImeService::class.java).create()
        val field = StandInField.attach(ime!!.get(), "com.example.notes")
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(DictationForegroundService::class.java, intent).create().startCommand(0, 1)
        return field
    }

    private var ime: ServiceController<VoiceImeService>? = null

    /** The keyboard goes away (as when the system drops it), so the next [open] is the only one on screen. */
    fun close() {
        ime?.destroy()
        ime = null
    }

    /** Once the microphone has played [ms] of audio, the panel's stop button is tapped. */
    fun stopAfter(compose: ComposeTestRule, app: Application, ms: Long = 2_200) {
        val session = DictationRuntime.get(app).controller.session
        await("$ms ms of audio heard") { session.audioMs.value >= ms }
        compose.onNodeWithContentDescription(app.getString(R.string.stop)).performClick()
    }

    /** The main looper's clock keeps pace with the real threads (recorder, network). */
    fun await(what: String, done: () -> Boolean) = waitFor(what, Duration.ofMillis(25), 25_000, done)
}
