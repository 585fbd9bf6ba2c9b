package se.cylaria.viska.voice.net

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PairingLinkTest {
    private val digest = ByteArray(32) { (it * 7).toByte() }
    private val pin = PinnedTls.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)

    @Test
    fun parseAcceptsAndNormalises() {
        // Trimmed, scheme and host in any case, wss becomes lowercase https without the trailing
        // slash, unknown keys ignored, the first of a repeated key wins, a '+' stays a plus, the
        // fragment is dropped.
        val link = PairingLink.parse(
            "  VISKA-VOICE://Pair?v=1&x=y&url=WSS%3A%2F%2Fvr.example.com%2F&token=a+b&token=second&pin=$pin#frag\n",
        )
        assertEquals(PairingLink("https://vr.example.com", "a+b", pin), link)
        assertEquals("vr", link!!.defaultLabel)
        assertFalse("a+b" in link.toString())
        // A path before the query and no pin: the pin stays empty; an address is its own label.
        val plain = PairingLink.parse("viska-voice://pair/?url=https://10.0.0.2:8443&token=t")
        assertEquals(PairingLink("https://10.0.0.2:8443", "t", ""), plain)
        assertEquals("10.0.0.2", plain!!.defaultLabel)
    }

    @Test
    fun parseRejectsMalformedLinks() {
        val abc = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '-' + '_'
        val tail = pin.dropLast(1) + abc[abc.indexOf(pin.last()) or 1]
        listOf(
            null,
            "https://vr.example.com",
            "viska-voice://pairx?url=https://vr.example.com&token=t",
            "viska-voice://pair?url=http://vr.example.com&token=t",
            "viska-voice://pair?url=https://&token=t",
            "viska-voice://pair?url=https://vr.example.com&token=%20",
            "viska-voice://pair?url=https://vr.example.com",
            "viska-voice://pair?url=https://vr.example.com&token=%zz",
            "viska-voice://pair?url=https://vr.example.com&token=t&pin=cert-sha256:short",
            "viska-voice://pair?url=https://vr.example.com&token=t&pin=",
            // A last character with stray bits set is not the canonical encoding.
            "viska-voice://pair?url=https://vr.example.com&token=t&pin=$tail",
        ).forEach { assertNull(it, PairingLink.parse(it)) }
    }

    @Test
    fun applyReplacesTheActiveEntryOrAppends() {
        val link = PairingLink("https://vr.example.com", "t", pin)
        val old = listOf(ServerConfig("a", "https://a.example"), ServerConfig("b", "https://b.example"))
        val entry = ServerConfig("vr", link.url, "t", pin)
        assertEquals(listOf(old[0], entry) to 1, PairingLink.apply(old, 1, link, "  ", replaceActive = true))
        assertEquals(old + entry.copy(label = "Home") to 2, PairingLink.apply(old, 1, link, " Home ", replaceActive = false))
        // No active entry to replace: the link is appended.
        assertEquals(listOf(entry) to 0, PairingLink.apply(emptyList(), -1, link, "", replaceActive = true))
    }
}
