// Stands in for the system's input-method framework binding a text field of another app to the
// keyboard: it hands an InputMethodService the field's EditorInfo and InputConnection (as the
// input-method manager does through startInput), shows the keyboard window (showSoftInput), moves
// focus to another app's field, takes the connection away when no field is left (or lets the app
// drop it unannounced), and answers the keyboard's privileged requests (switch to the previous
// keyboard, hide) by hiding its window.
package se.cylaria.viska.voice.stubs

import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture

/**
 * A text field of app [packageName], bound to [service] as the framework binds the focused field.
 * [text] is what the field holds now.
 */
class StandInField private constructor(
    private val service: InputMethodService,
    val packageName: String,
    private val view: EditText,
    private val connection: Connection,
    private val framework: Framework,
) {
    private val switchesAtBind = framework.switches

    /** The field's current content. */
    val text: String get() = view.text.toString()

    /** The keyboard asked the framework to switch back to the previous keyboard since this field was bound. */
    val switchedBack: Boolean get() = framework.switches > switchesAtBind

    /** Focus moves to a field of app [otherPackage] holding [initialText]: the keyboard gets that field instead. */
    fun moveTo(otherPackage: String, initialText: String = ""): StandInField =
        bind(service, otherPackage, initialText, framework)

    /** The field goes away (its app closed it): the keyboard is left without a connection. */
    fun detach() {
        finishInput.invoke(service)
    }

    /** The app drops the field's connection before the framework tells the keyboard: writes through it are refused. */
    fun closeConnection() {
        connection.closed = true
    }

    /** The connection the keyboard holds: the field's own, until its app closes it. */
    private class Connection(target: InputConnection) : InputConnectionWrapper(target, true) {
        @Volatile var closed = false
        override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence? = if (closed) null else super.getTextBeforeCursor(n, flags)
        override fun beginBatchEdit(): Boolean = !closed && super.beginBatchEdit()
        override fun endBatchEdit(): Boolean = !closed && super.endBatchEdit()
        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean =
            !closed && super.commitText(text, newCursorPosition)
    }

    /** The framework's side of one keyboard: its answers to the keyboard's privileged requests. */
    private class Framework(private val service: InputMethodService) {
        @Volatile var switches = 0

        /** Answers a privileged request; requests that leave this keyboard hide its window. */
        fun answer(method: String, args: Array<out Any?>?): Any? {
            val leaves = method == "switchToPreviousInputMethod" || method == "switchToNextInputMethod" ||
                method == "hideMySoftInput"
            if (method == "switchToPreviousInputMethod") switches++
            if (leaves) Handler(Looper.getMainLooper()).post { service.hideWindow() }
            @Suppress("UNCHECKED_CAST")
            args?.filterIsInstance<CompletableFuture<Any?>>()?.forEach {
                it.complete(if (method.startsWith("switchTo") || method.startsWith("should")) true else null)
            }
            return null
        }
    }

    companion object {
        private val startInput = InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        private val finishInput = InputMethodService::class.java.getDeclaredMethod("doFinishInput")
            .apply { isAccessible = true }

        private val frameworks = WeakHashMap<InputMethodService, Framework>()

        /**
         * Focus lands on a text field of app [packageName] holding [initialText] (cursor at its
         * end) and the keyboard [service] is shown for it: its input view is created and started.
         * Attaching again (after the keyboard was hidden) shows the same keyboard for a new field.
         */
        fun attach(service: InputMethodService, packageName: String, initialText: String = ""): StandInField {
            // The framework binds the keyboard once: privileged operations first, then its window
            // token (set on the keyboard's window directly: there is no window manager to attach to).
            val framework = frameworks.getOrPut(service) {
                Framework(service).also {
                    grantPrivileges(service, it)
                    attachToken(service, Binder())
                }
            }
            val field = bind(service, packageName, initialText, framework)
            // showSoftInput: the window shows, creating the input view and starting it for the field.
            if (service.onShowInputRequested(0, false)) service.showWindow(true)
            return field
        }

        private fun attachToken(service: InputMethodService, token: IBinder) {
            InputMethodService::class.java.getDeclaredField("mToken").apply { isAccessible = true }.set(service, token)
            val window = InputMethodService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.get(service)
            window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(window, token)
        }

        /** What the framework hands a keyboard when it attaches its token: the privileged operations. */
        private fun grantPrivileges(service: InputMethodService, framework: Framework) {
            val ops = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations")
            val binder = Proxy.newProxyInstance(ops.classLoader, arrayOf(ops)) { proxy, method, args ->
                when (method.name) {
                    "asBinder" -> null
                    "toString" -> "StandInField.framework"
                    "hashCode" -> System.identityHashCode(framework)
                    "equals" -> args?.get(0) === proxy
                    else -> framework.answer(method.name, args)
                }
            }
            val holder = InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(service)
            holder.javaClass.getMethod("set", ops).invoke(holder, binder)
        }

        private var nextFieldId = 100

        private fun bind(service: InputMethodService, packageName: String, initialText: String, framework: Framework): StandInField {
            val view = EditText(service.applicationContext).apply {
                id = nextFieldId++
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setText(initialText)
                setSelection(initialText.length)
            }
            // The focused view describes itself and opens its connection; the framework adds
            // the owning app and the field's id.
            val info = EditorInfo()
            val connection = Connection(view.onCreateInputConnection(info))
            info.packageName = packageName
            info.fieldId = view.id
            startInput.invoke(service, connection, info, false)
            return StandInField(service, packageName, view, connection, framework)
        }
    }
}
