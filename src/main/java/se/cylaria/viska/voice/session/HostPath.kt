/*
 * Each host path carries a short tag used in diagnostics records.
 */
package se.cylaria.viska.voice.session

enum class HostPath(val tag: String) {
    SERVICE_FGS("a"),
    IME_FGS("b"),
    IME_DIRECT("c"),
}
