/*
 * Run-length encodes a code tree's bit lengths into code-length symbols: 16 repeats the previous
 * length, and 17 and 18 encode runs of zeros. Each symbol's extra-bit value and width are stored
 * at the same index in offsets and lengths. countCodes adds the symbol counts to another tree's
 * frequencies, and writeTo sends each symbol through that tree followed by its extra bits. encode
 * must therefore run before either of them.
 */
package ZenreZa;

class LzEncoder extends CodeTree {

  byte encoded[];
  int offsets[];
  int lengths[];
  int count = 0;
  
  
  public LzEncoder(int symbols, int maxLength) {

    super(symbols, maxLength);
    count = 0;
  }


  private int countRun(int value, int i, int maxCount) {

    int count = 0;
    // Counts consecutive entries equal to value starting at i, stopping at maxCount, at the array
    // end or at the first different entry.
    for(; i < this.bitLengths.length && count < maxCount && this.bitLengths[i++] == value; count++);
    return count;
  }
  

  // Run-length encodes the code lengths: 16 repeats the previous value, 17 and 18 stand for runs of zeros
  public void encode() {

    encoded = new byte[bitLengths.length];
     offsets = new  int[bitLengths.length];
     lengths = new  int[bitLengths.length];
    
    int i = 0;
    while(i < bitLengths.length) {
      
      // Zero run
      if(bitLengths[i] == 0) {

        // Capping at 137 keeps the whole run at 138 or less, which is 11 plus the largest 7-bit
        // offset of 127.
        int length = countRun(0, i + 1, 137);
        // Zeros running to the end of the array are dropped; a single 0 is emitted only when
        // nothing has been emitted yet, so the list is never empty.
        if(i + length + 1 == bitLengths.length) {

          if(count == 0)
            encoded[count++] = 0;
          return;
        }
          
        // For example, 15 zeros give symbol 18 with offset 4 in 7 bits, 5 zeros give 17 with
        // offset 2 in 3 bits, and a lone zero is written as the literal 0.
        if(length + 1 >= 11) {

          lengths[count] = 7;
           offsets[count] = (length + 1) - 11;
           encoded[count++] = 18;
           i += (length + 1);
        }

        else if(length + 1 >= 3) {

          lengths[count] = 3;
           offsets[count] = (length + 1) - 3;
           encoded[count++] = 17;
           i += (length + 1);
        }

        else {

          encoded[count++] = 0;
          i++;
        }
      }
      
      // Run of a repeated non-zero value
      else {
        
        byte b = bitLengths[i];
        // The count includes the first occurrence and is capped at 7; for example, 5 equal lengths
        // give the literal and then 16 with offset 1, meaning 4 repeats.
        int length = 1 + countRun(b, i + 1, 6);
        if(length >= 4) {

          encoded[count++] = b;
          // offsets and lengths are filled at the index of the 16, after count has moved past the
          // literal.
          offsets[count] = length - 4;
          lengths[count] = 2;
          encoded[count++] = 0x10;
          i += length;
        }

        else
          encoded[count++] = bitLengths[i++];
      }
    }
  }


  public void writeTo(BitWriter out, CodeTree codeLengths) {

    codeLengths.setOutput(out);
    for(int i = 0; i < count; i++) {

      codeLengths.writeSymbol(encoded[i]);
      // Only symbols 16 to 18 carry extra bits.
      if(encoded[i] > 15)
        out.writeBits(offsets[i], lengths[i]);
    }
  }

  
  public void countCodes(CodeTree codes) {

    for(int i = 0; i < count; i++)
      codes.frequencies[encoded[i]]++;
  }
}
