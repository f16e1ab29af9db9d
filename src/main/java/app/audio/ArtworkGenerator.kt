package app.audio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.text.TextPaint

/**
 * A cover for a track without artwork: a square in a dark colour chosen from the title and artist,
 * with the title's initial, and below it, unless compact, the title and artist.
 */
object ArtworkGenerator {
    fun generate(title: String, sizePx: Int, artist: String, compact: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // floorMod keeps the hue in 0..359 even when hashCode is negative; a hash of -7 gives 353.
        val hue = Math.floorMod("$title\n$artist".hashCode(), 360).toFloat()
        canvas.drawColor(Color.HSVToColor(floatArrayOf(hue, 0.45f, 0.35f)))
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        // A blank or empty title draws "?" instead of an initial.
        val initial = title.trim().take(1).uppercase().ifEmpty { "?" }
        val centre = sizePx / 2f
        paint.textSize = sizePx * (if (compact) 0.5f else 0.36f)
        val middle = if (compact) centre else sizePx * 0.45f
        // ascent is negative, so subtracting half of ascent plus descent centres the glyph's
        // height on middle rather than sitting its baseline there.
        canvas.drawText(initial, centre, middle - (paint.ascent() + paint.descent()) / 2, paint)
        if (!compact) {
            val width = sizePx * 0.88f
            paint.textSize = sizePx * 0.075f
            val shownTitle = TextUtils.ellipsize(title, paint, width, TextUtils.TruncateAt.END)
            canvas.drawText(shownTitle.toString(), centre, sizePx * 0.78f, paint)
            // Alpha 180 makes the artist line dimmer than the title and stays set for the rest of
            // this draw.
            paint.alpha = 180
            paint.textSize = sizePx * 0.06f
            val shownArtist = TextUtils.ellipsize(artist, paint, width, TextUtils.TruncateAt.END)
            canvas.drawText(shownArtist.toString(), centre, sizePx * 0.88f, paint)
        }
        return bitmap
    }
}
