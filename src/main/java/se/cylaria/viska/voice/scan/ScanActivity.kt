package se.cylaria.viska.voice.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.net.PairingLink
import se.cylaria.viska.voice.settings.PairActivity
import se.cylaria.viska.voice.ui.ViskaTheme

/**
 * Scans a pairing QR code with the camera and opens [PairActivity] with the link it holds.
 *
 * The camera's preview frames go to [onFrame]; the line under the preview reads the hint, or why
 * scanning cannot go on (camera denied, camera did not start, a code that is not a pairing link).
 */
@Suppress("DEPRECATION") // android.hardware.Camera: its preview frames are all a scan needs.
class ScanActivity : ComponentActivity(), SurfaceHolder.Callback {
    private var camera: Camera? = null
    private var granted by mutableStateOf(false)
    private var torch by mutableStateOf(false)
    private var message by mutableIntStateOf(R.string.scanner_hint)

    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        if (!it) message = R.string.scanner_denied
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        granted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted) permission.launch(Manifest.permission.CAMERA)
        setContent {
            ViskaTheme {
                Box(Modifier.fillMaxSize()) {
                    // The preview surface exists only once the camera is allowed; its callbacks
                    // open and release the camera.
                    if (granted) {
                        AndroidView({ SurfaceView(it).apply { holder.addCallback(this@ScanActivity) } }, Modifier.fillMaxSize())
                    }
                    Column(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(stringResource(message))
                        if (granted) {
                            OutlinedButton(onClick = { switchTorch(!torch) }) {
                                Text(stringResource(if (torch) R.string.flashlight_on else R.string.flashlight))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val cam = Camera.open() ?: error("no back-facing camera")
            camera = cam
            // Frames are in the camera's default NV21 format, whose first width * height bytes
            // are the luminance plane the decoder reads.
            val size = cam.parameters.previewSize
            cam.setDisplayOrientation(90)
            cam.setPreviewDisplay(holder)
            cam.setPreviewCallback { data, _ -> onFrame(data, size.width, size.height) }
            cam.startPreview()
        } catch (e: Exception) {
            surfaceDestroyed(holder)
            message = R.string.camera_start_failed
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        torch = false
    }

    /** Turns the camera's torch on or off; a camera without one leaves it off. */
    private fun switchTorch(on: Boolean) {
        val cam = camera ?: return
        torch = runCatching {
            cam.parameters = cam.parameters.apply {
                flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
        }.isSuccess && on
    }

    /**
     * Decodes one preview frame ([yuv] starts with its [width] x [height] luminance plane). A
     * pairing link opens [PairActivity] and closes the scanner; any other code says so and
     * scanning goes on; a frame without a readable code is skipped.
     */
    fun onFrame(yuv: ByteArray, width: Int, height: Int) {
        // Frames already queued when the scanner closes are dropped.
        if (isFinishing) return
        val source = PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        if (PairingLink.parse(text) == null) {
            message = R.string.scanner_not_pairing
            return
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text.trim()), this, PairActivity::class.java))
        finish()
    }
}
