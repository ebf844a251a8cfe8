/*
 * Decodes a DER AlgorithmIdentifier: the OID field first, then the parameters only when content
 * remains after it.
 */
package ZenreZa;

/** AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL } */
class AlgorithmIdCodec extends EncodableBase {

  ObjectIdentifier oid = new ObjectIdentifier();
  EncodableBase parameters = new EncodableBase();

  AlgorithmIdCodec() {
    tag = 48;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    DerStream d = decodeFields(in, oid);
    // Parameters are optional, so an empty remainder leaves parameters undecoded instead of
    // failing.
    if (!d.isEmpty()) {
      parameters.decode(d);
    }
  }
}
