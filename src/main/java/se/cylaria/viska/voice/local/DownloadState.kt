package se.cylaria.viska.voice.local

/** Download state for a local model. */
sealed interface DownloadState {
    /** Not downloaded. */
    data object Idle : DownloadState

    /**
     * Download in progress.
     * @param bytes Bytes downloaded so far
     * @param total Total bytes
     */
    data class Progress(
        val bytes: Long,
        val total: Long,
    ) : DownloadState

    /** Downloaded and installed. */
    data object Installed : DownloadState

    /**
     * Download failed.
     * @param reason failure reason
     */
    data class Failed(
        val reason: String,
    ) : DownloadState
}
