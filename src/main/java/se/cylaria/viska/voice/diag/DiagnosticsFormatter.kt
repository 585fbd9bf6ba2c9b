/*
 * Turns the stored diagnostics log into a readable report and round-trips it through a compact
 * JSON array. encode writes each entry as an object under short keys and leaves out null optional
 * fields. decode reads the same keys back, filling in defaults for missing values. The list is
 * kept oldest first, and format prints it newest first.
 */
package se.cylaria.viska.voice.diag

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Ren formatering + JSON-(av)kodning för startdiagnostiken.
 *
 * Rapporten visar nyaste start först; för misslyckade försök skrivs undantagstyp, meddelande,
 * orsak och stackrader. [currentError] visas i rapportens huvud när det inte är null.
 */
object DiagnosticsFormatter {

    @Suppress("LongParameterList")
    fun format(
        entries: List<DiagnosticsEntry>,
        device: DeviceInfo,
        labels: DiagnosticsLabels,
        currentError: String? = null,
    ): String = buildString {
        // The header shows the device passed in by the caller, while each start below shows the
        // device it recorded, so the two can differ.
        appendLine(labels.title)
        appendLine("Version: ${device.appVersion}")
        appendLine("SDK_INT: ${device.sdkInt}, targetSdk: ${device.targetSdk}")
        appendLine("Build: ${device.fingerprint}")
        if (currentError != null) appendLine("${labels.error}: $currentError")
        // Only the empty label is added here; the header lines above are still printed when there
        // are no entries.
        if (entries.isEmpty()) {
            appendLine()
            appendLine(labels.empty)
        }
        // asReversed is a reversed view, so "Start 1" is the newest entry. With three stored
        // entries, the last one in the list prints as Start 1.
        entries.asReversed().forEachIndexed { index, entry ->
            appendLine()
            // Instant.toString prints the time as ISO-8601 in UTC.
            appendLine("--- Start ${index + 1} (${Instant.ofEpochMilli(entry.timeMillis)}) ---")
            appendLine(
                "SDK_INT: ${entry.device.sdkInt}, targetSdk: ${entry.device.targetSdk}, " +
                    "version: ${entry.device.appVersion}",
            )
            appendLine("Build: ${entry.device.fingerprint}")
            appendLine("${labels.selected}: ${entry.chosen ?: labels.none}")
            entry.attempts.forEach { attempt ->
                appendLine("${labels.attempt} ${attempt.path}: ${if (attempt.ok) "OK" else labels.failed}")
                // Exception class, message, cause and stack lines appear only for failed attempts.
                if (!attempt.ok) {
                    appendLine("  ${attempt.exceptionClass}: ${attempt.message}")
                    attempt.cause?.let { appendLine("  ${labels.cause}: $it") }
                    attempt.stack.forEach { appendLine("    $it") }
                }
            }
        }
    }.trimEnd()

    /**
     * These keys are the stored format, so renaming one makes logs saved earlier decode with
     * defaults for that field.
     */
    private const val K_TIME = "t"
    private const val K_SDK = "sdk"
    private const val K_FINGERPRINT = "fp"
    private const val K_TARGET = "target"
    private const val K_APP = "app"
    private const val K_CHOSEN = "chosen"
    private const val K_ATTEMPTS = "attempts"
    private const val K_PATH = "path"
    private const val K_OK = "ok"
    private const val K_CLASS = "class"
    private const val K_MSG = "msg"
    private const val K_CAUSE = "cause"
    private const val K_STACK = "stack"

    /** Koda loggen till en JSON-array. */
    fun encode(entries: List<DiagnosticsEntry>): String = buildJsonArray {
        entries.forEach { e ->
            add(
                buildJsonObject {
                    put(K_TIME, e.timeMillis)
                    // The Int fields are widened to Long here, and decode narrows them back with
                    // toInt.
                    put(K_SDK, e.device.sdkInt.toLong())
                    put(K_FINGERPRINT, e.device.fingerprint)
                    put(K_TARGET, e.device.targetSdk.toLong())
                    put(K_APP, e.device.appVersion)
                    // A null chosen is left out, and decode reads the missing key back as null, so
                    // null round-trips.
                    e.chosen?.let { put(K_CHOSEN, it) }
                    put(
                        K_ATTEMPTS,
                        buildJsonArray {
                            e.attempts.forEach { a ->
                                add(
                                    buildJsonObject {
                                        put(K_PATH, a.path)
                                        put(K_OK, a.ok)
                                        a.exceptionClass?.let { put(K_CLASS, it) }
                                        a.message?.let { put(K_MSG, it) }
                                        a.cause?.let { put(K_CAUSE, it) }
                                        // The stack is always written, as an empty array when
                                        // there are no lines.
                                        put(K_STACK, buildJsonArray { a.stack.forEach { add(JsonPrimitive(it)) } })
                                    },
                                )
                            }
                        },
                    )
                },
            )
        }
    }.toString()

    /** Avkoda det lagrade JSON — null/blankt/trasigt ⇒ tom logg (bästa insats). */
    fun decode(s: String?): List<DiagnosticsEntry> {
        // Null or blank input returns an empty log without parsing.
        if (s.isNullOrBlank()) return emptyList()
        // Any exception discards the whole log, not only the bad entry. That includes a top level
        // that is not an array, an element that is not an object, or a missing attempts array,
        // whose cast fails.
        return try {
            (Json.parseToJsonElement(s) as JsonArray).map { el ->
                val o = el as JsonObject
                DiagnosticsEntry(
                    timeMillis = o.num(K_TIME),
                    device = DeviceInfo(
                        sdkInt = o.num(K_SDK).toInt(),
                        fingerprint = o.str(K_FINGERPRINT).orEmpty(),
                        targetSdk = o.num(K_TARGET).toInt(),
                        appVersion = o.str(K_APP).orEmpty(),
                    ),
                    attempts = (o[K_ATTEMPTS] as JsonArray).map { ae ->
                        val ao = ae as JsonObject
                        AttemptRecord(
                            path = ao.str(K_PATH).orEmpty(),
                            ok = (ao[K_OK] as? JsonPrimitive)?.booleanOrNull ?: false,
                            exceptionClass = ao.str(K_CLASS),
                            message = ao.str(K_MSG),
                            cause = ao.str(K_CAUSE),
                            stack = (ao[K_STACK] as? JsonArray)
                                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                                ?: emptyList(),
                        )
                    },
                    chosen = o.str(K_CHOSEN),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Gives null for a missing key, a non-primitive value or JSON null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    /**
     * Gives 0 for a missing or non-integer value, so a missing time decodes as epoch 0.
     */
    private fun JsonObject.num(k: String): Long = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
}
