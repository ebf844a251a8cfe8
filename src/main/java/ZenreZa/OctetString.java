/*
 * Decodes a primitive element and exposes its content octets as value, which is the same array as
 * contents, not a copy.
 */
package ZenreZa;

/**
 * OCTET STRING, whose value is its content octets; the base, too, of the other types whose
 * value is read that way.
 */
class OctetString extends EncodableBase {

  byte[] value;

  OctetString() {
    tag = 4;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    super.decode(in);
    value = contents;
  }
}
