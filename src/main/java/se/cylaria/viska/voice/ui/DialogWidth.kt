package se.cylaria.viska.voice.ui

import android.app.Activity
import android.view.WindowManager

/**
 * Gives the dictation dialog window an explicit width: 94% of the screen
 * width, capped at 560 dp, with the height wrapping its content.
 */
fun Activity.useDictationDialogWidth() {
    val metrics = resources.displayMetrics
    val capPx = (560 * metrics.density).toInt()
    // Example: 1080 px wide at density 2.625 gives 1015 px, under the 1470 px cap.
    val targetPx = minOf((metrics.widthPixels * 0.94f).toInt(), capPx)
    window.setLayout(targetPx, WindowManager.LayoutParams.WRAP_CONTENT)
}
