/*
 * Only sets the SEQUENCE tag; decoding is inherited from EncodableBase.
 */
package ZenreZa;

/** RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }, kept whole. */
class RsaPublicKeyCodec extends EncodableBase {

  RsaPublicKeyCodec() {
    tag = 48;
  }
}
