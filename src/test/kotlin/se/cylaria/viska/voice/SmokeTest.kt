package se.cylaria.viska.voice

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.cylaria.viska.voice.settings.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule
    val compose = createAndroidComposeRule<SettingsActivity>()

    @Test
    fun launcherOpensSettings() {
        compose.onNodeWithText(compose.activity.getString(R.string.open_setup_wizard)).assertExists()
    }
}
