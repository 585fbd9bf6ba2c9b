package se.cylaria.viska.voice.net

/**
 * How the backend treats a transcript before it reaches the model.
 *
 * Unknown wire values fall back to [INTUITIVE].
 */
enum class ProofreadMode(val wire: String) {
    OFF("off"),
    INTUITIVE("intuitive");

    companion object {
        fun fromWire(wire: String?): ProofreadMode =
            entries.firstOrNull { it.wire == wire } ?: INTUITIVE
    }
}
