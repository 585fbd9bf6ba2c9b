/*
 * Parses a pairing link from the launching intent's data and shows either an invalid-link message
 * or a pairing screen. On that screen the user chooses between replacing the active server and
 * adding a new one, and can edit the label. Pressing Pair merges the link into the saved servers
 * with PairingLink.apply, stores the list and the active index, then runs testConnection in a
 * coroutine. While the test runs, busy disables both buttons. When it finishes, the result lines
 * are stored and done switches the view to the report.
 */
package se.cylaria.viska.voice.settings

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import se.cylaria.viska.voice.net.HealthChecker
import se.cylaria.viska.voice.net.ModelsResult
import se.cylaria.viska.voice.net.PairingLink
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.ui.UiText
import se.cylaria.viska.voice.ui.ViskaTheme
import se.cylaria.viska.voice.ui.resolve

/**
 * Entry point for the pairing link — parsed here, the actual
 * presentation is a Compose [PairScreen].
 */
class PairActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null return from parse selects the invalid-link message below, so PairScreen always
        // receives a link.
        val link = PairingLink.parse(intent?.dataString)
        val prefs = ViskaPrefs(this)
        setContent {
            ViskaTheme {
                if (link == null) {
                    Message(
                        stringResource(R.string.pair_invalid),
                        onClose = { finish() },
                    )
                } else {
                    PairScreen(
                        link = link,
                        prefs = prefs,
                        onClose = { finish() },
                    )
                }
            }
        }
    }
}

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
    // Starts on replace when the active server's URL equals the link's URL, so re-pairing the same
    // URL preselects replacing. With no active server, the comparison is against null and add-new
    // starts selected.
    var replaceActive by remember { mutableStateOf(prefs.activeServer?.url == link.url) }
    // A PIN on a numeric host means the server was paired on the local network
    var label by remember {
        mutableStateOf(
            if (link.pin.isNotEmpty() && link.host.all { it.isDigit() || it == '.' }) {
                context.getString(R.string.local_network_label)
            } else {
                link.defaultLabel
            },
        )
    }
    // busy disables both buttons while the test runs, and done swaps the form for the report;
    // remember keeps neither across activity recreation.
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    // A snapshot state list, so lines added from the coroutine recompose the report view.
    val results = remember { mutableStateListOf<UiText>() }
    Scaffold {
        pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.pair_host_question, link.host), style = MaterialTheme.typography.titleMedium)
            Text(link.url, style = MaterialTheme.typography.bodyMedium)
            if (link.pin.isNotEmpty()) Text(stringResource(R.string.pair_local_network), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            if (!done) {
                // The replace option is offered only when an active server exists; the add-new row
                // is always shown.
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
                    // The server list and the active index are saved before the test starts, so
                    // the pairing stays stored whatever the test reports. done is set only after
                    // all result lines are added, and the scope belongs to this composition, so
                    // leaving the screen cancels the test.
                    Button(onClick = {
                        busy = true
                        val (servers, idx) = PairingLink.apply(prefs.servers, prefs.activeServerIndex, link, label, replaceActive)
                        prefs.saveServers(servers)
                        prefs.setActive(idx)
                        val active = servers[idx]
                        scope.launch { results.addAll(testConnection(context, active).map { UiText.Raw(it) }); busy = false; done = true }
                    }, enabled = !busy) { Text(stringResource(if (busy) R.string.testing else R.string.pair)) }
                    // Cancel finishes the activity without saving; it is disabled during the test,
                    // after the servers are already stored.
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

/**
 * Tests [server] and returns the lines a user reads: the round trip with model and device,
 * whether the server is ready or still starting, proofreading, and the loaded models; or the
 * error when the server cannot be reached.
 */
suspend fun testConnection(context: Context, server: ServerConfig): List<String> {
    // A new checker is made on each call, and the health check runs before the models request.
    val checker = HealthChecker()
    val health = checker.check(server.url, server.pin)
    // An unreachable host ends the test with a single host_error line and no models request.
    health.error?.let { return listOf(context.getString(R.string.host_error, it.resolve(context))) }
    // A missing model or device is formatted as an empty string rather than failing.
    var line = context.getString(R.string.health_line, health.rttMs, health.model.orEmpty(), health.device.orEmpty())
    // The reason the server gives about proofreading, if any, is added to the health line.
    health.proofreadReason?.let { line += context.getString(R.string.health_proofread_suffix, it) }
    val lines = mutableListOf(line, context.getString(if (health.ready) R.string.host_ready else R.string.host_starting))
    // proofread is a nullable flag: only an explicit true adds the line, and null or false add
    // nothing.
    if (health.proofread == true) lines += context.getString(R.string.host_can_proofread)
    // Unlike check, the models request also sends the token. Example: loaded ["a", "b"] gives "a,
    // b", while an empty list joins to "" and ifEmpty substitutes none_installed.
    when (val models = checker.models(server.url, server.token, server.pin)) {
        is ModelsResult.Ok -> lines += context.getString(
            R.string.loaded_models,
            models.info.loaded.joinToString().ifEmpty { context.getString(R.string.none_installed) },
        )
        is ModelsResult.Failed -> lines += context.getString(R.string.models_failed, models.error.resolve(context))
        // A server without the models endpoint simply has no models line.
        ModelsResult.NotAvailable -> Unit
    }
    // Without an error the list always holds the health and readiness lines, plus at most one
    // proofreading line and one models line.
    return lines
}
