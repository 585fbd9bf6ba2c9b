/*
 * Builds the one dictation wiring per process and hands it out through get(). The coordinator
 * watches the controller's session state and reaches Android only through the FallbackOutput built
 * here, which copies text to the clipboard and reports results by notification or toast. The other
 * stores and the handshake hang off the same instance and scope.
 */
package se.cylaria.viska.voice.session

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.diag.AppDiagnostics
import se.cylaria.viska.voice.diag.DiagnosticsLog
import se.cylaria.viska.voice.service.DictationNotifications
import se.cylaria.viska.voice.service.ServiceHandshake

/**
 * The process' dictation wiring, assembled once per process so that every
 * entry shares the same [controller], [coordinator] and stores.
 *
 * The scope is `SupervisorJob + Dispatchers.Main.immediate`.
 */
class DictationRuntime private constructor(app: Context) {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate runs
     * work inline when already on the main thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val controller = DictationController(app, scope)

    /**
     * Property initializers run top to bottom, so controller already exists when its session state
     * is passed in here.
     */
    val coordinator = DictationCoordinator(
        state = controller.session.state,
        fallback = object : FallbackOutput {
            override fun copyToClipboard(text: String) {
                val cm = app.getSystemService(ClipboardManager::class.java)
                    ?: return
                val clip = ClipData.newPlainText(
                    app.getString(R.string.app_name),
                    text,
                )
                // Flags the clip as sensitive, so the system clipboard preview can hide the
                // transcript.
                clip.description.extras = PersistableBundle().apply {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
                cm.setPrimaryClip(clip)
            }

            override fun notifyCopied() {
                // Fall back to a toast when notifications cannot be posted.
                if (DictationNotifications.canNotify(app)) {
                    DictationNotifications.postResult(app, app.getString(R.string.copied_notice))
                } else {
                    Toast.makeText(app, app.getString(R.string.copied_notice), Toast.LENGTH_LONG).show()
                }
            }

            // For a blank transcript, this uses the same notification-or-toast fallback as
            // notifyCopied.
            override fun notifyNothingHeard() {
                if (DictationNotifications.canNotify(app)) {
                    DictationNotifications.postResult(app, app.getString(R.string.nothing_heard))
                } else {
                    Toast.makeText(app, app.getString(R.string.nothing_heard), Toast.LENGTH_LONG).show()
                }
            }
        },
    )

    /** The shared store of recent segments. */
    val recentSegments = RecentSegments.create(app, controller.prefs)

    /** The shared host memory. */
    val hostMemory = HostMemory()

    /** The shared service handshake. */
    val handshake = ServiceHandshake(scope)

    /** The shared diagnostics log. */
    val diagnostics: DiagnosticsLog = AppDiagnostics.get(app)

    companion object {
        // Volatile lets threads reading outside the lock see a fully built instance.
        @Volatile private var INSTANCE: DictationRuntime? = null

        // Double-checked locking: the unlocked read is the fast path, and the second check under
        // the lock keeps racing threads from building two instances.
        fun get(context: Context): DictationRuntime =
            INSTANCE ?: synchronized(this) {
                // Storing the application context keeps the process-lived singleton from holding
                // on to an Activity or Service.
                INSTANCE ?: DictationRuntime(context.applicationContext).also { INSTANCE = it }
            }
    }
}
