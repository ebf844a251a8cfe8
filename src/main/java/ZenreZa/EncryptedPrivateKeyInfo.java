/*
 * Decodes the SEQUENCE (tag 48), reading the algorithm identifier and then the encrypted key
 * octets into its two fields.
 */
package ZenreZa;

/**
 * EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier,
 * encryptedData OCTET STRING }
 */
class EncryptedPrivateKeyInfo extends EncodableBase {

  AlgorithmIdCodec algorithm = new AlgorithmIdCodec();
  OctetString encryptedData = new OctetString();

  EncryptedPrivateKeyInfo() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    decodeFields(in, algorithm, encryptedData);
  }
}
