/*
 * Decodes the PKCS#12 PBE parameters, salt first and then the iteration count, in SEQUENCE order.
 */
package ZenreZa;

import java.math.BigInteger;

/** pkcs-12PbeParams ::= SEQUENCE { salt OCTET STRING, iterations INTEGER } */
class PbeParameters extends EncodableBase {

  OctetString salt = new OctetString();
  Count iterations = new Count();

  PbeParameters() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    decodeFields(in, salt, iterations);
  }

  /** An INTEGER small enough for an int. */
  static class Count extends EncodableBase {

    int value;

    Count() {
      tag = 2;
    }

    @Override
    public void decode(DerStream in) throws ProtocolException {
      super.decode(in);
      // Reads the content as a signed big-endian number, so 08 00 gives 2048. A wider value keeps
      // only its low 32 bits.
      value = new BigInteger(contents).intValue();
    }
  }
}
