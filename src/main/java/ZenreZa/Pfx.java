/*
 * Decodes the outer PKCS#12 structure and keeps only authSafe.
 */
package ZenreZa;

/**
 * PFX ::= SEQUENCE { version INTEGER, authSafe ContentInfo, macData MacData OPTIONAL }. The MAC
 * is not read.
 */
class Pfx extends EncodableBase {

  ContentInfo authSafe = new ContentInfo();

  Pfx() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    // The version is read into a throwaway Asn1Integer, so it is not kept.
    decodeFields(in, new Asn1Integer(), authSafe);
  }
}
