/*
 * Exercises the on-device model store against StandInHosts, which serves catalog files from its
 * www directory. Each test starts a download through ModelDownloads, polls that model's state
 * until a wanted state appears, then checks the files in the app's models directory. The first
 * test follows an install of the base model, which also installs the VAD model without a separate
 * start call, and then its deletion. The second changes one byte to force a checksum failure, then
 * throttles the host so that a download can be cancelled part-way.
 */
package se.cylaria.viska.voice.local

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.stubs.StandInHosts

/** On-device models: download (with the VAD model), checksum, progress, cancel and delete. */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val base = "kb-whisper-base-ggml-q5"
    private val small = "kb-whisper-small-ggml-q5"
    /**
     * A getter, so ModelDownloads.store(app) is called afresh on every use.
     */
    private val store get() = ModelDownloads.store(app)

    /**
     * The models-directory checks below assume that no model is installed when a test begins.
     */
    @Before
    fun fresh() = FreshProcess.start()

    @Test
    fun downloadInstallsModelWithVadAndDeleteRemovesIt() = StandInHosts().start().use { hosts ->
        ModelDownloads.start(app, base)
        awaitState(base) { it == DownloadState.Installed }
        // Only base was started, yet the VAD model ends up Installed as well.
        assertEquals(DownloadState.Installed, ModelDownloads.state(app, ModelDownloads.VAD_ID).value)
        assertTrue(ModelDownloads.installed(app, base))
        // The installed files are the bytes the host served, under the catalog's file names.
        assertArrayEquals(served(hosts, base).readBytes(), store.pathFor(base)!!.readBytes())
        assertArrayEquals(served(hosts, ModelDownloads.VAD_ID).readBytes(), store.pathFor(ModelDownloads.VAD_ID)!!.readBytes())

        // After delete, the path is gone, installed is false, and the state drops back to Idle
        // rather than staying Installed.
        ModelDownloads.delete(app, base)
        assertNull(store.pathFor(base))
        assertFalse(ModelDownloads.installed(app, base))
        assertEquals(DownloadState.Idle, ModelDownloads.state(app, base).value)
    }

    @Test
    fun corruptDownloadFailsAndCancelLeavesNothing() = StandInHosts().start().use { hosts ->
        // Same size as the catalog entry, other bytes: only the checksum can tell.
        hosts.put(store.catalog[base]!!.url, served(hosts, base).readBytes().also { it[it.size - 1]++ })
        ModelDownloads.start(app, base)
        // awaitState returns the state that met the predicate, so this cast matches what was
        // waited for.
        val failed = awaitState(base) { it is DownloadState.Failed } as DownloadState.Failed
        assertEquals("SHA-256 mismatch", failed.reason)
        assertNull(store.pathFor(base))
        // The VAD download succeeded and stays, so its file is the only one in the models
        // directory.
        assertEquals(listOf(store.catalog[ModelDownloads.VAD_ID]!!.filename), modelFiles())

        // A slow download reports its progress and is stopped part-way: nothing is left behind.
        hosts.bytesPerSecond = 100
        ModelDownloads.start(app, small)
        // bytes > 0 means at least one chunk has arrived.
        val progress = awaitState(small) { it is DownloadState.Progress && it.bytes > 0 } as DownloadState.Progress
        assertEquals(store.catalog[small]!!.sizeBytes, progress.total)
        ModelDownloads.cancel(app, small)
        // Real time, not looper time, lets the download thread act on the cancel before the
        // checks.
        Thread.sleep(300)
        assertEquals(DownloadState.Idle, ModelDownloads.state(app, small).value)
        assertNull(store.pathFor(small))
        assertEquals(listOf(store.catalog[ModelDownloads.VAD_ID]!!.filename), modelFiles())
    }

    private fun served(hosts: StandInHosts, id: String) =
        File(hosts.www, store.catalog[id]!!.url.removePrefix("https://"))

    /**
     * list returns null when the directory is missing; orEmpty and sorted make the comparison
     * independent of that case and of listing order.
     */
    private fun modelFiles(): List<String> = File(app.filesDir, "models").list().orEmpty().sorted()

    private fun awaitState(id: String, done: (DownloadState) -> Boolean): DownloadState {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Robolectric's main looper runs queued tasks only when idled, so work posted there
            // runs before the state is read.
            shadowOf(Looper.getMainLooper()).idle()
            val s = ModelDownloads.state(app, id).value
            if (done(s)) return s
            // After 15 s the test fails with the model id and the last state it saw.
            check(System.currentTimeMillis() < deadline) { "$id stayed $s" }
            Thread.sleep(20)
        }
    }
}
