/*
 * DER BIT STRING kept as raw content octets under universal tag 3.
 */
package ZenreZa;

/** BIT STRING; the first byte of the value counts the unused bits at the end. */
class BitStringCodec extends OctetString {

  BitStringCodec() {
    tag = 3;
  }
}
