/*
 * Decodes PKCS#7 EncryptedData down to the algorithm identifier and the encrypted content. The
 * version INTEGER and the content-type OID are decoded into throwaway objects and dropped.
 */
package ZenreZa;

/**
 * EncryptedData ::= SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }
 */
class EncryptedData extends EncodableBase {

  EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();

  EncryptedData() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    decodeFields(in, new Asn1Integer(), encryptedContentInfo);
  }

  /**
   * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER,
   * contentEncryptionAlgorithm AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING }
   */
  static class EncryptedContentInfo extends EncodableBase {

    AlgorithmIdCodec contentEncryptionAlgorithm = new AlgorithmIdCodec();
    OctetString encryptedContent = new OctetString();

    EncryptedContentInfo() {
      tag = 48;
      // IMPLICIT [0] on a primitive OCTET STRING gives the context-specific tag 0x80 in place of
      // the universal OCTET STRING tag.
      encryptedContent.tag = 0x80;
    }

    @Override
    public void decode(DerStream in) throws ProtocolException {
      decodeFields(in, new ObjectIdentifier(), contentEncryptionAlgorithm, encryptedContent);
    }
  }
}
