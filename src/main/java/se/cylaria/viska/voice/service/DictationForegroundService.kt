/*
 * Runs a dictation session under a microphone-type foreground service. A start intent first
 * promotes the service to the foreground and reports the result to the runtime's handshake. Only
 * if the handshake accepts does it create a DictationKeeper and begin it with the requested
 * language. Stop, cancel and retry intents go to the shared controller. The keeper's finish
 * callback clears host memory, removes the notification and stops the service.
 */
package se.cylaria.viska.voice.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import se.cylaria.viska.voice.session.DictationRuntime

/**
 * Foreground service wrapper around a [DictationKeeper]. It holds the microphone foreground state
 * while the keeper session runs and stops itself once the keeper finishes.
 */
class DictationForegroundService : Service() {
  private lateinit var runtime: DictationRuntime
  private val controller get() = runtime.controller
  /**
   * Stays null until begin gets an accepted handshake, and its presence decides whether endIfIdle
   * may stop the service.
   */
  private var keeper: DictationKeeper? = null

  override fun onCreate() {
    super.onCreate()
    runtime = DictationRuntime.get(this)
    DictationNotifications.ensureChannels(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> begin(intent.getStringExtra(EXTRA_LANG))
      ACTION_STOP -> {
        controller.stop()
        endIfIdle()
      }
      ACTION_CANCEL -> {
        controller.cancel()
        endIfIdle()
      }
      ACTION_RETRY -> {
        controller.retry()
        endIfIdle()
      }
      else -> endIfIdle()
    }
    // The system will not recreate this service after killing it, so a session never restarts
    // without a fresh start intent.
    return START_NOT_STICKY
  }

  private fun endIfIdle() {
    // While a keeper exists, stopping is left to onKeeperFinished so an active recording is not
    // cut off.
    if (keeper == null) stopSelf()
  }

  private fun begin(lang: String?) {
    try {
      ServiceCompat.startForeground(
          this,
          DictationNotifications.ID_ONGOING,
          DictationNotifications.recording(
              this, 0L, controller.session.maxMs.value),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      )
    } catch (e: Exception) {
      stopSelf()
      // The exception goes to the handshake so the waiting side sees the failure rather than a
      // success.
      runtime.handshake.complete(e)
      return
    }
    if (!runtime.handshake.complete(null)) {
      // The handshake was not accepted; do not start a late audio pipeline.
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelf()
      return
    }
    // Passing onKeeperFinished as the callback ties the service's lifetime to the keeper's
    // session.
    val k = DictationKeeper(this, runtime, ongoingNotification = true, ::onKeeperFinished)
    keeper = k
    k.begin(lang)
  }

  private fun onKeeperFinished() {
    runtime.hostMemory.setActive(null)
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    // Runs only when a keeper was created, so a service that never began has nothing to release or
    // cancel.
    keeper?.let {
      it.release()
      if (controller.isBusy()) controller.cancel()
      runtime.coordinator.startHandled()
    }
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_START = "se.cylaria.viska.voice.action.START"
    const val ACTION_STOP = "se.cylaria.viska.voice.action.STOP"
    const val ACTION_CANCEL = "se.cylaria.viska.voice.action.CANCEL"
    const val ACTION_RETRY = "se.cylaria.viska.voice.action.RETRY"
    const val EXTRA_LANG = "lang"

    /** Starts the service in the foreground to begin dictation in [lang]. */
    fun start(ctx: Context, lang: String) {
      ContextCompat.startForegroundService(
          ctx,
          Intent(ctx, DictationForegroundService::class.java)
              .setAction(ACTION_START)
              .putExtra(EXTRA_LANG, lang),
      )
    }
  }
}
