/*
 * Settings UI pieces for choosing a speech engine, picking and downloading local speech models,
 * storing a cloud API key, and showing a selectable card. SpeechModels refreshes the download
 * state of every listed model, then renders one ModelGroup per language group; each group keeps
 * its selected id in local state and in ViskaPrefs, and draws a ModelRow per model. Each ModelRow
 * reads its model from the ModelDownloads store and follows that model's DownloadState flow,
 * switching between delete, cancel and download actions and a matching status line. CloudKeyEditor
 * and ChoiceCard stand alone and take prefs or callbacks from the caller.
 */
package se.cylaria.viska.voice.ui

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.local.DownloadState
import se.cylaria.viska.voice.local.ModelDownloads
import se.cylaria.viska.voice.settings.ViskaPrefs

/** Model ids per language group; the flag marks the recommended model. */
val SWEDISH_MODELS = listOf(
    "kb-whisper-small-ggml-q5" to true, // recommended
    "kb-whisper-base-ggml-q5" to false, // faster
)
/**
 * Same pair shape as SWEDISH_MODELS: the Boolean picks the "recommended" label in ModelRow, false
 * picks the "faster" label.
 */
val OTHER_MODELS = listOf(
    "whisper-small-ggml-q5" to true,    // recommended
    "whisper-base-ggml-q5" to false,    // faster
)

/** Plain-language engine chooser: server or on-device. */
@Composable
fun EngineModeChooser(mode: String, onChange: (String) -> Unit) {
    // Stateless: the caller owns mode and must feed the value passed to onChange back in for the
    // selection to move.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            val options = listOf(
                "server" to stringResource(R.string.engine_server),
                "device" to stringResource(R.string.engine_device),
            )
            // itemShape(i, options.size) gives the outer buttons their rounded ends, so the row
            // keeps its look if options are added or removed.
            options.forEachIndexed { i, (value, label) ->
                SegmentedButton(mode == value, { onChange(value) },
                    SegmentedButtonDefaults.itemShape(i, options.size)
                ) { Text(label) }
            }
        }
        // Any mode other than "device", including an unknown string, shows the server description.
        Text(
            stringResource(
                if (mode == "device") R.string.engine_device_desc else R.string.engine_server_desc
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun SpeechModels(prefs: ViskaPrefs, device: Boolean) {
    val ctx = LocalContext.current
    // refresh the download state of every known model
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once each time the composable enters composition; the id
        // list also includes the VAD model, which has no row here.
        ModelDownloads.refresh(
            ctx, (SWEDISH_MODELS + OTHER_MODELS).map { it.first } + ModelDownloads.VAD_ID,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(if (device) R.string.speech_model_help_device else R.string.speech_model_help_server),
            style = MaterialTheme.typography.bodySmall,
        )
        // The lang keys "sv" and "other" are the keys for localModelFor and setLocalModelFor, so
        // they must match what the speech code reads.
        ModelGroup(stringResource(R.string.swedish), lang = "sv", SWEDISH_MODELS, prefs)
        ModelGroup(stringResource(R.string.model_for_other), lang = "other", OTHER_MODELS, prefs)
        Text(
            stringResource(R.string.model_wifi_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ModelGroup(
    title: String,
    lang: String,
    models: List<Pair<String, Boolean>>,
    prefs: ViskaPrefs,
) {
    // Read from prefs only once; afterwards onSelect updates this state and the pref together so
    // the radio button moves at once.
    var selected by remember { mutableStateOf(prefs.localModelFor(lang)) }
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // At most one row per group shows as selected, the one whose id equals selected.
            models.forEach { (id, recommended) ->
                ModelRow(
                    id, recommended, selected = selected == id,
                    onSelect = { selected = id; prefs.setLocalModelFor(lang, id) },
                )
            }
        }
    }
}

/** One model: select, download, cancel or delete.
 *  showRadio=false hides the radio button and the indent. */
@Composable
fun ModelRow(id: String, recommended: Boolean, selected: Boolean, showRadio: Boolean = true, onSelect: () -> Unit) {
    // Requires id to be in the store's catalog; the !! on the catalog lookup throws otherwise.
    val ctx = LocalContext.current
    val store = remember { ModelDownloads.store(ctx) }
    val model = remember(id) { store.catalog[id]!! }
    // Keyed on id so the flow is fetched once per model, not on every recomposition;
    // collectAsState recomposes the row on each new DownloadState.
    val state by remember(id) { ModelDownloads.state(ctx, id) }.collectAsState()
    val size = Formatter.formatShortFileSize(ctx, model.sizeBytes)
    // 48.dp shifts the progress and status lines right so they start under the model name instead
    // of under the radio button.
    val indent = if (showRadio) 48.dp else 0.dp
    // The whole row is clickable, so tapping the text selects the model just like the radio
    // button.
    Column(Modifier.fillMaxWidth().clickable { onSelect() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showRadio) RadioButton(selected = selected, onClick = onSelect)
            Column(Modifier.weight(1f)) {
                // Shows the name up to the first " (", so "Name (detail)" becomes "Name"; a name
                // without " (" is shown whole.
                Text(model.name.substringBefore(" ("), style = MaterialTheme.typography.bodyLarge)
                Text(
                    "${stringResource(if (recommended) R.string.model_recommended else R.string.model_faster)} · $size",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Idle and Failed both fall to the else branch, so a failed download offers Download
            // again.
            when (state) {
                DownloadState.Installed ->
                    TextButton(onClick = { ModelDownloads.delete(ctx, id) }) {
                        Text(stringResource(R.string.model_delete))
                    }
                is DownloadState.Progress ->
                    TextButton(onClick = { ModelDownloads.cancel(ctx, id) }) {
                        Text(stringResource(R.string.model_cancel))
                    }
                else -> OutlinedButton(
                    onClick = { onSelect(); ModelDownloads.start(ctx, id) },
                ) { Text(stringResource(R.string.model_download)) }
            }
        }
        // Binding state to a local val lets the Progress and Failed branches smart-cast to read
        // bytes, total and reason.
        when (val s = state) {
            is DownloadState.Progress -> {
                // Guards an unknown or zero total: for example bytes 30 of total 120 gives 0.25
                // and shows 25, while total 0 shows an empty bar at 0.
                val frac = if (s.total > 0) s.bytes.toFloat() / s.total else 0f
                LinearProgressIndicator({ frac }, Modifier.fillMaxWidth().padding(start = indent))
                // Truncating to Int means the text shows 99 until bytes reaches total.
                Text(stringResource(R.string.model_downloading, (frac * 100).toInt()),
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = indent))
            }
            DownloadState.Installed ->
                Text(stringResource(R.string.model_installed),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = indent))
            is DownloadState.Failed ->
                Text(stringResource(R.string.model_failed, s.reason),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(start = indent))
            // Idle shows no status line, only the Download button in the row above.
            DownloadState.Idle -> {}
        }
    }
}

/** Ollama Cloud API key editor: enter and save a key, or remove the saved one. */
@Composable
fun CloudKeyEditor(prefs: ViskaPrefs) {
    val ctx = LocalContext.current
    // Read from prefs once; the save and remove handlers flip it so the view switches without
    // re-reading prefs.
    var hasKey by remember { mutableStateOf(prefs.hasOllamaKey) }
    var input by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.cloud_key_desc), style = MaterialTheme.typography.bodySmall)
        // Once a key is saved only a "saved" notice is shown; the stored key itself is never put
        // back into the field.
        if (hasKey) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.cloud_key_saved),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = { prefs.clearOllamaKey(); hasKey = false }) {
                    Text(stringResource(R.string.cloud_key_remove))
                }
            }
        } else {
            // Each edit is trimmed, so pasted leading or trailing spaces never reach setOllamaKey.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.cloud_key_label)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Disabled while input is blank; saving clears the field so the entered key does
                // not stay in composition state.
                Button(
                    onClick = { prefs.setOllamaKey(input); input = ""; hasKey = true },
                    enabled = input.isNotBlank(),
                ) { Text(stringResource(R.string.cloud_key_save)) }
                // Opens the key page in whatever app handles ACTION_VIEW for the URL.
                TextButton(onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://ollama.com/settings/keys")))
                }) { Text(stringResource(R.string.cloud_key_get)) }
            }
        }
    }
}

/**
 * A selectable card for one-of-many choices: selected shows secondaryContainer with a 2.dp primary
 * border, otherwise surfaceVariant without a border, and both the card and its radio button call
 * onClick.
 */
@Composable
fun ChoiceCard(selected: Boolean, title: String, text: String, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) scheme.secondaryContainer else scheme.surfaceVariant,
        ),
        border = if (selected) BorderStroke(2.dp, scheme.primary) else null,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onClick)
            // text block fills the remaining width so long text wraps inside the card
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(text, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
            }
        }
    }
}
