/*
 * Checks the folder browser module from the JavaScript side in three areas: naming and listing the
 * subfolders of document trees and persisting read access to them, collecting audio files from a
 * mix of tree URIs and plain folder paths, and walking the device's external storage, which is
 * expected to happen only while the all-files-access app op is allowed. Each test builds its files
 * first, calls one module method with a callback and reads the answer back as plain maps and
 * arrays.
 */
package com.pridenex

import android.app.AppOpsManager
import android.os.Environment
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderBrowserModuleTest {
    private val docs = Documents()
    private val context = Rn.context()
    private val module = FolderBrowserModule(context)
    /**
     * The extension filter for the walks; files with other extensions, such as notes.txt and
     * e.ogg, are expected to be left out.
     */
    private val audio = JavaOnlyArray.of(".mp3", ".FLAC")

    /**
     * Turns the module's JavaOnlyArray of JavaOnlyMaps into plain HashMaps; any other shape of
     * answer fails with a ClassCastException.
     */
    private fun maps(array: Any?) = (array as JavaOnlyArray).toArrayList().map { (it as JavaOnlyMap).toHashMap() }
    /**
     * Sorted so the assertions do not depend on the order in which the module visits folders.
     */
    private fun names(files: Any?) = maps(files).map { it["name"] as String }.sorted()

    @Test
    fun namesListsAndPersistsDocumentTrees() {
        docs.file("Music/Rock/a.mp3")
        docs.file("Music/Jazz/b.flac")
        docs.file("Music/notes.txt")
        val music = docs.tree("primary:Music")
        // The folder name is the last segment of the tree's document id, so "primary:Music/Rock"
        // gives "Rock".
        assertEquals("Rock", Rn.call { module.getFolderName(docs.tree("primary:Music/Rock").toString(), it) }.ok())

        val subfolders = maps(Rn.call { module.listSubfolders(music.toString(), it) }.ok())
        // Two, not three: notes.txt is a file and so is not a subfolder.
        assertEquals(2, subfolders.size)
        val rock = subfolders.single { it["name"] == "Rock" }
        // The document id keeps the "primary:" volume prefix.
        assertEquals("primary:Music/Rock", rock["documentId"])
        // The path maps the primary volume to /storage/emulated/0 and appends the part of the id
        // after the colon.
        assertEquals("/storage/emulated/0/Music/Rock", rock["path"])
        assertEquals(docs.tree("primary:Music/Rock").toString(), rock["uri"])

        assertEquals(true, Rn.call { module.persistFolderAccess(music.toString(), it) }.ok())
        val granted = context.contentResolver.persistedUriPermissions
        // The grant must be for the tree URI itself and must include read access.
        assertTrue(granted.any { it.uri == music && it.isReadPermission })
    }

    @Test
    fun walksTreesAndPlainFolders() {
        docs.file("Music/Rock/a.mp3")
        docs.file("Music/Jazz/b.FLAC")
        docs.file("Music/notes.txt")
        // A plain folder in the app's files directory, so one roots array holds both a tree URI
        // and an absolute path.
        val plain = File(RuntimeEnvironment.getApplication().filesDir, "plain").apply { mkdirs() }
        File(plain, "Live").mkdirs()
        File(plain, "Live/c.mp3").writeText("x")
        val roots = JavaOnlyArray.of(docs.tree("primary:Music").toString(), plain.absolutePath)

        val result = Rn.call { module.walkAudioFiles(roots, audio, it) }.ok() as JavaOnlyMap
        // Files from both roots are merged into one list; notes.txt is filtered out by extension.
        assertEquals(listOf("a.mp3", "b.FLAC", "c.mp3"), names(result.getArray("files")))
        val rootInfo = maps(result.getArray("roots"))
        assertEquals("/storage/emulated/0/Music", rootInfo[0]["path"])
        // Both roots report readable, one flag per root in the order given.
        assertEquals(listOf(true, true), rootInfo.map { it["readable"] })

        val missing = Rn.call { module.walkAudioFiles(JavaOnlyArray.of("/no/such/folder"), audio, it) }.ok() as JavaOnlyMap
        // A root that does not exist still resolves the call, and is reported as not readable.
        assertEquals(false, (missing.getArray("roots")!!.getMap(0))!!.getBoolean("readable"))
    }

    @Test
    fun walksTheDeviceOnlyWithAllFilesAccess() {
        ShadowEnvironment.addExternalDir("volume")
        val root = Environment.getExternalStorageDirectory()
        // Of these six files only Music/a.mp3 is expected back: Skip holds .nomedia, Android and
        // .hidden are excluded, and .ogg is not in the filter.
        for (path in listOf("Music/a.mp3", "Music/Skip/.nomedia", "Music/Skip/b.mp3", "Android/c.mp3", ".hidden/d.mp3", "Music/e.ogg")) {
            File(root, path).apply { parentFile!!.mkdirs(); writeText("x") }
        }
        val app = RuntimeEnvironment.getApplication()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid, which the module reads to
        // decide whether it may walk the device.
        fun allFiles(mode: Int) = appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
        allFiles(AppOpsManager.MODE_IGNORED)
        val denied = Rn.call { module.walkDeviceAudio("device", audio, it) }.ok() as JavaOnlyMap
        // Without the op the call still resolves, with walked false and an empty file list.
        assertEquals(false, denied.getBoolean("walked"))
        assertEquals(0, denied.getArray("files")!!.size())

        allFiles(AppOpsManager.MODE_ALLOWED)
        val status = Rn.call { module.deviceWalkStatus(it) }.ok() as JavaOnlyMap
        assertEquals(listOf(true, true, true), listOf("walkable", "allFilesDeclared", "allFilesGranted").map { status.getBoolean(it) })
        val walked = Rn.call { module.walkDeviceAudio("device", audio, it) }.ok() as JavaOnlyMap
        assertEquals(true, walked.getBoolean("walked"))
        assertEquals(listOf("a.mp3"), names(walked.getArray("files")))
        // Each file is tagged with the root label passed to walkDeviceAudio.
        assertEquals("device", walked.getArray("files")!!.getMap(0)!!.getString("root"))

        assertEquals(true, Rn.call { module.openAllFilesAccess(it) }.ok())
        val opened = shadowOf(app).nextStartedActivity
        // openAllFilesAccess starts the system screen for granting this app all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.action)
    }
}
