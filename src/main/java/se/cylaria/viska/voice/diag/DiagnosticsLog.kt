package se.cylaria.viska.voice.diag

/**
 * Minnesbunden logg + begränsad beständig lagring.
 *
 * Lagrad text läses via [load] första gången loggen behövs och hålls sedan i minnet. Varje
 * [record] lägger till posten, trunkerar till de nyaste [max] starterna och skriver om hela
 * texten via [save]. Ogiltig/tom lagring ⇒ tom logg.
 */
class DiagnosticsLog(
    private val load: () -> String?,
    private val save: (String) -> Unit,
    private val max: Int = 3,
) : DiagnosticsSink {
    /**
     * Null until the first load; afterwards memory is the source of truth and load is not called
     * again.
     */
    private var mem: List<DiagnosticsEntry>? = null

    fun entries(): List<DiagnosticsEntry> = synchronized(this) {
        mem ?: DiagnosticsFormatter.decode(load()).takeLast(max).also { mem = it }
    }

    override fun record(entry: DiagnosticsEntry) = synchronized(this) {
        val current = entries() // lazy-läs nuvarande beständiga text även i ett nytt minne
        val next = (current + entry).takeLast(max)
        // Memory updates before save, so it keeps the entry if save throws.
        mem = next
        save(DiagnosticsFormatter.encode(next))
    }

    fun report(device: DeviceInfo, labels: DiagnosticsLabels, currentError: String? = null): String =
        DiagnosticsFormatter.format(entries(), device, labels, currentError)
}
