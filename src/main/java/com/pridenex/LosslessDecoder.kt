package com.pridenex

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import app.audio.NativeLosslessDecoder
import app.audio.ReplayGainHelper

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * JNI bridge to the bundled libtunewellwma.so native decoder, used for
 * APE and WavPack files. The library is loaded once when this object is initialised.
 */
object LosslessDecoder {

    private const val TAG = "LosslessDecoder"

    /**
     * Stays false if loadLibrary throws, and open then returns null without calling native
     * methods.
     */
    private var loaded = false

    init {
        try {
            System.loadLibrary("tunewellwma")
            loaded = true
        } catch (e: Throwable) {
            Log.w(TAG, "libtunewellwma unavailable: ${e.message}")
        }
    }

    @JvmStatic private external fun nativeOpen(fd: Int, demuxerHint: String?, getPixelData: Boolean): Long
    @JvmStatic external fun nativeRead(handle: Long, buffer: ByteArray, length: Int): Int
    @JvmStatic external fun nativeReadFloat(handle: Long, buffer: FloatArray): Int
    @JvmStatic external fun nativePosition(handle: Long): Long
    @JvmStatic external fun nativeSeek(handle: Long, posMs: Long): Long
    @JvmStatic external fun nativeInfo(handle: Long, out: LongArray)
    /**
     * Embedded cover art bytes of the opened file.
     */
    @JvmStatic external fun nativeCover(handle: Long): ByteArray?
    @JvmStatic external fun nativeTags(handle: Long): Array<String>?

    @JvmStatic external fun nativeRelease(handle: Long)

    fun demuxerFor(filename: String?): String? {
        // Without a dot, substringAfterLast returns the whole name, so a bare "ape" still matches.
        // For example, "Track.WV" gives "wv".
        val ext = filename?.lowercase()?.substringAfterLast('.') ?: return null
        return when (ext) {
            "ape", "apl", "mac" -> "ape"
            "wv", "wavpack" -> "wv"
            else -> null
        }
    }

    val available: Boolean
        get() = loaded

    /**
     * Open [uri] in the native decoder, using the extension of [fileName] as the
     * demuxer hint. Returns null when the library is unavailable or the file
     * cannot be opened.
     */
    fun open(context: Context, uri: String, fileName: String?, getPixelData: Boolean): NativeLosslessDecoder? {
        if (!loaded) return null
        val pfd = openFd(context, uri) ?: return null
        try {
            val handle = nativeOpen(pfd.fd, demuxerFor(fileName), getPixelData)
            return if (handle != 0L) NativeLosslessDecoder(handle) else null
        } finally {
            // The descriptor is closed on every path once nativeOpen returns, including a zero
            // handle or a throw.
            try { pfd.close() } catch (_: Exception) {}
        }
    }

    /**
     * Detect the container by its magic bytes and return the demuxer name
     * ('ape', 'wv', or null). A leading ID3v2 tag is skipped first.
     *
     * '.ape' = "MAC ", '.wv' = "wvpk".
     *
     * Returns null for any other magic or if the file is unreadable.
     */
    fun sniff(context: Context, uri: String): String? {
        return try {
            val pfd = openFd(context, uri) ?: return null
            ParcelFileDescriptor.AutoCloseInputStream(pfd).use { stream ->
                val head = ByteArray(10)
                // Ten bytes cover a full ID3v2 header. Fewer than four cannot hold a magic.
                if (readUpTo(stream, head, 10) < 4) return null
                var magic = String(head, 0, 4)
                // ID3v2 tag: skip it (syncsafe size plus optional 10-byte footer)
                // and read the magic that follows.
                if (magic.startsWith("ID3")) {
                    // Syncsafe integer: each byte contributes only its low 7 bits, e.g. bytes 00
                    // 00 02 01 give 2*128 + 1 = 257. The size excludes the 10-byte header already
                    // read into head.
                    val size = ((head[6].toInt() and 0x7F) shl 21) or
                               ((head[7].toInt() and 0x7F) shl 14) or
                               ((head[8].toInt() and 0x7F) shl 7) or
                               (head[9].toInt() and 0x7F)
                    // Flag bit 0x10 in the flags byte marks a footer, which the size does not
                    // include.
                    val footer = if ((head[5].toInt() and 0x10) != 0) 10 else 0
                    var toSkip = size.toLong() + footer
                    while (toSkip > 0) {
                        val skipped = stream.skip(toSkip)
                        // A skip that makes no progress is treated as a truncated tag, so the file
                        // is reported as unrecognised.
                        if (skipped <= 0) return null
                        toSkip -= skipped
                    }
                    if (readUpTo(stream, head, 4) < 4) return null
                    magic = String(head, 0, 4)
                }
                when (magic) {
                    "MAC " -> "ape"
                    "wvpk" -> "wv"
                    else -> null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun readUpTo(stream: InputStream, buf: ByteArray, want: Int): Int {
        var got = 0
        while (got < want) {
            val n = stream.read(buf, got, want - got)
            // Stops at end of stream (-1) or on a zero-byte read, and the caller checks the
            // returned count.
            if (n <= 0) break
            got += n
        }
        return got
    }

    private fun openFd(context: Context, uri: String): ParcelFileDescriptor? {
        return try {
            when {
                uri.startsWith("content://") ->
                    context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
                uri.startsWith("file://") ->
                    ParcelFileDescriptor.open(File(ReplayGainHelper.filePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
                else ->
                    ParcelFileDescriptor.open(File(uri), ParcelFileDescriptor.MODE_READ_ONLY)
            }
        } catch (e: Exception) {
            Log.w(TAG, "cannot open $uri: ${e.message}")
            null
        }
    }

}
