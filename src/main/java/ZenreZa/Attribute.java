/*
 * Decodes a DER Attribute: its type OID first, then its values as a SET OF under tag 0x31.
 */
package ZenreZa;

/** Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY } */
class Attribute extends EncodableBase {

  ObjectIdentifier type = new ObjectIdentifier();
  ElementSet values = new ElementSet(0x31);

  Attribute() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    decodeFields(in, type, values);
  }
}
