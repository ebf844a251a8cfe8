/*
 * Keeps a growable buffer whose unconsumed window is buf[start..end); readLine and skipPast search
 * that window, consume what they pass and call fill when the pattern is not yet buffered. consumed
 * counts every byte passed, so offset gives a stream position, and lookahead tells how much read
 * input lies beyond it.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a MIME message forward: header blocks up to the delimiter, and skips over boundaries,
 * counting the bytes consumed so that part bodies can be located later.
 */
class BoundaryScanner {
    private final InputStream in;
    private final byte[] delimiter;
    private byte[] buf = new byte[8192];
    // Unconsumed bytes are buf[start..end).
    private int start = 0, end = 0;
    private long consumed = 0;
    private boolean eof = false, found = false;

    BoundaryScanner(InputStream in, byte[] delimiter) {
        this.in = in;
        this.delimiter = delimiter;
    }

    /** Bytes consumed so far. */
    long offset() { return consumed; }

    /** Bytes read from the input but not consumed yet. */
    long lookahead() { return end - start; }

    /** Whether the last skipPast found its pattern. */
    boolean found() { return found; }

    /** The bytes up to the next delimiter, which is consumed too; at the end, the rest. */
    byte[] readLine() {
        int from = 0;
        while (true) {
            int i = find(delimiter, from);
            if (i >= 0) {
                // The line excludes the delimiter, which is consumed with it.
                byte[] line = Arrays.copyOfRange(buf, start, start + i);
                consume(i + delimiter.length);
                return line;
            }
            // The next search starts delimiter.length - 1 bytes before the end of what was
            // searched, so a delimiter split across two reads is still found; with 10 bytes
            // buffered and a 2-byte delimiter it resumes at 9.
            from = Math.max(0, end - start - delimiter.length + 1);
            if (!fill()) {
                // At the end of input the unconsumed rest becomes the last line, empty when
                // nothing was left.
                byte[] line = Arrays.copyOfRange(buf, start, end);
                consume(end - start);
                return line;
            }
        }
    }

    /** Consumes through the next occurrence of the pattern, or through the end without one. */
    void skipPast(byte[] pattern) {
        while (true) {
            int i = find(pattern, 0);
            if (i >= 0) {
                consume(i + pattern.length);
                found = true;
                return;
            }
            // Bytes that cannot start a match are consumed before refilling, keeping only the last
            // pattern.length - 1; with 100 bytes buffered and a 4-byte pattern, 97 are consumed.
            consume(Math.max(0, end - start - pattern.length + 1));
            if (!fill()) {
                consume(end - start);
                found = false;
                return;
            }
        }
    }

    private void consume(int n) {
        start += n;
        consumed += n;
    }

    // Index of the pattern relative to start, searching from start + from; -1 if not buffered.
    private int find(byte[] p, int from) {
        // A pattern longer than the window is never found.
        for (int i = start + from; i + p.length <= end; i++) {
            int k = 0;
            while (k < p.length && buf[i + k] == p[k])
                k++;
            if (k == p.length)
                return i - start;
        }
        return -1;
    }

    // Reads more input behind the unconsumed bytes; false at the end of the input.
    private boolean fill() {
        if (eof)
            return false;
        // Compacting moves the window to index 0 first, so the buffer only grows when unconsumed
        // bytes fill all of it.
        if (start > 0) {
            System.arraycopy(buf, start, buf, 0, end - start);
            end -= start;
            start = 0;
        }
        // Doubling ensures room for the read, so a line longer than 8192 bytes still fits.
        if (end == buf.length)
            buf = Arrays.copyOf(buf, buf.length * 2);
        try {
            int n = in.read(buf, end, buf.length - end);
            // eof is sticky: later calls return false at once without reading.
            if (n < 0)
                eof = true;
            else
                end += n;
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
        return !eof;
    }
}
