package se.cylaria.viska.voice.lang

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype

/** Android source for the keyboard's language: the previous IME's subtype and the target
 *  field's hint locales. All platform types are confined here so [LanguageResolver] stays
 *  platform-free. */
object AndroidLanguageSource {

  /**
   * The most recently used keyboard subtype's language, or null. The current subtype is
   * excluded so the lookup does not echo this keyboard back.
   */
  fun previousImeTag(ctx: Context): String? = try {
    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // A missing last subtype gives null. Comparing with the current subtype drops this keyboard's
    // own entry.
    imm.lastInputMethodSubtype?.let {
      LanguageResolver.usableSubtypeTag(
        tag = tagOf(it),
        mode = it.mode,
        isOwnSubtype = it == imm.currentInputMethodSubtype,
      )
    }
  } catch (e: Exception) {
    // Any platform failure counts as "no previous IME", so resolution moves on to the hints or the
    // default.
    null
  }

  /**
   * languageTag is preferred, then the older locale string. If both are empty the result is null.
   */
  private fun tagOf(st: InputMethodSubtype): String? =
    st.languageTag.takeIf { it.isNotEmpty() } ?: st.locale.takeIf { it.isNotEmpty() }

  /** The target field's BCP-47 hint locales (empty when the field sets none). */
  fun hintTags(info: EditorInfo?): List<String> {
    if (info == null) return emptyList()
    val hints = info.hintLocales ?: return emptyList()
    // Hint order is kept, so resolve picks the first supported hint.
    return (0 until hints.size()).map { hints.get(it).toLanguageTag() }
  }

}
