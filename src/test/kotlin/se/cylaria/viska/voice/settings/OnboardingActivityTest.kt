/*
 * Drives the first-run wizard from end to end under Robolectric. A settings launch with no
 * onboarding recorded only records an OnboardingActivity intent, which the test then launches
 * itself and steps through page by page. The choices made in the wizard are read back through
 * ViskaPrefs. Afterwards, the settings screen is checked for its offer to reopen the wizard, and a
 * later launch is checked to start nothing.
 */
package se.cylaria.viska.voice.settings

import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.ServerConfig

/** The first-run wizard (J10), opened by the launcher's settings screen. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    /**
     * createEmptyComposeRule sets no content of its own; it attaches to whichever activity
     * ActivityScenario has launched, so one rule serves both the settings screen and the wizard.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun s(id: Int): String = app.getString(id)

    /**
     * Scrolls first because the target may lie below the visible part of a scrolling page; next
     * skips the scroll because its button row stays outside that page.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The wizard's back/next row sits below its scrolling page. */
    private fun next(text: String = s(R.string.wizard_next)) = compose.onNodeWithText(text).performClick()

    @Before
    fun setUp() = FreshProcess.start()

    @Test
    fun firstLaunchWalksTheWizardAndLandsOnSettings() {
        val prefs = ViskaPrefs(app)
        // A server paired before the first launch makes "server" the engine until one is stored.
        prefs.saveServers(listOf(ServerConfig("Lab", "https://lab.example", "k")))
        val settings = ActivityScenario.launch(SettingsActivity::class.java)
        // Robolectric records started activities instead of running them; nextStartedActivity
        // takes the intent SettingsActivity fired on its launch.
        val wizard = shadowOf(app).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, wizard.component?.className)
        // The wizard runs on top of the settings screen.
        settings.moveToState(Lifecycle.State.CREATED)

        // The recorded intent is launched by hand here, and use closes the wizard's scenario
        // afterwards.
        ActivityScenario.launch<OnboardingActivity>(wizard).use { scenario ->
            compose.onNodeWithText(s(R.string.wizard_welcome_title)).assertExists()
            next()
            compose.onNodeWithText(s(R.string.wizard_engine_title)).assertExists()
            // Back on the engine page returns to the welcome page rather than leaving the wizard,
            // and nothing is marked done yet.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(s(R.string.wizard_welcome_title)).assertExists()
            assertFalse(prefs.onboardingDone)

            next()
            // Matching both the title and the description picks the engine option's merged node,
            // not some other text that reads the same.
            compose.onNode(hasText(s(R.string.engine_device)) and hasText(s(R.string.engine_device_desc))).performClick()
            repeat(3) { next() } // setup, progressive, proofreading
            // The switch is found through its sibling label; clicking it leaves proofreading
            // stored as ProofreadMode.OFF, as asserted below.
            compose.onNode(isToggleable() and hasAnySibling(hasText(s(R.string.wizard_proofread_on)))).performClick()
            repeat(2) { next() } // keyboard, done
            // The last page's forward button reads wizard_finish instead of wizard_next.
            next(s(R.string.wizard_finish))

            // The explicit choice wins over the paired server, which would otherwise make "server"
            // the engine.
            assertEquals("device", prefs.engineMode)
            assertEquals(ProofreadMode.OFF, prefs.proofread)
            assertTrue(prefs.onboardingDone)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }

        // Back on the settings screen, which offers the wizard again.
        settings.moveToState(Lifecycle.State.RESUMED)
        click(s(R.string.open_setup_wizard))
        // The settings button only records the wizard's intent, so checking its class name is
        // enough.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        settings.close()
        // Later launches go straight to the settings screen.
        ActivityScenario.launch(SettingsActivity::class.java).use {
            // null means no activity start was recorded, so the stored onboardingDone flag keeps
            // the wizard from opening.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
