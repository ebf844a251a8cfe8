/*
 * Computes an MD4 hash over bytes fed in pieces. update copies input into a 64-byte buffer and
 * calls processBlock each time the buffer fills; processBlock folds the block into the four-word
 * state. digest pads the last block, appends the bit length, runs the final block and writes the
 * state out as 16 bytes. digest zeroes the state and rewrites byteCount, so reset must be called
 * before hashing new data; the constructor calls it once.
 */
package ZenreZa;

/**
 * Implements the MD4 digest.
 */
public class Digest128 extends Digest
{

  // instance variables
  private int[] state;
  /**
   * Partial block awaiting compression; bufferUsed counts its filled bytes and stays between 0 and
   * 63 between calls, because processBlock sets it to 0 whenever it reaches 64.
   */
  private byte[] buffer;
  private int[] words;
  private int bufferUsed;
  /**
   * Total input bytes since reset, kept as a long so inputs past 2^31 bytes are counted; digest
   * turns it into a bit count.
   */
  private long byteCount;

  public Digest128()
  {
    state = new int[4];
    buffer = new byte[64];
    words = new int[16];

    bufferUsed = 0;
    byteCount = 0;

    hashSize = 128;

    reset();
  }

  @Override
  public void reset()
  {
    bufferUsed = 0;
    byteCount = 0;

    // Fixed starting words of the chaining state; reset leaves old buffer bytes in place, since
    // bufferUsed of 0 already marks them unused.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
  }

  @Override
  protected void update(byte[] data, int index, int length)
  {
    while (length > 0)
    {
      // Copies no more than the room left in the block; for example, 100 bytes into an empty
      // buffer copies 64, compresses them, then leaves 36 buffered.
      int curCopy = Math.min(length, 64 - bufferUsed);
      System.arraycopy(data, index, buffer, bufferUsed, curCopy);

      length -= curCopy;
      index += curCopy;
      byteCount += curCopy;
      bufferUsed += curCopy;

      if (bufferUsed == 64)
      {
        processBlock();
      }
    }
  }

  @Override
  protected byte[] digest()
  {
    // The 0x80 end marker always fits, because the buffer holds at most 63 bytes here.
    buffer[bufferUsed++] = (byte) 0x80;

    // pad out to 56 mod 64
    if (bufferUsed > 56)
    {
      // With more than 56 bytes used, the 8-byte length cannot fit; for example, 60 buffered bytes
      // become 61 with the marker, are zero-filled to 64 and compressed, and a fresh block is then
      // padded to 56.
      while (bufferUsed < 64)
      {
        buffer[bufferUsed++] = 0;
      }

      processBlock();
    }

    while (bufferUsed < 56)
    {
      buffer[bufferUsed++] = 0;
    }

    // append the length in bits as an unsigned little endian 64-bit value.
    byteCount *= 8;

    // Runs twice, writing the low 32 bits of the bit count and then the high 32; for 3 input bytes
    // the count is 24, giving 24,0,0,0,0,0,0,0.
    while (bufferUsed < 64)
    {
      buffer[bufferUsed++] = (byte) (byteCount & 0xff);
      buffer[bufferUsed++] = (byte) (byteCount >>> 8);
      buffer[bufferUsed++] = (byte) (byteCount >>> 16);
      buffer[bufferUsed++] = (byte) (byteCount >>> 24);

      byteCount = byteCount >>> 32;
    }

    processBlock();

    // Each state word is written least significant byte first; zeroing the words afterwards means
    // a second digest without reset gives a different result.
    hashValue = new byte[16]; 

    for (int i = 0, index = 0; i < 4; i++)
    {
      hashValue[index++] = (byte) (state[i] & 0xff);
      hashValue[index++] = (byte) (state[i] >>> 8);
      hashValue[index++] = (byte) (state[i] >>> 16);
      hashValue[index++] = (byte) (state[i] >>> 24);
      state[i] = 0;
    }

    return this.hashValue;
  }

  private void processBlock()
  {
    int a = state[0], b = state[1], c = state[2], d = state[3];

    for (int i = 0, index = 0; i < 16; i++)
    {
      // Assembles each word little-endian; the masks discard the sign extension Java applies to
      // negative bytes.
      words[i] =
        (((buffer[index++] << 0) & 0xff)) |
            (((buffer[index++] << 8) & 0xff00)) |
            (((buffer[index++] << 16) & 0xff0000)) |
            (((buffer[index++] << 24) & 0xff000000));
    }

    // round 1: (x & y) | (~x & z), shift left by 3, 7, 11, 19
    int t = a + ((b & c | ~b & d) + words[0]);
    // The shift pair rotates the 32-bit value left, carrying the top bits round to the bottom.
    a = ((t << 3) | (t >>> 29));

    t = d + ((a & b | ~a & c) + words[1]);
    d = ((t << 7) | (t >>> 25));

    t = c + ((d & a | ~d & b) + words[2]);
    c = ((t << 11) | (t >>> 21));

    t = b + ((c & d | ~c & a) + words[3]);
    b = ((t << 19) | (t >>> 13));

    t = a + ((b & c | ~b & d) + words[4]);
    a = ((t << 3) | (t >>> 29));

    t = d + ((a & b | ~a & c) + words[5]);
    d = ((t << 7) | (t >>> 25));

    t = c + ((d & a | ~d & b) + words[6]);
    c = ((t << 11) | (t >>> 21));

    t = b + ((c & d | ~c & a) + words[7]);
    b = ((t << 19) | (t >>> 13));

    t = a + ((b & c | ~b & d) + words[8]);
    a = ((t << 3) | (t >>> 29));

    t = d + ((a & b | ~a & c) + words[9]);
    d = ((t << 7) | (t >>> 25));

    t = c + ((d & a | ~d & b) + words[10]);
    c = ((t << 11) | (t >>> 21));

    t = b + ((c & d | ~c & a) + words[11]);
    b = ((t << 19) | (t >>> 13));

    t = a + ((b & c | ~b & d) + words[12]);
    a = ((t << 3) | (t >>> 29));

    t = d + ((a & b | ~a & c) + words[13]);
    d = ((t << 7) | (t >>> 25));

    t = c + ((d & a | ~d & b) + words[14]);
    c = ((t << 11) | (t >>> 21));

    t = b + ((c & d | ~c & a) + words[15]);
    b = ((t << 19) | (t >>> 13));

    // round 2: (x & y) | (x & z) | (y & z), shift left by 3, 5, 9, 13
    t = a + ((b & c | b & d | c & d) + words[0] + 0x5a827999);
    a = ((t << 3) | (t >>> 29));

    d = d + ((a & b | a & c | b & c) + words[4] + 0x5a827999);
    d = ((d << 5) | (d >>> 27));

    c = c + ((d & a | d & b | a & b) + words[8] + 0x5a827999);
    c = ((c << 9) | (c >>> 23));

    b = b + ((c & d | c & a | d & a) + words[12] + 0x5a827999);
    b = ((b << 13) | (b >>> 19));

    a = a + ((b & c | b & d | c & d) + words[1] + 0x5a827999);
    a = ((a << 3) | (a >>> 29));

    d = d + ((a & b | a & c | b & c) + words[5] + 0x5a827999);
    d = ((d << 5) | (d >>> 27));

    c = c + ((d & a | d & b | a & b) + words[9] + 0x5a827999);
    c = ((c << 9) | (c >>> 23));

    b = b + ((c & d | c & a | d & a) + words[13] + 0x5a827999);
    b = ((b << 13) | (b >>> 19));

    a = a + ((b & c | b & d | c & d) + words[2] + 0x5a827999);
    a = ((a << 3) | (a >>> 29));

    d = d + ((a & b | a & c | b & c) + words[6] + 0x5a827999);
    d = ((d << 5) | (d >>> 27));

    c = c + ((d & a | d & b | a & b) + words[10] + 0x5a827999);
    c = ((c << 9) | (c >>> 23));

    b = b + ((c & d | c & a | d & a) + words[14] + 0x5a827999);
    b = ((b << 13) | (b >>> 19));

    a = a + ((b & c | b & d | c & d) + words[3] + 0x5a827999);
    a = ((a << 3) | (a >>> 29));

    d = d + ((a & b | a & c | b & c) + words[7] + 0x5a827999);
    d = ((d << 5) | (d >>> 27));

    c = c + ((d & a | d & b | a & b) + words[11] + 0x5a827999);
    c = ((c << 9) | (c >>> 23));

    b = b + ((c & d | c & a | d & a) + words[15] + 0x5a827999);
    b = ((b << 13) | (b >>> 19));

    // round 3: x ^ y ^ z, shift left by 3, 9, 11, 15
    a = a + ((b ^ c ^ d) + words[0] + 0x6ed9eba1);
    a = ((a << 3) | (a >>> 29));
    d = d + ((a ^ b ^ c) + words[8] + 0x6ed9eba1);
    d = ((d << 9) | (d >>> 23));
    c = c + ((d ^ a ^ b) + words[4] + 0x6ed9eba1);
    c = ((c << 11) | (c >>> 21));
    b = b + ((c ^ d ^ a) + words[12] + 0x6ed9eba1);
    b = ((b << 15) | (b >>> 17));

    a = a + ((b ^ c ^ d) + words[2] + 0x6ed9eba1);
    a = ((a << 3) | (a >>> 29));
    d = d + ((a ^ b ^ c) + words[10] + 0x6ed9eba1);
    d = ((d << 9) | (d >>> 23));
    c = c + ((d ^ a ^ b) + words[6] + 0x6ed9eba1);
    c = ((c << 11) | (c >>> 21));
    b = b + ((c ^ d ^ a) + words[14] + 0x6ed9eba1);
    b = ((b << 15) | (b >>> 17));

    a = a + ((b ^ c ^ d) + words[1] + 0x6ed9eba1);
    a = ((a << 3) | (a >>> 29));
    d = d + ((a ^ b ^ c) + words[9] + 0x6ed9eba1);
    d = ((d << 9) | (d >>> 23));
    c = c + ((d ^ a ^ b) + words[5] + 0x6ed9eba1);
    c = ((c << 11) | (c >>> 21));
    b = b + ((c ^ d ^ a) + words[13] + 0x6ed9eba1);
    b = ((b << 15) | (b >>> 17));

    a = a + ((b ^ c ^ d) + words[3] + 0x6ed9eba1);
    a = ((a << 3) | (a >>> 29));
    d = d + ((a ^ b ^ c) + words[11] + 0x6ed9eba1);
    d = ((d << 9) | (d >>> 23));
    c = c + ((d ^ a ^ b) + words[7] + 0x6ed9eba1);
    c = ((c << 11) | (c >>> 21));
    b = b + ((c ^ d ^ a) + words[15] + 0x6ed9eba1);
    b = ((b << 15) | (b >>> 17));

    // Adds the block's result to the prior state; int overflow gives the needed wrap modulo 2^32.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;

    // Marks the buffer empty so update and digest refill it from the start.
    bufferUsed = 0;
  }

}
