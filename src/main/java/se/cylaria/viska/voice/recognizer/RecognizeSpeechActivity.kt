/*
 * Runs one dictation session and hands the result back to the app that launched this activity. It
 * asks for the microphone permission when needed, then starts the controller, using the language
 * from the launching intent if one resolves. When the session reaches Done, it returns the trimmed
 * text as the only entry of EXTRA_RESULTS. A denied permission, the panel's cancel action, empty
 * text or being recreated from saved state all end it as RESULT_CANCELED.
 */
package se.cylaria.viska.voice.recognizer

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import se.cylaria.viska.voice.lang.LanguageResolver
import se.cylaria.viska.voice.session.DictationController
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.ui.DictationPanel
import se.cylaria.viska.voice.ui.ViskaTheme
import se.cylaria.viska.voice.ui.useDictationDialogWidth

/**
 * Dictates speech and returns the trimmed text as a speech recognition result.
 */
class RecognizeSpeechActivity : ComponentActivity() {

    private lateinit var controller: DictationController
    /**
     * Guards begin() so the session starts once, whether it is reached directly or through the
     * permission callback.
     */
    private var started = false

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts.
     */
    private val permission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) begin() else finishCancelled()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = DictationController(this, lifecycleScope)

        // A recreated activity finishes as cancelled.
        if (savedInstanceState != null) { finishCancelled(); return }

        setContent {
            ViskaTheme {
                DictationPanel(controller, { controller.cancel(); finishCancelled() })
            }
        }
        useDictationDialogWidth()

        lifecycleScope.launch {
            controller.session.state.collect { state ->
                if (state is SessionState.Done) {
                    val text = state.result.text.trim()
                    // The session is reset and the controller ended before finishing; text such as
                    // "  " trims to empty and returns cancelled.
                    controller.session.reset()
                    controller.end()
                    if (text.isEmpty()) finishCancelled() else {
                        setResult(RESULT_OK, Intent().putStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)
                        ))
                        finish()
                    }
                }
            }
        }

        if (controller.hasMicPermission()) begin() else permission.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun begin() {
        if (started) return
        started = true
        val language = LanguageResolver.fromExtra(intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // A non-null resolved language replaces only the lang field of the config; otherwise the
        // config is passed through unchanged.
        controller.begin { cfg -> if (language != null) cfg.copy(lang = language) else cfg }
    }

    private fun finishCancelled() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Cancels only when leaving for good; onDestroy cancels in every case.
        if (isFinishing) controller.cancel()
    }

    override fun onDestroy() {
        controller.cancel()
        super.onDestroy()
    }
}
