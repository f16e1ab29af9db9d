package app.audio

import android.graphics.BitmapFactory
import java.io.File
import org.jaudiotagger.tag.images.AndroidArtwork
import org.jaudiotagger.tag.reference.PictureTypes

/**
 * Artwork read from a file, sized with Android's bitmap decoder.
 */
class FileArtwork(imageFile: File) : AndroidArtwork() {
    init {
        setFromFile(imageFile)
        // Tags this artwork with the library's default picture type.
        pictureType = PictureTypes.DEFAULT_ID.toInt()
    }

    override fun setImageFromData(): Boolean {
        val bytes = binaryData ?: return false
        // Decode only the bounds; the bitmap itself isn't needed.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Data that can't be decoded gives non-positive bounds, so this returns false and leaves
        // width and height unchanged.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        width = bounds.outWidth
        height = bounds.outHeight
        return true
    }
}
