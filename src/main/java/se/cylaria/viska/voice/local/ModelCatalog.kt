/*
 * Turns a versioned JSON list of downloadable model entries into LocalModel objects and indexes
 * them by id. fromAssets opens the bundled asset and passes the stream to parse, which maps every
 * array element first and then validates the whole list. Failed checks throw
 * IllegalArgumentException, and missing or mistyped keys throw JSONException. get throws for an
 * unknown id instead of returning null.
 */
package se.cylaria.viska.voice.local

import android.content.Context
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Catalog of downloadable local models, loaded from the bundled asset
 * `local_models.json`. Entries are validated when parsed.
 */
class ModelCatalog private constructor(val models: List<LocalModel>) {
    /**
     * The constructor is private and is called only from parse, which rejects duplicate ids, so
     * each id maps to exactly one model.
     */
    private val byId = models.associateBy { it.id }

    fun get(id: String): LocalModel =
        byId[id] ?: throw IllegalArgumentException("Unknown model: $id")

    companion object {
        fun fromAssets(context: Context): ModelCatalog =
            context.assets.open("local_models.json").use { parse(it) }

        @Throws(IOException::class, JSONException::class)
        fun parse(input: InputStream): ModelCatalog {
            val root = JSONObject(input.bufferedReader().use { it.readText() })
            // Any schema version other than 1 throws.
            require(root.getInt("version") == 1)
            val array = root.getJSONArray("models")
            val out = (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                val languages = obj.getJSONArray("languages")
                LocalModel(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    languages = (0 until languages.length()).map { j -> languages.getString(j) },
                    filename = obj.getString("filename"),
                    url = obj.getString("url"),
                    sha256 = obj.getString("sha256"),
                    sizeBytes = obj.getLong("size_bytes"),
                    license = obj.getString("license"),
                    kind = obj.getString("kind"),
                )
            }
            // The distinct count must equal the total: ids [a, b, a] give 2 versus 3, so parsing
            // fails.
            require(out.map { it.id }.distinct().size == out.size)
            out.forEach { m ->
                require(m.sha256.matches(Regex("[a-f0-9]{64}")))
                require(m.sizeBytes > 0)
                require(m.languages.isNotEmpty())
                // The allowed characters exclude slashes, so a filename cannot name a
                // subdirectory.
                require(m.filename.matches(Regex("[a-zA-Z0-9._-]+")))
                require(m.url.startsWith("https://huggingface.co/"))
                // URLs must pin a 40-hex commit revision.
                require(m.url.contains(Regex("/resolve/[a-f0-9]{40}/")))
            }
            // Filenames must be unique as well.
            require(out.map { it.filename }.distinct().size == out.size)
            return ModelCatalog(out)
        }
    }
}
