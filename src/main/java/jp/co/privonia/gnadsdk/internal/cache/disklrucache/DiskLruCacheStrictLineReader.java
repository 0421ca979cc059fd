package jp.co.privonia.gnadsdk.internal.cache.disklrucache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

//Buffered line reader over an InputStream. Lines end with "\n" or "\r\n".
class DiskLruCacheStrictLineReader implements Closeable {
    private final InputStream in;
	private final Charset charset;

	/*
	 * Buffered data is stored in {@code buf}. As long as no exception occurs, 0 <= pos <= end
	 * and the data in the range [pos, end) is buffered for reading. At end of input, if there is
	 * an unterminated line, we set end == -1, otherwise end == pos. If the underlying
	 * {@code InputStream} throws an {@code IOException}, end may remain as either pos or -1.
	 */
    private byte[] buf;
    /**
     * pos and end are only ever changed while holding the lock on in, so a reader shared between
     * threads sees them consistently.
     */
    private int pos;
    private int end;

    /**
     * Defaults to an 8192-byte buffer; a longer line is still read, growing through the
     * ByteArrayOutputStream below.
     */
    public DiskLruCacheStrictLineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }
    /*
     * Reads the next line from this DiskLruCacheStrictLineReader. A line ends with "\n" or "\r\n",
     * and the separator(s) are not included in the returned String. "\r" is not considered as a line terminator.
     * If the input stream is already closed, calling readLine() will throw an IOException.
     * When the end of the input stream is reached, an EOFException is thrown.
     */
    public String readLine() throws IOException {
        synchronized (in) {
            // Read more data if we are at the end of the buffered data.
            // Though it's an error to read after an exception, we will let {@code fillBuffer()} throw again if that happens; thus we need to handle end == -1 as well as end == pos.
            if (buf == null) {
                throw new IOException("LineReader is closed");
            }
            // This covers end == -1 as well, so a read after an earlier EOF or failure calls
            // fillBuffer again rather than scanning stale bytes.
            if (pos >= end) {
                fillBuffer();
            }
            // Try to find LF in the buffered data and return the line if successful.
            for (int i = pos; i != end; ++i) {
                if (buf[i] == '\n') {
                    // A "\r" directly before the "\n" is dropped; a lone "\r" elsewhere stays part
                    // of the line.
                    int lineEnd = (i != pos && buf[i-1] == '\r') ? i - 1 : i;
                    String res = new String(buf, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Let's anticipate up to 80 characters on top of those already read.
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override public String toString() {
                    // The "\r" of a "\r\n" split across two buffer fills was written into out on
                    // an earlier pass, so it is trimmed here instead of in the scan.
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset, this will never happen.
                    }
                }
            };

            while (true) {
                // The whole buffered tail goes into out before refilling, because fillBuffer
                // overwrites buf from index 0.
                out.write(buf, pos, end - pos);
                // Mark unterminated line in case fillBuffer throws EOFException or IOException.
                end = -1;
                // An EOFException here discards the partial line collected in out, so a final line
                // without "\n" is never returned.
                fillBuffer();

                // Try to find LF in the buffered data and return the line if successful.
                for (int i = pos; i != end; ++i) {
                    if (buf[i] == '\n') {
                        if (i != pos) {
                            out.write(buf, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /*
     * Closes the reader by closing the underlying {@code InputStream} and marking this as closed.
     */
    @Override public void close() throws IOException {
        synchronized (in) {
            if (buf != null) {
                // Nulling buf first makes a second close a no-op and makes later readLine calls
                // fail with "LineReader is closed".
                buf = null;
                in.close();
            }
        }
    }

    /*
     * Constructs a new {@code DiskLruCacheStrictLineReader} with the specified capacity and charset.
     */
    public DiskLruCacheStrictLineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        // A capacity of 0 passes this check, but in.read with length 0 returns 0, so readLine
        // would loop without making progress.
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only DiskLruCacheUtil.CHARSET is accepted, which is why toString above treats
        // UnsupportedEncodingException as impossible.
        if (!(charset.equals(DiskLruCacheUtil.CHARSET))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.in = in;
        this.charset = charset;
        buf = new byte[capacity];
    }

    /*
     * Reads new input data into the buffer. Call only with pos == end or end == -1,
     * depending on the desired outcome if the function throws.
     */
    private void fillBuffer() throws IOException {
        int result = in.read(buf, 0, buf.length);
        if (result == -1) {
            // The cursor is left unchanged on EOF, so the caller's earlier setting of end (pos or
            // -1) remains in effect.
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }
}
