/*
 * Decodes a certificate bag by reading the identifier first, then decoding the explicit [0] value
 * as an OCTET STRING for the X.509 identifier or as a generic element otherwise.
 */
package ZenreZa;

/**
 * CertBag ::= SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT ANY }. An X.509
 * certificate comes as an OCTET STRING.
 */
class CertBag extends EncodableBase {

  ObjectIdentifier certId = new ObjectIdentifier();
  ContentData certValue = new ContentData(0xa0);

  CertBag() {
    // 48 is the DER SEQUENCE tag, 0x30.
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    DerStream d = decodeFields(in, certId);
    certValue.decodeContent(d, certId.value.equals("1.2.840.113549.1.9.22.1")
        ? new OctetString() : new EncodableBase());
  }
}
