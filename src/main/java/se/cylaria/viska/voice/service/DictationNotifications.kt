package se.cylaria.viska.voice.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.session.DictationLimits
import se.cylaria.viska.voice.ui.resolve

// Builds the ONGOING foreground-service notification (recording timer,
// "Transcribing…", error with optional "Try again") plus the DISMISSIBLE
// transient result ping. The ongoing notification is silent; the result ping
// posts to its own channel.
object DictationNotifications {
    const val CHANNEL_RECORDING = "recording"
    const val CHANNEL_RESULT = "result"
    /**
     * These ids must stay distinct, or a result ping would overwrite the foreground card.
     */
    const val ID_ONGOING = 1
    const val ID_RESULT = 2

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_RECORDING, ctx.getString(R.string.channel_recording), NotificationManager.IMPORTANCE_LOW).apply {
                description = ctx.getString(R.string.channel_recording_desc)
                setShowBadge(false)
            }
        )
        // Default importance so a result produces a status-bar icon;
        // silent + non-vibrating so it never interrupts.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_RESULT, ctx.getString(R.string.channel_result), NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = ctx.getString(R.string.channel_result_desc)
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
        )
    }

    private fun action(ctx: Context, act: String, label: String, req: Int): NotificationCompat.Action {
        val intent = Intent(ctx, DictationForegroundService::class.java).setAction(act)
        // Each action gets its own request code (STOP 1, CANCEL 2, RETRY 3), and every card reuses
        // the same codes. A refreshed card therefore updates its existing PendingIntent rather
        // than adding another. FLAG_IMMUTABLE is required on API 31+.
        val pi = PendingIntent.getService(ctx, req, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Icon 0 gives the action a text-only button.
        return NotificationCompat.Action.Builder(0, label, pi).build()
    }

    /**
     * Every ongoing state posts to the low-importance recording channel. With setOnlyAlertOnce,
     * re-posting each timer tick stays quiet. FOREGROUND_SERVICE_IMMEDIATE shows the card at once
     * instead of letting API 31+ defer it.
     */
    private fun base(ctx: Context, title: String, text: String? = null): NotificationCompat.Builder =
        NotificationCompat.Builder(ctx, CHANNEL_RECORDING)
            .setSmallIcon(R.drawable.ic_stat_viska)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

    fun recording(ctx: Context, audioMs: Long, maxMs: Long): Notification {
        val title = DictationLimits.recordingTitle(audioMs, maxMs).resolve(ctx)
        return base(ctx, title)
            .addAction(action(ctx, DictationForegroundService.ACTION_STOP, ctx.getString(R.string.stop), 1))
            .addAction(action(ctx, DictationForegroundService.ACTION_CANCEL, ctx.getString(R.string.cancel), 2))
            .build()
    }

    fun transcribing(ctx: Context): Notification =
        base(ctx, ctx.getString(R.string.transcribing_title))
            .addAction(action(ctx, DictationForegroundService.ACTION_CANCEL, ctx.getString(R.string.cancel), 2))
            .build()

    fun error(ctx: Context, message: String, retryable: Boolean): Notification {
        val b = base(ctx, ctx.getString(R.string.app_name), message)
        if (retryable) b.addAction(action(ctx, DictationForegroundService.ACTION_RETRY, ctx.getString(R.string.try_again), 3))
        b.addAction(action(ctx, DictationForegroundService.ACTION_CANCEL, ctx.getString(R.string.cancel), 2))
        return b.build()
    }

    // POST_NOTIFICATIONS is runtime-gated on API ≥33, so posting is skipped
    // cleanly when the permission was denied.
    fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Short-lived best-effort result ping on its OWN default-importance channel:
    // auto-cancels and times out so it does not linger as a stuck card.
    fun postResult(ctx: Context, text: String) {
        if (!canNotify(ctx)) return
        // Posting to a channel that does not exist is dropped on API 26+. Re-creating an existing
        // channel id does not reset the user's settings, so calling this on every post is
        // harmless.
        ensureChannels(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_stat_viska)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setTimeoutAfter(120_000)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        // ID_RESULT differs from ID_ONGOING, so a new result replaces the previous ping but never
        // the foreground card.
        NotificationManagerCompat.from(ctx).notify(ID_RESULT, n)
    }

    // Removes ONLY the ongoing foreground card. The result ping is a separate
    // notification and is never touched here.
    fun cancelOngoing(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(ID_ONGOING)
    }

    fun update(ctx: Context, n: Notification) {
        // Re-posting under ID_ONGOING swaps the foreground card's content in place. Without
        // permission nothing is posted and the last card stays.
        if (canNotify(ctx)) NotificationManagerCompat.from(ctx).notify(ID_ONGOING, n)
    }
}
