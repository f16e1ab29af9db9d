/*
 * Buffered byte origin that is also a ReadableByteChannel. It reads bytes, integers, strings and
 * lines from a buffer reachable through buffer(). Methods that need a fixed number of bytes
 * declare EOFException.
 */
package io.buffer;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import okio.Buffer;
import okio.ByteString;

public interface BufferedSource extends Source, ReadableByteChannel {
    Buffer buffer();

    void readFully(Buffer buffer, long byteCount) throws EOFException;

    ByteString readByteString(long byteCount) throws EOFException;

    InputStream inputStream();

    long readAll(Sink sink);

    /**
     * request reports whether the bytes are there as a boolean, while require declares
     * EOFException, so a caller can either check first or fail.
     */
    boolean request(long byteCount);

    void require(long byteCount) throws EOFException;

    long readDecimalLong() throws EOFException;

    String readString(Charset charset);

    String readUtf8();

    String readUtf8LineStrict() throws EOFException;

    String readUtf8(long byteCount) throws EOFException;

    byte readByte() throws EOFException;

    byte[] readByteArray() throws EOFException;

    void readFully(byte[] sink) throws EOFException;

    int readInt() throws EOFException;

    long readLong() throws EOFException;

    short readShort() throws EOFException;

    int select(SegmentList segmentList);

    void skip(long byteCount) throws EOFException;
}
