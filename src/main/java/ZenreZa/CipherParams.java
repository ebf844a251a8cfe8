package ZenreZa;

/**
 * Derives key and IV data from a password and salt with a digest.
 */
public class CipherParams
{

  /** Empty byte array for convenience. */
  private static byte[] EMPTY = new byte[0];

  /** Name of the hash used for derivation. */
  private String digestName = "MD5";

  /** Password to use for derivation. */
  private String password = "";

  /** Salt used in derivation. */
  private byte[] salt = new byte[0];


  /**
   * Empty constructor.
   */
  public CipherParams()
  {
    super();
  }

  /**
   * Set password
   *
   * @param aPassword Password used for derivation.
   */
  public void setPassword(String aPassword)
  {
    password = aPassword;
  }


  /**
   * Set salt
   *
   * @param aSalt Salt used in derivation.
   */
  public void setSalt(byte[] aSalt)
  {
    salt = aSalt;
  }

  /**
   * Generate key and IV data and copy them into the given arrays.
   *
   * @param aIterations Iterations
   */
  public void deriveInto(int aIterations, byte[] aKey, byte[] aIV,
    boolean aReverse)
    throws ProtocolException
  {
    // The key and the IV share one derived block. For example, a 16-byte key and an 8-byte IV need
    // 24 bytes: the key takes bytes 0 to 15 and the IV bytes 16 to 23.
    int byteCount = 0;
    if (aKey != null) {
      byteCount += aKey.length;
    }
    if (aIV != null) {
      byteCount += aIV.length;
    }

    byte[] data = deriveKey(aIterations, digestName, password, 
      salt, byteCount, aReverse);

    int pos = 0;
    if (aKey != null) {
      System.arraycopy(data, 0, aKey, 0, aKey.length);
      pos += aKey.length;
    }

    if (aIV != null) {
      System.arraycopy(data, pos, aIV, 0, aIV.length);
      pos += aIV.length;
    }
  }

  /**
   * Method to generate key and IV data.
   *
   * @param aIterations Number of iterations to use.
   * @param aDigestName Name of the digest used.
   * @param aPassword Password used for derivation.
   * @param aSalt Salt used in derivation.
   * @param aByteCount Number of bytes to generate (for key and IV).
   * @param aReverse Set true to reverse the order the data is added to the digest.
   */
  public static byte[] deriveKey(int aIterations, String aDigestName,
    String aPassword, byte[] aSalt, int aByteCount, boolean aReverse)
    throws ProtocolException
  {
    Digest hash = Digest.create(aDigestName);

    // A null or empty password contributes no bytes, and a null salt is treated as empty.
    byte[] pwd = EMPTY;
    if (aPassword != null && aPassword.length() > 0) {
      pwd = ByteUtil.getBytes(aPassword);
    }

    byte[] salt = aSalt;
    if (salt == null) {
      salt = EMPTY;
    }

    byte[] value = new byte[aByteCount];
    byte[] prev = EMPTY;

    int y = 0;
    // Each round hashes the previous round's digest (empty in the first round), then the password,
    // then the salt. With aReverse the password comes first. The digests are concatenated and
    // truncated, so 24 bytes with MD5 take two rounds and use 8 bytes of the second.
    for (int x = 0; y < value.length; x++) {
      hash.reset();

      if (aReverse == false) {
        hash.transformBlock(prev, 0, prev.length, prev, 0);
      }
      hash.transformBlock(pwd, 0, pwd.length, pwd, 0);
      if (aReverse) {
        hash.transformBlock(prev, 0, prev.length, prev, 0);
      }
      hash.update(salt, 0, salt.length);

      prev = DigestUtils.getHash(hash);
      // Each extra iteration rehashes the digest. An aIterations of 0 or 1 means a single hash per
      // round.
      for (int z = 1; z < aIterations; z++) {
        hash.reset();

        prev = hash.digest(prev);
      }

      int w = 0;
      while (y < value.length && w < prev.length) {
        value[y++] = prev[w++];
      }
    }

    return value;
  }
}
