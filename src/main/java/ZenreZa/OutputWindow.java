/*
 * Ring buffer for a decompressor. write and repeat add bytes at end, and copyOutput drains the
 * oldest unread ones. The unread data starts at end minus available, masked. Only copyStored
 * limits itself to the free space, so other writers must leave room themselves.
 */
package ZenreZa;

/**
 * The history and output buffer of an inflater: a circular window whose size is a power of two.
 * Decoded bytes wait in it until copied out, and LZ77 copies read back up to its size.
 */
class OutputWindow
{
    private final byte[] window;
    private final int mask;
    private int end;
    private int available;

    OutputWindow(int size)
    {
        this.window = new byte[size];
        // Masking with size - 1 wraps an index correctly only when size is a power of two.
        this.mask = size - 1;
    }

    int getAvailable()
    {
        return this.available;
    }

    int getFreeSpace()
    {
        return this.window.length - this.available;
    }

    void write(int b)
    {
        this.window[this.end] = (byte) b;
        this.end = (this.end + 1) & this.mask;
        this.available++;
    }

    /**
     * Copies length bytes from distance back, byte by byte, so a length above the distance
     * repeats the copied bytes.
     */
    void repeat(int length, int distance)
    {
        // With distance 1 and length 4, the last byte is copied four times, because each copied
        // byte becomes the next source.
        int from = (this.end - distance) & this.mask;
        this.available += length;
        while (length-- > 0)
        {
            this.window[this.end] = this.window[from];
            this.end = (this.end + 1) & this.mask;
            from = (from + 1) & this.mask;
        }
    }

    /**
     * Copies up to len bytes of a stored block, no more than the free space and the input on hand.
     */
    int copyStored(BitReader in, int len)
    {
        len = Math.min(Math.min(len, getFreeSpace()), in.getAvailableBytes());
        int tail = Math.min(len, this.window.length - this.end);
        int n = in.readBytes(this.window, this.end, tail);
        // The second read, into the front of the array, runs only when the first filled the slots
        // up to the end. With window 8, end 6 and len 5, two bytes go to 6..7, three go to 0..2,
        // and end becomes 3.
        if (n == tail && len > tail)
        {
            n += in.readBytes(this.window, 0, len - tail);
        }
        this.end = (this.end + n) & this.mask;
        this.available += n;
        return n;
    }

    int copyOutput(byte[] b, int off, int len)
    {
        len = Math.min(len, this.available);
        // With window 8, end 3 and 5 bytes unread, start is 6: bytes 6..7 are copied first, then
        // 0..2. The second copy has length 0 when nothing wraps.
        int start = (this.end - this.available) & this.mask;
        int first = Math.min(len, this.window.length - start);
        System.arraycopy(this.window, start, b, off, first);
        System.arraycopy(this.window, 0, b, off + first, len - first);
        this.available -= len;
        return len;
    }
}
