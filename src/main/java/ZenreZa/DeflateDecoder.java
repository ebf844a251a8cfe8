/*
 * Inflates a DEFLATE stream incrementally: compressed bytes go in through setInput, and inflate
 * pulls decoded bytes out of a 32768-byte OutputWindow that also holds the history for
 * back-references. decode runs an outer state machine in mode: 0 for a block header, 1 to 3 for a
 * stored block, 6 for a dynamic Huffman header, 8 for Huffman-coded data and 7 for done.
 * decodeHuffmanBlock runs an inner machine in blockState. Both record their position before each
 * read, so a read that runs out of bits can resume after more input arrives. Callers alternate
 * setInput and inflate until isFinished, using needsInput to know when to feed more.
 */
package ZenreZa;

public class DeflateDecoder
{
    /**
     * Counts every byte passed to setInput, whether or not it has been decoded yet.
     */
    protected int totalIn;
    /**
     * Counts the bytes copied out by inflate.
     */
    protected int totalOut;
    protected BitReader input;
    protected OutputWindow window;
    protected int mode;
    /**
     * Indexed by literal/length symbol minus 257: lengthBase holds the shortest length for that
     * symbol, and lengthExtra the number of following bits added to it.
     */
    protected static int[] lengthBase = new int[29];
    protected static int[] lengthExtra = new int[29];
    /**
     * Indexed by distance symbol; only entries 0 to 29 are filled, and decodeHuffmanBlock rejects
     * symbols of 30 and above, so the last two slots stay 0.
     */
    protected static int[] distBase = new int[32];
    protected static int[] distExtra = new int[32];
    // 10: literal/length code, 11: length extra bits, 12: distance code, 13: distance extra bits and copy
    int blockState;
    private DynamicHuffman dynamicDecoder;
    private HuffmanTable literalTree;
    private HuffmanTable distanceTree;
    /**
     * Carried between calls so a paused block can finish its current symbol: extraBits holds the
     * pending length or distance bits, copyLength the match length, copyDistance the distance base
     * or final distance, and storedLength the bytes still to copy from a stored block.
     */
    int extraBits = 0;
    int copyLength = 0;
    int copyDistance = 0;
    int storedLength = 0;
    /**
     * Set from the final-block bit of each header; when the next header would be read, decode
     * checks it and moves to mode 7 instead.
     */
    private boolean lastBlock = false;

    public DeflateDecoder()
    {
        this.initTables();
        this.totalIn = 0;
        this.totalOut = 0;
        this.input = new BitReader();
        this.window = new OutputWindow(32768);
        this.mode = 0;
    }

    /**
     * Fills the static tables shared by all instances; each constructor call rewrites them with
     * the same values. Example: symbol 266 is index 9, base 13 with 1 extra bit, giving lengths 13
     * to 14; symbol 285, at index 28, is exactly 258 with no extra bits.
     */
    protected void initTables()
    {
        int i = 0;
        DeflateDecoder.lengthBase[i++] = 3;
        DeflateDecoder.lengthBase[i++] = 4;
        DeflateDecoder.lengthBase[i++] = 5;
        DeflateDecoder.lengthBase[i++] = 6;
        DeflateDecoder.lengthBase[i++] = 7;
        DeflateDecoder.lengthBase[i++] = 8;
        DeflateDecoder.lengthBase[i++] = 9;
        DeflateDecoder.lengthBase[i++] = 10;
        DeflateDecoder.lengthBase[i++] = 11;
        DeflateDecoder.lengthBase[i++] = 13;
        DeflateDecoder.lengthBase[i++] = 15;
        DeflateDecoder.lengthBase[i++] = 17;
        DeflateDecoder.lengthBase[i++] = 19;
        DeflateDecoder.lengthBase[i++] = 23;
        DeflateDecoder.lengthBase[i++] = 27;
        DeflateDecoder.lengthBase[i++] = 31;
        DeflateDecoder.lengthBase[i++] = 35;
        DeflateDecoder.lengthBase[i++] = 43;
        DeflateDecoder.lengthBase[i++] = 51;
        DeflateDecoder.lengthBase[i++] = 59;
        DeflateDecoder.lengthBase[i++] = 67;
        DeflateDecoder.lengthBase[i++] = 83;
        DeflateDecoder.lengthBase[i++] = 99;
        DeflateDecoder.lengthBase[i++] = 115;
        DeflateDecoder.lengthBase[i++] = 131;
        DeflateDecoder.lengthBase[i++] = 163;
        DeflateDecoder.lengthBase[i++] = 195;
        DeflateDecoder.lengthBase[i++] = 227;
        DeflateDecoder.lengthBase[i++] = 258;

        i = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 0;
        DeflateDecoder.lengthExtra[i++] = 1;
        DeflateDecoder.lengthExtra[i++] = 1;
        DeflateDecoder.lengthExtra[i++] = 1;
        DeflateDecoder.lengthExtra[i++] = 1;
        DeflateDecoder.lengthExtra[i++] = 2;
        DeflateDecoder.lengthExtra[i++] = 2;
        DeflateDecoder.lengthExtra[i++] = 2;
        DeflateDecoder.lengthExtra[i++] = 2;
        DeflateDecoder.lengthExtra[i++] = 3;
        DeflateDecoder.lengthExtra[i++] = 3;
        DeflateDecoder.lengthExtra[i++] = 3;
        DeflateDecoder.lengthExtra[i++] = 3;
        DeflateDecoder.lengthExtra[i++] = 4;
        DeflateDecoder.lengthExtra[i++] = 4;
        DeflateDecoder.lengthExtra[i++] = 4;
        DeflateDecoder.lengthExtra[i++] = 4;
        DeflateDecoder.lengthExtra[i++] = 5;
        DeflateDecoder.lengthExtra[i++] = 5;
        DeflateDecoder.lengthExtra[i++] = 5;
        DeflateDecoder.lengthExtra[i++] = 5;
        DeflateDecoder.lengthExtra[i++] = 0;

        i = 0;
        DeflateDecoder.distBase[i++] = 1;
        DeflateDecoder.distBase[i++] = 2;
        DeflateDecoder.distBase[i++] = 3;
        DeflateDecoder.distBase[i++] = 4;
        DeflateDecoder.distBase[i++] = 5;
        DeflateDecoder.distBase[i++] = 7;
        DeflateDecoder.distBase[i++] = 9;
        DeflateDecoder.distBase[i++] = 13;
        DeflateDecoder.distBase[i++] = 17;
        DeflateDecoder.distBase[i++] = 25;
        DeflateDecoder.distBase[i++] = 33;
        DeflateDecoder.distBase[i++] = 49;
        DeflateDecoder.distBase[i++] = 65;
        DeflateDecoder.distBase[i++] = 97;
        DeflateDecoder.distBase[i++] = 129;
        DeflateDecoder.distBase[i++] = 193;
        DeflateDecoder.distBase[i++] = 257;
        DeflateDecoder.distBase[i++] = 385;
        DeflateDecoder.distBase[i++] = 513;
        DeflateDecoder.distBase[i++] = 769;
        DeflateDecoder.distBase[i++] = 1025;
        DeflateDecoder.distBase[i++] = 1537;
        DeflateDecoder.distBase[i++] = 2049;
        DeflateDecoder.distBase[i++] = 3073;
        DeflateDecoder.distBase[i++] = 4097;
        DeflateDecoder.distBase[i++] = 6145;
        DeflateDecoder.distBase[i++] = 8193;
        DeflateDecoder.distBase[i++] = 12289;
        DeflateDecoder.distBase[i++] = 16385;
        DeflateDecoder.distBase[i++] = 24577;

        // Distance example: symbol 4 has base 5 and 1 extra bit, covering distances 5 and 6;
        // symbol 29 has base 24577 and 13 extra bits, reaching 32768, the window size.
        i = 0;
        DeflateDecoder.distExtra[i++] = 0;
        DeflateDecoder.distExtra[i++] = 0;
        DeflateDecoder.distExtra[i++] = 0;
        DeflateDecoder.distExtra[i++] = 0;
        DeflateDecoder.distExtra[i++] = 1;
        DeflateDecoder.distExtra[i++] = 1;
        DeflateDecoder.distExtra[i++] = 2;
        DeflateDecoder.distExtra[i++] = 2;
        DeflateDecoder.distExtra[i++] = 3;
        DeflateDecoder.distExtra[i++] = 3;
        DeflateDecoder.distExtra[i++] = 4;
        DeflateDecoder.distExtra[i++] = 4;
        DeflateDecoder.distExtra[i++] = 5;
        DeflateDecoder.distExtra[i++] = 5;
        DeflateDecoder.distExtra[i++] = 6;
        DeflateDecoder.distExtra[i++] = 6;
        DeflateDecoder.distExtra[i++] = 7;
        DeflateDecoder.distExtra[i++] = 7;
        DeflateDecoder.distExtra[i++] = 8;
        DeflateDecoder.distExtra[i++] = 8;
        DeflateDecoder.distExtra[i++] = 9;
        DeflateDecoder.distExtra[i++] = 9;
        DeflateDecoder.distExtra[i++] = 10;
        DeflateDecoder.distExtra[i++] = 10;
        DeflateDecoder.distExtra[i++] = 11;
        DeflateDecoder.distExtra[i++] = 11;
        DeflateDecoder.distExtra[i++] = 12;
        DeflateDecoder.distExtra[i++] = 12;
        DeflateDecoder.distExtra[i++] = 13;
        DeflateDecoder.distExtra[i++] = 13;
    }

    /**
     * True only after the final block is done and every decoded byte has been taken out of the
     * window.
     */
    public boolean isFinished()
    {
        return this.mode == 7 && this.window.getAvailable() == 0;
    }

    public int getAvailable()
    {
        return this.window.getAvailable();
    }

    /**
     * True once the BitReader has consumed all bytes given to setInput.
     */
    public boolean needsInput()
    {
        return this.input.isAtEnd();
    }

    /**
     * Decodes the symbols of one Huffman block into the window. Returns false when input runs out,
     * signalled by a -1 symbol or peek result. Returns true when the block ends, which sets mode
     * back to 0, or when free space falls below the reserve and output must be drained. blockState
     * records the step reached so the next call resumes there. Cases 10 to 13 fall through on
     * purpose, reading one match's length, extra bits, distance code and distance bits in
     * sequence.
     */
    private boolean decodeHuffmanBlock()
    {
        int freeSpace = this.window.getFreeSpace();
        while (true)
        {
            // Keep room for the longest possible match (258 bytes).
            if (freeSpace >= 0x102)
            {
                int number;
                int distance;
                switch (this.blockState)
                {
                    case 10:
                        number = this.literalTree.decodeSymbol(this.input);
                        // Symbols 0 to 255 have no bits above the low eight; they are literal
                        // bytes written straight to the window.
                        if ((number & ~0xFF) == 0)
                        {
                            this.window.write(number);
                            --freeSpace;
                            continue;
                        }
                        if (number == -1)
                        {
                            return false;
                        }
                        if (number == 256)
                        {
                            this.mode = 0;
                            return true;
                        }
                        // Any value below 257 not handled above, and any value of 286 or more,
                        // lies outside the 29-entry length table and is rejected with 101.
                        if (number < 257 || number - 257 >= DeflateDecoder.lengthBase.length)
                        {
                            throw new ProtocolException(101, "Invalid literal/length code.");
                        }
                        this.copyLength = DeflateDecoder.lengthBase[number - 257];
                        this.extraBits = DeflateDecoder.lengthExtra[number - 257];
                        this.blockState = 11;
                    case 11:
                        if (this.extraBits > 0)
                        {
                            // Bits are peeked first and skipped only on success, so a shortage
                            // leaves blockState at 11 and the same bits are read again on resume.
                            number = this.input.peekBits(this.extraBits);
                            if (number < 0)
                            {
                                return false;
                            }
                            this.copyLength = this.copyLength + number;
                            this.input.skipBits(this.extraBits);
                        }
                        this.blockState = 12;
                    case 12:
                        number = this.distanceTree.decodeSymbol(this.input);
                        if (number == -1)
                        {
                            return false;
                        }
                        if (number < 0 || number >= 30)
                        {
                            throw new ProtocolException(101, "Invalid distance code.");
                        }
                        this.copyDistance = DeflateDecoder.distBase[number];
                        this.extraBits = DeflateDecoder.distExtra[number];
                        this.blockState = 13;
                    case 13:
                        if (this.copyLength > freeSpace)
                        {
                            return true;
                        }
                        // copyDistance is replaced by base plus extra only after the peek
                        // succeeds, so a call that resumes in state 13 still starts from the
                        // unmodified base.
                        distance = this.copyDistance;
                        if (this.extraBits > 0)
                        {
                            number = this.input.peekBits(this.extraBits);
                            if (number < 0)
                            {
                                return false;
                            }
                            number = distance + number;
                            this.copyDistance = number;
                            this.input.skipBits(this.extraBits);
                        } else
                        {
                            number = distance;
                        }
                        // The longest match is 227 plus 31, or 258 bytes, so the free-space
                        // reserve checked at the loop top always leaves room for it.
                        this.window.repeat(this.copyLength, number);
                        freeSpace -= this.copyLength;
                        this.blockState = 10;
                }
                continue;
            }
            // Fewer than 258 bytes are free, so return true and let the caller drain output before
            // decoding further.
            return true;
        }
    }

    /**
     * Advances the outer state machine by one step and reports whether another call can make
     * progress without new input. A code-130 shortage from any read becomes a false return.
     * Because mode is written before each later read, the step that ran short is retried on the
     * next call, and the steps already done are not repeated.
     */
    protected boolean decode() throws ProtocolException
    {
        boolean more = false;
        int mode = this.mode;

        try
        {
            switch (mode)
            {
                case 0:
                    if (this.lastBlock)
                    {
                        this.mode = 7;
                        return false;
                    }
                    // Three header bits: bit 0 is the final-block flag and bits 1 and 2 are the
                    // block type. For example, 5 (binary 101) marks a final block of type 2,
                    // dynamic Huffman; type 3 is rejected.
                    mode = this.input.readBits(3);
                    this.lastBlock = (mode & 1) == 1;
                    switch (mode >> 1)
                    {
                        case 0:
                            // A stored block's length fields start on a byte boundary, so the rest
                            // of the current byte is skipped.
                            this.input.alignToByte();
                            this.mode = 1;
                            break;
                        case 1:
                            this.literalTree = HuffmanTable.fixedLiteralTable();
                            this.distanceTree = HuffmanTable.fixedDistanceTable();
                            this.blockState = 10;
                            this.mode = 8;
                            break;
                        case 2:
                            this.mode = 6;
                            this.dynamicDecoder = new DynamicHuffman();
                            break;
                        default:
                            throw new ProtocolException(101, "Unknown block type.");
                    }
                    return true;
                case 1:
                    // mode moves to 2 before the complement is read, so a shortage there does not
                    // read this length again.
                    this.storedLength = this.input.readBits(16);
                    this.mode = 2;
                case 2:
                    int len = this.input.readBits(16);
                    // The second field must be the ones' complement of the first; for a length of
                    // 5 it must be 0xFFFA.
                    if (len != (this.storedLength ^ 0xFFFF))
                    {
                        throw new ProtocolException(101, "Bad length.");
                    }
                    this.mode = 3;
                case 3:
                    // copyStored reports how many bytes it moved, and the rest stay in
                    // storedLength, so a partial copy resumes in mode 3.
                    this.storedLength -= this.window.copyStored(this.input, this.storedLength);
                    if (this.storedLength == 0)
                    {
                        this.mode = 0;
                        more = true;
                    } else
                    {
                        // With bytes still pending, decoding can continue only if input remains.
                        more = !this.input.isAtEnd();
                    }
                    break;
                case 6:
                    // If the header read runs short, mode stays 6 and the same dynamicDecoder is
                    // asked again on the next call.
                    this.dynamicDecoder.readHeader(this.input);
                    this.literalTree = this.dynamicDecoder.getLiteralDecoder();
                    this.distanceTree = this.dynamicDecoder.getDistanceDecoder();
                    this.blockState = 10;
                    this.mode = 8;
                case 8:
                    more = this.decodeHuffmanBlock();
                    break;
                case 7:
                    return false;
                default:
                    throw new ProtocolException(199, "End of case statement!");
            }

            return more;
        } catch (ProtocolException ipe)
        {
            // 130 means more input is needed.
            if (ipe.getCode() == 130)
            {
                return false;
            } else
            {
                throw ipe;
            }
        } catch (Exception ex)
        {
            throw new ProtocolException(101, "Error decoding compressed data.");
        }
    }

    /**
     * totalIn grows by len at hand-over, before any of those bytes are decoded.
     */
    public void setInput(byte[] b, int off, int len) throws ProtocolException
    {
        this.input.setInput(b, off, len);
        this.totalIn += len;
    }

    /**
     * Fills b from off with up to len decoded bytes. Buffered output is copied first; while the
     * request is still short, decode runs again, and the loop repeats while decode reports
     * progress or output remains. Example: with 40 bytes waiting and len 100, 40 are copied, len
     * becomes 60 and decoding continues. The result may be less than len, even 0, once input is
     * exhausted or the stream has ended.
     */
    public int inflate(byte[] b, int off, int len) throws ProtocolException
    {
        if (len <= 0)
        {
            throw new ProtocolException(199, "Can't inflate <= 0 bytes of input!");
        }
        int totalCount = 0;
        do
        {
            int n = this.window.copyOutput(b, off, len);
            off += n;
            totalCount += n;
            this.totalOut += n;
            len -= n;
            if (len == 0)
            {
                break;
            }

        } while (this.decode() || this.window.getAvailable() > 0);
        return totalCount;
    }

    public int getRemaining()
    {
        return this.input.getAvailableBytes();
    }

    /**
     * Clamps numBytes to the bytes left in the BitReader, drops any partly consumed byte by
     * aligning, then copies whole bytes out of the input.
     */
    public byte[] takeRemaining(int numBytes)
    {
        int size = getRemaining();
        if (numBytes > size)
        {
            numBytes = getRemaining();
        }
        byte[] taken = new byte[numBytes];
        this.input.alignToByte();
        this.input.readBytes(taken, 0, taken.length);
        return taken;
    }

    /**
     * Always throws 150 and never returns normally.
     */
    public void streamEnded()
    {
        throw new ProtocolException(150, "Deflated stream ends early.");
    }
}
