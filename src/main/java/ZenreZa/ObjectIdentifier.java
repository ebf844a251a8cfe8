/*
 * Turns the DER content octets of an OBJECT IDENTIFIER into dotted text, splitting the first
 * encoded arc into two numbers.
 */
package ZenreZa;

/** OBJECT IDENTIFIER, as a dotted string such as "1.2.840.113549.1.7.1". */
class ObjectIdentifier extends EncodableBase {

  String value = "";

  ObjectIdentifier() {
    tag = 6;
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    super.decode(in);
    StringBuilder s = new StringBuilder();
    long arc = 0;
    // Each arc is base 128, high bit set on all bytes but its last. The first arc holds two:
    // 40 * first + second, where the first is 0, 1 or 2.
    for (byte b : contents) {
      arc = (arc << 7) | (b & 0x7f);
      // A byte is signed, so b >= 0 means its high bit is clear and the arc ends there. For 2A 86
      // 48, 42 gives "1.2", then 6 * 128 + 72 gives ".840".
      if (b >= 0) {
        if (s.length() == 0) {
          long first = Math.min(arc / 40, 2);
          s.append(first).append('.').append(arc - 40 * first);
        }
        else {
          s.append('.').append(arc);
        }
        arc = 0;
      }
    }
    value = s.toString();
  }
}
