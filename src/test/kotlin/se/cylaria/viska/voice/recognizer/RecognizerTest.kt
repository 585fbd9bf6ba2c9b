/*
 * Exercises ViskaRecognitionService and RecognizeSpeechActivity, the app's two entry points for
 * Android speech recognition, against a DictationServerStandIn set up as the only server. The
 * controllers that a test creates are kept in started and bound, so tearDown can destroy them
 * before closing the server. listen() calls the service's protected onStartListening by
 * reflection, with a hand-built RecognitionService.Callback wrapping a recording Listener.
 * recognize() builds the activity from a RECOGNIZE_SPEECH intent. The tests check the callback
 * order and transcript, the permission refusal, the returned results, and cancellation on a silent
 * recording.
 */
package se.cylaria.viska.voice.recognizer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.AttributionSource
import android.content.Intent
import android.os.Bundle
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.waitFor
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.DictationServerStandIn
import se.cylaria.viska.voice.stubs.StandInHosts
import se.cylaria.viska.voice.stubs.StandInMicrophone

/** The system recognizer (J5) and RECOGNIZE_SPEECH (J6), each against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RecognizerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: DictationServerStandIn

    @Before
    fun setUp() {
        FreshProcess.start()
        server = DictationServerStandIn().start()
        // Adds the server as a ServerConfig and sets engineMode to "server", so dictation goes to
        // the added server.
        ViskaPrefs(app).apply { addServer(ServerConfig("stand-in", server.url, server.token)); engineMode = "server" }
    }

    /** What the test started; Android destroys them once they are done, Robolectric leaves that to the test. */
    private var started: ActivityController<RecognizeSpeechActivity>? = null
    private var bound: ServiceController<ViskaRecognitionService>? = null

    @After
    fun tearDown() {
        // Null-checked because a test may create neither controller; the activity is paused and
        // stopped before destroy, in lifecycle order.
        started?.pause()?.stop()?.destroy()
        bound?.destroy()
        server.close()
    }

    /** What SpeechRecognizer's listener would be told, in order. */
    private class Listener : IRecognitionListener.Stub() {
        /**
         * Only the callbacks the tests assert on are recorded; the RMS, buffer, partial, segment,
         * language and event callbacks are ignored.
         */
        val calls = mutableListOf<String>()
        var results: List<String>? = null
        override fun onReadyForSpeech(params: Bundle?) { calls += "ready" }
        override fun onBeginningOfSpeech() { calls += "begin" }
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { calls += "end" }
        /**
         * The error code is part of the string, so an assertion can match one SpeechRecognizer
         * error.
         */
        override fun onError(error: Int) { calls += "error $error" }
        override fun onResults(bundle: Bundle) {
            // results takes whatever list the bundle holds under RESULTS_RECOGNITION, which may be
            // null.
            calls += "results"; results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        }
        override fun onPartialResults(bundle: Bundle?) {}
        override fun onSegmentResults(bundle: Bundle?) {}
        override fun onEndOfSegmentedSession() {}
        override fun onLanguageDetection(bundle: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Starts listening as RecognitionService.dispatchStartListening does for a bound client, less
     * its attribution check, which needs a PermissionCheckerManager that Robolectric lacks.
     */
    private fun listen(): Listener {
        // The controller is stored in bound so tearDown destroys the service.
        val service = Robolectric.buildService(ViskaRecognitionService::class.java).create().also { bound = it }.get()
        // RecognitionService.Callback's constructor is not public, so it is looked up by its
        // parameter types and opened by reflection.
        val callback = RecognitionService.Callback::class.java.getDeclaredConstructor(
            RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java,
        ).apply { isAccessible = true }
        val onStart = ViskaRecognitionService::class.java.getDeclaredMethod(
            "onStartListening", Intent::class.java, RecognitionService.Callback::class.java,
        ).apply { isAccessible = true }
        val listener = Listener()
        // Calls onStartListening directly with an en-US intent and the app's attribution source.
        onStart.invoke(
            service,
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US"),
            callback.newInstance(service, listener, app.attributionSource),
        )
        return listener
    }

    @Test
    fun recognitionServiceReportsTheTranscript() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandInMicrophone.play(StandInMicrophone.wav())
        val listener = listen()
        // Stops waiting on results or on any error, so a failure shows up in the assertion on
        // calls instead of as a timeout.
        waitFor("results") { listener.results != null || listener.calls.any { it.startsWith("error") } }
        assertEquals(listOf("ready", "begin", "end", "results"), listener.calls)
        // The expected text says "en" although the intent asked for en-US; it is built from the
        // audio length the server last received and passed through StandInHosts.proofread.
        assertEquals(listOf(StandInHosts.proofread("heard ${server.lastAudioMs} ms of audio in en")), listener.results)
    }

    @Test
    fun recognitionServiceRefusesWithoutMicrophone() {
        // RECORD_AUDIO is not granted here, so the service reports ERROR_INSUFFICIENT_PERMISSIONS
        // as its only callback.
        val listener = listen()
        waitFor("an error") { listener.calls.isNotEmpty() }
        assertEquals(listOf("error ${SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS}"), listener.calls)
        // No session was opened at the server.
        assertEquals(0, server.sessions)
    }

    private fun recognize(): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val intent = Intent(app, RecognizeSpeechActivity::class.java)
            .setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB")
        // setup() drives the activity to its resumed, visible state; the controller is kept for
        // tearDown.
        return Robolectric.buildActivity(RecognizeSpeechActivity::class.java, intent).setup().also { started = it }.get()
    }

    @Test
    fun recognizeSpeechReturnsTheTranscript() {
        StandInMicrophone.play(StandInMicrophone.wav())
        val activity = recognize()
        waitFor("the activity to finish") { activity.isFinishing }
        // resultCode and resultIntent come from the shadow, which records what the activity passed
        // to setResult.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(
            listOf(StandInHosts.proofread("heard ${server.lastAudioMs} ms of audio in en")),
            shadowOf(activity).resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS),
        )
    }

    @Test
    fun recognizeSpeechCancelsOnBlankTranscript() {
        StandInMicrophone.silence()
        val activity = recognize()
        // Waits until more than 16,000 bytes have reached the server, so a recording exists when
        // stop is pressed.
        waitFor("audio at the server") { server.lastBytes > 16_000 }
        // Presses the control whose content description is the stop string.
        compose.onNodeWithContentDescription(activity.getString(R.string.stop)).performClick()
        waitFor("the activity to finish") { activity.isFinishing }
        // A blank transcript finishes with RESULT_CANCELED, while the server still received the
        // en-GB request as "en".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("en", server.lastLanguage)
    }
}
