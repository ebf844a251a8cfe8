/*
 * Counts the bytes read through the stream and turns the count into a percentage. The message is
 * told only when that percentage changes.
 */
package ZenreZa;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and reports the share of its length read so far to the message,
 * mapped onto the range fromPct..toPct.
 */
class ProgressStream extends FilterInputStream {
    private final long length;
    private final int fromPct, toPct;
    private final MimeMessage owner;
    private final Object lock;
    private long count = 0;
    private int lastPct = -1;

    ProgressStream(InputStream in, long length, int fromPct, int toPct, MimeMessage owner, Object lock) {
        super(in);
        this.length = length;
        this.fromPct = fromPct;
        this.toPct = toPct;
        this.owner = owner;
        this.lock = lock;
    }

    private void advance(long n) {
        if (n <= 0)
            return;
        count += n;
        // From 20 to 80 with length 1000, 500 bytes give 20 + 60 * 500 / 1000 = 50. min keeps the
        // result at or below toPct, and max avoids dividing by 0 when length is 0.
        int pct = fromPct + (int) ((toPct - fromPct) * Math.min(count, length) / Math.max(length, 1));
        if (pct != lastPct) {
            lastPct = pct;
            synchronized (lock) {
                owner.notifyProgress(pct);
            }
        }
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c >= 0)
            advance(1);
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // The -1 returned at end of stream reaches advance, which ignores counts of 0 or less.
        advance(n);
        return n;
    }
}
