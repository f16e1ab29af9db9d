/*
 * Checks that MediaStoreModule.getAudioFiles returns one map per row of the audio collection, in
 * insertion order, with each row's content URI, title, artist, MIME type and duration.
 */
package com.pridenex

import android.content.ContentValues
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore.Audio.Media
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaStoreModuleTest {
    @Test
    fun resolvesTheRowsOfTheAudioCollection() {
        val context = Rn.context()
        // Registers a mounted primary volume at /storage/emulated/0 before any rows go into
        // "external_primary".
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", File("/storage/emulated/0"), "Internal", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).build())
        val tracks = listOf("Song" to 180_000L, "Other" to 90_000L)
        // insert returns each row's content URI, and the module must return the same strings in
        // the same order.
        val inserted = tracks.map { (title, ms) ->
            context.contentResolver.insert(Media.getContentUri("external_primary"), ContentValues().apply {
                put(Media.DISPLAY_NAME, "$title.mp3"); put(Media.TITLE, title); put(Media.ARTIST, "Artist")
                put(Media.DURATION, ms); put(Media.MIME_TYPE, "audio/mpeg")
            }).toString()
        }
        val rows = Rn.call { MediaStoreModule(context).getAudioFiles(it) }.ok() as ReadableArray
        val maps = (0 until rows.size()).map { rows.getMap(it)!! }
        assertEquals(inserted, maps.map { it.getString("uri") })
        // Duration comes back as a double and is cut to a long, so 180000 ms and 90000 ms must
        // survive unchanged.
        assertEquals(tracks, maps.map { it.getString("title") to it.getDouble("duration").toLong() })
        assertEquals(listOf("Artist", "Artist"), maps.map { it.getString("artist") })
        assertEquals(listOf("audio/mpeg", "audio/mpeg"), maps.map { it.getString("mimeType") })
    }
}
