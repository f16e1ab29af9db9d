/*
 * Maps an integer kind, fixed at construction, to one way of creating threads, so one
 * ThreadFactory class can serve several executors. Kinds 0 to 8 each hand the runnable to a
 * module's thread helper or build a daemon thread directly. Any other value, negative ones
 * included, falls through to a plain thread with a fixed name.
 */
package app.audio;

import com.pridenex.BackupFolderModule;
import com.pridenex.FolderBrowserModule;
import com.pridenex.MediaStoreModule;
import com.pridenex.MetadataExtractorModule;
import com.pridenex.TagWriterModule;
import com.pridenex.WaveformModule;

import java.util.concurrent.ThreadFactory;

public final class ModuleThreadFactory implements ThreadFactory {
    // Selects which module's worker thread this factory creates.
    public final int kind;

    public ModuleThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return BackupFolderModule.newBackupThread(runnable);
            case 1:
                return FolderBrowserModule.newWalkerThread(runnable);
            case 2:
                return FolderBrowserModule.newListerThread(runnable);
            case 3:
                return MediaStoreModule.newMediaStoreThread(runnable);
            case 4:
                return MetadataExtractorModule.newMetadataThread(runnable);
            case 5:
                return MetadataExtractorModule.newScanThread(runnable);
            case 6:
                // Marked daemon so an idle thread of this kind does not keep the JVM alive.
                Thread thread = new Thread(runnable, "pridenex-replaygain");
                thread.setDaemon(true);
                return thread;
            case 7:
                return TagWriterModule.newTagWriterThread(runnable);
            case 8:
                return WaveformModule.newWaveformThread(runnable);
            default:
                // A new Thread inherits daemon status from the thread that creates it, so this one
                // is daemon only if the calling thread is.
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
