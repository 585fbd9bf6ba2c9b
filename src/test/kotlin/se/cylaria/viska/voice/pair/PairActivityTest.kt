/*
 * Drives PairActivity and the two paste-a-link buttons through Compose test rules on Robolectric.
 * One test opens a pairing deep link to a TLS DictationServerStandIn and taps Pair. It then waits
 * for the health and models lines and checks that ViskaPrefs stored the new server beside an
 * existing one and made it active. Another test opens links with a malformed pin or no token and
 * expects the invalid screen, a finishing activity and no stored servers. The last test puts text
 * on the clipboard and taps the paste buttons in SettingsActivity and in the onboarding wizard. It
 * expects a toast for text that is not a link, and a VIEW intent for PairActivity that carries the
 * trimmed link.
 */
package se.cylaria.viska.voice.pair

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.settings.OnboardingActivity
import se.cylaria.viska.voice.settings.PairActivity
import se.cylaria.viska.voice.settings.SettingsActivity
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.DictationServerStandIn

@RunWith(RobolectricTestRunner::class)
class PairActivityTest {
    /**
     * The empty rule launches no activity: each test launches its own through ActivityScenario,
     * and the rule finds the Compose content that is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() = FreshProcess.start()

    /** Opens [link] the way a browser or another app does: an implicit VIEW intent. */
    private fun open(link: String) = ActivityScenario.launch<PairActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Formats a string resource with its arguments, so expected texts match what the app renders.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun deepLinkPairsStoresAndTestsTheServer() {
        val old = ServerConfig("old", "https://old.example", "x")
        // One stored server lets the test see that pairing adds an entry rather than replacing
        // one.
        ViskaPrefs(app).saveServers(listOf(old))
        DictationServerStandIn(token = "pair-token", tls = true).start().use { server ->
            open("viska-voice://pair?v=1&url=${server.url}&token=pair-token&pin=${server.pin}").use {
                compose.onNodeWithText(text(R.string.pair_host_question, "127.0.0.1")).assertExists()
                compose.onNodeWithText(text(R.string.pair)).performClick()
                // Pairing talks to the server on real threads, so the semantics tree is polled for
                // up to 15 s until the completion text appears.
                compose.waitUntil(15_000) {
                    compose.onAllNodesWithText(text(R.string.pair_complete)).fetchSemanticsNodes().isNotEmpty()
                }
                // The health line comes over the pinned connection, the models line with the token.
                compose.onNodeWithText("model standin-whisper on cpu", substring = true).assertExists()
                compose.onNodeWithText(text(R.string.host_ready)).assertExists()
                compose.onNodeWithText(text(R.string.loaded_models, "standin-whisper")).assertExists()
            }
            val prefs = ViskaPrefs(app)
            // The stored entry uses the local-network label together with the server's url, token
            // and pin.
            val stored = ServerConfig(text(R.string.local_network_label), server.url, "pair-token", server.pin)
            // A link to another server is added beside the active one and made active.
            assertEquals(listOf(old, stored), prefs.servers)
            // Index 1 is the new entry, after the preserved old one at index 0.
            assertEquals(1, prefs.activeServerIndex)
        }
    }

    @Test
    fun badPinOrNoTokenShowsInvalid() {
        // The first pin is far too short for a SHA-256 digest; the second link has no token and an
        // empty pin.
        listOf(
            "viska-voice://pair?v=1&url=https://vr.example.com&token=abc&pin=cert-sha256:abc",
            "viska-voice://pair?v=1&url=https://vr.example.com&pin=",
        ).forEach { link ->
            open(link).use { scenario ->
                compose.onNodeWithText(text(R.string.pair_invalid)).assertExists()
                compose.onNodeWithText(text(R.string.close)).performClick()
                // Close finishes the activity rather than leaving the invalid screen open.
                scenario.onActivity { assertTrue(it.isFinishing) }
            }
        }
        // Neither link stored anything.
        assertTrue(ViskaPrefs(app).servers.isEmpty())
    }

    @Test
    fun pastedLinkOpensPairActivityFromSettingsAndWizard() {
        ViskaPrefs(app).apply { onboardingDone = true; engineMode = "server" }
        val link = "viska-voice://pair?v=1&url=https://vr.example.com&token=abc"
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // A shared check for either screen: a clip that is not a link must give the invalid toast
        // and start nothing, and then the padded link must start PairActivity with the trimmed
        // link.
        fun pasted(button: Int) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", "not a link"))
            compose.onNodeWithText(text(button)).performScrollTo().performClick()
            assertEquals(text(R.string.clipboard_invalid), ShadowToast.getTextOfLatestToast())
            // nextStartedActivity removes the intent it returns, so the later check sees only the
            // start caused by the second tap.
            assertNull(shadowOf(app).nextStartedActivity)
            clipboard.setPrimaryClip(ClipData.newPlainText("", "  $link\n"))
            compose.onNodeWithText(text(button)).performScrollTo().performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(PairActivity::class.java.name, intent.component?.className)
            assertEquals(link, intent.dataString)
        }
        ActivityScenario.launch(SettingsActivity::class.java).use { pasted(R.string.paste_link) }
        ActivityScenario.launch(OnboardingActivity::class.java).use {
            // Two taps on Next reach the wizard page that has the paste button.
            repeat(2) { compose.onNodeWithText(text(R.string.wizard_next)).performClick() }
            pasted(R.string.wizard_paste)
        }
    }
}
