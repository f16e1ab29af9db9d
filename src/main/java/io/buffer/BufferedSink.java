/*
 * Buffered byte destination that is also a WritableByteChannel. Its write methods return the sink
 * itself so calls can be chained, and buffer() exposes the buffer that the sink writes into.
 */
package io.buffer;

import java.io.OutputStream;
import okio.Buffer;
import okio.ByteString;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    Buffer buffer();

    BufferedSink emit();

    BufferedSink writeDecimalLong(long v);

    @Override
    void flush();

    OutputStream outputStream();

    BufferedSink writeShort(int i);

    BufferedSink write(ByteString byteString);

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] bArr, int i);

    long writeAll(Source source);

    BufferedSink writeByte(int i);

    BufferedSink writeLong(long v);

    BufferedSink writeInt(int i);

    BufferedSink writeUtf8(String string);
}
