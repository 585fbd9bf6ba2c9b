package se.cylaria.viska.voice.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.PairingLink
import se.cylaria.viska.voice.ui.UiText
import se.cylaria.viska.voice.ui.resolve

@Composable
private fun Message(text: String, onClose: () -> Unit) = Scaffold { pad ->
    Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.headlineMedium)
        Text(text); Button(onClick = onClose) { Text(stringResource(R.string.close)) }
    }
}

@Composable
private fun PairScreen(link: PairingLink, prefs: ViskaPrefs, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true when the link points at the active server's URL, so pairing that server again
    // replaces its entry instead of adding a copy. With no active server it starts false, which
    // matches the only option shown.
    var replaceActive by remember { mutableStateOf(prefs.activeServer?.url == link.url) }
    // A PIN on a numeric host means the server was paired on the local network
    var label by remember {
        // Only a host made of digits and dots counts as numeric. A host with letters or colons
        // keeps the link's default label.
        mutableStateOf(
            if (link.pin.isNotEmpty() && link.host.all { it.isDigit() || it == '.' }) {
                context.getString(R.string.local_network_label)
            } else {
                link.defaultLabel
            },
        )
    }
    // While busy, both buttons are disabled, so a second tap cannot apply the link twice during
    // the test.
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    // This list is filled once, because setting done hides the Pair button.
    val results = remember { mutableStateListOf<UiText>() }
    Scaffold {
        pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.pair_host_question, link.host), style = MaterialTheme.typography.titleMedium)
            Text(link.url, style = MaterialTheme.typography.bodyMedium)
            if (link.pin.isNotEmpty()) Text(stringResource(R.string.pair_local_network), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            if (!done) {
                // The replace option appears only when there is an active server to replace.
                if (prefs.activeServer != null) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = replaceActive, onClick = { replaceActive = true })
                    Text(stringResource(R.string.replace_server))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = !replaceActive, onClick = { replaceActive = false })
                    Text(stringResource(R.string.add_new_server))
                }
                OutlinedTextField(label, { label = it }, label = { Text(stringResource(R.string.server_label)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Servers are saved and made active before the connection test starts, so the
                    // pairing stays even if the test fails. The test uses servers[idx] from the
                    // new list because the list from prefs was read before the save.
                    Button(onClick = {
                        busy = true
                        val (servers, idx) = PairingLink.apply(prefs.servers, prefs.activeServerIndex, link, label, replaceActive)
                        prefs.saveServers(servers)
                        prefs.setActive(idx)
                        val active = servers[idx]
                        scope.launch { results.addAll(testConnection(active)); busy = false; done = true }
                    }, enabled = !busy) { Text(stringResource(if (busy) R.string.testing else R.string.pair)) }
                    OutlinedButton(onClick = onClose, enabled = !busy) { Text(stringResource(R.string.cancel)) }
                }
            } else {
                Text(stringResource(R.string.pair_complete), style = MaterialTheme.typography.titleSmall)
                results.forEach { Text(it.resolve(context)) }
                Button(onClick = onClose) { Text(stringResource(R.string.close)) }
            }
        }
    }
}
