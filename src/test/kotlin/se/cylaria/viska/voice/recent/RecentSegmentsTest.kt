/*
 * Checks the history of recent dictated segments, from recording through sealed storage to use in
 * the keyboard and in settings. The first test dictates with the device engine and expects exactly
 * one phone-sourced segment in DictationRuntime. It checks that the blob under noBackupFilesDir
 * lacks the text in plain form, then restarts through FreshProcess and inserts the segment from
 * the keyboard's recent list. The second test records three segments directly and works through
 * the settings list: copy, remove, a limit of one, clear and the off switch. stored() decrypts the
 * blob with its own RecentSegments and KeystoreAesGcm and compares it with memory.
 */
package se.cylaria.viska.voice.recent

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.waitFor
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.local.Keyboard
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.FileBlobStore
import se.cylaria.viska.voice.session.RecentSegment
import se.cylaria.viska.voice.session.RecentSegments
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.settings.KeystoreAesGcm
import se.cylaria.viska.voice.settings.SettingsActivity
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.StandInHosts
import se.cylaria.viska.voice.stubs.StandInMicrophone

@RunWith(RobolectricTestRunner::class)
class RecentSegmentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access builds the File from the current noBackupFilesDir instead of
     * capturing one when the test object is made.
     */
    private val blob get() = File(app.noBackupFilesDir, "recent_segments.bin")

    @Before
    fun fresh() {
        FreshProcess.start()
        ViskaPrefs(app).onboardingDone = true
    }

    @Test
    fun deliveredDictationIsKeptSealedAndInsertedFromTheKeyboard() = StandInHosts().start().use {
        Keyboard.useDeviceEngine(app)
        StandInMicrophone.play(StandInMicrophone.wav())
        val dictated = Keyboard.open(app)
        Keyboard.stopAfter(compose, app)
        Keyboard.await("the text committed") { dictated.text.isNotEmpty() }
        val text = dictated.text
        // timeMillis is zeroed on every item so the comparison ignores when the segment was
        // recorded.
        assertEquals(listOf(RecentSegment(text, RecentSegments.SOURCE_PHONE, 0)),
            DictationRuntime.get(app).recentSegments.items().map { it.copy(timeMillis = 0) })
        // On disk only sealed.
        waitFor("the blob on disk") { blob.exists() }
        // ISO_8859_1 maps each byte to one character, so any plain copy of the first nine
        // characters would show as a substring; substring(0, 9) needs a transcript of at least
        // nine characters.
        assertFalse(String(blob.readBytes(), Charsets.ISO_8859_1).contains(text.substring(0, 9)))

        // The next process reads it back; the keyboard's recent list inserts it into a new field.
        Keyboard.close()
        FreshProcess.start()
        // Silence means no new speech is recorded while the recent entry is inserted.
        StandInMicrophone.silence()
        val field = Keyboard.open(app)
        // Opens the recent list by its heading, then taps the entry whose text matches the segment
        // read back from disk.
        compose.onNodeWithText(s(R.string.recent_segments_heading)).performClick()
        compose.onNodeWithText(text).performClick()
        assertEquals(text, field.text)
        // Inserting from the list leaves the dictation session Idle instead of starting a
        // recording.
        assertEquals(SessionState.Idle, DictationRuntime.get(app).controller.session.state.value)
        Keyboard.await("the switch back") { field.switchedBack }
    }

    @Test
    fun settingsListCopiesRemovesLimitsClearsAndTurnsOff() {
        val recent = DictationRuntime.get(app).recentSegments
        // Recorded as first, second, third, so the newest-first list shows third, second, first.
        listOf("first words", "second words", "third words").forEach { recent.record(it, RecentSegments.SOURCE_PHONE) }
        ActivityScenario.launch(SettingsActivity::class.java).use {
            // Newest first, each with its copy and remove actions.
            val copy = compose.onAllNodesWithText(s(R.string.recent_segments_copy))
            assertEquals(3, copy.fetchSemanticsNodes().size)
            // Index 1 of the newest-first list is "second words".
            copy[1].performScrollTo().performClick()
            assertEquals("second words", clipboard())

            // Index 0 removes the newest, "third words", leaving second then first.
            compose.onAllNodesWithText(s(R.string.remove))[0].performScrollTo().performClick()
            assertEquals(listOf("second words", "first words"), stored())

            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
            compose.onNodeWithText(s(R.string.recent_segments_limit, 1)).assertExists()
            assertEquals(1, ViskaPrefs(app).recentSegmentsLimit)
            assertEquals(listOf("second words"), stored())
            compose.onNodeWithText("first words").assertDoesNotExist()

            compose.onNodeWithText(s(R.string.recent_segments_clear)).performScrollTo().performClick()
            compose.onNodeWithText(s(R.string.recent_segments_empty)).assertExists()
            // Clearing deletes the blob file; the wait lets the deletion land after the click
            // returns.
            waitFor("the blob removed") { !blob.exists() }

            // Turned off, the history goes and nothing more is kept.
            recent.record("fourth words", RecentSegments.SOURCE_PHONE)
            // Scrolling to it confirms that the new record shows in the settings list before the
            // switch is turned off.
            compose.onNodeWithText("fourth words").performScrollTo()
            // The switch on the setting's row.
            val row = compose.onNodeWithText(s(R.string.recent_segments_enabled)).performScrollTo()
                .fetchSemanticsNode().boundsInRoot
            // Several nodes may be toggleable, so the switch is the single one whose vertical
            // centre falls inside the setting label's row.
            val switch = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
                .single { it.boundsInRoot.center.y in row.top..row.bottom }
            compose.onNode(SemanticsMatcher("the row's switch") { it.id == switch.id }).performClick()
            compose.onNodeWithText("fourth words").assertDoesNotExist()
            // A record made while the history is off is dropped: items stay empty and the blob
            // stays deleted.
            recent.record("fifth words", RecentSegments.SOURCE_PHONE)
            assertEquals(emptyList<String>(), recent.items())
            waitFor("the blob removed") { !blob.exists() }
            assertFalse(ViskaPrefs(app).recentSegmentsEnabled)
        }
    }

    /**
     * Shorthand for string resources, with format arguments as recent_segments_limit needs them.
     */
    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun clipboard() =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /**
     * What the next process reads back from disk once the writes landed. It is read without a
     * settings observer: one left behind in this process would write its own stale list on the
     * next settings change, which the next process never does.
     */
    private fun stored(): List<String> {
        // Holds the last decoded list, so the value that satisfied the wait is the one returned.
        var last = emptyList<String>()
        waitFor("the writes on disk") {
            val box = KeystoreAesGcm("viska_recent_segments")
            // Built inside the loop, so each attempt decodes the current file with a new box and
            // store.
            last = RecentSegments(FileBlobStore(blob), box, limit = { ViskaPrefs(app).recentSegmentsLimit })
                .items().map { it.text }
            // The wait ends only when disk matches the in-memory history, so a write still in
            // flight is not taken for the final list.
            last == DictationRuntime.get(app).recentSegments.items().map { it.text }
        }
        return last
    }
}
