/*
 * Wraps a RandomAccessFile and counts the sources opened on it, so closing the handle does not
 * close the file under a reader. The ReentrantLock guards only the closed flag and the count.
 * Calls on the file itself run under this object's monitor instead. close marks the handle closed
 * and closes the file only when the count is zero. source and size refuse to run once the handle
 * is closed.
 */
package io.buffer;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public final class FileHandle implements Closeable {
    public final RandomAccessFile file;
    public int openSourceCount;
    public final ReentrantLock lock = new ReentrantLock();
    public boolean closed = false;

    public FileHandle(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public final void close() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // A second close returns at once, so the file is closed at most once from here.
            if (this.closed) {
                return;
            }
            this.closed = true;
            // The file stays open while sources still read from it.
            if (this.openSourceCount != 0) {
                return;
            }
        } finally {
            lock.unlock();
        }
        // The file is closed after the lock is released, under the same monitor that size uses, so
        // a length query does not run at the same time as the close.
        synchronized (this) {
            try {
                this.file.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    public final FileHandleSource source(long fileOffset) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (this.closed) {
                throw new IllegalStateException("closed");
            }
            // The count goes up before the source exists, so a close that runs in between sees a
            // nonzero count and leaves the file open.
            this.openSourceCount++;
        } finally {
            lock.unlock();
        }
        return new FileHandleSource(this, fileOffset);
    }

    public final long size() throws IOException {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (this.closed) {
                throw new IllegalStateException("closed");
            }
        } finally {
            lock.unlock();
        }
        long length;
        synchronized (this) {
            length = this.file.length();
        }
        return length;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original IOException itself is thrown. The
        // declared return type only lets the caller write throw.
        throw (T) thrown;
    }
}
