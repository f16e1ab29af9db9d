/*
 * Destination for bytes taken from a Buffer, with close, flush and a Timeout.
 */
package io.buffer;

import java.io.Closeable;
import okio.Buffer;
import okio.Timeout;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {
    @Override
    void close();

    @Override
    void flush();

    Timeout timeout();

    void write(Buffer buffer, long byteCount);
}
