/*
 * Origin of bytes read into a Buffer, with a Timeout.
 */
package io.buffer;

import java.io.Closeable;
import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
    long read(Buffer buffer, long byteCount);

    Timeout timeout();
}
