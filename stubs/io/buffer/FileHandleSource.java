package io.buffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import okio.Buffer;
import okio.Timeout;

/**
 * Stand-in for okio's private file-handle source, which FileHandle.source hands out: it reads the
 * handle's shared file from its own position, and on close gives its hold on the handle back,
 * closing the file once the handle is closed and no other source still reads from it.
 */
public final class FileHandleSource implements Source {
    private final FileHandle handle;
    private long position;
    private boolean closed;

    public FileHandleSource(FileHandle handle, long position) {
        this.handle = handle;
        this.position = position;
    }

    @Override
    public long read(Buffer buffer, long byteCount) {
        if (closed) {
            throw new IllegalStateException("closed");
        }
        byte[] bytes = new byte[(int) Math.min(byteCount, 8192)];
        int count;
        // File calls synchronize on the handle, as FileHandle's own do.
        synchronized (handle) {
            try {
                handle.file.seek(position);
                count = handle.file.read(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (count <= 0) {
            return -1;
        }
        buffer.write(bytes, 0, count);
        position += count;
        return count;
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        handle.lock.lock();
        try {
            handle.openSourceCount--;
            if (handle.openSourceCount != 0 || !handle.closed) {
                return;
            }
        } finally {
            handle.lock.unlock();
        }
        synchronized (handle) {
            try {
                handle.file.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
