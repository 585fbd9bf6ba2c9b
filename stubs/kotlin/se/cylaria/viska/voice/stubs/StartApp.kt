// Stands in for the phone's launcher and its user: the README's start command. Under Robolectric, with
// the stand-in servers on this machine, it opens the launcher activity on a fresh install (the setup
// wizard), the settings screen once a server is paired, and the keyboard on a notes app's text field,
// where it dictates stubs/audio/dictation.wav. It prints what each screen shows and writes a PNG of each
// under target/screens/. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package se.cylaria.viska.voice.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.cylaria.viska.voice.ime.VoiceImeService
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.service.DictationForegroundService
import se.cylaria.viska.voice.session.DictationRuntime
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.settings.SettingsActivity
import se.cylaria.viska.voice.settings.ViskaPrefs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        StandInKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        DictationServerStandIn().start().use { server ->
            StandInHosts().start().use {
                // A fresh install: the launcher activity opens the setup wizard.
                ActivityScenario.launch(SettingsActivity::class.java).use { launcher ->
                    launcher.onActivity { activity ->
                        val wizard = shadowOf(activity).nextStartedActivity
                        ActivityScenario.launch<Activity>(wizard).use { it.onActivity { w -> show("wizard", w) } }
                    }
                }
                // Paired with the stand-in server and set up: the launcher activity shows the settings.
                ViskaPrefs(app).apply {
                    saveServers(listOf(ServerConfig("Home", server.url, server.token)))
                    engineMode = "server"
                    showTimings = true
                    onboardingDone = true
                }
                ActivityScenario.launch(SettingsActivity::class.java).use { s -> s.onActivity { show("settings", it) } }
                dictate()
            }
        }
    }

    /** The keyboard on a notes app's field: the recording is dictated into it. */
    private fun dictate() {
        StandInMicrophone.play(StandInMicrophone.wav())
        val ime = Robolectric.buildService(VoiceImeService::class.java).create().get()
        val field = StandInField.attach(ime, "com.example.notes", "Shopping list:")
        // The keyboard's first host asks for the foreground service; Android starts it.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(DictationForegroundService::class.java, intent).create().startCommand(0, 1)
        // The panel shows the recording once its timer has run a second.
        val session = DictationRuntime.get(app).controller.session
        until { session.state.value == SessionState.Recording && session.audioMs.value >= 1000 }
        show("keyboard", ime.window?.window?.decorView)
        until { field.text != "Shopping list:" }
        println("== field of com.example.notes ==")
        println(field.text)
    }

    private fun show(name: String, activity: Activity) = show(name, activity.window.decorView)

    /** Prints the text the screen shows and writes its picture to target/screens/[name].png. */
    private fun show(name: String, root: View?) {
        idle()
        println("== $name ==")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { root == null || (it.root as? ViewRootForTest)?.view?.rootView === root.rootView }
            .forEach { node -> texts(node).forEach(::println) }
        if (root == null || root.width == 0 || root.height == 0) return
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(screens, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)

    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(50)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
