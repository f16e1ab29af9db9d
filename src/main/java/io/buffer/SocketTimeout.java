/*
 * Timeout for a Socket that closes the socket when time runs out. Closing the socket makes any
 * thread blocked in I/O on it fail.
 */
package io.buffer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import okio.AsyncTimeout;

public final class SocketTimeout extends AsyncTimeout {
    public final Socket socket;

    public SocketTimeout(Socket socket) {
        this.socket = socket;
    }

    public final IOException newTimeoutException(IOException cause) {
        SocketTimeoutException socketTimeoutException = new SocketTimeoutException("timeout");
        // A null cause gives a bare "timeout" exception; otherwise the cause is chained for
        // diagnosis.
        if (cause != null) {
            socketTimeoutException.initCause(cause);
        }
        return socketTimeoutException;
    }

    @Override
    public final void timedOut() {
        Socket socket = this.socket;
        try {
            socket.close();
        } catch (Exception e) {
            JvmOkio.logger.log(Level.WARNING, "Failed to close timed out socket ".concat(String.valueOf(socket)), e);
        } catch (AssertionError error) {
            if (Util.isIgnorableSocketError(error)) {
                JvmOkio.logger.log(Level.WARNING, "Failed to close timed out socket ".concat(String.valueOf(socket)), error);
            } else {
                throw error;
            }
        }
    }
}
