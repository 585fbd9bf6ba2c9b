package se.cylaria.viska.voice.session

/**
 * The Android-free decision whether an audio mode means a phone call is
 * active. `MODE_IN_COMMUNICATION` is not treated as a call.
 */
object CallGuard {
    private const val MODE_IN_CALL = 2        // AudioManager.MODE_IN_CALL
    private const val MODE_CALL_SCREENING = 4 // AudioManager.MODE_CALL_SCREENING

    /**
     * Only in-call and call-screening count; every other mode value, including unknown ones,
     * returns false.
     */
    fun isInCall(audioMode: Int): Boolean =
        audioMode == MODE_IN_CALL || audioMode == MODE_CALL_SCREENING
}
