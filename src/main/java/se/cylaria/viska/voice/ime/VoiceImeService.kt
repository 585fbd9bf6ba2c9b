package se.cylaria.viska.voice.ime

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import kotlinx.coroutines.flow.MutableStateFlow

import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.diag.AppDiagnostics
import se.cylaria.viska.voice.lang.AndroidLanguageSource
import se.cylaria.viska.voice.lang.LanguageResolver
import se.cylaria.viska.voice.net.DictationResult
import se.cylaria.viska.voice.service.ServiceHost
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.DictationSession
import se.cylaria.viska.voice.session.FieldTarget
import se.cylaria.viska.voice.session.HostSelector
import se.cylaria.viska.voice.session.ResultSink
import se.cylaria.viska.voice.settings.SettingsActivity
import se.cylaria.viska.voice.text.TextInsertion
import se.cylaria.viska.voice.ui.DictationPanel
import se.cylaria.viska.voice.ui.UiText
import se.cylaria.viska.voice.ui.ViskaTheme
import se.cylaria.viska.voice.ui.copySegment
import se.cylaria.viska.voice.ui.resolve

/**
 * Keyboard that inserts what the user dictates. The destination field comes from
 * `EditorInfo` and the text is committed through `InputConnection`.
 */
class VoiceImeService :
    InputMethodService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore get() = store
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    private lateinit var runtime: DictationRuntime
    private val controller get() = runtime.controller

    // Hosts built in this service's Context; the service host uses the application context.
    private lateinit var imeHosts: ImeHosts
    private lateinit var selector: HostSelector

    /** True when the microphone permission is missing. Drives the permission panel. */
    private val needsPermission = MutableStateFlow(false)

    override fun onCreate() {
        super.onCreate()
        // Attach and restore must happen while the lifecycle is still INITIALIZED, so both run
        // before the state moves to CREATED. Nothing is restored because null is passed.
        savedStateController.performAttach()
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        runtime = DictationRuntime.get(this)
        // The sink property is initialised at construction, before onCreate runs, so it is never
        // null here. The runtime is shared, so this replaces any sink set earlier.
        runtime.coordinator.sink = sink
        imeHosts = ImeHosts(this, runtime)
        selector = HostSelector(
            hosts = listOf(
                ServiceHost(applicationContext, runtime.handshake),
                imeHosts.imeForeground,
                imeHosts.direct,
            ),
            memory = runtime.hostMemory,
            device = AppDiagnostics.deviceInfo(this),
            diagnostics = runtime.diagnostics,
        )
    }

    override fun onCreateInputView(): View {
        // ComposeView looks up its lifecycle, view model and saved state owners from the view
        // tree. The IME window has none of its own, so this service supplies them on the decor
        // view.
        val root = window?.window?.decorView
        if (root != null) {
            root.setViewTreeLifecycleOwner(this)
            root.setViewTreeViewModelStoreOwner(this)
            root.setViewTreeSavedStateRegistryOwner(this)
        }
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        return ComposeView(this).apply {
            // The composition is disposed when onDestroy moves this lifecycle to DESTROYED.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViskaTheme {
                    // Flipping needsPermission in onStartInputView recomposes the panel without
                    // building a new view.
                    val missing = needsPermission.collectAsState().value
                    if (missing) {
                        PermissionPanel(
                            onOpenSettings = ::openPermissionSettings,
                            onSwitchBack = ::switchBack,
                        )
                    } else {
                        DictationPanel(
                            controller = controller,
                            onCancel = ::cancelAndSwitchBack,
                            hostPath = runtime.hostMemory.active,
                            recentSegments = runtime.recentSegments.segments,
                            onInsertRecent = ::insertRecent,
                        )
                    }
                }
            }
        }
    }

    /**
     * The panel appears: hand the coordinator the focused field and the start action to run
     * for this panel. Nothing new starts while a dictation is already active.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val coordinator = runtime.coordinator
        // a running dictation stays untouched when this keyboard comes back
        if (coordinator.isActive()) {
            // The flag is cleared so a returning keyboard shows the dictation panel, not the
            // permission panel.
            needsPermission.value = false
            return
        }
        // without the mic permission recording cannot start, so show the permission panel
        if (!controller.hasMicPermission()) {
            needsPermission.value = true
            return
        }
        needsPermission.value = false

        // a broken stored config fails at start, with the field still attached
        val invalid = DictationSession.invalidConfig(controller.prefs.sessionConfig())
        if (invalid != null) {
            val target = info?.let {
                FieldTarget(it.packageName, it.fieldId, it.inputType, it.imeOptions, it.hintText?.toString())
            }
            coordinator.onPanelShown(target) {
                controller.session.reset()
                controller.session.failToStart(invalid)
                // Marks the start as handled even though it failed at once.
                coordinator.startHandled()
            }
            return
        }
        // the language is resolved now and remembered when the start runs
        val supported = LanguageResolver.parseSupported(controller.prefs.followLanguages)
        val tag = LanguageResolver.resolve(
            previousImeTag = AndroidLanguageSource.previousImeTag(this),
            hintTags = AndroidLanguageSource.hintTags(info),
            lastUsed = controller.prefs.lastLanguage,
            languageSetting = controller.prefs.language,
            supported = supported,
            follow = controller.prefs.followKeyboard,
        )
        val target = info?.let {
            FieldTarget(it.packageName, it.fieldId, it.inputType, it.imeOptions, it.hintText?.toString())
        }
        coordinator.onPanelShown(target) {
            controller.prefs.rememberLanguage(tag)
            selector.start(tag) { e ->
                controller.session.failToStart(
                    UiText.Res(
                        R.string.cannot_start_recording_detail,
                        listOf(e.javaClass.simpleName),
                    ),
                )
                // A failed start is also reported as handled, with the exception class name shown
                // in the message.
                coordinator.startHandled()
            }
        }
    }

    /**
     * Never switch to fullscreen extract mode, so the app's own field stays visible above the
     * panel.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onDestroy() {
        imeHosts.onImeDestroy()
        // Only clear the sink if it is still this one. Another instance may have installed its own
        // sink since, and clearing that would drop its results.
        if (runtime.coordinator.sink === sink) runtime.coordinator.sink = null
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        store.clear()
        super.onDestroy()
    }

    /** Receives finished results and commits them into the focused field. */
    private val sink = object : ResultSink {
        override fun currentField(): FieldTarget? {
            // Without a connection nothing can be committed, so there is no field to report.
            if (currentInputConnection == null) return null
            val info = currentInputEditorInfo ?: return null
            return FieldTarget(
                packageName = info.packageName,
                fieldId = info.fieldId,
                inputType = info.inputType,
                imeOptions = info.imeOptions,
                hintText = info.hintText?.toString(),
            )
        }

        override fun isPanelVisible(): Boolean = isInputViewShown

        override fun switchBack() = this@VoiceImeService.switchBack()

        override fun commit(text: String, result: DictationResult): Boolean {
            val ic = currentInputConnection ?: return false
            // May return null or fewer than four characters, for example at the start of the
            // field.
            val before = ic.getTextBeforeCursor(4, 0)
            val insertion = TextInsertion.prepare(text, before)
            // Returning true counts an empty result as handled rather than as a failed commit.
            if (insertion.isEmpty()) return true // a blank capture is nothing to insert

            // one undo step for the whole utterance
            ic.beginBatchEdit()
            // A cursor position of 1 puts the cursor right after the inserted text.
            val ok = ic.commitText(insertion, 1)
            ic.endBatchEdit()
            if (ok) {
                // feedback on the inserted result as a toast
                resultNote(result)?.let {
                    Toast.makeText(applicationContext, it, Toast.LENGTH_SHORT).show()
                }
            }
            // False when the connection rejects the commit; no toast is shown then.
            return ok
        }
    }

    /** Inserts a recent segment into the field, or copies it when there is no field. */
    private fun insertRecent(text: String) {
        // Cancel first so a running dictation cannot commit its own text as well.
        controller.cancel()
        val ic = currentInputConnection
        if (ic == null) {
            // no field to receive it: copy it instead
            copySegment(this, text)
            switchBack()
            return
        }
        val insertion = TextInsertion.prepare(text, ic.getTextBeforeCursor(4, 0))
        if (insertion.isNotEmpty()) {
            ic.beginBatchEdit()
            ic.commitText(insertion, 1)
            ic.endBatchEdit()
        }
        switchBack()
    }

    /** Drop whatever was being recorded and hand the field back to the keyboard user. */
    private fun cancelAndSwitchBack() {
        controller.cancel()
        switchBack()
    }

    /** Swap back to the system's previous keyboard, or open the picker if that fails. */
    private fun switchBack() {
        // A thrown exception counts as a failed switch, so the picker still opens.
        val switched = try {
            switchToPreviousInputMethod()
        } catch (e: Exception) {
            false
        }
        if (!switched) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }
    }

    private fun openPermissionSettings() {
        startActivity(
            Intent(this, SettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("request_mic", true),
        )
        // Hide the keyboard so the settings activity comes to the front.
        requestHideSelf(0)
    }

    /**
     * Builds the toast text for a committed result: the notice, the proofreading warning and,
     * when enabled, the timings. Null when there is nothing to show.
     */
    private fun resultNote(r: DictationResult): String? {
        val parts = buildList {
            // Timings are shown only when the showTimings preference is on.
            val t = r.timings.takeIf { controller.prefs.showTimings }
            if (t != null) {
                val timingParts = listOfNotNull(
                    t.asrMs?.let { getString(R.string.timing_asr, it) },
                    // proofreading time is only shown when its result was applied
                    t.proofMs.takeIf { r.proofreadApplied }?.let { getString(R.string.timing_proof, it) },
                    t.totalMs?.let { getString(R.string.timing_total, it) },
                )
                // The timings form one line, for example "ASR · proof · total", which is left out
                // when no timing is known.
                if (timingParts.isNotEmpty()) add(timingParts.joinToString(" · "))
            }
            // The warning is shown only when proofreading was not applied. Both inserts go at
            // index 0, so the final order is notice, then warning, then timings.
            r.warning?.let { if (!r.proofreadApplied) add(0, getString(R.string.proofread_failed, it)) }
            // the notice goes first
            r.notice?.let { add(0, it.resolve(this@VoiceImeService)) }
        }
        // Lines are joined with newlines, so a notice plus timings gives two lines. The result is
        // null when nothing was added.
        return parts.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }
}
