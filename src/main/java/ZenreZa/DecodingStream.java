/*
 * Exposes a slice of another stream: the first read skips to the start offset, later reads stop
 * after length bytes, and close leaves the inner stream open unless closeInput is set.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * A window of length bytes that starts start bytes into the given stream: the encoded body of
 * one part. Closing it closes the inner stream only when closeInput is set.
 */
class DecodingStream extends InputStream {
    private final InputStream in;
    private long skip;
    private long left;
    private final boolean closeInput;

    DecodingStream(InputStream in, long start, long length, boolean closeInput) {
        this.in = in;
        this.skip = start;
        this.left = length;
        this.closeInput = closeInput;
    }

    private void skipToStart() throws IOException {
        while (skip > 0) {
            long n = in.skip(skip);
            // skip may return 0 before the end, so one byte is read to tell the end of input from
            // a skip that made no progress.
            if (n <= 0) {
                if (in.read() < 0)
                    throw new IOException("Part starts past the end of the input.");
                n = 1;
            }
            skip -= n;
        }
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads go through the bulk read so the skip and limit rules apply; the mask
        // gives 0 to 255.
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        skipToStart();
        if (left <= 0)
            return -1;
        // Caps the request at the bytes left so a read never passes the slice end; the cast is
        // safe because the minimum is at most len.
        int n = in.read(b, off, (int) Math.min(len, left));
        if (n > 0)
            left -= n;
        return n;
    }

    @Override
    public void close() throws IOException {
        if (closeInput)
            in.close();
    }
}
