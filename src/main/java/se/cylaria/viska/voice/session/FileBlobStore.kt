/*
 * Persists one byte blob in a single file; failed reads yield null, and failed writes or clears
 * are silent.
 */
package se.cylaria.viska.voice.session

import java.io.File

/** Plain-file store; writes go through a temp file and a rename. */
internal class FileBlobStore(private val file: File) : BlobStore {
    override fun read(): ByteArray? = try {
        if (file.isFile) file.readBytes() else null
    } catch (_: Exception) {
        null
    }

    override fun write(bytes: ByteArray) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeBytes(bytes)
            // If the rename fails, the old file is deleted and the rename is retried once; if that
            // also fails, the data stays only in the .tmp file.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (_: Exception) {}
    }

    override fun clear() {
        try {
            file.delete()
            File(file.path + ".tmp").delete()
        } catch (_: Exception) {}
    }
}
