/*
 * process decrypts whole blocks into a new array: each ciphertext block is copied into block and
 * transformed in place, in mode 1 XORed with the previous ciphertext block, starting from the IV,
 * and finally unpadded when padding is 1.
 */
package ZenreZa;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Decrypts data with a block cipher that the subclass runs on block, in place. Mode 1 chains
 * the blocks (CBC); other modes take each block alone. Padding 1 checks and strips PKCS#5
 * padding.
 */
abstract class BlockCipherTransform {

  protected byte[] block;
  protected int mode;
  protected boolean canEncrypt;
  protected boolean canDecrypt;

  private final byte[] iv;
  private final int padding;

  BlockCipherTransform(byte[] iv, int blockSize, int ivSize, int mode, int padding) {
    this.block = new byte[blockSize];
    // copyOf fills a short IV with zeros or cuts a long one to ivSize.
    this.iv = Arrays.copyOf(iv, ivSize);
    this.mode = mode;
    this.padding = padding;
  }

  protected abstract void transformBlock() throws Exception;

  byte[] process(byte[] in, int offset, int length) throws Exception {
    int size = block.length;
    // Empty input passes this check and gives empty output, but with padding 1 it throws, since
    // pad is then 0.
    if (length % size != 0) {
      throw new IllegalBlockSizeException("Data is not a whole number of blocks.");
    }
    byte[] out = new byte[length];
    byte[] prev = iv.clone();
    for (int i = 0; i < length; i += size) {
      System.arraycopy(in, offset + i, block, 0, size);
      transformBlock();
      for (int j = 0; j < size; j++) {
        out[i + j] = mode == 1 ? (byte) (block[j] ^ prev[j]) : block[j];
      }
      // The ciphertext, not the output, becomes the next chaining value, and it is taken from in
      // because block now holds plaintext.
      System.arraycopy(in, offset + i, prev, 0, size);
    }
    if (padding == 1) {
      // With 8-byte blocks an output ending 03 03 03 gives pad 3 and strips three bytes; a last
      // byte of 0, one above 8, or any mismatch among the last pad bytes throws.
      int pad = length == 0 ? 0 : out[length - 1] & 0xff;
      for (int j = 1; j <= pad && pad <= size; j++) {
        if ((out[length - j] & 0xff) != pad) {
          pad = 0;
        }
      }
      if (pad == 0 || pad > size) {
        throw new BadPaddingException("Bad padding.");
      }
      out = Arrays.copyOf(out, length - pad);
    }
    return out;
  }
}
