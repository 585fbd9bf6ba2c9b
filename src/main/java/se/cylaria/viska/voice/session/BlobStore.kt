/*
 * Abstracts storage of a single byte blob that can be read, replaced or cleared.
 */
package se.cylaria.viska.voice.session

/** Plain-byte persistence. */
interface BlobStore {
    fun read(): ByteArray?
    fun write(bytes: ByteArray)
    fun clear()
}
