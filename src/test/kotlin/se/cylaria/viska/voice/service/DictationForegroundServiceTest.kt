/*
 * Checks the Quick Settings tile and the actions on the foreground service's notification, using
 * DictationServerStandIn and a microphone that plays a speech recording. Robolectric records a
 * started service rather than running it, so runStartedService takes the recorded intent and
 * builds DictationForegroundService from it. press() does the same for a notification action by
 * reading its PendingIntent's saved intent. tapToStart chains a tile click, the service run and a
 * wait for a new server session with a second of audio. The tests cover copying to the clipboard,
 * a refused start, cancel, stop and retry.
 */
package se.cylaria.viska.voice.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.waitFor
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.stubs.DictationServerStandIn
import se.cylaria.viska.voice.stubs.StandInHosts
import se.cylaria.viska.voice.stubs.StandInMicrophone
import se.cylaria.viska.voice.tile.QuickDictateTileService

/** The Quick Settings tile (J8) and the foreground service's notification actions (J7). */
@RunWith(RobolectricTestRunner::class)
class DictationForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so ViskaPrefs is first created in setUp after FreshProcess.start.
     */
    private val prefs by lazy { ViskaPrefs(app) }
    private lateinit var server: DictationServerStandIn

    @Before
    fun setUp() {
        FreshProcess.start()
        server = DictationServerStandIn().start()
        prefs.addServer(ServerConfig("stand-in", server.url, server.token))
        prefs.engineMode = "server"
        // Both permissions are granted up front; the refused-start test denies RECORD_AUDIO again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        StandInMicrophone.play(StandInMicrophone.wav())
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns null when nothing was copied; the tests use that to wait for a clip and to check
     * that a cancel copied nothing.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * The expected clipboard text for a language: the server's transcript for the audio length it
     * last received, passed through StandInHosts.proofread.
     */
    private fun transcript(lang: String) = StandInHosts.proofread("heard ${server.lastAudioMs} ms of audio in $lang")

    /** Runs the foreground service the way Android does for the start the app recorded. */
    private fun runStartedService(): ServiceController<DictationForegroundService> =
        Robolectric.buildService(DictationForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

    /** A tile tap starts the foreground service, which records. */
    private fun tapToStart(tile: QuickDictateTileService): ServiceController<DictationForegroundService> {
        // Sessions are counted before the tap, so the wait needs a new session, not an earlier
        // one.
        val before = server.sessions
        tile.onClick()
        val service = runStartedService()
        val session = DictationRuntime.get(app).controller.session
        // A second of audio confirms recording is under way before the test acts on it.
        waitFor("a second of recording") { server.sessions > before && session.audioMs.value >= 1000 }
        return service
    }

    /** Sends the action labelled [label] of the ongoing card to the service, as its PendingIntent does. */
    private fun press(service: ServiceController<DictationForegroundService>, label: Int, startId: Int) {
        // Uses the service's last foreground notification when the notification manager holds no
        // card under ID_ONGOING.
        val card = notification(DictationNotifications.ID_ONGOING) ?: shadowOf(service.get()).lastForegroundNotification
        // Takes the first action whose title equals the label string; it throws if the card has
        // none.
        val action = card.actions.first { it.title == app.getString(label) }
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, startId)
    }

    @Test
    fun tileTapsDictateToTheClipboard() {
        // "en" is remembered here, so the expected transcript is in en; the tests that leave it
        // unset expect sv.
        prefs.rememberLanguage("en")
        prefs.silenceSeconds = 0
        val tile = Robolectric.buildService(QuickDictateTileService::class.java).create().get()
        tile.onStartListening()
        val service = tapToStart(tile)
        // While recording, the tile shows STATE_ACTIVE; the second onClick stops it.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        waitFor("the clipboard") { clip() != null }
        assertEquals(transcript("en"), clip())
        // The result notification under ID_RESULT carries the copied notice as its text.
        assertEquals(app.getString(R.string.copied_notice), notification(DictationNotifications.ID_RESULT)!!.extras.getString(Notification.EXTRA_TEXT))
        waitFor("the tile to go idle") { tile.qsTile.state == Tile.STATE_INACTIVE }
        // The service stopped itself after the clip was delivered.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun tileShowsInactiveAfterARefusedStart() {
        // With the microphone denied, the started service stops itself and the tile returns to
        // inactive.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val tile = Robolectric.buildService(QuickDictateTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        val service = runStartedService()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        waitFor("the tile to go idle") { tile.qsTile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun notificationCancelAndStop() {
        prefs.silenceSeconds = 0
        val tile = Robolectric.buildService(QuickDictateTileService::class.java).create().get()
        val cancelled = tapToStart(tile)
        // Start id 2 follows the service's first command.
        press(cancelled, R.string.cancel, 2)
        waitFor("the service to stop") { shadowOf(cancelled.get()).isStoppedBySelf }
        // The cancel reaches the server exactly once, and nothing is copied.
        waitFor("the cancel at the server") { server.cancels == 1 }
        assertNull(clip())

        // The same tile starts a second recording; tapToStart counts sessions from after the
        // cancel.
        val stopped = tapToStart(tile)
        press(stopped, R.string.stop, 2)
        waitFor("the clipboard") { clip() != null }
        // No language was remembered in this test, and the transcript is in sv.
        assertEquals(transcript("sv"), clip())
        waitFor("the service to stop") { shadowOf(stopped.get()).isStoppedBySelf }
    }

    @Test
    fun notificationRetrySendsTheAudioAgain() {
        // Only the next session fails with model_not_installed, which puts a try-again action on
        // the ongoing card.
        server.failNext("model_not_installed")
        val tile = Robolectric.buildService(QuickDictateTileService::class.java).create().get()
        val service = tapToStart(tile)
        val retry = app.getString(R.string.try_again)
        waitFor("the error card") { notification(DictationNotifications.ID_ONGOING)?.actions?.any { it.title == retry } == true }
        // The bytes of the failed attempt; comparing them after the retry shows the same audio was
        // sent again.
        val sent = server.lastBytes
        press(service, R.string.try_again, 2)
        waitFor("the clipboard") { clip() != null }
        // Two sessions: the failed one and the retry.
        assertEquals(2, server.sessions)
        assertEquals(sent, server.lastBytes)
        assertEquals(transcript("sv"), clip())
    }
}
