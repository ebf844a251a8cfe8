/*
 * Decodes a PKCS#8 PrivateKeyInfo, keeping the key's algorithm and its key octets.
 */
package ZenreZa;

/**
 * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] IMPLICIT Attributes OPTIONAL }
 */
class PrivateKeyInfo extends EncodableBase {

  AlgorithmIdCodec privateKeyAlgorithm = new AlgorithmIdCodec();
  OctetString privateKey = new OctetString();

  PrivateKeyInfo() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    // The version goes into a throwaway Asn1Integer. No field is given for the optional
    // attributes.
    decodeFields(in, new Asn1Integer(), privateKeyAlgorithm, privateKey);
  }
}
