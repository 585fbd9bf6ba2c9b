/*
 * Runs a first-run setup wizard inside an activity. OnboardingScreen holds the current page plus
 * local copies of the engine, progressive, proofread and microphone settings, and each choice is
 * written to ViskaPrefs as soon as it changes rather than saved at the end. The activity bumps a
 * resume counter on every onResume, and the setup page uses it to re-read the paired server after
 * the user returns from scanning or pairing. Skipping on the first page or finishing on the last
 * sets the onboarding flag and closes the activity. A clipboard helper checks for a pairing link
 * and hands it to PairActivity.
 */
package se.cylaria.viska.voice.settings

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.PairingLink
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.scan.ScanActivity
import se.cylaria.viska.voice.ui.CloudKeyEditor
import se.cylaria.viska.voice.ui.ChoiceCard
import se.cylaria.viska.voice.ui.ModelRow
import se.cylaria.viska.voice.ui.ViskaTheme

/**
 * Hosts the first-run wizard. [resumed] counts resumes, so a server paired from the wizard
 * shows when it comes back; finishing or skipping records that onboarding is done.
 */
class OnboardingActivity : ComponentActivity() {
    /**
     * Compose state, so each increment recomposes OnboardingScreen with a new value and
     * invalidates anything remembered with it as a key.
     */
    private var resumed by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One ViskaPrefs instance serves the whole wizard; the screen reads its initial values
        // from it and writes every change back to it.
        val prefs = ViskaPrefs(this)
        setContent {
            ViskaTheme {
                OnboardingScreen(prefs, resumed) {
                    // Set before finish() so the flag is stored even though the activity goes
                    // away; both the Skip button and the last Next press reach this lambda.
                    prefs.onboardingDone = true
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first onResume after onCreate makes this 1, and each later return, for example from
        // ScanActivity or PairActivity, raises it again.
        resumed++
    }
}

/** The wizard's pages; the declaration order is the order they are shown in. */
internal enum class Step { WELCOME, ENGINE, SETUP, PROGRESSIVE, PROOFREAD, KEYBOARD, DONE }

/**
 * First-run wizard: picks the engine, sets up a model or a server, and
 * walks through progressive output, proofreading and the keyboard.
 */
@Composable
fun OnboardingScreen(prefs: ViskaPrefs, resumed: Int, onFinish: () -> Unit) {
    val ctx = LocalContext.current
    // Held with plain remember, starting on WELCOME each time this composable enters composition.
    var step by remember { mutableStateOf(Step.WELCOME) }
    // The engine is a string. Only "device" selects the device card and the model setup; any other
    // value, including "server", takes the server branch on SETUP.
    var engine by remember { mutableStateOf(prefs.engineMode) }
    // The switch shows as on only when both flags are true; its handler writes both, so one toggle
    // brings them back into step.
    var progressive by remember {
        mutableStateOf(prefs.progressive && prefs.localProgressive)
    }
    // True for any mode except OFF. Turning the switch on always writes INTUITIVE, so an earlier
    // different non-OFF mode is replaced.
    var proofread by remember { mutableStateOf(prefs.proofread != ProofreadMode.OFF) }
    // Checked once, when first composed; afterwards only the micLauncher result changes it.
    var micGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Its result is ignored; it is launched only from the microphone callback.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // The result updates micGranted, which disables the grant button and swaps its label on the
    // keyboard page.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        micGranted = granted
        // On Android 13+ also ask for notifications once the microphone is granted.
        if (granted && Build.VERSION.SDK_INT >= 33) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Pages come from the enum order. For example, PROGRESSIVE gives index 3, back() goes to SETUP
    // and next() goes to PROOFREAD.
    val pages = Step.entries
    val index = pages.indexOf(step)
    fun back() {
        if (index > 0) step = pages[index - 1]
    }
    fun next() {
        // On DONE the index is 6, equal to lastIndex, so Next calls onFinish instead of advancing.
        if (index < pages.lastIndex) step = pages[index + 1] else onFinish()
    }
    // Disabled on WELCOME, where system back falls through to the activity's default handling;
    // onFinish is not called then, so the onboarding flag is not set.
    BackHandler(enabled = index > 0) {
        back()
    }

    Scaffold { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .navigationBarsPadding(),
        ) {
            // The header is hidden on WELCOME, so the counter starts at ENGINE.
            if (step != Step.WELCOME) {
            // Progress along the wizard.
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                // Shows the index against pages.size - 1 = 6, for example 1 of 6 on ENGINE and 6
                // of 6 on DONE.
                Text(
                    stringResource(R.string.wizard_step, index, pages.size - 1),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // The 1f makes this a float division: ENGINE gives 1/6 ≈ 0.17 and DONE gives 1.0.
                LinearProgressIndicator(
                    progress = { index / (pages.size - 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            }
            // weight(1f) lets this column take the height left over and scroll inside it, which
            // keeps the navigation row pinned at the bottom.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                when (step) {
                    Step.WELCOME -> {
                        Spacer(Modifier.height(48.dp))
                        Text(
                            stringResource(R.string.wizard_welcome_title),
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        Text(
                            stringResource(R.string.wizard_welcome_text),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    Step.ENGINE -> {
                        Title(R.string.wizard_engine_title)
                        // Each card updates both local state and prefs at once, so leaving the
                        // wizard early keeps the engine chosen so far.
                        ChoiceCard(
                            selected = engine == "device",
                            title = stringResource(R.string.engine_device),
                            text = stringResource(R.string.engine_device_desc),
                        ) {
                            engine = "device"
                            prefs.engineMode = "device"
                        }
                        ChoiceCard(
                            selected = engine == "server",
                            title = stringResource(R.string.engine_server),
                            text = stringResource(R.string.engine_server_desc),
                        ) {
                            engine = "server"
                            prefs.engineMode = "server"
                        }
                    }
                    Step.SETUP -> {
                        if (engine == "device") {
                            Title(R.string.wizard_model_title)
                            Text(stringResource(R.string.wizard_model_text))
                            // Display-only rows: the radio is hidden, the row is not selected and
                            // the select callback does nothing.
                            ModelRow(prefs.localModelFor("sv"), recommended = true, selected = false, showRadio = false, onSelect = {})
                            Text(
                                stringResource(R.string.wizard_model_other),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            ModelRow(prefs.localModelFor("en"), recommended = true, selected = false, showRadio = false, onSelect = {})
                            Text(
                                stringResource(R.string.wizard_model_background),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            Title(R.string.wizard_server_title)
                            Text(stringResource(R.string.setup_host))
                            // Re-read when the screen resumes, e.g. after pairing.
                            val server = remember(resumed) {
                                // A server counts as connected only when both its url and token
                                // are non-blank; otherwise this is null and no connected line is
                                // shown.
                                prefs.activeServer?.takeIf { it.url.isNotBlank() && it.token.isNotBlank() }
                            }
                            if (server != null) {
                                // A blank label falls back to the server url.
                                Text(
                                    stringResource(
                                        R.string.wizard_server_connected,
                                        server.label.ifBlank { server.url },
                                    ),
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Returning from the scanner triggers onResume, and the new
                                // resumed value re-reads the active server above.
                                Button(
                                    onClick = {
                                        ctx.startActivity(Intent(ctx, ScanActivity::class.java))
                                    },
                                ) { Text(stringResource(R.string.wizard_scan)) }
                                // Reads the clipboard on tap and either starts pairing or shows a
                                // toast.
                                OutlinedButton(onClick = { pastePairingLink(ctx) }) {
                                    Text(stringResource(R.string.wizard_paste))
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                stringResource(R.string.wizard_backup_model),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                stringResource(R.string.wizard_backup_model_text),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // On the server path, the Swedish model row is shown as the backup.
                            ModelRow(prefs.localModelFor("sv"), recommended = true, selected = false, showRadio = false, onSelect = {})
                        }
                    }
                    Step.PROGRESSIVE -> {
                        Title(R.string.wizard_progressive_title)
                        Text(stringResource(R.string.wizard_progressive_text))
                        SwitchRow(stringResource(R.string.progressive), progressive) {
                            progressive = it
                            prefs.progressive = it
                            prefs.localProgressive = it
                        }
                    }
                    Step.PROOFREAD -> {
                        Title(R.string.wizard_proofread_title)
                        Text(stringResource(R.string.wizard_proofread_text))
                        SwitchRow(stringResource(R.string.wizard_proofread_on), proofread) {
                            proofread = it
                            // Turning it on picks the intuitive mode.
                            prefs.proofread = if (it) ProofreadMode.INTUITIVE else ProofreadMode.OFF
                        }
                        // Extra proofreading setup is shown only while the switch is on: the
                        // device engine gets the cloud key editor and the server engine gets a
                        // note.
                        if (proofread) {
                            if (engine == "device") {
                                CloudKeyEditor(prefs)
                            } else {
                                Text(
                                    stringResource(R.string.wizard_proofread_server_note),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    Step.KEYBOARD -> {
                        Title(R.string.wizard_keyboard_title)
                        Text(stringResource(R.string.wizard_keyboard_text))
                        // Once micGranted is true the button stays disabled and shows the ready
                        // label, so the request cannot be sent twice from here.
                        Button(
                            onClick = {
                                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            },
                            enabled = !micGranted,
                        ) {
                            Text(stringResource(
                                if (micGranted) R.string.keyboard_permission_ready
                                else R.string.keyboard_permission,
                            ))
                        }
                        // Opens the system keyboard settings, where the user enables the input
                        // method.
                        OutlinedButton(
                            onClick = {
                                ctx.startActivity(
                                    Intent(Settings.ACTION_INPUT_METHOD_SETTINGS),
                                )
                            },
                        ) { Text(stringResource(R.string.wizard_keyboard_open)) }
                    }
                    Step.DONE -> {
                        Spacer(Modifier.height(32.dp))
                        Title(R.string.wizard_done_title)
                        Text(
                            stringResource(R.string.wizard_done_text),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Skip on the first page calls onFinish directly, so it marks onboarding done just
                // as finishing does.
                if (step == Step.WELCOME) {
                    TextButton(onClick = onFinish) {
                        Text(stringResource(R.string.wizard_skip))
                    }
                } else {
                    TextButton(onClick = ::back) {
                        Text(stringResource(R.string.wizard_back))
                    }
                }
                Spacer(Modifier.weight(1f))
                // The minimum width keeps the button the same size when its label changes from
                // Next to Finish on DONE.
                Button(
                    onClick = ::next,
                    modifier = Modifier.widthIn(min = 140.dp),
                ) {
                    Text(
                        stringResource(
                            if (step == Step.DONE) R.string.wizard_finish else R.string.wizard_next,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
private fun Title(id: Int) {
    // Shared heading style for each page title.
    Text(stringResource(id), style = MaterialTheme.typography.headlineSmall)
}

/** A label with a switch at the end of the row. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The weighted label pushes the switch to the end of the row. Only the switch reacts to taps.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Opens a pairing link from the clipboard, or shows a toast when the
 * clipboard holds none.
 */
private fun pastePairingLink(ctx: Context) {
    // The chain yields null when there is no clipboard service, no clip or an empty clip;
    // otherwise it coerces the first item to text.
    val payload = ctx.getSystemService(ClipboardManager::class.java)
        ?.primaryClip
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.coerceToText(ctx)
        ?.toString()
    // Any payload the parser rejects ends here with a long toast and no navigation.
    if (PairingLink.parse(payload) == null) {
        Toast.makeText(ctx, ctx.getString(R.string.clipboard_invalid), Toast.LENGTH_LONG).show()
        return
    }
    // The explicit PairActivity component sends the trimmed link straight to this app's pairing
    // screen instead of resolving ACTION_VIEW across apps. Coming back afterwards raises the
    // resume count in the wizard.
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(payload!!.trim()), ctx, PairActivity::class.java),
    )
}
