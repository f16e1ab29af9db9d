/*
 * Exercises BackupFolderModule under Robolectric with a folder pick through
 * ACTION_OPEN_DOCUMENT_TREE, then writing, checking, reading and deleting one backup through the
 * granted tree. Documents supplies a document tree backed by a real directory, so each module
 * answer is checked against the file on disk. The pick's promise stays open until onActivityResult
 * delivers the picker's result. A second pick made in between therefore rejects with BUSY. A pick
 * needs a resumed host activity, or it rejects with NO_ACTIVITY.
 */
package com.pridenex

import android.app.Activity
import android.content.Intent
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupFolderModuleTest {
    private val docs = Documents()
    private val context = Rn.context()
    private val module = BackupFolderModule(context)

    @Test
    fun picksFolderThenWritesReadsAndDeletesABackup() {
        // Creates the directory behind "primary:Backup" so the tree URI points at a document that
        // exists.
        File(docs.volume, "Backup").mkdirs()
        val tree = docs.tree("primary:Backup")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without a resumed activity pickFolder cannot start the picker, as the NO_ACTIVITY case
        // in the second test shows.
        context.onHostResume(activity)

        val pick = Rn.call { module.pickFolder(null, it) }
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
        assertEquals("BUSY", Rn.call { module.pickFolder(null, it) }.also { it.await() }.rejectCode)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        // The result carries the read, write and persistable grant flags with the tree URI, under
        // the request code the module started with.
        context.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK, Intent().setData(tree).addFlags(flags))
        assertEquals(tree.toString(), pick.await())
        assertEquals(true, Rn.call { module.canWrite(tree.toString(), it) }.ok())

        val data = Base64.encodeToString("backup bytes".toByteArray(), Base64.NO_WRAP)
        // writeFile answers the new document's URI string, which is then the handle for exists,
        // readFile and deleteFile.
        val doc = Rn.call { module.writeFile(tree.toString(), "library.json", data, it) }.ok() as String
        assertEquals("backup bytes", File(docs.volume, "Backup/library.json").readText())
        assertEquals(true, Rn.call { module.exists(doc, it) }.await())
        // readFile answers Base64 without line wrapping, so it matches the NO_WRAP input exactly.
        assertEquals(data, Rn.call { module.readFile(doc, it) }.await())

        assertEquals(true, Rn.call { module.deleteFile(doc, it) }.await())
        assertFalse(File(docs.volume, "Backup/library.json").exists())
        assertEquals(false, Rn.call { module.exists(doc, it) }.await())
        // After the deletion the same URI can no longer be read, and the promise rejects with
        // READ.
        val missing = Rn.call { module.readFile(doc, it) }.also { it.await() }
        assertEquals("READ", missing.rejectCode)
    }

    @Test
    fun cancelledPickResolvesNullAndNoActivityRejects() {
        assertEquals("NO_ACTIVITY", Rn.call { module.pickFolder(null, it) }.also { it.await() }.rejectCode)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        // The initial URI given here makes no difference to a cancelled pick.
        val pick = Rn.call { module.pickFolder("content://x/tree/y", it) }
        val asked = shadowOf(activity).nextStartedActivityForResult
        context.onActivityResult(activity, asked.requestCode, Activity.RESULT_CANCELED, null)
        assertNull(pick.await())
        assertTrue(pick.rejectCode == null)
    }
}
