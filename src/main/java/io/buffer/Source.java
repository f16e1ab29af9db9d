package io.buffer;

import java.io.Closeable;

/**
 * Read-side counterpart of Sink. Bytes go into a Buffer instead of out of one.
 */
public interface Source extends Closeable {
    long read(Buffer buffer, long j);

    AudioException timeout();
}
