/*
 * Shows one scrolling screen of fixed text: a heading, the version from BuildConfig.VERSION_NAME,
 * the app's licence and a list of third-party notices. The screen has no state, so it does not
 * change while open; every line comes from a string resource, and some are formatted with an
 * argument. The theme wraps a Scaffold, and the Scaffold wraps a single scrolling column.
 */
package se.cylaria.viska.voice.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.cylaria.viska.voice.BuildConfig
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ui.ViskaTheme

/**
 * The about screen: app version, the app's licence and the third-party notices.
 */
class AboutActivity : ComponentActivity() {
    /**
     * The content is set once in onCreate, and nothing else in the activity reads or changes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ViskaTheme {
                // pad is the Scaffold's content padding. It is applied before verticalScroll so
                // the scrolling area stays inside the Scaffold; the 16 dp applied after it pads
                // the scrolled content itself.
                Scaffold { pad ->
                    Column(
                        Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(stringResource(R.string.about), style = MaterialTheme.typography.headlineMedium)
                        // about_version takes VERSION_NAME as its format argument, so the shown
                        // version always matches the build.
                        Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME))
                        Text(stringResource(R.string.license), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.license_summary))
                        // This line uses the small body style and sits between the licence summary
                        // and the third-party heading.
                        Text(stringResource(R.string.about_licenses), style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.third_party), style = MaterialTheme.typography.titleMedium)
                        // Each notice's name resource is formatted into third_party_item, and the
                        // notices show in this list's order. To add a notice, add its resource id
                        // here.
                        listOf(
                            R.string.third_party_kotlin, R.string.third_party_androidx, R.string.third_party_okhttp,
                            R.string.third_party_zxing, R.string.third_party_whisper,
                        ).forEach { Text(stringResource(R.string.third_party_item, stringResource(it))) }
                    }
                }
            }
        }
    }
}
