/*
 * Runs HostSelector over three test-built hosts that record each start and succeed or fail at
 * once, with a HostMemory, fixed DeviceInfo and diagnostics collected into entries. The test
 * starts from a remembered path that fails and expects the cascade to go on to SERVICE_FGS,
 * remember it and log both attempts. With every host failing, it expects each host tried once,
 * starting from the remembered IME_FGS, the last failure passed on and no host chosen.
 */
package se.cylaria.viska.voice.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.cylaria.viska.voice.diag.DeviceInfo
import se.cylaria.viska.voice.diag.DiagnosticsEntry

/** J1's start cascade as the keyboard orders it: service foreground, keyboard foreground, direct. */
class HostSelectorTest {
    private val started = ArrayList<HostPath>()
    private val entries = ArrayList<DiagnosticsEntry>()

    /**
     * Each host appends its path to started and reports synchronously, so started lists hosts in
     * the order the selector tried them.
     */
    private fun host(path: HostPath, fails: Boolean) = object : DictationHost {
        override val path = path
        override fun start(lang: String, done: (Throwable?) -> Unit) {
            started += path
            done(if (fails) IllegalStateException("refused") else null)
        }
    }

    private fun cascade(memory: HostMemory, serviceFails: Boolean) = HostSelector(
        hosts = listOf(
            host(HostPath.SERVICE_FGS, serviceFails),
            host(HostPath.IME_FGS, fails = true),
            host(HostPath.IME_DIRECT, fails = true),
        ),
        memory = memory,
        device = DeviceInfo(35, "test", 35, "1"),
        diagnostics = { entries += it },
    )

    @Test
    fun aFailingRememberedPathGoesOnToTheHostsBeforeIt() {
        val memory = HostMemory().apply { remembered = HostPath.IME_DIRECT }
        var failure: Throwable? = null
        cascade(memory, serviceFails = false).start("sv") { failure = it }
        assertNull(failure)
        assertEquals(listOf(HostPath.IME_DIRECT, HostPath.SERVICE_FGS), started)
        assertEquals(HostPath.SERVICE_FGS, memory.remembered)
        // The single diagnostics entry lists both attempts in order, the first failed and the
        // second ok.
        assertEquals(listOf("c" to false, "a" to true), entries.single().attempts.map { it.path to it.ok })

        // Once every host has failed, each was tried once and the failure is reported.
        started.clear()
        memory.remembered = HostPath.IME_FGS
        cascade(memory, serviceFails = true).start("sv") { failure = it }
        assertEquals("refused", failure?.message)
        assertEquals(listOf(HostPath.IME_FGS, HostPath.IME_DIRECT, HostPath.SERVICE_FGS), started)
        // chosen stays null when no host started.
        assertNull(entries.last().chosen)
    }
}
