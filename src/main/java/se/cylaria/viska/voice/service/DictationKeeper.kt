package se.cylaria.viska.voice.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.session.CallGuard
import se.cylaria.viska.voice.session.Delivery
import se.cylaria.viska.voice.session.DictationController
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.DictationSession
import se.cylaria.viska.voice.session.RecentSegments
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.ui.UiText
import se.cylaria.viska.voice.ui.resolve

/**
 * Keeps a dictation going: holds a wake lock and audio focus while it runs,
 * and delivers or reports its outcome when it ends.
 */
class DictationKeeper(
	private val ctx: Context,
	private val runtime: DictationRuntime,
	private val ongoingNotification: Boolean,
	private val onFinished: () -> Unit,
) {
	private val controller: DictationController get() = runtime.controller

	private var wakeLock: PowerManager.WakeLock? = null
	private var focus: AudioFocusRequest? = null
	private var observer: Job? = null
	private var finished = false

	/** True once [begin] has been called and [release] has not. */
	val isRunning: Boolean get() = observer != null

	/**
	 * Claim the dictation: start it if it needs starting, or take over one that
	 * is already running.
	 *
	 * [lang] is a caller-requested language, only meaningful when new
	 * dictation is starting.
	 */
	fun begin(lang: String?) {
		// Cleared so a keeper that already finished can run again; otherwise onState and finish
		// would return early.
		finished = false
		// A busy controller is taken over as is; lang and the start checks are then ignored.
		if (!controller.isBusy()) {
			if (!controller.hasMicPermission()) {
				failStart(UiText.Res(R.string.microphone_permission_missing))
				return
			}
			DictationSession.invalidConfig(controller.prefs.sessionConfig())?.let { message ->
				failStart(message)
				return
			}
			try {
				controller.begin { cfg -> if (lang != null) cfg.copy(lang = lang) else cfg }
			} catch (e: Exception) {
				failStart(UiText.Res(R.string.cannot_start_recording_detail, listOf(e.javaClass.simpleName)))
				return
			}
		}
		runtime.coordinator.startHandled()
		// Cancelling any earlier observer keeps two collectors from handling the same state twice.
		observer?.cancel()
		observer = runtime.scope.launch {
			launch { controller.session.state.collect { onState(it) } }
			launch {
				// Whole seconds, so 1000 and 1999 ms both map to 1 and the notification and call
				// check run at most once per elapsed second.
				controller.session.audioMs.map { it / 1000 }.distinctUntilChanged().collect {
					if (controller.session.state.value != SessionState.Recording) return@collect
					if (ongoingNotification) {
						DictationNotifications.update(
							ctx,
							DictationNotifications.recording(
								ctx,
								controller.session.audioMs.value,
								controller.session.maxMs.value,
							),
						)
					}
					if (CallGuard.isInCall(audioManager().mode)) controller.stop()
				}
			}
		}
	}

	private fun failStart(message: UiText) {
		controller.session.failToStart(message)
		runtime.coordinator.startHandled()
		finish()
	}

	private fun onState(s: SessionState) {
		// State arriving after finish is ignored.
		if (finished) return
		when (s) {
			SessionState.Recording -> {
				acquireWake()
				requestFocus()
			}
			SessionState.Transcribing -> {
				acquireWake()
				abandonFocus()
				if (ongoingNotification) {
					DictationNotifications.update(ctx, DictationNotifications.transcribing(ctx))
				}
			}
			is SessionState.Done -> {
				releaseAll()
				// An empty delivery is not recorded among recent segments.
				if (runtime.coordinator.deliver(s.result) != Delivery.EMPTY) {
					runtime.recentSegments.record(s.result.text, controller.session.resultServer?.displayName ?: RecentSegments.SOURCE_PHONE)
				}
				controller.session.reset()
				controller.end()
				finish()
			}
			is SessionState.Error -> {
				// Both error kinds release the wake lock and focus; a retry acquires them again on
				// Recording.
				releaseAll()
				if (s.retryable) {
					// A retryable error keeps the session; the ongoing
					// notification shows the error instead.
					if (ongoingNotification) {
						DictationNotifications.update(
							ctx,
							DictationNotifications.error(ctx, s.message.resolve(ctx), retryable = true),
						)
					}
				} else {
					controller.end()
					// Prefer a notification; fall back to a toast when
					// notifications are not allowed.
					if (DictationNotifications.canNotify(ctx)) {
						DictationNotifications.postResult(ctx, s.message.resolve(ctx))
					} else {
						Toast.makeText(ctx, s.message.resolve(ctx), Toast.LENGTH_LONG).show()
					}
					finish()
				}
			}
			SessionState.Idle -> finish()
		}
	}

	/**
	 * Stop listening for state, let go of everything and report [onFinished].
	 * Only the first call has any effect.
	 */
	fun finish() {
		if (finished) return
		finished = true
		release()
		onFinished()
	}

	/** Let go of the wake lock, audio focus and observer without reporting [onFinished]. */
	fun release() {
		releaseAll()
		observer?.cancel()
		observer = null
	}

	private fun acquireWake() {
		// The lock is created once and reused; because it is not reference counted, acquiring it
		// again on Transcribing just renews the timeout, and one release frees it.
		val lock = wakeLock ?: (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Viska:dictation")
			.apply { setReferenceCounted(false) }
			.also { wakeLock = it }
		// The timeout is only a safety net; the lock is normally released
		// as soon as the session ends.
		lock.acquire(WAKE_LOCK_TIMEOUT_MS)
	}

	private fun releaseAll() {
		// Skips the call when the lock was never taken or its timeout already let it go.
		wakeLock?.takeIf { it.isHeld }?.release()
		abandonFocus()
	}

	private fun audioManager(): AudioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

	private fun requestFocus() {
		// Requests focus once per hold, so a repeated Recording state adds no second request.
		if (focus != null) return
		val am = audioManager()
		val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
			.setAudioAttributes(
				AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build(),
			)
			.setOnAudioFocusChangeListener(
				{ change ->
					if (
						change != AudioManager.AUDIOFOCUS_GAIN &&
						CallGuard.isInCall(am.mode) &&
						controller.session.state.value == SessionState.Recording
					) {
						// Losing focus alone does not stop; only while a call is active and
						// recording is still in progress.
						controller.stop()
					}
				},
				Handler(Looper.getMainLooper()),
			)
			.build()
		am.requestAudioFocus(request)
		focus = request
	}

	private fun abandonFocus() {
		// Does nothing when no focus is held, so Transcribing and releaseAll may both call it.
		focus?.let { audioManager().abandonAudioFocusRequest(it) }
		focus = null
	}

	companion object {
		/**
		 * Upper bound of the CPU wake lock (11 minutes), a safety net rather
		 * than the expected duration.
		 */
		const val WAKE_LOCK_TIMEOUT_MS = 11 * 60 * 1000L
	}
}
