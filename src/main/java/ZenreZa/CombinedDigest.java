package ZenreZa;

/**
 * A combined MD5/SHA1 digest.  
 */
public class CombinedDigest extends Digest
{

  // instance variables
  private Digest md5;
  private Digest sha1;

  /**
   * reset() creates both inner digests, and update and digest rely on them.
   */
  public CombinedDigest()
  {
    // 36 bytes: the 16-byte MD5 value followed by the 20-byte SHA1 value.
    hashSize = 36;

    //Initialize Hash Code.
    try { reset(); }
    catch (Exception ex) { /* ignored */ }
  }


  // //////////////////////////////////////////////////////////////////////////////////////////////
  // Functions
  // //////////////////////////////////////////////////////////////////////////////////////////////
 

  /**
   * Update the digest by adding the input bytes.
   *
   * @param data The data to add to the digest.
   */
  @Override
  protected void update(byte[] data, int index, int length) 
      throws ProtocolException
  {
    if (data == null) throw new NullArgumentException("data");

    //Update Digest.
    md5.transformBlock(data, index, length, data, index);
    sha1.transformBlock(data, index, length, data, index);
  }


  /**
   * Completes the digest calculation and returns the value of the digest.
   *
   * @return The value of the digest.
   */
  @Override
  protected byte[] digest()
      throws ProtocolException
  {
    // Both inner digests are finalized with no further input, since all data came through update.
    byte[] emptyArr = new byte[0];
    md5.transformFinalBlock(emptyArr, 0, emptyArr.length);
    sha1.transformFinalBlock(emptyArr, 0, emptyArr.length);

    //Get the Digest.
    byte[] md5result = DigestUtils.getHash(md5);
    byte[] sha1result = DigestUtils.getHash(sha1);

    //Copy.
    hashValue = new byte[hashSize];
    // MD5 goes at offset 0 and SHA1 directly after it, at offset 16.
    System.arraycopy(md5result, 0, hashValue, 0, md5result.length);
    System.arraycopy(sha1result, 0, hashValue, md5result.length, sha1result.length);

    return hashValue;
  }


  /**
  * Creates the MD5 and SHA1 digests.
  */
  @Override
  public void reset() 
      throws ProtocolException
  {
    // Fresh instances replace the old ones, discarding any data already added.
    md5 = Digest.create("MD5");
    sha1 = Digest.create("SHA1");
  }

}
