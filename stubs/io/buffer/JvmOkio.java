package io.buffer;

import java.util.logging.Logger;

/**
 * Stand-in for okio's internal logger that the merged SocketTimeout writes its warnings to (okio
 * keeps it internal): a java.util.logging logger named after this package.
 */
public final class JvmOkio {
    public static final Logger logger = Logger.getLogger("io.buffer");

    private JvmOkio() {
    }
}
