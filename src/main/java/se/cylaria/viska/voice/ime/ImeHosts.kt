package se.cylaria.viska.voice.ime

import android.app.Service
import android.content.pm.ServiceInfo
import android.inputmethodservice.InputMethodService
import androidx.core.app.ServiceCompat
import se.cylaria.viska.voice.service.DictationKeeper
import se.cylaria.viska.voice.service.DictationNotifications
import se.cylaria.viska.voice.session.DictationHost
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.HostPath
import se.cylaria.viska.voice.session.SessionState

/**
 * The keyboard's two dictation hosts.
 *
 * Both run the shared [DictationKeeper]; they differ only in whether the IME is put in the
 * foreground (microphone type) and an ongoing-recording notification is shown.
 */
class ImeHosts(
  private val ime: InputMethodService,
  private val runtime: DictationRuntime,
) {
  private var keeper: DictationKeeper? = null
  private var foreground = false

  /** IME foreground service (microphone) with an ongoing-recording notification. */
  val imeForeground: DictationHost = object : DictationHost {
    override val path: HostPath = HostPath.IME_FGS
    override fun start(lang: String, done: (Throwable?) -> Unit) {
      DictationNotifications.ensureChannels(ime)
      ServiceCompat.startForeground(
        ime,
        DictationNotifications.ID_ONGOING,
        DictationNotifications.recording(ime, 0, runtime.controller.session.maxMs.value),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      )
      // Set only after startForeground returns, so stopForeground leaves foreground only when this
      // host entered it. The direct host never sets it.
      foreground = true
      done(null)
      // The caller is told the start succeeded before the keeper begins recording.
      run(lang, ongoing = true)
    }
  }

  /** Direct capture: no foreground service, no notification. */
  val direct: DictationHost = object : DictationHost {
    override val path: HostPath = HostPath.IME_DIRECT
    override fun start(lang: String, done: (Throwable?) -> Unit) {
      done(null)
      run(lang, ongoing = false)
    }
  }

  private fun run(lang: String, ongoing: Boolean) {
    // Any earlier keeper is released before it is replaced, so only one keeper is held at a time.
    keeper?.release()
    keeper = DictationKeeper(ime, runtime, ongoing, ::onFinished).also { it.begin(lang) }
  }

  /** The keeper finished → tear down the foreground state + notification. */
  internal fun onFinished() {
    stopForeground()
    DictationNotifications.cancelOngoing(ime)
    // Drop the host-memory pointer only once the keeper has finished.
    runtime.hostMemory.setActive(null)
  }

  private fun stopForeground() {
    // This guard makes a second teardown call a no-op, for example onImeDestroy after onFinished.
    if (!foreground) return
    foreground = false
    // Exceptions are swallowed so onFinished still cancels the notification and clears the
    // host-memory pointer.
    try {
      ServiceCompat.stopForeground(ime, Service.STOP_FOREGROUND_REMOVE)
    } catch (_: Exception) {
    }
  }

  /** IME destroyed mid-recording: stop the recording so the session finalizes. */
  fun onImeDestroy() {
    // The controller is stopped only when both checks pass. An idle or already-stopping session is
    // left alone.
    if (keeper?.isRunning == true && runtime.controller.session.state.value == SessionState.Recording) {
      runtime.controller.stop()
    }
    stopForeground()
    runtime.hostMemory.setActive(null)
  }
}
