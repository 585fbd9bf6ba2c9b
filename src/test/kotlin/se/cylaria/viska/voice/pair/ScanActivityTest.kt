/*
 * Tests ScanActivity, which reads QR codes from camera preview frames. frame builds an NV21 buffer
 * with a ZXing-encoded QR code drawn on a white luminance plane, and surfaces walks the view tree
 * to find SurfaceViews. The first test grants the camera and fires the surface callback so the
 * activity opens its Camera. It then feeds a non-pairing code and then a pairing link through the
 * shadow's preview callback, and expects PairActivity to start with the link and the scanner to
 * finish. The second test feeds a frame straight to onFrame, then denies the camera request and
 * expects no preview surface and the denied message.
 */
package se.cylaria.viska.voice.pair

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.cylaria.viska.voice.FreshProcess
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.scan.ScanActivity
import se.cylaria.viska.voice.settings.PairActivity

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() = FreshProcess.start()

    /** An NV21 frame of [w] x [h] with [text] as a QR code in its middle. */
    private fun frame(text: String, w: Int, h: Int): ByteArray {
        // The code is rendered into a 300x300 matrix, quiet zone included, so frames must be at
        // least 300 pixels in each dimension.
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // NV21 is a full-size Y plane followed by an interleaved VU plane of half that size:
        // 640x480 gives 307200 + 153600 bytes. Y 0xFF is white and chroma 0x80 is neutral.
        val yuv = ByteArray(w * h * 3 / 2) { if (it < w * h) 0xFF.toByte() else 0x80.toByte() }
        val left = (w - qr.width) / 2
        val top = (h - qr.height) / 2
        // Only the Y plane is written. Dark modules become luma 0, offset to the centre; for
        // 640x480, left is 170 and top is 90.
        for (y in 0 until qr.height) for (x in 0 until qr.width) {
            if (qr[x, y]) yuv[(top + y) * w + left + x] = 0
        }
        return yuv
    }

    /**
     * Collects every SurfaceView by recursing through each ViewGroup's children.
     */
    private fun View.surfaces(): List<SurfaceView> = when (this) {
        is SurfaceView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).surfaces() }
        else -> emptyList()
    }

    @Test
    fun scannedPairingCodeOpensPairActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(ScanActivity::class.java).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                // Android creates the preview surface; its callback starts the camera.
                val view = activity.window.decorView.surfaces().single()
                // Robolectric does not create surfaces itself, so each registered callback is told
                // the surface exists, which is what starts the camera.
                shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(view.holder) }
                // Reflection reads the activity's private camera field to reach the shadow camera.
                val camera = ScanActivity::class.java.getDeclaredField("camera")
                    .apply { isAccessible = true }.get(activity) as Camera
                assertTrue(shadowOf(camera).isPreviewing)
                // Frames are built at the camera's preview size, so the activity decodes a buffer
                // of the dimensions it expects.
                val size = camera.parameters.previewSize

                shadowOf(camera).invokePreviewCallback(frame("https://example.com", size.width, size.height))
                // A plain URL decodes as a QR code but is not a pairing link, so nothing is
                // started.
                assertNull(shadowOf(activity).nextStartedActivity)

                val link = "viska-voice://pair?v=1&url=https://vr.example.com&token=abc"
                shadowOf(camera).invokePreviewCallback(frame(link, size.width, size.height))
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(PairActivity::class.java.name, intent.component?.className)
                assertEquals(link, intent.dataString)
                // The scanner finishes once it has handed the link to PairActivity.
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test
    fun otherCodeAndDeniedCameraAreShown() {
        ActivityScenario.launch(ScanActivity::class.java).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.scanner_hint)).assertExists()
            // No camera permission was granted here, so onFrame is called directly with the
            // frame's dimensions.
            scenario.onActivity { it.onFrame(frame("just some text", 640, 480), 640, 480) }
            compose.onNodeWithText(app.getString(R.string.scanner_not_pairing)).assertExists()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
                )
                // After the denial no preview surface remains in the window.
                assertTrue(activity.window.decorView.surfaces().isEmpty())
            }
            compose.onNodeWithText(app.getString(R.string.scanner_denied)).assertExists()
        }
    }
}
