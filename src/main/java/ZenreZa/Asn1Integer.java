/*
 * DER INTEGER codec: plain OctetString handling under universal tag 2.
 */
package ZenreZa;

/** INTEGER, as its two's-complement content octets. */
class Asn1Integer extends OctetString {

  Asn1Integer() {
    tag = 2;
  }
}
