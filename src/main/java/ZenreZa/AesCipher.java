/*
 * Encrypts each 8-byte block with triple DES: the constructor expands DES key schedules from the
 * key bytes at offsets 0, 8 and 16, and transformBlock hands all three to TripleDes.
 */
package ZenreZa;

class AesCipher extends CipherBase
{
  private int[] encryptKey = new int[32];
  private int[] decryptKey = new int[32];
  private int[] extraKey;

  AesCipher(byte[] key, byte[] ivec, int keyBitLen, int mode)
  {
    super(ivec, 8, 8, keyBitLen, mode);
    extraKey = new int[32];
    DesKeySchedule.expand(key, 0, encryptKey);
    DesKeySchedule.expand(key, 8, decryptKey);
    if (key.length == 24)
    {
      extraKey = new int[32];
      DesKeySchedule.expand(key, 16, extraKey);
    }
    else
    {
      // A key without 24 bytes, such as a 16-byte key, gets no third schedule, so the first is
      // reused and the order becomes first, second, first.
      extraKey = encryptKey;
    }
    encryptReady = true;
    decryptReady = true;
  }

  @Override
  protected void transformBlock() throws Exception
  {
    TripleDes.encryptBlock(block, encryptKey, decryptKey, extraKey);
  }
}
