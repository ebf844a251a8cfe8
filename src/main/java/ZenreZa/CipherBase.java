/*
 * Passes block size, IV size and mode to BlockCipherTransform with a fixed final argument of 1,
 * leaving the two ready flags for subclasses to set.
 */
package ZenreZa;

/**
 * A block transform with the ready flags that AesCipher sets, and PKCS#5 padding.
 */
abstract class CipherBase extends BlockCipherTransform {

  protected boolean encryptReady;
  protected boolean decryptReady;

  CipherBase(byte[] iv, int blockSize, int ivSize, int keyBitLen, int mode) {
    super(iv, blockSize, ivSize, mode, 1);
  }
}
