/*
 * Checks the Ollama cloud key end to end by driving the settings screen and the keyboard under
 * Robolectric. The first test types a padded key into settings and saves it. It checks that
 * ViskaPrefs returns the key trimmed, while neither the SharedPreferences values nor their XML
 * file contain it in plain form; then it removes the key. The second test registers the key with
 * StandInHosts, dictates through the device engine and expects the proofread text in the field.
 * After the hosts' accepted keys are cleared, it dictates again and expects the raw transcript
 * plus a rejection toast.
 */
package se.cylaria.viska.voice.proofread

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.local.Keyboard
import se.cylaria.viska.voice.settings.SettingsActivity
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.StandInHosts
import se.cylaria.viska.voice.stubs.StandInMicrophone

@RunWith(RobolectricTestRunner::class)
class CloudProofreadTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same literal is typed into settings, registered with the hosts and searched for on disk,
     * so every check compares against one value.
     */
    private val key = "ollama-key-7f3a91"

    @Before
    fun fresh() {
        FreshProcess.start()
        // Runs after FreshProcess.start, so the flag is written in the new process before any
        // activity is launched.
        ViskaPrefs(app).onboardingDone = true
    }

    @Test
    fun keySavedInSettingsIsSealedAndRemovable() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            // The editable field is found by its label text. The key is typed with a space on each
            // side, so the later equality with the bare key shows that saving trims it.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.cloud_key_label)))
                .performScrollTo().performTextInput(" $key ")
            compose.onNodeWithText(app.getString(R.string.cloud_key_save)).performScrollTo().performClick()
            // The confirmation must appear before the checks below, which read back what the save
            // wrote.
            compose.onNodeWithText(app.getString(R.string.cloud_key_saved)).assertExists()

            // The next process finds it, and the preferences hold it only sealed.
            assertTrue(ViskaPrefs(app).hasOllamaKey)
            // A newly built ViskaPrefs must return the trimmed key through sessionConfig, not the
            // padded text that was typed.
            assertTrue(ViskaPrefs(app).sessionConfig().ollamaKey == key)
            val prefs = app.getSharedPreferences("viska_voice", Context.MODE_PRIVATE)
            // Every stored value is turned into a string and searched, so the key must not appear
            // in plain form under any preference name.
            assertFalse(prefs.all.values.any { it.toString().contains(key) })
            val file = File(app.dataDir, "shared_prefs/viska_voice.xml")
            // The XML file may not exist yet; only an existing file that contains the key fails
            // this check.
            assertFalse(file.exists() && file.readText().contains(key))

            compose.onNodeWithText(app.getString(R.string.cloud_key_remove)).performScrollTo().performClick()
            assertFalse(ViskaPrefs(app).hasOllamaKey)
            // After removal the save button shows again, so the section is back to its no-key
            // form.
            compose.onNodeWithText(app.getString(R.string.cloud_key_save)).performScrollTo().assertExists()
        }
    }

    @Test
    fun onDeviceTextIsProofreadWithTheKeyAndKeptRawWhenTheKeyIsRejected() = StandInHosts().start().use { hosts ->
        val prefs = Keyboard.useDeviceEngine(app)
        prefs.setOllamaKey(key)
        // With the key among the hosts' accepted keys, the first chat request is answered with a
        // correction.
        hosts.ollamaKeys += key
        StandInMicrophone.play(StandInMicrophone.wav())
        var field = Keyboard.open(app)
        Keyboard.stopAfter(compose, app)
        Keyboard.await("the text committed") { field.text.isNotEmpty() }
        // Ollama was sent what the engine heard, and its correction is what lands in the field.
        val raw = hosts.lastChatText!!
        // The raw text is the assertion message, so a mismatch prints what the engine heard.
        assertTrue(raw, raw.matches(Keyboard.spoken(1)))
        // StandInHosts.proofread gives the expected correction of the raw text, which must be
        // exactly what the field holds.
        assertEquals(StandInHosts.proofread(raw), field.text)

        // Emptying the accepted keys makes the same stored key be rejected on the next dictation.
        hosts.ollamaKeys.clear()
        Keyboard.close()
        field = Keyboard.open(app)
        Keyboard.stopAfter(compose, app)
        Keyboard.await("the text committed") { field.text.isNotEmpty() }
        // With the key rejected, the field keeps the engine's raw transcript.
        assertTrue(field.text, field.text.matches(Keyboard.spoken(1)))
        assertEquals(app.getString(R.string.cloud_proofread_key_rejected), ShadowToast.getTextOfLatestToast())
        // Only one chat is counted across both dictations.
        assertEquals(1, hosts.chats)
    }
}
