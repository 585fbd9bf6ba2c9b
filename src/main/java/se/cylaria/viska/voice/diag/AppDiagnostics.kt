/*
 * Provides one process-wide DiagnosticsLog stored in ViskaPrefs, along with device details and a
 * formatted report built from it. get creates the log lazily with double-checked locking on a
 * volatile field. report calls get and deviceInfo, collects localized labels from the app's
 * resources, and passes everything to the log's own report.
 */
package se.cylaria.viska.voice.diag

import android.content.Context
import android.os.Build
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.settings.ViskaPrefs

/**
 * Processgemensam [DiagnosticsLog] som sparas i [ViskaPrefs.diagnosticsJson].
 */
object AppDiagnostics {
    /**
     * Volatile so that a log published inside the synchronized block is seen by threads taking the
     * lock-free fast path.
     */
    @Volatile
    private var log: DiagnosticsLog? = null

    fun get(context: Context): DiagnosticsLog {
        log?.let { return it }
        synchronized(this) {
            // Checks again under the lock, because another thread may have created the log while
            // this one waited, so only one instance is stored.
            log?.let { return it }
            val prefs = ViskaPrefs(context)
            return DiagnosticsLog(
                load = { prefs.diagnosticsJson },
                save = { json -> prefs.diagnosticsJson = json },
            ).also { log = it }
        }
    }

    /** Enhetsinformation som följer med i rapporten. */
    fun deviceInfo(context: Context): DeviceInfo {
        val ctx = context.applicationContext
        // If the package lookup throws, appVersion stays null and the report shows "?" instead.
        val appVersion = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Exception) {
            null
        }
        return DeviceInfo(
            sdkInt = Build.VERSION.SDK_INT,
            fingerprint = Build.FINGERPRINT,
            targetSdk = ctx.applicationInfo.targetSdkVersion,
            appVersion = appVersion ?: "?",
        )
    }

    /**
     * Bygger den formaterade rapporten med etiketter från appens resurser,
     * tillsammans med ett eventuellt aktuellt fel [currentError].
     */
    fun report(context: Context, currentError: String? = null): String {
        val log = get(context)
        val device = deviceInfo(context)
        val labels =
            DiagnosticsLabels(
                title = context.getString(R.string.diag_title),
                error = context.getString(R.string.diag_error),
                empty = context.getString(R.string.diag_empty),
                selected = context.getString(R.string.diag_selected),
                none = context.getString(R.string.diag_none),
                attempt = context.getString(R.string.diag_attempt),
                failed = context.getString(R.string.diag_failed),
                cause = context.getString(R.string.diag_cause),
            )
        return log.report(device, labels, currentError)
    }
}
