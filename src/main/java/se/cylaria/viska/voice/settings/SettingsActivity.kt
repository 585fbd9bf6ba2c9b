/*
 * Builds the app's settings screen in Jetpack Compose, hosted by an activity that rebuilds the
 * whole screen on each resume. SettingsScreen copies every stored preference into remembered
 * state, sets up the microphone and notification permission launchers, and wires QR scanning and
 * clipboard pairing. It then hands all of this to SettingsContent. The smaller composables below
 * draw the permission buttons, the add-server actions, the language chips and one expandable card
 * per server. A ServerCard reports each edit through onChange and leaves storage to its caller,
 * for which saveServers writes the list and re-reads the active index.
 */
package se.cylaria.viska.voice.settings

import android.Manifest
import android.app.StatusBarManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import se.cylaria.viska.voice.BuildConfig
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.lang.LanguageResolver
import se.cylaria.viska.voice.net.PairingLink
import se.cylaria.viska.voice.net.Protocol
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.net.UpdateChecker
import se.cylaria.viska.voice.net.UpdateResult
import se.cylaria.viska.voice.scan.ScanActivity
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.tile.QuickDictateTileService
import se.cylaria.viska.voice.ui.UiText
import se.cylaria.viska.voice.ui.ViskaTheme
import se.cylaria.viska.voice.ui.resolve

/**
 * The app's main screen: hosts [SettingsScreen] and opens the setup wizard on a first run. The
 * boolean extra `request_mic` (sent by the keyboard's permission panel) asks for the microphone
 * at once. [resumed] counts resumes; the screen reads the settings afresh on each, so what the
 * wizard or pairing stored shows when it comes back.
 */
class SettingsActivity : ComponentActivity() {
    /**
     * Held in Compose state so that each increment recomposes the content keyed on it. It starts
     * at 0, so the first onResume makes it 1, which is the value the microphone request checks
     * for.
     */
    private var resumed by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = ViskaPrefs(this)
        // The wizard is started before setContent, so this screen sits beneath it and is composed
        // afresh by the next resume when the wizard closes; it is started again on every create
        // until prefs.onboardingDone is true.
        if (!prefs.onboardingDone) startActivity(Intent(this, OnboardingActivity::class.java))
        // Read from the launching intent in onCreate only, then captured by the content lambda.
        val askMic = intent.getBooleanExtra("request_mic", false)
        setContent {
            // The screen gets beta off, a no-op log opener and finish() as its back action; the
            // key line below throws away all of the screen's remembered state whenever resumed
            // changes.
            ViskaTheme {
                // Asked on the first resume only, so a refusal is not asked again on the next.
                key(resumed) { SettingsScreen(prefs, BuildConfig.DEBUG, false, { finish() }, {}, askMic && resumed == 1) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Incremented after super.onResume, so the key change and the resulting re-read of
        // preferences follow every return to this activity, including the first start.
        resumed++
    }
}

/**
 * Returns without doing anything when the StatusBarManager service is unavailable; the result
 * callback is empty, so whether the user added the tile is not recorded, and callers reach this
 * only on API 33 or above.
 */
private fun requestQuickTile(ctx: Context) {
    val sbm = ctx.getSystemService(StatusBarManager::class.java) ?: return
    val comp = ComponentName(ctx, QuickDictateTileService::class.java)
    val icon = Icon.createWithResource(ctx, R.drawable.ic_stat_viska)
    sbm.requestAddTileService(
        comp,
        ctx.getString(R.string.quick_tile_label),
        icon,
        ctx.mainExecutor,
    ) { }
}

/**
 * Every value below is remembered without keys, so within one composition it is read from prefs
 * only once; fresh values come only from the activity's key(resumed) dropping and rebuilding this
 * whole composable.
 */
@Composable
private fun SettingsScreen(
    prefs: ViskaPrefs,
    debugMode: Boolean,
    betaEnabled: Boolean,
    onBack: () -> Unit,
    onOpenLogs: () -> Unit,
    askMic: Boolean,
) {
    // The context is used for permission checks, system services and starting activities from the
    // callbacks below.
    val ctx = LocalContext.current
    // Read when first composed; afterwards only the request callbacks change them. Below Android
    // 13 notifications need no permission.
    var micGranted by remember { mutableStateOf(granted(ctx, Manifest.permission.RECORD_AUDIO)) }
    var notifGranted by remember {
        mutableStateOf(Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS))
    }
    // Each launcher writes its result straight into the matching state, so the section flips from
    // button to "allowed" text as soon as the dialog returns.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        micGranted = it
    }
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifGranted = it
    }
    // Keyed on Unit, so it runs once for each instance of this screen; the activity passes askMic
    // true only while resumed is 1, so later rebuilds never ask again.
    LaunchedEffect(Unit) { if (askMic && !micGranted) micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    // A copy of prefs.servers held as observable state, so edits recompose the screen.
    val servers = remember { mutableStateListOf<ServerConfig>().also { it.addAll(prefs.servers) } }
    // Kept as an int state so saveServers can overwrite it with the index prefs holds after a
    // save.
    val active = remember { mutableIntStateOf(prefs.activeServerIndex) }
    val language = remember { mutableStateOf(prefs.language) }
    val followKeyboard = remember { mutableStateOf(prefs.followKeyboard) }
    // The stored value is parsed once here into the supported-language form the follow option
    // works with.
    val followLanguages = remember {
        mutableStateOf(LanguageResolver.parseSupported(prefs.followLanguages))
    }
    val proofread = remember { mutableStateOf(prefs.proofread) }
    val prompt = remember { mutableStateOf(prefs.proofreadPrompt) }
    // Shown as on only when both stored flags are on, e.g. progressive true and localProgressive
    // false gives false.
    val progressive = remember { mutableStateOf(prefs.progressive && prefs.localProgressive) }
    val engineMode = remember { mutableStateOf(prefs.engineMode) }
    val fallbackOnDevice = remember { mutableStateOf(prefs.deviceFallbackAuto) }
    val fallbackServer = remember { mutableStateOf(prefs.serverFallback) }
    // Looked up once per screen instance from the runtime returned for this context, and passed
    // down as is.
    val recentSegs = remember { DictationRuntime.get(ctx).recentSegments }
    val showPartials = remember { mutableStateOf(prefs.showPartials) }

    // Uppdateringskontroll: senaste resultat och om en kontroll pågår.
    val updateResult = remember { mutableStateOf<UpdateResult?>(null) }
    // True while an update check runs, so the section can show progress; the result state starts
    // null before any check.
    val checking = remember { mutableStateOf(false) }
    // The scope is tied to this composition, so an update check still running is cancelled when a
    // resume rebuilds the screen.
    val scope = rememberCoroutineScope()
    val checker = remember { UpdateChecker() }

    // Diagnostik: visa tider.
    val showTimings = remember { mutableStateOf(prefs.showTimings) }

    // Tystnadsgräns (sekunder) och maxlängd (minuter).
    val silenceSec = remember { mutableStateOf(prefs.silenceSeconds) }
    // Seconds of silence and maximum minutes start from their stored values and are edited further
    // down.
    val maxMin = remember { mutableStateOf(prefs.maxMinutes) }

    // Starts at 0 on every rebuild and is handed to the content together with the server list.
    val cardGeneration = remember { mutableIntStateOf(0) }
    // Not stored in prefs, so the diagnostics panel is hidden again after every resume.
    val showDiagnostics = remember { mutableStateOf(false) }
    // Opens the scanner as its own activity; whatever it stores is seen on the resume that
    // follows.
    val launchScan: () -> Unit = {
        ctx.startActivity(Intent(ctx, ScanActivity::class.java))
    }

    // Klistra in pairing-link fran urklipp och oppna den i PairActivity.
    val pasteFromClipboard: () -> Unit = {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        val clip = cm?.primaryClip?.takeIf { it.itemCount > 0 }
        val link = clip?.getItemAt(0)?.coerceToText(ctx)?.toString()
        if (PairingLink.parse(link) == null) {
            // Reached when there is no clipboard service, the clip is empty, its first item gives
            // no text, or PairingLink.parse rejects it.
            Toast.makeText(ctx, ctx.getString(R.string.clipboard_invalid), Toast.LENGTH_LONG).show()
        } else {
            // The trimmed link goes out as an explicit VIEW intent naming PairActivity, so only
            // that activity receives it.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link!!.trim()), ctx, PairActivity::class.java))
        }
    }

    // The Scaffold's inner padding is passed on so the content clears the scaffold's bars.
    Scaffold { padding ->
        SettingsContent(
            pad = padding, context = ctx, prefs = prefs, servers = servers,
            recentSegments = recentSegs, activeIndex = active,
            requestMic = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }, micGranted = micGranted,
            requestNotif = { notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
            notifGranted = notifGranted, scanQr = launchScan, pasteLink = pasteFromClipboard,
            engineMode = engineMode, fallbackAuto = fallbackOnDevice, serverFallback = fallbackServer,
            lang = language, follow = followKeyboard, followLangs = followLanguages, proof = proofread,
            proofPrompt = prompt, progressive = progressive, showPartials = showPartials,
            silence = silenceSec, maxMinutes = maxMin, showTimings = showTimings,
            showDiagnostics = showDiagnostics, checkingUpdate = checking, updateResult = updateResult,
            updateScope = scope, updateChecker = checker, cardGeneration = cardGeneration,
        )
    }
}

/**
 * True only for PERMISSION_GRANTED; every other result counts as not granted.
 */
private fun granted(ctx: Context, permission: String) =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Hands prefs a plain copy of the list rather than the observable list itself, then copies the
 * stored active index back into the UI state.
 */
internal fun saveServers(prefs: ViskaPrefs, servers: List<ServerConfig>, active: MutableIntState) {
    prefs.saveServers(servers.toList())
    active.intValue = prefs.activeServerIndex
}

/** Permissions, the quick tile and the setup wizard, at the top of the settings screen. */
@Composable
internal fun PermissionSection(
    micGranted: Boolean,
    onRequestMic: () -> Unit,
    notifGranted: Boolean,
    onRequestNotif: () -> Unit,
    context: Context,
) {
    // Each permission shows a status line once granted and a request button until then.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (micGranted) Text(stringResource(R.string.microphone_allowed))
        else Button(onClick = onRequestMic) { Text(stringResource(R.string.grant_microphone)) }
        if (notifGranted) Text(stringResource(R.string.notifications_allowed))
        else Button(onClick = onRequestNotif) { Text(stringResource(R.string.grant_notifications)) }
        // The system's add-tile prompt exists from Android 13.
        if (Build.VERSION.SDK_INT >= 33) {
            OutlinedButton(onClick = { requestQuickTile(context) }) { Text(stringResource(R.string.add_quick_tile)) }
        }
        // The wizard can be reopened here at any time, whatever onboardingDone holds.
        OutlinedButton(onClick = { context.startActivity(Intent(context, OnboardingActivity::class.java)) }) {
            Text(stringResource(R.string.open_setup_wizard))
        }
    }
}

/** Scan and paste, offered while no server exists. */
@Composable
internal fun AddServerActions(onScan: () -> Unit, onPaste: () -> Unit) {
    // Both actions leave this screen: scanning opens ScanActivity, and pasting hands a valid link
    // on to PairActivity.
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onScan) { Text(stringResource(R.string.scan_qr)) }
        OutlinedButton(onClick = onPaste) { Text(stringResource(R.string.paste_link)) }
    }
}

/** One chip per language setting ([LanguageResolver.SETTINGS]); a choice is saved at once. */
@Composable
internal fun LanguageChoices(prefs: ViskaPrefs, lang: MutableState<String>) {
    // Four chips in a fixed order; the chip whose code equals the current value is selected, so a
    // stored code not in this list leaves no chip selected.
    listOf(
        LanguageResolver.SETTING_LAST to R.string.last_used, "sv" to R.string.swedish,
        "en" to R.string.english, "auto" to R.string.auto,
    ).forEach { (code, label) ->
        FilterChip(
            selected = lang.value == code,
            onClick = { lang.value = code; prefs.language = code },
            label = { Text(stringResource(label)) },
        )
    }
}

/**
 * Shows one server as a card whose header row selects and expands it, and whose open body edits
 * the label, address and key and runs a connection test. Every edit goes out through onChange as a
 * copy of server, so the card keeps only UI state: the open flag, the raw address text, the busy
 * flag and the test lines.
 */
@Composable
internal fun ServerCard(
    server: ServerConfig,
    active: Boolean,
    startExpanded: Boolean,
    onSelect: () -> Unit,
    onChange: (ServerConfig) -> Unit,
    onRemove: () -> Unit,
) {
    val ctx = LocalContext.current
    // Test runs launched in this scope are cancelled if the card leaves the composition.
    val scope = rememberCoroutineScope()
    // The caller starts a card expanded when its server lacks an address or key. The flag is
    // remembered unkeyed, so a later change to startExpanded does not expand or collapse the card.
    var open by remember { mutableStateOf(startExpanded) }
    // Holds the text as typed, apart from server.url, which only ever receives a normalised
    // address or ""; being unkeyed, it does not follow later outside changes to server.url.
    var draftUrl by remember { mutableStateOf(server.url) }
    // Blank text is never flagged; text that Protocol.displayUrl turns into null marks the field
    // as an error while the stored address stays "".
    val urlInvalid = draftUrl.isNotBlank() && Protocol.displayUrl(draftUrl) == null
    var pingBusy by remember { mutableStateOf(false) }
    // Holds the lines of the latest connection test, as UiText resolved at draw time.
    val results = remember { mutableStateListOf<UiText>() }
    val colors = MaterialTheme.colorScheme
    // The active server gets the secondary container color and a 2 dp primary border; other cards
    // have the surface variant color and no border.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (active) colors.secondaryContainer else colors.surfaceVariant,
        ),
        border = if (active) BorderStroke(2.dp, colors.primary) else null,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Ren rubrikrad: klick inuti kortet fäller bara ut/in.
            Row(
                Modifier.fillMaxWidth().clickable { open = !open },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selecting goes through the radio button only; a tap anywhere else in the row
                // toggles open.
                RadioButton(selected = active, onClick = onSelect)
                Column(Modifier.weight(1f)) {
                    // A blank label falls back to the generic new-server text.
                    Text(
                        server.label.ifBlank { stringResource(R.string.new_server) },
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Shows the stored, normalised address and not the draft, so invalid typing
                    // leaves the placeholder in place.
                    val addressText = if (server.url.isBlank()) {
                        stringResource(R.string.no_address_yet)
                    } else {
                        server.url
                    }
                    Text(
                        addressText,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                    // A non-empty pin marks the server with the local-network label.
                    if (server.pin.isNotEmpty()) {
                        Text(
                            stringResource(R.string.server_local_network),
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.primary,
                        )
                    }
                    // Statusrad: primärfärg när adress och nyckel finns, annars felfärg.
                    val ready = server.url.isNotBlank() && server.token.isNotBlank()
                    // Checked in order: a missing address wins over a missing key, e.g. both blank
                    // shows the address prompt, and only a complete server reads as in use or as
                    // selectable.
                    Text(
                        when {
                            server.url.isBlank() -> stringResource(R.string.enter_address_token)
                            server.token.isBlank() -> stringResource(R.string.token_missing)
                            active -> stringResource(R.string.in_use)
                            else -> stringResource(R.string.select_server_hint)
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = if (ready) colors.primary else colors.error,
                    )
                }
                // One of two glyphs shows whether the card is open or closed.
                Text(
                    if (open) "\u25be" else "\u25b8",
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // The editors appear only while open; they show server's own fields, apart from the
            // address, which shows the draft.
            if (open) {
                // Etikett & adress redigeras överst i kortet.
                OutlinedTextField(
                    value = server.label,
                    onValueChange = { onChange(server.copy(label = it)) },
                    label = { Text(stringResource(R.string.label)) },
                    placeholder = { Text(stringResource(R.string.server_label_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // For example, typing "abc" keeps "abc" in the field but stores "" when displayUrl
                // rejects it, while text that it accepts is stored in the form it returns.
                OutlinedTextField(
                    value = draftUrl,
                    onValueChange = { v ->
                        draftUrl = v
                        // Endast giltig adress sparas; annars rensas.
                        onChange(server.copy(url = if (v.isBlank()) "" else (Protocol.displayUrl(v) ?: "")))
                    },
                    label = { Text(stringResource(R.string.address_https_local)) },
                    placeholder = {
                        Text(stringResource(R.string.server_url_example))
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    isError = urlInvalid,
                    supportingText = {
                        Text(
                            if (urlInvalid) stringResource(R.string.address_not_valid) else listOf(
                                stringResource(R.string.address_full_url_placeholder_line),
                                stringResource(R.string.address_env_local),
                            ).joinToString("\n"),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (urlInvalid) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The key is trimmed before it is stored, and since the field shows server.token,
                // typed leading or trailing spaces vanish at once.
                OutlinedTextField(
                    value = server.token,
                    onValueChange = { onChange(server.copy(token = it.trim())) },
                    label = { Text(stringResource(R.string.access_key)) },
                    supportingText = {
                        Text(
                            stringResource(R.string.access_key_hint),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                // Knappraden: test till vänster, radera till höger.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Enabled only when a stored address exists, which means one that displayUrl
                    // accepted, and only while no test is running; the test uses the server
                    // captured at the moment of the click.
                    Button(
                        onClick = {
                            pingBusy = true
                            results.clear()
                            scope.launch {
                                // The button stays busy until the connection test returns.
                                // Results are cleared before each run, so only the latest run's
                                // lines show.
                                results += testConnection(ctx, server).map { UiText.Raw(it) }
                                // Reset only after the results have been added, so a test that
                                // throws leaves the button disabled.
                                pingBusy = false
                            }
                        },
                        enabled = !pingBusy && server.url.isNotBlank(),
                    ) {
                        // The label follows pingBusy, so it reads as testing for as long as the
                        // button is disabled by a run.
                        Text(
                            if (pingBusy) {
                                stringResource(R.string.server_testing)
                            } else {
                                stringResource(R.string.server_verify)
                            },
                        )
                    }
                    // The weighted spacer pushes the delete button to the far right.
                    Spacer(Modifier.weight(1f))
                    // Removal goes straight to the caller with no confirmation step here.
                    TextButton(
                        onClick = onRemove,
                    ) { Text(stringResource(R.string.delete), color = colors.error) }
                }
                // Each line is resolved against the context on every recomposition and drawn below
                // the button row.
                for (r in results) Text(r.resolve(ctx), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
