package app.textimage

import com.facebook.react.views.text.ReactFontManager

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import com.facebook.react.bridge.ReactApplicationContext

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap

abstract class TextImageGenerator {
    companion object {
        private val sTypefaceCache = HashMap<String,Typeface>()
        @JvmStatic
        @Throws(IOException::class)
        fun  createTextImage(reactFontFamily:String, text:String,  nFontSize:Int?, fontColor:Int?, reactContext: ReactApplicationContext) : String {
            var cachePath = reactContext.cacheDir.absolutePath + "/"
            var density = reactContext.resources.displayMetrics.density
            // Whole densities drop the fraction: 2.0 gives "@2x", while 2.625 gives "@2.625x".
            var resizeSuffix = "@" + (if(density == density.toInt().toFloat()) "" + density.toInt() else "" + density) + "x"
            // Converts the size to pixels, so size 16 at density 2.0 gives 32.
            var fontSize = Math.round(nFontSize!!.toFloat() * density)
            var cacheKey = "${reactFontFamily}:${text}:${fontColor}".hashCode().toString(32)
            var filePath = cachePath + "${cacheKey}_${nFontSize}${resizeSuffix}.png"
            var fileUri = "file://" + filePath;
            var file = File(filePath)
            if(file.exists()) {
                return fileUri
            }
            val paint = Paint()
            // The first call creates the shared font manager; later calls reuse it.
            var fontManager = ReactFontManager.getInstance()
            val assets: AssetManager = reactContext.assets
            // Style 0 (normal) with weight -1 (unset).
            val typeface = fontManager.getTypeface(reactFontFamily, 0, -1, assets)
            paint.setTypeface(typeface)
            paint.color = fontColor!!
            paint.textSize = fontSize.toFloat()
            paint.setAntiAlias(true)
            var textBound = android.graphics.Rect()
            paint.getTextBounds(text, 0, text.length , textBound)
            var metrics = paint.fontMetrics
            // The baseline sits above the bottom edge by the font's bottom extent, which keeps
            // descenders inside the square.
            var paddingY = fontSize - metrics.bottom.toInt()
            // Defer creating the bitmap until we need to create the file
            val image = Bitmap.createBitmap(
                fontSize,
                fontSize,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(image)
            // Only the part of the text that fits in the square, whose side is the scaled font
            // size, appears in the image.
            canvas.drawText(text, 0f, paddingY.toFloat(), paint)

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
                val imgType = Bitmap.CompressFormat.PNG
                val quality = 100
                // A false result from compress becomes an IOException, so it takes the same
                // cleanup path as a stream error.
                if (!image.compress(imgType, quality, fos)) throw IOException("PNG not written")
                fos.flush()
                fos.close()
            } catch (e: Throwable) {
                // Errors from closing are printed and dropped, so the original error is the one
                // that is rethrown.
                try {
                    if (fos != null) {
                        fos.close()
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                // A partial file would be taken for the image by every later call.
                file.delete()
                throw e
            }
            return fileUri
        }
    }
}
