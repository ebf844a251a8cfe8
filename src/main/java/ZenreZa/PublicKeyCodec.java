package ZenreZa;

/**
 The PublicKey class.

 <pre>
  SubjectPublicKeyInfo ::= SEQUENCE {
    algorithm            AlgorithmIdentifier,
    subjectPublicKey     BIT STRING
    }
 </pre>
 */
class PublicKeyCodec
extends
  EncodableBase
{

  /** The AlgorithmIdentifier. */
  AlgorithmIdCodec algorithmId = new AlgorithmIdCodec();

  /** The subjectPublicKey. */
  BitStringCodec keyBits = new BitStringCodec();

  /** The parser for this key type. */
  EncodableBase keyParser = null;


  /**
   * Default constructor
   */
  public PublicKeyCodec()
  {
    super();
    // 48 (0x30) is the DER tag for SEQUENCE.
    tag = 48;
  }

  /**
   * Encode this object.
   *
   * @param aEncoded Stream to hold the encoded data.
   */
  @Override
  public void encode(DerStream aEncoded)
    throws ProtocolException
  {
    // The fields are encoded into a temporary stream first, so the outer SEQUENCE can be written
    // with its full length.
    DerStream tmp = new DerStream();

    algorithmId.encode(tmp);
    keyBits.encode(tmp);

    tmp.wrap(tag);
    aEncoded.write(tmp.getBuffer(), tmp.getOffset(), tmp.getLength(), tmp.getMark());
  }

  /**
   * Decode this object.
   *
   * @param aEncoded The encoded object.
   */
  @Override
  public void decode(DerStream aEncoded)
    throws ProtocolException
  {
    DerStream der = aEncoded.readElement();

    checkTag(der);
    algorithmId.decode(der);
    keyBits.decode(der);

    byte[] data = keyBits.value;
    // The first BIT STRING byte is the count of unused bits. Only 0 is accepted, so the key must
    // be whole bytes.
    if (data[0] != 0) {
      throw
        new ProtocolException(
          225, 
          "Unrecognized public key format.");
    }

    byte[] bits = new byte[data.length - 1];
    System.arraycopy(data, 1, bits, 0, bits.length);

    data = bits;
    DerStream next = new DerStream(data);
    // 1.2.840.113549.1.1.1 is rsaEncryption and 1.2.840.10040.4.1 is DSA. Any other algorithm is
    // rejected with error 225.
    if (algorithmId.oid.value.equals("1.2.840.113549.1.1.1")) {
      keyParser = new RsaPublicKeyCodec();
      keyParser.decode(next);
    }
    else if (algorithmId.oid.value.equals("1.2.840.10040.4.1")) {
      keyParser = new DsaPublicKeyCodec();
      keyParser.decode(next);
    }
    else {
      throw
        new ProtocolException(
          225, 
          "Unrecognized public key format.");
    }

    der.endElement();
  }
}
