package se.cylaria.viska.voice.settings

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.Shadows.shadowOf
import se.cylaria.viska.voice.BuildConfig
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ime.VoiceImeService
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.net.UpdateChecker
import se.cylaria.viska.voice.service.DictationForegroundService
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.stubs.DictationServerStandIn
import se.cylaria.viska.voice.stubs.StandInHosts

/** The settings screen (J9) with its update check (J17), diagnostics (J18) and about screen (J19). */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: ViskaPrefs

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls the semantics tree for up to 15 000 ms because pairing, health and update results
     * arrive asynchronously; substring matching lets callers wait on a fragment of a longer line.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The header row of a server card, which opens and closes it. */
    private fun cardHeader(title: String) = compose.onNode(hasText(title) and hasClickAction())

    @Before
    fun setUp() {
        FreshProcess.start()
        // The wizard has been walked, so the launcher opens the settings screen itself.
        prefs = ViskaPrefs(app).apply { onboardingDone = true }
    }

    @Test
    fun serverIsAddedTypedSelectedAndAnotherRemoved() {
        val alpha = ServerConfig("Alpha", "https://alpha.example", "ka")
        prefs.saveServers(listOf(alpha, ServerConfig("Beta", "https://beta.example", "kb")))
        // Beta, index 1, starts active; the selection clicks below move it before anything is
        // deleted.
        prefs.setActive(1)
        ActivityScenario.launch(SettingsActivity::class.java).use {
            click(s(R.string.add_server))
            // The new card opens by itself; the address is stored in its canonical form and the
            // key without the whitespace pasted around it.
            compose.onNode(hasSetTextAction() and hasText(s(R.string.address_https_local)))
                .performScrollTo().performTextInput("gamma.example:8443/")
            compose.onNode(hasSetTextAction() and hasText(s(R.string.access_key)))
                .performScrollTo().performTextInput("  key-g ")
            compose.onNode(isSelectable() and hasParent(hasText("Alpha"))).performScrollTo().performClick()
            // A card's radio is a selectable node whose parent carries the card's title.
            assertEquals(0, ViskaPrefs(app).activeServerIndex)
            // The new server sits at index 2, so selecting it makes index 2 active.
            compose.onNode(isSelectable() and hasParent(hasText(s(R.string.new_server)))).performScrollTo().performClick()
            cardHeader("Beta").performScrollTo().performClick()
            // Beta's card comes before the new one, which is still open.
            compose.onAllNodesWithText(s(R.string.delete))[0].performScrollTo().performClick()

            // Worked through: index 2 is active, and Beta at index 1 is removed, so the new server
            // shifts to index 1 and the active index follows it there.
            val saved = ViskaPrefs(app)
            assertEquals(listOf(alpha, ServerConfig("", "https://gamma.example:8443", "key-g")), saved.servers)
            // Removing an entry before the active one keeps the same server active.
            assertEquals(1, saved.activeServerIndex)
            compose.onNodeWithText(s(R.string.in_use)).assertExists()
        }
    }

    @Test
    fun serverPairedFromSettingsIsListedAndKeptOnTheNextEdit() {
        val alpha = ServerConfig("Alpha", "https://alpha.example", "ka")
        prefs.saveServers(listOf(alpha))
        // With tls the server speaks https with the certificate whose pin the link carries; use
        // shuts the server down when done.
        DictationServerStandIn(tls = true).start().use { server ->
            ActivityScenario.launch(SettingsActivity::class.java).use { settings ->
                val link = "viska-voice://pair?v=1&url=${server.url}&token=${server.token}&pin=${server.pin}"
                // Paste link reads the primary clip, so the link must be there before the button
                // is clicked.
                app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", link))
                click(s(R.string.paste_link))
                // PairActivity comes to the front over the settings screen, which pauses.
                settings.moveToState(Lifecycle.State.STARTED)
                // The pairing screen runs from the intent the settings screen recorded.
                ActivityScenario.launch<PairActivity>(shadowOf(app).nextStartedActivity).use {
                    click(s(R.string.pair))
                    waitFor(s(R.string.pair_complete))
                }
                settings.moveToState(Lifecycle.State.RESUMED)
                // The expected entry carries the local-network label and the server's pin as its
                // fourth value.
                val paired = ServerConfig(s(R.string.local_network_label), server.url, server.token, server.pin)
                cardHeader(paired.label).performScrollTo().assertExists()
                cardHeader("Alpha").performScrollTo().performClick()
                compose.onNode(hasSetTextAction() and hasText("Alpha")).performScrollTo().performTextReplacement("Alpha 2")
                // Renaming Alpha saves the whole list; the assert fails if the screen wrote back a
                // list that lacks the paired entry.
                assertEquals(listOf(alpha.copy(label = "Alpha 2"), paired), ViskaPrefs(app).servers)
            }
        }
    }

    @Test
    fun serverCardTestShowsTheServersHealth() {
        // The server's /health reports model standin-whisper on cpu, and /v1/models lists
        // standin-whisper as loaded.
        DictationServerStandIn(tls = true).start().use { server ->
            prefs.saveServers(listOf(ServerConfig("Lab", server.url, server.token)))
            ActivityScenario.launch(SettingsActivity::class.java).use {
                cardHeader("Lab").performScrollTo().performClick()
                click(s(R.string.server_verify))
                // The latency in ms varies, so only the fixed suffix is matched.
                waitFor(" ms · model standin-whisper on cpu")
                compose.onNodeWithText(s(R.string.host_ready)).assertExists()
                compose.onNodeWithText(s(R.string.loaded_models, "standin-whisper")).assertExists()
            }
        }
    }

    @Test
    fun updateCheckReadsTheReleaseManifest() {
        StandInHosts().start().use { hosts ->
            ActivityScenario.launch(SettingsActivity::class.java).use {
                // The served manifest names 0.9.2, newer than this build.
                click(s(R.string.check_updates))
                waitFor(s(R.string.available_version, "0.9.2"))
                click(s(R.string.open_download))
                // The download button only records a view intent, whose data must be
                // UpdateChecker.DOWNLOAD_URL.
                assertEquals(UpdateChecker.DOWNLOAD_URL, shadowOf(app).nextStartedActivity.dataString)

                // A manifest naming this build's own VERSION_NAME has to yield up_to_date.
                hosts.put(UpdateChecker.MANIFEST_URL, StandInHosts.releaseManifest(BuildConfig.VERSION_NAME))
                click(s(R.string.check_updates))
                waitFor(s(R.string.up_to_date))

                // This manifest's version is one the checker rejects, so the check ends in
                // update_failed with the invalid-version reason.
                hosts.put(UpdateChecker.MANIFEST_URL, """{"voice":{"version":"1.0"}}""")
                click(s(R.string.check_updates))
                waitFor(s(R.string.update_failed, s(R.string.invalid_version_response)))
            }
        }
    }

    @Test
    fun diagnosticsShowAndCopyTheKeyboardsLastStart() {
        // A keyboard start as the framework drives it: the foreground service is only recorded
        // here and never reports, so the cascade times out on it and falls back to the keyboard's
        // own foreground host.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        prefs.engineMode = "device" // a start needs no server then
        // The service is only created; onStartInputView is then called directly, as the framework
        // would when a field gains focus.
        val ime = Robolectric.buildService(VoiceImeService::class.java).create()
        ime.get().onStartInputView(EditorInfo().apply { packageName = "com.example.notes" }, false)
        assertEquals(DictationForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Five seconds of main-looper time let the pending timeout fire, so attempt a fails and
        // attempt b starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Ends the dictation that attempt b started before the service is destroyed.
        DictationRuntime.get(app).controller.cancel()
        ime.destroy()

        ActivityScenario.launch(SettingsActivity::class.java).use {
            click(s(R.string.diagnostics_show))
            // Expected: host b selected, attempt a failed with a TimeoutException, attempt b
            // succeeded.
            val lines = listOf(
                "${s(R.string.diag_selected)}: b",
                "${s(R.string.diag_attempt)} a: ${s(R.string.diag_failed)}",
                "java.util.concurrent.TimeoutException",
                "${s(R.string.diag_attempt)} b: OK",
            )
            lines.forEach { compose.onNodeWithText(it, substring = true).assertExists() }
            click(s(R.string.copy_diagnostics))
            // The copy button puts plain text on the primary clip, and every line shown must also
            // appear in it.
            val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            lines.forEach { assertTrue(it, it in copied) }
        }
    }

    @Test
    fun aboutOpensFromSettings() {
        // use returns the recorded About intent after the settings scenario has closed.
        val intent = ActivityScenario.launch(SettingsActivity::class.java).use {
            click(s(R.string.about))
            shadowOf(app).nextStartedActivity
        }
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        ActivityScenario.launch<AboutActivity>(intent).use {
            compose.onNodeWithText(s(R.string.license)).assertExists()
            // The whisper entry is filled into the third_party_item format and lies further down,
            // so it is scrolled to before the check.
            compose.onNodeWithText(s(R.string.third_party_item, s(R.string.third_party_whisper)))
                .performScrollTo().assertExists()
        }
    }
}
