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

    /**
     * Reports a timeout as SocketTimeoutException and keeps the original IOException as its cause
     * when one is given.
     */
    public final IOException newTimeoutException(IOException cause) {
        SocketTimeoutException socketTimeoutException = new SocketTimeoutException("timeout");
        if (cause != null) {
            socketTimeoutException.initCause(cause);
        }
        return socketTimeoutException;
    }

    @Override
    public final void timedOut() {
        Socket s = this.socket;
        try {
            // Closing the socket makes any read or write blocked on it fail instead of waiting
            // forever.
            s.close();
        } catch (Exception e) {
            IdleReleaseTask.logger.log(Level.WARNING, "Failed to close timed out socket ".concat(String.valueOf(s)), e);
        } catch (AssertionError e2) {
            // An AssertionError is only logged when Util.isIgnorableSocketError accepts it. Any
            // other is rethrown.
            if (Util.isIgnorableSocketError(e2)) {
                IdleReleaseTask.logger.log(Level.WARNING, "Failed to close timed out socket ".concat(String.valueOf(s)), e2);
            } else {
                throw e2;
            }
        }
    }
}
