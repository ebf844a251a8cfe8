/*
 * Reads the header of a DEFLATE dynamic-Huffman block from a BitReader and builds decoders for
 * literal/length and distance codes. readHeader works through numbered steps: first the three
 * counts, then the lengths of the code-length code, then the run-length-coded lengths. It stores
 * its progress in step, startIndex, stage and currentSymbol, so a later call continues from the
 * recorded step instead of starting over. readCodeLengths expands the decoded symbols into one
 * array. readHeader splits that array into literal and distance halves, and the two getters turn
 * each half into a HuffmanTable.
 */
package ZenreZa;

public class DynamicHuffman {
  /**
   * Maps the i-th 3-bit length read in step 3 to the code-length symbol it belongs to. The
   * constructor fills it from codeLengthOrder, so the first value read is the length for symbol 16
   * and the fourth is for symbol 0.
   */
  private static int[] order = new int[19];

  int startIndex;
  
  int currentSymbol;
  
  int stage;
  
  int codeCount;

  private int literalCount;

  private int distanceCount;

  private byte[] literalLengths;

  private byte[] distanceLengths;

  private byte[] allLengths;

  private byte[] codeLengthLengths;

  private HuffmanTable codeLengthDecoder;

  byte zeroFill = 0;

  int step;

  public DynamicHuffman() {
    order = codeLengthOrder();
    this.step = 0;
  }

  public int[] codeLengthOrder()
  {
    int[] tab = {
        16,17,18, 0, 8,
            7, 9, 6,10,
            5,11, 4,12,
            3,13, 2,14,
            1,15
    };
    return tab;
  }

  /**
   * Fills codeLengths from startIndex to its end. In stage 6 a symbol must still be decoded; in
   * stage 7 currentSymbol is kept while its extra bits are read. A false return therefore leaves
   * the state set so that a later call reads only what was missing. A run longer than the space
   * left throws ArrayIndexOutOfBoundsException.
   */
  boolean readCodeLengths(BitReader bitReader, byte[] codeLengths, HuffmanTable decoder) throws ArrayIndexOutOfBoundsException{
    while (startIndex < codeLengths.length) {
      // stage 6: the next symbol has to be decoded first
      if(stage == 6) {
        currentSymbol = decoder.decodeSymbol(bitReader);
        if (currentSymbol == -1) {
          return false;
        }
        stage = 7;
      }
      // a repeat count equal to the base minus one means the extra bits were missing
      switch (currentSymbol) {
        case 16: {
          // repeat previous code length 3..6 times (extra: 2 bits)
          byte previous = codeLengths[startIndex - 1];
          // Extra bits of 2 give 5 copies of the previous length; a failed read returns -1, which
          // leaves a length of 2.
          int length = bitReader.tryReadBits(2);
          length += 3;
          if (length == 2) {
            return false;
          }
          stage = 6;
          for (int i = 0; i < length; i++) {
            codeLengths[startIndex++] = previous;
          }
          break;
        }
        case 17: {
          // repeat zero 3..10 times (extra: 3 bits)
          int length = bitReader.tryReadBits(3);
          length += 3;
          if (length == 2) {
            return false;
          }
          stage = 6;
          for (int i = 0; i < length; i++) {
            codeLengths[startIndex++] = 0;
          }
          break;
        }
        case 18: {
          // repeat zero 11..138 times (extra: 7 bits)
          int length = bitReader.tryReadBits(7);
          // Seven extra bits of 127 give the longest run, 138 zeros.
          length += 11;
          if (length == 10) {
            return false;
          }
          stage = 6;
          for (int i = 0; i < length; i++) {
            codeLengths[startIndex++] = 0;
          }
          break;
        }
        default: {
          // code lengths used (values 0..15)
          codeLengths[startIndex++] = (byte) currentSymbol;
          stage = 6;
          break;
        }
      }
    }
    return true;
  }

  /**
   * The cases fall through on purpose, so a fresh call runs every step in order and a call with
   * step already advanced starts at that step.
   */
  public void readHeader(BitReader bitReader) throws ProtocolException {
    try {
      switch (step) {
        case 0:
          // 5 bits give 257 to 288 literal/length codes, e.g. 29 gives 286.
          literalCount = bitReader.readBits(5) + 257;
          step = 1;
        case 1:
          distanceCount = bitReader.readBits(5) + 1;
          step = 2;
          allLengths = new byte[literalCount + distanceCount];
        case 2:
          // Between 4 and 19 lengths follow; symbols that are not reached keep length 0 in the
          // fresh 19-entry array.
          codeCount = bitReader.readBits(4) + 4;
          codeLengthLengths = new byte[19];
          step = 3;
          startIndex = 0;
        case 3:
          while (startIndex < codeCount) {
            int len = bitReader.tryReadBits(3);
            if (len == -1) {
              throw new ProtocolException(130, "Out of input");
            }
            codeLengthLengths[order[startIndex]] = (byte) len;
            ++startIndex;
          }
          codeLengthDecoder = new HuffmanTable(codeLengthLengths);
          startIndex = 0;
          step = 4;
          stage = 6;

        case 4:
          if(!readCodeLengths(bitReader, allLengths, codeLengthDecoder)){
            throw new ProtocolException(130, "Out of input");
          }
            // allLengths holds the literal lengths followed by the distance lengths. With counts
            // 286 and 30, the first 286 entries go to literalLengths and the next 30 to
            // distanceLengths.
            literalLengths = new byte[literalCount];
            distanceLengths = new byte[distanceCount];
            System.arraycopy(allLengths, 0, literalLengths, 0, literalLengths.length);
            System.arraycopy(allLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);

          break;
      }
    }
    catch (Exception e) {
      // Any other failure, including an out-of-range write from readCodeLengths, becomes error
      // 101.
      if (e instanceof ProtocolException) {
        throw (ProtocolException)e;
      }
      throw new ProtocolException(101, "Error in file header");
    }
  }

  /**
   * Builds a new table on each call from the lengths stored when step 4 completed.
   */
  public HuffmanTable getLiteralDecoder() throws ProtocolException
  {
    return new HuffmanTable(literalLengths);
  }

  public HuffmanTable getDistanceDecoder() throws ProtocolException
  {
    return new HuffmanTable(distanceLengths);
  }
}
