/*
 * Reads one INTEGER element (tag 2) and keeps its content octets unparsed.
 */
package ZenreZa;

/** DSAPublicKey ::= INTEGER, kept whole. */
class DsaPublicKeyCodec extends EncodableBase {

  DsaPublicKeyCodec() {
    tag = 2;
  }
}
