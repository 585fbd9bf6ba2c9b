package se.cylaria.viska.voice.session

/**
 * Process-wide single-recording mutex: at most one owner may hold the
 * gate at a time.
 */
object RecordingGate {

    private var holder: Any? = null

    /** Claims the gate for [owner]. Returns false if another owner already holds it. */
    @Synchronized
    fun tryAcquire(owner: Any): Boolean {
        // Not reentrant: the current holder calling again also gets false.
        if (holder != null) return false
        holder = owner
        return true
    }

    @Synchronized
    fun release(owner: Any) {
        // A release by anyone but the holder does nothing.
        if (holder === owner) holder = null
    }

    @Synchronized
    fun isOwnedBy(owner: Any): Boolean = holder === owner
}
