/*
 * Robolectric tests of TagWriterModule. The first builds a small MP3, a small FLAC, a text file
 * and a PNG cover, and writes one tag set to all three paths in one call. It then reads the two
 * audio files back with jaudiotagger; the text file must fail on its own while the others succeed.
 * The second checks that a cancelled activity result passed to the React context reaches the
 * module's pendingGrant callback and clears it.
 */
package com.pridenex

import android.app.Activity
import android.graphics.Bitmap
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class TagWriterModuleTest {
    private val module = TagWriterModule(Rn.context())
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun writesTagsAndCoverToMp3AndFlac() {
        // MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes each.
        val mp3 = File(dir, "song.mp3").apply {
            writeBytes(ByteArray(417 * 20).also { for (i in 0 until 20) byteArrayOf(-1, -5, -112, 0).copyInto(it, i * 417) })
        }
        // STREAMINFO only: 4096-sample blocks, 44.1 kHz, 2 channels, 16 bits, one second.
        val info = ByteBuffer.allocate(34).putShort(4096).putShort(4096).put(ByteArray(6))
            .putLong((44100L shl 44) or (1L shl 41) or (15L shl 36) or 44100L).array()
        // info packs the sample rate (20 bits), channels minus one (3), bits minus one (5) and
        // total samples (36) into one long, so 44100 samples at 44.1 kHz make one second; array()
        // returns all 34 bytes, the last 16 left zero. The block header before it marks the last
        // metadata block, type 0, length 34.
        val flac = File(dir, "song.flac").apply { writeBytes("fLaC".toByteArray() + byteArrayOf(-128, 0, 0, 34) + info + ByteArray(1000)) }
        val broken = File(dir, "broken.mp3").apply { writeText("not audio") }
        val cover = File(dir, "cover.png")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2050D0.toInt()) }
        cover.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The track number is a double, as numbers come from JavaScript, and reads back as "3";
        // the artist array becomes two ARTIST values.
        val tags = JavaOnlyMap.of("title", "Song", "artist", JavaOnlyArray.of("A", "B"), "track", 3.0, "artwork", cover.path)
        // await, not ok: the call resolves with one result map per path, in order, even when a
        // file fails.
        val results = Rn.call { module.writeTags(JavaOnlyArray.of(mp3.path, flac.path, broken.path), tags, it) }.await() as ReadableArray

        assertEquals(listOf(true, true, false), (0 until 3).map { results.getMap(it)!!.getBoolean("success") })
        assertEquals(broken.path, results.getMap(2)!!.getString("uri"))
        for (file in listOf(mp3, flac)) {
            val tag = AudioFileIO.read(file).tag
            assertEquals("Song", tag.getFirst(FieldKey.TITLE))
            assertEquals(listOf("A", "B"), tag.getAll(FieldKey.ARTIST))
            assertEquals("3", tag.getFirst(FieldKey.TRACK))
            assertArrayEquals(cover.readBytes(), tag.firstArtwork.binaryData)
        }
    }

    @Test
    fun grantAnswerReachesThePendingWrite() {
        val context = Rn.context()
        val module = TagWriterModule(context)
        var granted: Boolean? = null
        module.pendingGrant = { granted = it }
        // The result goes to the context, not to the module, so it reaches pendingGrant only
        // through the module's activity-result handling; RESULT_CANCELED must arrive as false.
        context.onActivityResult(Robolectric.buildActivity(Activity::class.java).get(), 31335, Activity.RESULT_CANCELED, null)
        assertEquals(false, granted)
        // Cleared after answering, so pendingGrant no longer points at the finished write.
        assertNull(module.pendingGrant)
    }
}
