/*
 * Draws the whole settings page as one scrolling column and turns each control into a pair of
 * writes: the hoisted Compose state it receives, which redraws the page at once, and the matching
 * property on ViskaPrefs, which keeps the choice. The caller owns the settings state and passes it
 * in, so the code here holds only a scroll position and a remembered diagnostics report. The
 * server list is kept twice, in prefs and in the SnapshotStateList. The add, edit and remove
 * handlers keep both lists in the same order so that an index means the same server in each. A
 * private extension maps each proofread mode to its button label.
 */
package se.cylaria.viska.voice.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import se.cylaria.viska.voice.BuildConfig
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.session.DictationLimits
import se.cylaria.viska.voice.diag.AppDiagnostics
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.Protocol
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.net.UpdateChecker
import se.cylaria.viska.voice.net.UpdateResult
import se.cylaria.viska.voice.session.RecentSegments
import se.cylaria.viska.voice.ui.copyDiagnostics
import se.cylaria.viska.voice.ui.EngineModeChooser
import se.cylaria.viska.voice.ui.CloudKeyEditor
import se.cylaria.viska.voice.ui.SpeechModels
import se.cylaria.viska.voice.ui.RecentSegmentsSettings
import se.cylaria.viska.voice.ui.resolve

/**
 * Takes every setting as its own MutableState instead of reading prefs, so the screen's owner
 * decides the starting values and sees each change. Callbacks such as requestMic, scanQr and
 * pasteLink go straight to buttons. The opt-ins cover FlowRow and the segmented buttons.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsContent(
    pad: PaddingValues,
    context: Context,
    prefs: ViskaPrefs,
    servers: SnapshotStateList<ServerConfig>,
    recentSegments: RecentSegments,
    activeIndex: MutableIntState,
    requestMic: () -> Unit,
    micGranted: Boolean,
    requestNotif: () -> Unit,
    notifGranted: Boolean,
    scanQr: () -> Unit,
    pasteLink: () -> Unit,
    engineMode: MutableState<String>,
    fallbackAuto: MutableState<Boolean>,
    serverFallback: MutableState<Boolean>,
    lang: MutableState<String>,
    follow: MutableState<Boolean>,
    followLangs: MutableState<List<String>>,
    proof: MutableState<ProofreadMode>,
    proofPrompt: MutableState<String>,
    progressive: MutableState<Boolean>,
    showPartials: MutableState<Boolean>,
    silence: MutableState<Int>,
    maxMinutes: MutableState<Int>,
    showTimings: MutableState<Boolean>,
    showDiagnostics: MutableState<Boolean>,
    checkingUpdate: MutableState<Boolean>,
    updateResult: MutableState<UpdateResult?>,
    updateScope: CoroutineScope,
    updateChecker: UpdateChecker,
    cardGeneration: MutableIntState,
) {
    // Scaffold padding is applied before the scroll and the 16dp padding after it, so the inner
    // margin scrolls with the content.
    Column(
        Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)

        Card(Modifier.fillMaxWidth()) {
            PermissionSection(
                micGranted = micGranted, onRequestMic = requestMic,
                notifGranted = notifGranted, onRequestNotif = requestNotif,
                context = context,
            )
        }

        // --- Where transcription runs: the engine chooser ---
        Text(stringResource(R.string.transcription_heading), style = MaterialTheme.typography.titleMedium)
        // The mode is stored as a plain string, and the rest of the page compares it with "device"
        // and "server" to decide which sections apply.
        EngineModeChooser(engineMode.value) { engineMode.value = it; prefs.engineMode = it }

        // --- On-device speech models ---
        Text(stringResource(R.string.speech_model_heading), style = MaterialTheme.typography.titleMedium)
        // The second argument is true only when on-device transcription is the chosen mode.
        SpeechModels(prefs, engineMode.value == "device")

        // Automatic on-device fallback — only shown when the server is primary
        if (engineMode.value == "server") {
            // Only the control is hidden outside server mode; the stored fallback value is left as
            // it was.
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.fallback_auto), Modifier.weight(1f))
                    Switch(checked = fallbackAuto.value, onCheckedChange = {
                        fallbackAuto.value = it; prefs.deviceFallbackAuto = it
                    })
                }
                Text(stringResource(R.string.fallback_auto_desc), style = MaterialTheme.typography.bodySmall)
            }
        }

        // --- Cloud engine key ---
        Text(stringResource(R.string.cloud_key_heading), style = MaterialTheme.typography.titleMedium)
        CloudKeyEditor(prefs)

        // --- Server (optional): zero, one, or several ---
        HorizontalDivider()
        // The whole server block, including the add button and the scan and paste shortcuts, is
        // composed only in server mode, and leaving that mode does not touch the saved servers.
        if (engineMode.value == "server") {
        Text(stringResource(R.string.server_heading), style = MaterialTheme.typography.titleMedium)
        // With no servers this card offers scanning or pasting as the first step; once one exists,
        // the row at the end of this block offers them instead.
        if (servers.isEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                AddServerActions(onScan = scanQr, onPaste = pasteLink)
            }
        }
        servers.forEachIndexed { i, cfg ->
            key(cardGeneration.intValue, i) {
                // The third argument marks a card incomplete when its URL or its token is blank,
                // which is true of a server just added with the button below.
                ServerCard(
                    cfg,
                    i == activeIndex.intValue,
                    cfg.url.isBlank() || cfg.token.isBlank(),
                    {
                        // The active index is read back from prefs rather than set to i, so the
                        // screen shows the index prefs actually holds.
                        prefs.setActive(i); activeIndex.intValue = prefs.activeServerIndex
                    },
                    {
                        // The edited config replaces its entry in place, then the whole list and
                        // the active index go to saveServers.
                        servers[i] = it
                        saveServers(prefs, servers, activeIndex)
                    },
                    {
                        // Prefs is changed first and the state list second at the same index,
                        // keeping both aligned; the active index is then read back because a
                        // removal can shift it.
                        prefs.removeServer(i)
                        servers.removeAt(i)
                        activeIndex.intValue = prefs.activeServerIndex
                        // Rekeys every card; see the key above.
                        cardGeneration.intValue++
                    },
                )
            }
        }
        // A blank server is stored and made active, then the copy at the end of prefs.servers is
        // appended so the state list mirrors what prefs holds.
        OutlinedButton(onClick = {
            val idx = prefs.addServer(ServerConfig("", ""))
            prefs.setActive(idx); activeIndex.intValue = idx
            servers.add(prefs.servers.last())
        }) { Text(stringResource(R.string.add_server)) }
        Text(stringResource(R.string.multiple_servers), style = MaterialTheme.typography.bodySmall)
        // Server fallback toggle — only relevant with multiple servers
        if (servers.size > 1) {
            // Shown only with two or more servers, since a fallback needs another server to try.
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.server_fallback_setting), Modifier.weight(1f))
                    Switch(checked = serverFallback.value, onCheckedChange = {
                        serverFallback.value = it; prefs.serverFallback = it
                    })
                }
                Text(stringResource(R.string.server_fallback_desc), style = MaterialTheme.typography.bodySmall)
            }
        }

        // Scan and paste shortcuts; with no servers the card above offers them.
        if (servers.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = scanQr) { Text(stringResource(R.string.scan_qr)) }
                OutlinedButton(onClick = pasteLink) { Text(stringResource(R.string.paste_link)) }
            }
        }
        }

        // --- Recent transcripts ---
        HorizontalDivider()
        RecentSegmentsSettings(prefs, recentSegments)

        // --- Language ---
        HorizontalDivider()
        Text(stringResource(R.string.language_heading), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LanguageChoices(prefs = prefs, lang = lang)
        }
        Text(
            stringResource(R.string.language_help),
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.follow_keyboard), Modifier.weight(1f))
            Switch(checked = follow.value, onCheckedChange = { follow.value = it; prefs.followKeyboard = it })
        }
        // Always visible, greyed when following the keyboard is off.
        run {
            Text(
                stringResource(R.string.follow_languages),
                style = MaterialTheme.typography.titleSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip toggles its code in the list, the new list is sorted, and it is saved
                // as a comma-joined string. A tap that would empty the list is ignored, so one
                // language always stays selected. Example: from ["sv"], tapping en gives
                // ["en","sv"], saved as "en,sv"; tapping sv then leaves ["en"]; tapping en again
                // would give [] and changes nothing.
                listOf("sv" to stringResource(R.string.swedish), "en" to stringResource(R.string.english))
                    .forEach { (code, label) ->
                        FilterChip(
                            selected = code in followLangs.value,
                            enabled = follow.value, // greyed, not hidden, while following is off
                            onClick = {
                                val cur = followLangs.value
                                val next = if (code in cur) cur - code else (cur + code).sorted()
                                if (next.isNotEmpty()) { followLangs.value = next
                                    prefs.followLanguages = next.joinToString(",") }
                            }, label = { Text(label) },
                        )
                    }
            }
        }

        // --- Default proofread mode + custom prompt ---
        Text(stringResource(R.string.default_mode), style = MaterialTheme.typography.titleMedium)
        SingleChoiceSegmentedButtonRow {
            // One button per ProofreadMode entry; itemShape gets the position and the count so the
            // first and last buttons get the rounded outer ends.
            ProofreadMode.entries.forEachIndexed { i, m ->
                SegmentedButton(
                    selected = proof.value == m,
                    onClick = { proof.value = m; prefs.proofread = m },
                    shape = SegmentedButtonDefaults.itemShape(i, ProofreadMode.entries.size),
                ) { Text(stringResource(m.label)) }
            }
        }

        Text(stringResource(R.string.custom_prompt), style = MaterialTheme.typography.titleMedium)
            // Both the shown value and the stored prompt are cut to Protocol.MAX_PROMPT_CHARS, so
            // a paste longer than the limit is truncated rather than rejected and the counter
            // never shows more than the limit.
            OutlinedTextField(
            // Saved on every keystroke, capped at 4000 characters.
            value = proofPrompt.value,
            onValueChange = { proofPrompt.value = it.take(Protocol.MAX_PROMPT_CHARS); prefs.proofreadPrompt = it.take(Protocol.MAX_PROMPT_CHARS) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.custom_prompt_hint)) },
            supportingText = { Text("${proofPrompt.value.length}/${Protocol.MAX_PROMPT_CHARS}") },
            maxLines = 8,
            minLines = 3,
        )

        // --- While speaking ---
        Text(stringResource(R.string.while_speaking), style = MaterialTheme.typography.titleMedium)
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.progressive), Modifier.weight(1f))
                // One switch drives two stored flags, prefs.progressive and
                // prefs.localProgressive, so this screen always gives them the same value.
                Switch(checked = progressive.value, onCheckedChange = {
                    progressive.value = it
                    prefs.progressive = it; prefs.localProgressive = it
                })
            }
            Text(
                stringResource(R.string.progressive_desc),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.show_partials), Modifier.weight(1f))
                // Disabled while progressive is off, but its stored value is kept, so it applies
                // again once progressive is turned back on.
                Switch(checked = showPartials.value, enabled = progressive.value, onCheckedChange = {
                    showPartials.value = it; prefs.showPartials = it
                })
            }
            Text(
                stringResource(R.string.show_partials_desc),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // --- Stop after silence: how long a pause lasts before the take ends ---
        Text(stringResource(R.string.stop_after_silence), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each option becomes a chip, and 0 is labelled off instead of as a number of seconds.
            // A chip is selected by equality, so a stored value not among the options leaves no
            // chip selected.
            DictationLimits.SILENCE_OPTIONS.forEach { sec ->
                FilterChip(selected = silence.value == sec, onClick = {
                    silence.value = sec; prefs.silenceSeconds = sec
                }, label = { Text(if (sec == 0) stringResource(R.string.off) else stringResource(R.string.seconds_short, sec)) })
            }
        }

        // --- Max take length ---
        Text(stringResource(R.string.max_length), style = MaterialTheme.typography.titleMedium)
        // As with the silence chips, a stored value outside MAX_MINUTES_OPTIONS shows no chip as
        // selected.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Values are in minutes, the options the session's limits allow.
            DictationLimits.MAX_MINUTES_OPTIONS.forEach { min ->
                FilterChip(selected = maxMinutes.value == min, onClick = {
                    maxMinutes.value = min; prefs.maxMinutes = min
                }, label = { Text(stringResource(R.string.minutes_short, min)) })
            }
        }
        Text(
            stringResource(R.string.max_length_desc),
            style = MaterialTheme.typography.bodySmall,
        )

        // --- Timing display ---
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.show_timings), Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium)
            Switch(checked = showTimings.value, onCheckedChange = {
                showTimings.value = it; prefs.showTimings = it
            })
        }

        // --- Diagnostics: a local, copyable report ---
        HorizontalDivider()
        Text(stringResource(R.string.diagnostics), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.diagnostics_help),
            style = MaterialTheme.typography.bodySmall,
        )
        // Only flips visibility; the report itself is built below when the section is shown.
        TextButton(onClick = { showDiagnostics.value = !showDiagnostics.value }) {
            Text(stringResource(if (showDiagnostics.value) R.string.diagnostics_hide else R.string.diagnostics_show))
        }
        if (showDiagnostics.value) {
            // Built once when the section enters composition and kept across recompositions;
            // hiding the section forgets it, so showing it again builds a fresh report.
            val report = remember { AppDiagnostics.report(context) }
            Text(
                report,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
            // copyDiagnostics gets only the context, so what it copies is decided there, not by
            // the text shown above.
            OutlinedButton(onClick = { copyDiagnostics(context) }) {
                Text(stringResource(R.string.copy_diagnostics))
            }
        }

        // --- Privacy / transparency ---
        HorizontalDivider()
        Text(stringResource(R.string.privacy_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.privacy_text))
        // Starts AboutActivity with an explicit intent from the given context.
        OutlinedButton(onClick = {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }) { Text(stringResource(R.string.about)) }
        Text(stringResource(R.string.version_label, BuildConfig.VERSION_NAME), style = MaterialTheme.typography.bodyMedium)
        // Disabled while a check runs, so a second coroutine cannot be started; the old result is
        // cleared first so its message disappears during the check. Nothing here sets
        // checkingUpdate back to false, so the button stays disabled until checkForUpdate does.
        OutlinedButton(
            enabled = !checkingUpdate.value,
            onClick = {
                checkingUpdate.value = true
                updateResult.value = null
                updateScope.launch { checkForUpdate(updateChecker, updateResult, checkingUpdate) }
            },
        ) {
            Text(stringResource(if (checkingUpdate.value) R.string.checking else R.string.check_updates))
        }
        // null, both before any check and while one runs, shows nothing. Available also offers a
        // button opening its URL with ACTION_VIEW, and Failed resolves its message against the
        // context.
        when (val r = updateResult.value) {
            UpdateResult.UpToDate ->
                Text(stringResource(R.string.up_to_date))
            is UpdateResult.Available -> {
                Text(stringResource(R.string.available_version, r.version))
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url)))
                }) { Text(stringResource(R.string.open_download)) }
            }
            is UpdateResult.Failed ->
                Text(stringResource(R.string.update_failed, r.message.resolve(context)))
            null -> {}
        }
    }
}

/** The label of each proofread mode on the segmented buttons. */
private val ProofreadMode.label: Int
    get() = when (this) {
        // The when is an expression without else, so it must cover every ProofreadMode entry; a
        // new mode will not compile until it gets a label here.
        ProofreadMode.OFF -> R.string.raw_mode
        ProofreadMode.INTUITIVE -> R.string.intuitive_mode
    }
