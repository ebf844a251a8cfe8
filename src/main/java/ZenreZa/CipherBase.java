package ZenreZa;

/**
 * A block transform under the names that AesCipher uses: context is the block in work, and
 * expandKey transforms it.
 */
abstract class CipherBase extends BlockCipherTransform {

  protected byte[] context;
  protected boolean encryptReady;
  protected boolean decryptReady;

  CipherBase(byte[] iv, int blockSize, int ivSize, int keyBitLen, int mode) {
    super(iv, blockSize, ivSize, mode, 1);
    context = block;
  }

  protected abstract void expandKey() throws Exception;

  @Override
  protected void transformBlock() throws Exception {
    expandKey();
  }
}
