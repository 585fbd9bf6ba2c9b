/*
 * Runs the keyboard service under Robolectric and checks dictation from start to delivery. setUp
 * clears the process-wide singletons and creates the service. withServer grants the microphone,
 * feeds it PCM and starts a DictationServerStandIn, which it saves as the only server in
 * ViskaPrefs. dictate attaches a field, starts by hand the foreground service the keyboard asked
 * for, and waits until audio is recorded. Each test then drives the panel or the session and
 * checks the field's text, the clipboard, toasts and the server's counters.
 */
package se.cylaria.viska.voice.ime

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.waitFor
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.local.ModelDownloads
import se.cylaria.viska.voice.net.DictationResult
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.service.DictationForegroundService
import se.cylaria.viska.voice.session.Delivery
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.HostPath
import se.cylaria.viska.voice.session.ResultSink
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.settings.SettingsActivity
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.DictationServerStandIn
import se.cylaria.viska.voice.stubs.StandInField
import se.cylaria.viska.voice.stubs.StandInMicrophone

/** The keyboard as Android drives it: J1 dictation, J2 its panel's controls, J3 where the text goes. */
@RunWith(RobolectricTestRunner::class)
class VoiceImeServiceTest {
    /**
     * The empty rule launches no activity of its own; the tests only find and click nodes of the
     * keyboard's composed panel.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, not stored values: FreshProcess clears DictationRuntime's INSTANCE before
     * each test, so a cached runtime would belong to the previous test.
     */
    private val runtime get() = DictationRuntime.get(app)
    private val session get() = runtime.controller.session
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    /**
     * server is set only inside withServer, so a test that does not use it, such as the permission
     * test, must not read it.
     */
    private lateinit var server: DictationServerStandIn
    private lateinit var ime: VoiceImeService

    @Before
    fun setUp() {
        // This runs before the service is built, so the keyboard starts with cleared singletons
        // instead of the last test's.
        FreshProcess.start()
        ime = Robolectric.buildService(VoiceImeService::class.java).create().get()
    }

    /** The app's timers run as the test waits: the looper's clock keeps pace with the real threads. */
    private val clockStep = Duration.ofMillis(25)

    /** Runs [test] with the microphone granted and hearing [pcm], and a server (stop on silence after [silence] s). */
    private fun withServer(pcm: ByteArray = StandInMicrophone.wav(), silence: Int = 0, test: () -> Unit) {
        // Without this grant, attaching a field shows the permission panel, as
        // permissionPanelWhenTheMicrophoneIsNotGranted relies on.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandInMicrophone.play(pcm)
        // use closes the server when the test ends, including when an assertion fails.
        DictationServerStandIn().start().use {
            server = it
            // engineMode "server" sends the dictation to this server. silenceSeconds comes from
            // the caller, and showTimings makes the toast whose "ASR " prefix the first test
            // checks.
            ViskaPrefs(app).apply {
                saveServers(listOf(ServerConfig("Home", it.url, it.token)))
                engineMode = "server"
                silenceSeconds = silence
                showTimings = true
            }
            test()
        }
    }

    /**
     * The controller is kept so nothingHeardGivesTheNotice can send ACTION_STOP to the same
     * running service.
     */
    private var service: ServiceController<DictationForegroundService>? = null

    /** The keyboard shows for a notes field and Android runs the foreground service it asks for; a second is recorded. */
    private fun dictate(text: String = "Dear diary", recorded: Long = 1_000): StandInField {
        // dictate may be called again within one test, so it first waits for the previous keyboard
        // to hide. The next field then shows it afresh.
        waitFor("the keyboard to hide", clockStep) { !ime.isInputViewShown }
        val field = StandInField.attach(ime, "com.example.notes", text)
        // Robolectric only records the start request, so the intent is taken here and the service
        // is built from it by hand.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DictationForegroundService::class.java.name, intent.component?.className)
        // startCommand(0, 1) uses no flags and start id 1; the later stop command uses start id 2.
        service = Robolectric.buildService(DictationForegroundService::class.java, intent).apply { create().startCommand(0, 1) }
        // Waiting for recorded ms of audio makes sure a stop has speech to send. The silence-stop
        // test passes 0 because the silence itself ends the recording.
        waitFor("the recording", clockStep) { session.audioMs.value >= recorded }
        return field
    }

    private fun tap(text: Int) = compose.onNodeWithText(app.getString(text)).performClick()
    private fun tapStop() = compose.onNodeWithContentDescription(app.getString(R.string.stop)).performClick()

    @Test
    fun dictatesIntoAnotherAppsField() = withServer(silence = 2) {
        val field = dictate(recorded = 0)
        // Two seconds of silence after the speech (which ends at 1.9 s) stop the recording;
        // the proofread transcript goes after the field's text with a space.
        waitFor("the transcript", clockStep) { field.text != "Dear diary" }
        // The captured ms must fall in 3 700..4 300: 1.9 s of speech plus 2 s of silence is 3 900
        // ms, with slack for timing.
        val heard = Regex("Dear diary Heard (\\d+) ms of audio in sv\\.").matchEntire(field.text)
        assertTrue(field.text, heard != null && heard.groupValues[1].toLong() in 3_700..4_300)
        assertEquals(1, server.sessions)
        waitFor("the switch back", clockStep) { field.switchedBack }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ASR "))
    }

    /** The foreground service never reports: the keyboard records in its own foreground, and remembers that path. */
    @Test
    fun cascadeFallsBackToTheKeyboardsForeground() = withServer(silence = 2) {
        // The service is requested but never run here, so the keyboard's first path gets no
        // report.
        val field = StandInField.attach(ime, "com.example.notes", "")
        assertTrue(shadowOf(app).nextStartedService != null)
        // Moving the looper clock 5 s ahead lets the waiting path time out. The attempt on path
        // "a" then fails with TimeoutException, and the attempt on path "b" succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(HostPath.IME_FGS, runtime.hostMemory.active.value)
        assertTrue(shadowOf(ime).lastForegroundNotification != null)
        val attempts = runtime.diagnostics.entries().last().attempts
        assertEquals(listOf("a" to false, "b" to true), attempts.map { it.path to it.ok })
        assertEquals(TimeoutException::class.java.name, attempts[0].exceptionClass)

        waitFor("the transcript", clockStep) { field.text.isNotEmpty() }
        assertTrue(field.text, field.text.startsWith("Heard "))
        waitFor("the foreground to end", clockStep) { runtime.hostMemory.active.value == null }
        assertTrue(shadowOf(ime).isForegroundStopped)

        // The next dictation starts on the remembered path, without asking for the service.
        waitFor("the keyboard to hide", clockStep) { !ime.isInputViewShown }
        StandInField.attach(ime, "com.example.notes", field.text)
        assertEquals(HostPath.IME_FGS, runtime.hostMemory.active.value)
        // No service intent is recorded this time, so the remembered path was used directly.
        assertNull(shadowOf(app).nextStartedService)
        // This second dictation is never stopped, so it is cancelled here to leave nothing
        // running.
        runtime.controller.cancel()
    }

    @Test
    fun panelLanguageChipModeButtonsAndStop() = withServer {
        val field = dictate()
        // Tapping the chip changes the language away from sv; the transcript later names en.
        compose.onNodeWithContentDescription(app.getString(R.string.panel_language_description, "SV")).performClick()
        tap(R.string.raw_mode)
        tapStop()
        // The server transcribed in English and did not proofread.
        waitFor("the transcript", clockStep) { field.text != "Dear diary" }
        // Without proofreading, the server's text starts in lower case and has no full stop,
        // unlike the proofread form checked in the first test.
        assertTrue(field.text, Regex("Dear diary heard \\d+ ms of audio in en").matches(field.text))
        assertEquals(ProofreadMode.OFF, ViskaPrefs(app).proofread)
    }

    @Test
    fun panelAfterAServerErrorRetriesOrTranscribesOnThePhone() = withServer {
        // These models let the device transcribe after a server error; installModels copies their
        // files in place.
        installModels("kb-whisper-small-ggml-q5", ModelDownloads.VAD_ID)
        // failNext fails only the next server session with this code, so the retry succeeds.
        server.failNext("too_long")
        val field = dictate()
        tapStop()
        waitFor("the error", clockStep) { session.state.value is SessionState.Error }
        compose.onNodeWithText(app.getString(R.string.transcribe_on_device)).assertExists()
        tap(R.string.try_again)
        waitFor("the transcript", clockStep) { field.text != "Dear diary" }
        // Two sessions: the failed one and the retry.
        assertEquals(2, server.sessions)

        server.failNext("too_long")
        val second = dictate("Shopping")
        tapStop()
        waitFor("the error", clockStep) { session.state.value is SessionState.Error }
        tap(R.string.transcribe_on_device)
        waitFor("the phone's transcript", clockStep) { second.text != "Shopping" }
        assertTrue(second.text, second.text.startsWith("Shopping sv speech "))
        assertEquals(app.getString(R.string.device_fallback_used), ShadowToast.getTextOfLatestToast())
        // The on-device transcript opens no server session, so the count is the three earlier
        // sessions.
        assertEquals(3, server.sessions)
    }

    @Test
    fun panelCancelAndRecentTranscriptInsert() = withServer {
        val field = dictate("Shopping list:")
        tap(R.string.cancel)
        // Cancel tells the server, sets the session to Idle and switches the keyboard back.
        waitFor("the cancel", clockStep) { server.cancels == 1 }
        assertEquals(SessionState.Idle, session.state.value)
        assertTrue(field.switchedBack)

        runtime.recentSegments.record("Buy milk", "Home")
        val again = dictate("Shopping list:")
        tap(R.string.recent_segments_heading)
        tap(R.string.recent_segments_insert)
        // The recent segment goes after the field's text with one space, and inserting it ends the
        // dictation.
        assertEquals("Shopping list: Buy milk", again.text)
        assertEquals(SessionState.Idle, session.state.value)
        waitFor("the switch back", clockStep) { again.switchedBack }
    }

    @Test
    fun permissionPanelWhenTheMicrophoneIsNotGranted() {
        // No microphone grant was given, so the field gets the permission panel and no service is
        // asked for.
        StandInField.attach(ime, "com.example.notes", "")
        compose.onNodeWithText(app.getString(R.string.microphone_permission_missing)).assertExists()
        assertNull(shadowOf(app).nextStartedService)
        tap(R.string.open_settings)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        assertTrue(settings.getBooleanExtra("request_mic", false))
        waitFor("the keyboard to hide", clockStep) { !ime.isInputViewShown }
    }

    /** Stops the dictation and returns what was put on the clipboard, with the notice shown. */
    private fun copiedAfterStop(): String {
        // The clipboard is cleared first, so hasPrimaryClip turns true only for this result.
        clipboard.clearPrimaryClip()
        runtime.controller.stop()
        waitFor("the clipboard", clockStep) { clipboard.hasPrimaryClip() }
        assertEquals(app.getString(R.string.copied_notice), ShadowToast.getTextOfLatestToast())
        return clipboard.primaryClip!!.getItemAt(0).text.toString()
    }

    @Test
    fun movedLostOrRefusedFieldGetsTheClipboard() = withServer {
        val notes = dictate()
        // The field moved to another app, so the result goes to the clipboard and neither field's
        // text changes.
        val chat = notes.moveTo("com.example.chat", "Hi")
        assertTrue(copiedAfterStop().startsWith("Heard "))
        assertEquals("Dear diary", notes.text)
        assertEquals("Hi", chat.text)
        waitFor("the switch back", clockStep) { chat.switchedBack }

        val gone = dictate()
        // A detached field is gone, so the result is copied instead.
        gone.detach()
        assertTrue(copiedAfterStop().startsWith("Heard "))

        val refusing = dictate()
        // A field whose connection is closed refuses the commit, so its text stays unchanged.
        refusing.closeConnection()
        assertTrue(copiedAfterStop().startsWith("Heard "))
        assertEquals("Dear diary", refusing.text)
    }

    @Test
    fun nothingHeardGivesTheNotice() = withServer(pcm = ByteArray(0)) {
        val field = dictate()
        // The keyboard is put away; the recording goes on and is stopped from its notification.
        ime.requestHideSelf(0)
        waitFor("the keyboard to hide", clockStep) { !ime.isInputViewShown }
        service!!.withIntent(Intent(app, DictationForegroundService::class.java).setAction(DictationForegroundService.ACTION_STOP))
            .startCommand(0, 2)
        waitFor("the notice", clockStep) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.nothing_heard), ShadowToast.getTextOfLatestToast())
        assertEquals("Dear diary", field.text)
        // An empty result is not copied.
        assertFalse(clipboard.hasPrimaryClip())

        // A panel probe that throws reads as a hidden panel: the notice is still given.
        ShadowToast.reset()
        // The wrapper passes every call on to the real sink except isPanelVisible, which throws.
        val sink = runtime.coordinator.sink!!
        runtime.coordinator.sink = object : ResultSink by sink {
            override fun isPanelVisible(): Boolean = error("probe")
        }
        // A result with blank text gives Delivery.EMPTY, and the notice is shown even though the
        // probe failed.
        assertEquals(Delivery.EMPTY, runtime.coordinator.deliver(DictationResult("", " ", false, null, null, null)))
        assertEquals(app.getString(R.string.nothing_heard), ShadowToast.getTextOfLatestToast())
    }

    /** The models were downloaded earlier: their files, as the model host serves them, are in place. */
    private fun installModels(vararg ids: String) {
        // The files are copied from the viska.stubs directory (default "stubs") under www/ plus
        // the URL without its scheme. They land in the files dir's models folder under the catalog
        // filename, where ModelStore.pathFor looks for installed files.
        val store = ModelDownloads.store(app)
        for (id in ids) {
            val model = store.catalog.getValue(id)
            File(System.getProperty("viska.stubs", "stubs"), "www/" + model.url.removePrefix("https://"))
                .copyTo(File(app.filesDir, "models/" + model.filename))
        }
    }
}
