package ZenreZa;

/**
 * Table-driven Huffman decoder. A primary table of 512 entries is indexed by the next 9 input
 * bits, and subtables for codes of 10 to 15 bits follow from index 512. A non-negative entry is
 * symbol << 4 | length. A negative entry is -(subtable start) << 4 | longest length.
 */
class HuffmanTable
{
  private short[] table;

  static HuffmanTable fixedLiteralTable()
  {
    HuffmanTable table;
    try
    {
      // Fixed DEFLATE literal/length lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and
      // 280-287 use 8.
      byte[] codeLengths = new byte[288];
      for (int k = 0; k < 144; k++)
        codeLengths[k] = 8;
      for (int k = 144; k < 256; k++)
        codeLengths[k] = 9;
      for (int k = 256; k < 280; k++)
        codeLengths[k] = 7;
      for (int k = 280; k < 288; k++)
        codeLengths[k] = 8;
      table = new HuffmanTable(codeLengths);
    }
    catch (ProtocolException e)
    {
      // this can never happen
      if (e.getCode() == 101)
        table = null;
      else
        throw e;
    }
    return table;
  }

  static HuffmanTable fixedDistanceTable()
  {
    HuffmanTable table;
    try
    {
      // Fixed DEFLATE distance codes: 32 codes of 5 bits each.
      byte[] codeLengths = new byte[32];
      for (int k = 0; k < 32; k++)
        codeLengths[k] = 5;
      table = new HuffmanTable(codeLengths);
    }
    catch (ProtocolException e)
    {
      // this can never happen
      if (e.getCode() == 101)
        table = null;
      else
        throw e;
    }
    return table;
  }

  HuffmanTable(byte[] codeLengths) throws ProtocolException
  {
    buildTable(codeLengths);
  }

  private void buildTable(byte[] codeLengths) throws ProtocolException
  {
    final int MAX_BITLEN = 15;
    int[] bitLenCount = new int[MAX_BITLEN + 1];
    for (int k = 0; k < MAX_BITLEN + 1; k++)
      bitLenCount[k] = 0;
    int[] nextCode = new int[MAX_BITLEN + 1];
    for (int k = 0; k < MAX_BITLEN + 1; k++)
      nextCode[k] = 0;

    // get number of codes per code length
    for (int k = 0; k < codeLengths.length; k++)
    {
      if (codeLengths[k] > 0)
        bitLenCount[codeLengths[k]]++;
    }

    // find numerical value of smallest code for each code length
    int code = 0;
    int treeSize = 512;
    for (int bits = 1; bits <= MAX_BITLEN; bits++)
    {
      nextCode[bits] = code;
      // Codes are left-aligned in 16 bits, and a code of length b covers 1 << (16 - b) of that
      // space. For example, 32 codes of 5 bits give 32 << 11 = 0x10000, the whole space.
      code += bitLenCount[bits] << (16 - bits);
      if (bits >= 10)
      {
        // 0x1FF80 keeps the top 9 code bits. Each new 9-bit prefix among codes longer than 9 bits
        // adds a subtable of 1 << (bits - 9) entries.
        int start = nextCode[bits] & 0x1FF80;
        int end = code & 0x1FF80;
        treeSize += (end - start) >> (16 - bits);
      }
    }
    // The codes must fill the space exactly. Only a table shorter than a literal/length table (257
    // to 288 lengths) may hold no code or a single one-bit code, which RFC 1951 (3.2.7) allows a
    // distance code.
    if (code != 1 << 16 && !(codeLengths.length < 257 && (code == 0 || code == 1 << 15 && bitLenCount[1] == 1)))
      throw new ProtocolException(101, "Code lengths don't add up ");

    // create the table
    table = new short[treeSize];

    // For each code length, fill in a segment of the table
    int treePtr = 512;
    // Works from the top of the code space downwards, peeling off the range of each length in
    // turn.
    for (int lenActual = MAX_BITLEN; lenActual >= 10; lenActual--)
    {
      int start, end;
      start = code & 0x1FF80;
      code -= bitLenCount[lenActual] << (16 - lenActual);
      end = code & 0x1FF80;
      for (int key = end; key < start; key += 128)
      {
        // Reversed because the bit reader yields the first code bit in the lowest position.
        table[BitReverser.reverse(key)] = (short) (-treePtr << 4 | lenActual);
        treePtr += 1 << (lenActual - 9);
      }
    }

    // For each symbol with a nonzero code length, fill in its entries of the table
    for (int sym = 0; sym < codeLengths.length; sym++)
    {
      int len = codeLengths[sym];
      if (len != 0)
      {
        code = nextCode[len];
        int key = BitReverser.reverse(code);
        if (len <= 9)
        {
          do
          {
            table[key] = (short) (sym << 4 | len);
            // A code shorter than 9 bits fills every index whose low len bits match it. A 7-bit
            // code fills 512 / 128 = 4 entries.
            key += 1 << len;
          } while (key < 512);
        }
        else
        {
          short keyTemp = table[key & 0x01FF];
          int endKey = 1 << (keyTemp & 0xF);
          int treePtrTemp = -(keyTemp >> 4);
          do
          {
            table[(key >> 9) | treePtrTemp] = (short) (sym << 4 | len);
            key += 1 << len;
          } while (key < endKey);
        }
        // The next canonical code of the same length.
        nextCode[len] = code + (1 << (16 - len));
      }
    }
  }

  /**
   * Returns -1 without consuming bits when the input holds too few bits for a full code. peekBits
   * is negative when it cannot supply the bits asked for.
   */
  public int decodeSymbol(BitReader input)
  {
    int symbol;
    short incode = 0;

    int key = input.peekBits(9);
    if (key >= 0)
    {
      // first 9 bits peeked successfully; fast lookup in table
      incode = table[key];
      if (incode >= 0)
      {
        // normal code, wohoo!
        input.skipBits(incode & 0xF);
        symbol = incode >> 4;
        return symbol;
      }
      // code was longer than 9 bits; we need to follow secondary tables
      int treePtr = -(incode >> 4);
      key = input.peekBits(incode & 0xF);
      if (key >= 0)
      {
        // OK, we've peeked so far that we finally found the end leaf
        // of the tree (HUFFMAN_LEAF)
        incode = table[(key >> 9) | treePtr];
        input.skipBits(incode & 0xF);
        symbol = incode >> 4;
        return symbol;
      }

      // not enough bits for the full code; try with the bits that are left
      int avail = input.getBitCount();
      int partialKey = input.peekBits(avail);

      // the code needs more bits than are available
      incode = table[(partialKey >> 9) | treePtr];
      if ((incode & 0xF) > avail)
        return -1;
      input.skipBits(incode & 0xF);
      symbol = incode >> 4;
      return symbol;
    }

    // couldn't peek 9 bits, check below
    // Finish this carefully... Let's see how many bits we can peek while
    // the stream data lasts
    int avail = input.getBitCount();
    key = input.peekBits(avail);
    incode = table[key];

    // the code is usable only if it fits into the bits that are left
    if ((incode >= 0) && ((incode & 0xF) <= avail))
    {
      input.skipBits(incode & 0xF);
      symbol = incode >> 4;
      return symbol;
    }

    return -1;
  }
}
