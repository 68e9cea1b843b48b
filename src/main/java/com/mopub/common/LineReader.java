package com.mopub.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Buffered line reader for an {@link InputStream}.
 * All access to {@link LineReader} is guarded by synchronizing on inputStream.
 */
class LineReader implements Closeable {

    private byte[] buffer;
    private final InputStream inputStream;
    private int bufferPos;
    private int bufferLimit;
    private final Charset charset;

    /**
     * Constructs a new {@code LineReader} with a default capacity.
     *
     * @param in  the {@link InputStream} from which this reads lines.
     * @param charset the charset used to decode bytes.
     * @throws IllegalArgumentException if {@code charset} is unsupported.
     */
    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    /**
     * Constructs a new {@code LineReader} with the specified capacity.
     *
     * @param in  the {@link InputStream} from which this reads lines.
     * @param capacity  the capacity of the buffer.
     * @param charset the charset used to decode bytes.
     * @throws IllegalArgumentException if {@code capacity} is not positive.
     * @throws IllegalArgumentException if {@code charset} isn't supported.
     */
    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only the charset equal to DiskLruCacheUtil.US_ASCII is accepted; any other charset is rejected
        // here, so decoding later uses only that one.
        if (!(charset.equals(DiskLruCacheUtil.US_ASCII))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        inputStream = in;
        this.charset = charset;
        buffer = new byte[capacity];
    }

    /**
     * Closes the reader by closing the underlying {@code InputStream} and
     * marking this reader as closed.
     *
     * @throws IOException for errors when closing the underlying {@code InputStream}.
     */
    @Override
    public void close() throws IOException {
        synchronized (inputStream) {
            if (buffer != null) {
                // Nulling the buffer marks the reader closed, so a second close does nothing and
                // later readLine calls throw.
                buffer = null;
                inputStream.close();
            }
        }
    }

    /**
     * Reads the next line of text data from the underlying {@code InputStream}
     * without decoding it. A line is represented by the fact that it is
     * terminated by a line break ({@code '\n'}). Next, this method converts
     * and returns the read text as a string using the specified charset.
     *
     * @return the content of the line, not including any line-termination
     * characters.
     * @throws EOFException if the end of the stream has been reached.
     * @throws IOException if the stream is closed or another IOException occurs.
     */
    public String readLine() throws IOException {
        synchronized (inputStream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // bufferPos and bufferLimit both start at 0, so the first call always fills. After
            // that, a refill happens only once every buffered byte has been consumed.
            if (bufferPos >= bufferLimit) {
                fillBuffer();
            }

            for (int i = bufferPos; i != bufferLimit; ++i) {
                if (buffer[i] == '\n') {
                    // A '\r' right before the '\n' is dropped only if it is in this same chunk.
                    // For "ab\r\n" the line is "ab". A '\r' at the very start of the chunk is
                    // handled by the slow path's toString.
                    int lineEnd = (i != bufferPos && buffer[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buffer, bufferPos, lineEnd - bufferPos,
                            charset.name());
                    bufferPos = i + 1;
                    return res;
                }
            }

            // Slow path; line doesn't fit in buffer.
            ByteArrayOutputStream out
                    = new ByteArrayOutputStream(bufferLimit - bufferPos + 80 /* Expected line length */) {
                @Override
                public String toString() {
                    // Strips a trailing '\r' that was copied into the stream, including one that
                    // ended the previous chunk when the '\n' started the next.
                    int length = (count > 0 && this.buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };

            while (true) {
                out.write(buffer, bufferPos, bufferLimit - bufferPos);
                // Marks the buffer as consumed before refilling. If fillBuffer throws
                // EOFException, the next readLine refills instead of returning stale bytes. The
                // partial line gathered in out is lost.
                bufferLimit = -1;
                fillBuffer();

                // fillBuffer has reset bufferPos to 0 here.
                for (int i = bufferPos; i != bufferLimit; ++i) {
                    if (buffer[i] == '\n') {
                        int lineEnd = i;
                        if (lineEnd != bufferPos) {
                            out.write(buffer, bufferPos, lineEnd - bufferPos);
                        }
                        bufferPos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    private void fillBuffer() throws IOException {
        // Any bytes left in the buffer are overwritten. Callers only refill after consuming them.
        int result = inputStream.read(buffer, 0, buffer.length);
        if (result == -1) {
            // End of stream always throws. Trailing text with no final '\n' is never returned as a
            // line.
            throw new EOFException();
        }
        bufferPos = 0;
        bufferLimit = result;
    }
}
