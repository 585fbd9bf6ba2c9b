/*
 * Draws the dictation keyboard panel as a Compose tree driven by state flows from a
 * DictationController and its session. DictationPanel collects the session state, connection,
 * input level, timing, partial text, server health and language. A header row shows status,
 * language and proofread mode. The centre area switches on SessionState, and a footer offers
 * cancel and the recent-segment toggle. Taps call back into the controller (stop, retry,
 * transcribeOnDevice, toggleLang, setProofread) or into the caller's callbacks, while small pure
 * helpers at the end format the status line, the timer and the tail of the partial text.
 */
package se.cylaria.viska.voice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.diag.AppDiagnostics
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.session.ConnState
import se.cylaria.viska.voice.session.DictationController
import se.cylaria.viska.voice.session.DictationLimits
import se.cylaria.viska.voice.session.HostPath
import se.cylaria.viska.voice.session.RecentSegment
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.settings.SettingsActivity

/** The keyboard panel shown while dictating. */
@Composable
fun DictationPanel(
    controller: DictationController,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    hostPath: StateFlow<HostPath?>? = null,
    recentSegments: StateFlow<List<RecentSegment>>? = null,
    onInsertRecent: ((String) -> Unit)? = null,
) {
    // Kept for string lookups inside semantics blocks and onClick lambdas, where the composable
    // stringResource cannot be called.
    val ctx = LocalContext.current
    // Without a hostPath flow, a remembered flow fixed at null is collected instead, so host stays
    // null and the direct-IME notice below never shows; remember keeps the same flow across
    // recompositions so collectAsState is not restarted.
    val host by (hostPath ?: remember { MutableStateFlow<HostPath?>(null) }).collectAsState()
    val state by controller.session.state.collectAsState()
    val connection by controller.session.connection.collectAsState()
    val level by controller.session.level.collectAsState()
    val audioMs by controller.session.audioMs.collectAsState()
    val partial by controller.session.partialText.collectAsState()
    val maxMs by controller.session.maxMs.collectAsState()
    val health by controller.health.collectAsState()
    val lang by controller.lang.collectAsState()
    val canOnDevice by controller.session.canTranscribeOnDevice.collectAsState()
    // Read directly rather than collected, so it is re-read on each recomposition but a change to
    // it does not itself trigger one.
    val onDevice = controller.session.engineMode == "device"
    // Seeded once from prefs; modeSegments updates both the controller and this local state, so
    // the selected segment moves at once on a tap.
    var mode by remember { mutableStateOf(controller.prefs.proofread) }
    // Same pattern as host: with no recentSegments flow, an empty remembered list is collected and
    // hasRecent stays false.
    val segments by (recentSegments ?: remember { MutableStateFlow(emptyList<RecentSegment>()) }).collectAsState()
    var showRecent by remember { mutableStateOf(false) }
    // The recent list is offered only when there is a callback to insert with and at least one
    // segment; this is what makes the non-null assertion in the list items hold.
    val hasRecent = onInsertRecent != null && segments.isNotEmpty()

    Surface(
        modifier = modifier
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The panel has a fixed height of 260dp, so the weighted centre area gets whatever the
        // header and footer leave.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(260.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Resolved here so the colour check below can compare against the exact string
                // that statusLine returns for the offline cases.
                val offline = stringResource(R.string.offline)
                val line = if (onDevice) stringResource(R.string.on_this_phone)
                else statusLine(connection, health.label, health.rttMs, health.checked, offline)
                // The error colour applies only when transcription is not on the device and the
                // line equals the offline label, that is, a Failed connection or a finished check
                // that found no server.
                Text(
                    line, Modifier.weight(1f),
                    color = if (!onDevice && line == offline) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The chip appears only when more than one language is supported and the current
                // one is among them; a single-language or unknown setting leaves the row without
                // it.
                if (controller.getSupportedLangs().size > 1 && controller.getSupportedLangs().contains(lang))
                    AssistChip(
                        onClick = controller::toggleLang,
                        label = { langChipLabel(lang) },
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .semantics {
                                // ctx.getString is used because the semantics block is not a
                                // composable scope; the language code is upper-cased for the
                                // spoken description.
                                contentDescription = ctx.getString(
                                    R.string.panel_language_description,
                                    lang.uppercase(),
                                )
                            },
                    )
                SingleChoiceSegmentedButtonRow {
                    // The callback writes the local mode so the selection redraws without waiting
                    // for prefs.
                    modeSegments(controller, mode) { mode = it }
                }
            }
            // On the direct IME path the recording cannot continue in the background.
            if (host == HostPath.IME_DIRECT &&
                (state == SessionState.Recording || state == SessionState.Transcribing)
            ) {
                Text(
                    stringResource(R.string.background_unavailable),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The list takes over the weighted centre area; if hasRecent turns false while
            // showRecent is still true, the session view comes back without resetting the flag.
            if (showRecent && hasRecent) {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are addressed by index into the collected list; tapping one inserts
                    // its text and sets showRecent to false, returning to the session view.
                    items(segments.size) { index ->
                        recentItem(segments[index], onInsertRecent!!) { showRecent = false }
                    }
                }
            } else {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Binding the state to s lets the Error branch read message and retryable
                    // through a smart cast.
                    when (val s = state) {
                        // When showPartials is off the partial is passed as an empty string, which
                        // RecordingContent treats as having no partial, so the larger stop button
                        // is used.
                        SessionState.Recording -> RecordingContent(
                            level = level,
                            audioMs = audioMs,
                            remaining = DictationLimits.warnSeconds(audioMs, maxMs),
                            partial = if (controller.prefs.showPartials) partial else "",
                            onStop = controller::stop,
                        )
                        SessionState.Transcribing -> {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(Modifier.size(48.dp))
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    stringResource(
                                        if (onDevice) R.string.transcribing_on_device else R.string.transcribing,
                                    ),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                        is SessionState.Error -> {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    s.message.resolve(ctx),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 4,
                                )
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // When on-device transcription is possible it becomes the
                                    // filled primary action and retry drops to an outlined button;
                                    // otherwise retry, if the error allows it, is the filled one.
                                    if (canOnDevice)
                                        Button(onClick = controller::transcribeOnDevice) {
                                            retryOnDeviceLabel()
                                        }
                                    if (s.retryable) {
                                        if (canOnDevice)
                                            OutlinedButton(onClick = controller::retry) {
                                                retryLabel()
                                            }
                                        else
                                            Button(onClick = controller::retry) {
                                                retryLabel()
                                            }
                                    }
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The settings shortcut appears only for the no-server and
                                    // missing-token errors, matched by equality against newly
                                    // built UiText.Res values.
                                    if (s.message == UiText.Res(R.string.no_server_selected) ||
                                        s.message == UiText.Res(R.string.server_missing_token)
                                    )
                                        // LocalContext here may be a non-Activity context, such as
                                        // an input method service, and starting an activity from
                                        // one requires FLAG_ACTIVITY_NEW_TASK.
                                        TextButton(onClick = {
                                            ctx.startActivity(
                                                Intent(ctx, SettingsActivity::class.java)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            )
                                        }) {
                                            settingsLabel()
                                        }
                                    // The resolved error text is passed along, so the copied
                                    // report includes the message the user sees.
                                    TextButton(onClick = {
                                        copyDiagnostics(ctx, s.message.resolve(ctx))
                                    }) {
                                        copyLabel()
                                    }
                                }
                            }
                        }
                        is SessionState.Done -> {
                            Text(stringResource(R.string.completed), style = MaterialTheme.typography.titleMedium)
                        }
                        // Idle is shown as starting, since the panel is displayed while a session
                        // is being set up.
                        SessionState.Idle -> {
                            Text(stringResource(R.string.starting), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onCancel) {
                    cancelLabel()
                }
                // The toggle button only exists while there are recent segments to show, and its
                // label flips between the list heading and the back text.
                if (hasRecent)
                    TextButton(onClick = { showRecent = !showRecent }) {
                        RecentToggleLabel(showRecent)
                    }
            }
        }
    }
}

/** The language chip's text: the current language, in lower case. */
@Composable
private fun langChipLabel(lang: String) = Text(
    stringResource(
        when (lang) {
            "sv" -> R.string.language_swedish_lower
            "en" -> R.string.language_english_lower
            else -> R.string.language_auto_lower
        },
    ),
)

/** One segment per proofread mode; a tap applies the mode to the controller and the panel. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.modeSegments(
    controller: DictationController,
    mode: ProofreadMode,
    onMode: (ProofreadMode) -> Unit,
) = ProofreadMode.entries.forEachIndexed { i, m ->
    SegmentedButton(
        selected = mode == m,
        onClick = { controller.setProofread(m); onMode(m) },
        shape = SegmentedButtonDefaults.itemShape(i, ProofreadMode.entries.size),
    ) { Text(stringResource(if (m == ProofreadMode.OFF) R.string.raw_mode else R.string.intuitive_mode)) }
}

/** A recent segment in the panel's list: a tap inserts it and closes the list. */
@Composable
private fun recentItem(segment: RecentSegment, onInsert: (String) -> Unit, onDone: () -> Unit) =
    RecentSegmentRow(segment, stringResource(R.string.recent_segments_insert), { onInsert(segment.text); onDone() })

@Composable
private fun retryOnDeviceLabel() = Text(stringResource(R.string.transcribe_on_device))

@Composable
private fun retryLabel() = Text(stringResource(R.string.try_again))

@Composable
private fun settingsLabel() = Text(stringResource(R.string.open_settings))

@Composable
private fun copyLabel() = Text(stringResource(R.string.copy_error_info))

@Composable
private fun cancelLabel() = Text(stringResource(R.string.cancel))

/** Toggles between the session view and the recent-segment list. */
@Composable
private fun RecentToggleLabel(showRecent: Boolean) =
    Text(stringResource(if (showRecent) R.string.recent_segments_back else R.string.recent_segments_heading))

/** The stop button's icon: a plain square drawn in the button's content colour. */
@Composable
private fun stopIcon() = Box(Modifier.size(28.dp).background(MaterialTheme.colorScheme.onPrimary, RoundedCornerShape(4.dp)))

/**
 * Copies a diagnostics report, with the optional error text, to the clipboard as plain text. If no
 * ClipboardManager is available it returns at once, so nothing is copied and no toast appears.
 */
fun copyDiagnostics(ctx: Context, error: String? = null) {
    val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return
    cm.setPrimaryClip(
        ClipData.newPlainText(
            ctx.getString(R.string.diagnostics_clip_label),
            AppDiagnostics.report(ctx, error),
        )
    )
    // The toast is shown only after setPrimaryClip returns, as confirmation that the copy ran.
    Toast.makeText(ctx, ctx.getString(R.string.error_info_copied), Toast.LENGTH_SHORT).show()
}

/**
 * Shows the live recording view. When partial text is shown, the spacer shrinks from 8dp to 2dp
 * and the stop button from 84dp to 68dp, so the extra two lines fit within the panel's fixed
 * height.
 */
@Composable
private fun RecordingContent(
    level: Float,
    audioMs: Long,
    remaining: Int?,
    partial: String,
    onStop: () -> Unit,
) {
    val ctx = LocalContext.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The meter spans 80 percent of the width at a 10dp height.
        LevelMeter(level, Modifier
            .fillMaxWidth(0.8f)
            .height(10.dp))
        // With no partial text, a 6dp spacer holds roughly the same vertical rhythm in place of
        // the text lines.
        if (partial.isNotEmpty()) {
            Text(
                partialTextTail(partial),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        } else
            Spacer(Modifier.height(6.dp))
        Text(
            formatTimer(audioMs),
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = FontFamily.Monospace,
            fontSize = 20.sp,
        )
        // The remaining count is in seconds and is split for the string, e.g. 75 gives 1 and 15.
        if (remaining != null)
            Text(
                stringResource(R.string.remaining, remaining / 60, remaining % 60),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge,
            )
        Spacer(Modifier.height(if (partial.isEmpty()) 8.dp else 2.dp))
        // A circular button with zero content padding keeps the 28dp stop square centred; the
        // description is set through semantics because the icon carries no text.
        Button(
            onClick = onStop,
            modifier = Modifier
                .size(if (partial.isEmpty()) 84.dp else 68.dp)
                .semantics { contentDescription = ctx.getString(R.string.stop) },
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            stopIcon()
        }
    }
}

/**
 * Draws a rounded track with a primary bar whose width is the level clamped to 0..1. For example,
 * 0.4 fills 40 percent, 1.7 fills the whole track and a negative value fills none. The inner
 * fillMaxSize then stretches the bar to the track's full height.
 */
@Composable
fun LevelMeter(level: Float, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .fillMaxWidth(level.coerceIn(0f, 1f))
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

/**
 * Keeps only the last maxChars characters of long partial text, trimmed to start at a word, and
 * prefixes an ellipsis; text of maxChars or less is returned unchanged.
 */
internal fun partialTextTail(text: String, maxChars: Int = 110): String {
    if (text.length <= maxChars) return text
    val tail = text.takeLast(maxChars)
    // Finds the first whitespace in the tail; the characters before it may be a word cut in half
    // by takeLast.
    val boundary = tail.indexOfFirst(Char::isWhitespace)
    // Cuts just after that whitespace unless none exists or it is the tail's last character. In
    // those cases the whole tail is kept rather than leaving only the ellipsis. For example, a
    // tail of "lo world again" has its boundary at 2, so start is 3 and the result is "…world
    // again".
    val start = if (boundary >= 0 && boundary < tail.lastIndex) boundary + 1 else 0
    return "\u2026${tail.substring(start)}"
}

/**
 * Builds the header text from the connection. Connected shows the server label plus round-trip
 * time (e.g. "Home · 42 ms") only when the health result is for the same label and has a time,
 * otherwise just the label. Connecting does the same but falls back to the label with a trailing
 * ellipsis. Failed is always the offline label.
 */
internal fun statusLine(
    conn: ConnState,
    healthLabel: String?,
    healthRttMs: Long?,
    healthChecked: Boolean,
    offlineLabel: String,
): String = when (conn) {
    is ConnState.Connected ->
        if (healthLabel == conn.server.label && healthRttMs != null) "${conn.server.label} · $healthRttMs ms"
        else conn.server.label
    is ConnState.Connecting ->
        if (healthLabel == conn.server.label && healthRttMs != null) "${conn.server.label} · $healthRttMs ms"
        else "${conn.server.label} …"
    // With no connection, offline is shown only after a health check has run and found no server
    // label; before any check the line is empty.
    ConnState.None -> if (healthChecked && healthLabel == null) offlineLabel else ""
    is ConnState.Failed -> offlineLabel
}

/**
 * Truncates to whole seconds and prints minutes and seconds with two digits each. For example,
 * 125,400 ms gives 125 s and "02:05"; minutes are not capped, so 6,000 s prints "100:00".
 */
internal fun formatTimer(ms: Long): String {
    val s = ms / 1000
    return "%02d:%02d".format(s / 60, s % 60)
}
