/*
 * Shows the recent-segments settings section and builds reusable card rows for it, plus helpers
 * that label and copy one segment. RecentSegmentsSettings reads the segment list from a StateFlow
 * via collectAsState and keeps local copies of two prefs. Each of its controls first updates that
 * local state, then writes ViskaPrefs, then calls segments.applySettings(). Each listed
 * RecentSegmentRow copies its text through copySegment as the primary action and removes its entry
 * by index as the secondary action. recentSegmentMeta builds the small label under each text.
 */
package se.cylaria.viska.voice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Date
import kotlin.math.round
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.session.RecentSegment
import se.cylaria.viska.voice.session.RecentSegments
import se.cylaria.viska.voice.settings.ViskaPrefs

/** Short, human label for where a segment came from, plus when it arrived. */
fun recentSegmentMeta(ctx: Context, segment: RecentSegment): String {
    // Segments from this phone get a localized label; any other source string is shown unchanged.
    val source = if (segment.source == RecentSegments.SOURCE_PHONE) {
        ctx.getString(R.string.on_this_phone)
    } else {
        segment.source
    }
    val stamp = Date(segment.timeMillis).let { date ->
        val time = DateFormat.getTimeFormat(ctx).format(date)
        // Today's segments show only the time; older ones show the locale date format, a space,
        // then the time.
        if (DateUtils.isToday(segment.timeMillis)) {
            time
        } else {
            "${DateFormat.getDateFormat(ctx).format(date)} $time"
        }
    }
    // A blank source, such as an empty or whitespace-only non-phone source, drops the separator,
    // so the label is just the stamp.
    return if (source.isBlank()) stamp else "$source · $stamp"
}

fun copySegment(ctx: Context, text: String) {
    // If the clipboard service is unavailable, the method returns without copying or showing a
    // toast.
    val clipboard = ctx.getSystemService(ClipboardManager::class.java) ?: return
    // The clip uses the section heading as its label, and the toast appears only after the clip is
    // set.
    clipboard.setPrimaryClip(
        ClipData.newPlainText(ctx.getString(R.string.recent_segments_heading), text)
    )
    Toast.makeText(ctx, ctx.getString(R.string.recent_segments_copied), Toast.LENGTH_SHORT).show()
}

/**
 * One recent segment as a clickable card: the text, truncated to [maxLines],
 * and below it the source label plus arrival time, an optional button for
 * [onSecondary] (shown only when both [secondaryLabel] and [onSecondary] are
 * given) and a button for [onPrimary].
 */
@Composable
fun RecentSegmentRow(
    segment: RecentSegment,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    maxLines: Int = 3,
) {
    // Supplies the locale-aware formatters used by recentSegmentMeta below.
    val ctx = LocalContext.current
    // Tapping anywhere on the card calls onPrimary, the same as the primary button at the end of
    // the row.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPrimary),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 2.dp)) {
            Text(
                text = segment.text,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label all leftover width, which pushes the buttons to the
                // end of the row.
                Text(
                    text = recentSegmentMeta(ctx, segment),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // Both values must be non-null; a label without a callback, or a callback without
                // a label, hides the button.
                if (secondaryLabel != null && onSecondary != null) {
                    TextButton(onClick = onSecondary) { Text(secondaryLabel) }
                }
                TextButton(onClick = onPrimary) { Text(primaryLabel) }
            }
        }
    }
}

/**
 * Settings block that switches recent segments on or off, sets how many are kept, and lists the
 * stored ones.
 */
@Composable
fun RecentSegmentsSettings(prefs: ViskaPrefs, segments: RecentSegments) {
    val ctx = LocalContext.current
    val list by segments.segments.collectAsState()
    // remember seeds this state from prefs only once, so a later change to the pref from elsewhere
    // does not update this switch.
    var enabled by remember { mutableStateOf(prefs.recentSegmentsEnabled) }
    // Slider works in Float, so the limit is held as a Float and turned back into an Int with
    // toInt.
    var limit by remember { mutableFloatStateOf(prefs.recentSegmentsLimit.toFloat()) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.recent_segments_heading),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.recent_segments_desc),
            style = MaterialTheme.typography.bodySmall,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.recent_segments_enabled),
                modifier = Modifier.weight(1f),
            )
            // Local state changes first so the UI redraws; the pref is then persisted before
            // applySettings, so applySettings sees the new value.
            Switch(
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    prefs.recentSegmentsEnabled = it
                    segments.applySettings()
                },
            )
        }

        // When disabled, the limit slider and the list are hidden, but the stored segments are not
        // cleared here.
        if (enabled) {
            Text(stringResource(R.string.recent_segments_limit, limit.toInt()))
            // Each drag value is rounded, so 7.6 becomes 8.0 and the label shows whole numbers.
            // The pref is written and applied only when dragging ends, not on every step.
            Slider(
                value = limit,
                onValueChange = { limit = round(it) },
                onValueChangeFinished = {
                    prefs.recentSegmentsLimit = limit.toInt()
                    segments.applySettings()
                },
                valueRange = ViskaPrefs.MIN_RECENT_LIMIT.toFloat()..ViskaPrefs.MAX_RECENT_LIMIT.toFloat(),
            )

            if (list.isEmpty()) {
                Text(
                    stringResource(R.string.recent_segments_empty),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // idx is the position in the list as of this composition, and remove(idx) acts on
                // that position.
                list.forEachIndexed { idx, segment ->
                    RecentSegmentRow(
                        segment = segment,
                        primaryLabel = stringResource(R.string.recent_segments_copy),
                        onPrimary = { copySegment(ctx, segment.text) },
                        secondaryLabel = stringResource(R.string.remove),
                        onSecondary = { segments.remove(idx) },
                    )
                }
                // Clears every stored segment; the button appears only while the list is
                // non-empty.
                OutlinedButton(onClick = { segments.clear() }, content = { Text(stringResource(R.string.recent_segments_clear)) })
            }
        }
    }
}
