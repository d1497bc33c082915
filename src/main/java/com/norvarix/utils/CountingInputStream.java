package com.norvarix.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts bytes handed to callers, not bytes pulled from the underlying stream into the buffer.
 */
public class CountingInputStream extends BufferedInputStream {

    private static final String LOG_TAG = "Snake_CIStream";
    /**
     * The byte count at the time the last mark was set, restored on reset.
     */
    private long bytesReadMark = 0;
    /**
     * The number of bytes which have been read since this stream was opened.
     */
    private long bytesRead = 0;
    /**
     * Constructs a new BufferedInputStream on the InputStream <code>in</code>. The
     * default buffer size is allocated and all reads can now be filtered
     * through this stream.
     * @param in
     *            the input stream to buffer reads on.
     */
    public CountingInputStream(InputStream in) {
        super(in);
    }

    /**
     * Constructs a new BufferedInputStream on the InputStream <code>in</code>. The
     * buffer size is specified by the <code>size</code> argument and all reads are
     * now filtered through this stream.
     *
     * @param in
     *            the input stream to buffer reads on.
     * @param size
     *            the size of the buffer to allocate.
     * @throws IllegalArgumentException
     *             if size <= 0.
     */
    public CountingInputStream(InputStream in, int size) {
        super(in, size);
    }

    /**
     * Gets the number of bytes read from this stream.
     * @return Returns the number of bytes read from this stream.
     */
    public long getBytesRead() {
        return bytesRead;
    }

    @Override
    public synchronized int read() throws IOException {
        int read = super.read();
        // -1 marks end of stream and must not be counted.
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len)
        throws IOException {
        int read = super.read(b, off, len);
        // -1 at end of stream is skipped, and a zero-length read adds nothing.
        if (read >= 0) {
            bytesRead += read;
        }
        return read;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped >= 0) {
            bytesRead += skipped;
        }
        return skipped;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        // Saved so reset can rewind the count with the position. For example, mark at 100, read
        // 50, reset, and getBytesRead returns 100 again.
        bytesReadMark = bytesRead;
     }

    @Override
    public synchronized void reset() throws IOException {
        // super.reset runs first. If it throws because no mark is set or the mark was invalidated,
        // the count stays unchanged.
        super.reset();
        bytesRead = bytesReadMark;
    }
}
