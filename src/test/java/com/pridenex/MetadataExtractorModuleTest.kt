/*
 * Builds MP3, FLAC, MP4, WAV, DSF and APE files byte by byte in the cache directory and checks
 * what MetadataExtractorModule's getLyrics and getTags resolve for them. The helpers nest into one
 * another: frame wraps a body in an ID3 frame header, id3 wraps frames in a tag header with a
 * synchsafe size, and atom prefixes an MP4 box with its big-endian length. file writes the bytes
 * and returns the path. lyrics and tags call the module through Rn.call and wait on its promise;
 * tags turns the returned map into a HashMap so it can be compared.
 */
package com.pridenex

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MetadataExtractorModuleTest {
    private val module = MetadataExtractorModule(Rn.context())
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /**
     * Each text has six lines. The WAV test below shows that a single short lyric resolves to
     * null.
     */
    private val lrc = (1..6).joinToString("\n") { "[00:0$it.00]Timed line number $it of this song" }
    private val plain = (1..6).joinToString("\n") { "Plain line number $it of this song" }

    private fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        for (p in parts) write(if (p is String) p.toByteArray(Charsets.ISO_8859_1) else p as ByteArray)
    }.toByteArray()
    private fun be(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    private fun le(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    /**
     * Each byte carries seven bits, high byte first, so every top bit stays clear: 300 becomes 0,
     * 0, 2, 44.
     */
    private fun synchsafe(v: Int) = byteArrayOf((v shr 21 and 0x7F).toByte(), (v shr 14 and 0x7F).toByte(), (v shr 7 and 0x7F).toByte(), (v and 0x7F).toByte())
    /**
     * ID3v2.4 frame sizes are synchsafe and v2.3 sizes are plain big-endian. The two zero bytes
     * are the frame flags.
     */
    private fun frame(major: Int, id: String, body: ByteArray) =
        bytes(id, if (major == 4) synchsafe(body.size) else be(body.size), ByteArray(2), body)
    private fun id3(major: Int, vararg frames: ByteArray): ByteArray {
        val body = bytes(*frames)
        // The header is major version, revision 0, a zero flags byte, then the synchsafe body
        // size, which leaves out the 10 header bytes.
        return bytes("ID3", byteArrayOf(major.toByte(), 0, 0), synchsafe(body.size), body)
    }
    /**
     * The box length counts its own 8-byte header: atom("data", be(1), be(0), "abc") is 8 + 11 =
     * 19 bytes.
     */
    private fun atom(type: String, vararg content: Any) = bytes(*content).let { bytes(be(it.size + 8), type, it) }
    private fun file(name: String, data: ByteArray) = File(dir, name).apply { writeBytes(data) }.path

    private fun lyrics(path: String) = Rn.call { module.getLyrics(path, it) }.await()
    private fun tags(path: String) = (Rn.call { module.getTags(path, it) }.await() as ReadableMap).toHashMap()

    @Test
    fun readsLyricsAndTagsFromMp3FlacAndMp4() {
        // ID3v2.3: the timed lyrics come first in UTF-8, plain ones last in UTF-16 with a BOM.
        val mp3 = file("song.mp3", id3(3,
            frame(3, "USLT", bytes(byteArrayOf(3), "eng", byteArrayOf(0), lrc.toByteArray())),
            frame(3, "USLT", bytes(byteArrayOf(1), "eng", byteArrayOf(0, 0), plain.toByteArray(Charsets.UTF_16))),
            frame(3, "TIT2", bytes(byteArrayOf(0), "Mp3 title")),
            // Two UTF-16 values, each with its byte order mark.
            frame(3, "TPE1", bytes(byteArrayOf(1), "Ä".toByteArray(Charsets.UTF_16), byteArrayOf(0, 0), "日本".toByteArray(Charsets.UTF_16))),
            frame(3, "TXXX", bytes(byteArrayOf(0), "REPLAYGAIN_TRACK_GAIN", byteArrayOf(0), "-6.50 dB")),
        ) + ByteArray(256))
        // Of the two USLT frames, the timed UTF-8 one is returned.
        assertEquals(lrc, lyrics(mp3))
        // The two TPE1 values come back joined by "; ", and the TXXX description becomes the key.
        assertEquals(mapOf("TIT2" to "Mp3 title", "TPE1" to "Ä; 日本", "REPLAYGAIN_TRACK_GAIN" to "-6.50 dB"), tags(mp3))

        val comments = listOf("title=Flac title", "LYRICS=$plain").map { it.toByteArray() }
        // Vendor length and string, then the comment count, then each comment prefixed with its
        // little-endian length.
        val vorbis = bytes(le(6), "vendor", le(comments.size), *comments.flatMap { listOf(le(it.size), it) }.toTypedArray())
        // After the 34-byte STREAMINFO block, 0x84 flags the last block (top bit) with type 4, a
        // Vorbis comment. copyOfRange(1, 4) takes the low three bytes of the int as its 24-bit
        // length.
        val flac = file("song.flac", bytes("fLaC", byteArrayOf(0, 0, 0, 34), ByteArray(34),
            byteArrayOf(0x84.toByte()), be(vorbis.size).copyOfRange(1, 4), vorbis))
        assertEquals(plain, lyrics(flac))
        // Vorbis keys come back upper-cased, so "title" is reported as "TITLE".
        assertEquals(mapOf("TITLE" to "Flac title", "LYRICS" to plain), tags(flac))

        // The freeform "----" atom names its key in "name". Each data atom holds a type of 1
        // (UTF-8) and a zero locale before the text.
        val ilst = atom("ilst",
            atom("\u00A9lyr", atom("data", be(1), be(0), plain)),
            atom("----", atom("mean", be(0), "com.apple.iTunes"), atom("name", be(0), "replaygain_track_gain"),
                atom("data", be(1), be(0), "-3.20 dB")))
        // meta is a full box, so a 4-byte version and flags field comes before hdlr.
        val mp4 = file("song.m4a", bytes(atom("ftyp", "M4A ", be(0)),
            atom("moov", atom("udta", atom("meta", be(0), atom("hdlr", ByteArray(25)), ilst)))))
        assertEquals(plain, lyrics(mp4))
        // Only the freeform key appears among the tags; the ©lyr text is returned as lyrics.
        assertEquals(mapOf("replaygain_track_gain" to "-3.20 dB"), tags(mp4))
    }

    @Test
    fun fileWithoutLyricsResolvesNull() {
        // A WAV whose ID3v2.4 chunk holds only a short lyric, which does not count as lyrics.
        val tag = id3(4, frame(4, "USLT", bytes(byteArrayOf(0), "eng", byteArrayOf(0), "Just one line")),
            frame(4, "TPE1", bytes(byteArrayOf(3), "Wav artist")))
        // The RIFF size counts "WAVE", the 8-byte data chunk header with its 4 bytes, and the
        // 8-byte id3 chunk header with the tag.
        val wav = file("song.wav", bytes("RIFF", le(4 + 8 + 4 + 8 + tag.size), "WAVE", "data", le(4), ByteArray(4), "id3 ", le(tag.size), tag))
        assertNull(lyrics(wav))
        assertEquals(mapOf("TPE1" to "Wav artist"), tags(wav))
        // A DSF header points at its ID3v2 tag, here right after the 28 header bytes.
        val dsf = file("song.dsf", bytes("DSD ", le(28), le(0), le(28 + tag.size), le(0), le(28), le(0), tag))
        assertEquals(mapOf("TPE1" to "Wav artist"), tags(dsf))
    }

    @Test
    fun damagedLengthsKeepTheValuesBeforeThem() {
        // A Vorbis comment and an APE item whose lengths run past the end of the file.
        val title = "title=Flac title".toByteArray()
        // The count says 3 comments. The second one's length, Int.MAX_VALUE - 8, runs past the
        // file, so it and the third are dropped and only the first remains.
        val vorbis = bytes(le(6), "vendor", le(3), le(title.size), title, le(Int.MAX_VALUE - 8), "x=y", le(1), "z")
        val flac = file("damaged.flac", bytes("fLaC", byteArrayOf(0, 0, 0, 34), ByteArray(34),
            byteArrayOf(0x84.toByte()), be(vorbis.size).copyOfRange(1, 4), vorbis))
        assertEquals(mapOf("TITLE" to "Flac title"), tags(flac))
        // Each APE item is a little-endian value size, flags, a NUL-terminated key, then the
        // value. The second item's size overruns the file.
        val items = bytes(le(9), le(0), "Title", byteArrayOf(0), "Ape title", le(Int.MAX_VALUE - 8), le(0), "Lyrics", byteArrayOf(0), "x")
        // The 32-byte footer holds version 2000, a tag size covering the items and footer, an item
        // count of 2, then 12 bytes of flags and reserved space. Sixteen filler bytes come before
        // the items.
        val ape = file("damaged.ape", bytes(ByteArray(16), items, "APETAGEX", le(2000), le(items.size + 32), le(2), ByteArray(12)))
        assertEquals(mapOf("Title" to "Ape title"), tags(ape))
    }
}
