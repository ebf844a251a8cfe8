/*
 * Wraps one inner element in an explicit context tag: decodeContent checks the outer tag and
 * decodes the inner value from inside it, and encode writes the inner encoding under that tag.
 */
package ZenreZa;

/** An explicitly tagged value, such as [0] EXPLICIT ANY: the tag wraps one inner element. */
class ContentData extends EncodableBase {

  EncodableBase value;
  private boolean present;

  ContentData(int tag) {
    this.tag = tag;
  }

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean present) {
    this.present = present;
  }

  /** Reads the tagged element and, from inside it, the inner value. */
  void decodeContent(DerStream in, EncodableBase inner) throws ProtocolException {
    DerStream d = in.readElement();
    checkTag(d);
    inner.decode(d);
    value = inner;
    // Set only after the inner decode succeeds, so a failed read leaves the value absent.
    present = true;
  }

  @Override
  public void encode(DerStream out) throws ProtocolException {
    // The inner value is encoded into its own buffer first so its full length is known before the
    // outer tag and length are written.
    DerStream inner = new DerStream();
    value.encode(inner);
    out.write(inner.getBuffer(), inner.getOffset(), inner.getLength(), tag);
  }
}
