/*
 * Shows the keyboard panel for when the microphone is not granted: a heading, an explanation and
 * two buttons. It keeps no state and decides nothing; each click goes straight to the caller's
 * callback, so what the panel does is set entirely by the keyboard that shows it.
 */
package se.cylaria.viska.voice.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.cylaria.viska.voice.R

/** Keyboard panel shown instead of the dictation panel while the microphone is not granted. */
@Composable
fun PermissionPanel(onOpenSettings: () -> Unit, onSwitchBack: () -> Unit) {
    // The Surface spans the full width and paints the theme's surface colour behind the whole
    // panel.
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        // navigationBarsPadding keeps the buttons above the system navigation bar, and the 16 dp
        // padding is added inside that.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.microphone_permission_missing), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.permission_panel), style = MaterialTheme.typography.bodyMedium)
            // In VoiceImeServiceTest, tapping this button by its text opens SettingsActivity with
            // the request_mic extra set to true.
            Button(onClick = onOpenSettings) { Text(stringResource(R.string.open_settings)) }
            // The close button only runs onSwitchBack; the panel does not hide itself.
            TextButton(onClick = onSwitchBack) { Text(stringResource(R.string.close)) }
        }
    }
}
