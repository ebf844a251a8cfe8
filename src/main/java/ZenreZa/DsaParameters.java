/*
 * Reads the three DSA domain parameters from a SEQUENCE (tag 48) into p, q and g, in that order.
 */
package ZenreZa;

/** Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER } */
class DsaParameters extends EncodableBase {

  Asn1Integer p = new Asn1Integer();
  Asn1Integer q = new Asn1Integer();
  Asn1Integer g = new Asn1Integer();

  DsaParameters() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    decodeFields(in, p, q, g);
  }
}
