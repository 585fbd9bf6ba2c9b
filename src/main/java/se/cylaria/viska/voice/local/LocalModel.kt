package se.cylaria.viska.voice.local

/**
 * Catalog entry for one downloadable local model.
 *
 * @property id stable key
 * @property name user-facing display name
 * @property languages supported language codes
 * @property filename local file name
 * @property url direct download URL
 * @property sha256 SHA-256 of the file
 * @property sizeBytes size in bytes
 * @property license license / attribution
 * @property kind engine kind
 */
data class LocalModel(
    val id: String,
    val name: String,
    val languages: List<String>,
    val filename: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val license: String,
    val kind: String,
)
