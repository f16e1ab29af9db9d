/*
 * Checks that the artwork colour module reports the dominant colour of a real PNG file, and
 * resolves null when the file is absent.
 */
package com.pridenex

import android.graphics.Bitmap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArtworkColorModuleTest {
    private val module = ArtworkColorModule(Rn.context())

    @Test
    fun dominantColourOfTwoColourArtwork() {
        // Three quarters blue, one quarter yellow; channels that are multiples of 8 survive
        // Palette's 5-bit quantisation unchanged.
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFF2050D0.toInt())
        // Overwrites rows 48 to 63 (64 × 16 pixels, stride 64) with yellow, leaving 48 of the 64
        // rows blue.
        bitmap.setPixels(IntArray(64 * 16) { 0xFFF8C800.toInt() }, 0, 64, 0, 48, 64, 16)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "cover.png")
        // The bitmap is written as a lossless PNG so the module reads back exactly these pixel
        // values.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val colours = Rn.call { module.extract(file.path, it) }.await() as ReadableMap
        // The dominant colour comes back as an upper-case hex string of the blue fill, 0x20, 0x50,
        // 0xD0.
        assertEquals("#2050D0", colours.getString("dominant"))
        // Artwork that is not there resolves null.
        assertNull(Rn.call { module.extract(file.path + ".missing", it) }.await())
    }
}
