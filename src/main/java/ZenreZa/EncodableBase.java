/*
 * Holds one DER element as its tag and raw contents. decode reads the next element from a stream,
 * and encode writes it back unchanged. Subclasses call decodeFields to check a SEQUENCE's tag and
 * then decode their typed fields from its contents, in order.
 */
package ZenreZa;

/**
 * Base of the DER types. Read as itself it keeps any element whole (its tag and content
 * octets), which is how ANY values and the parts nobody looks into are held.
 */
class EncodableBase {

  /** The tag of this type; 0 takes the tag of the element read. */
  int tag;

  /** Content octets of the element read. */
  byte[] contents;

  public void encode(DerStream out) throws ProtocolException {
    out.write(contents, 0, contents.length, tag);
  }

  public void decode(DerStream in) throws ProtocolException {
    DerStream d = in.readElement();
    // Tag 0 takes the tag just read, so checkTag passes; after that the tag is fixed, and a second
    // decode expects the same one.
    if (tag == 0) {
      tag = d.getMark();
    }
    checkTag(d);
    contents = d.toByteArray();
  }

  public void decode(byte[] data) throws ProtocolException {
    decode(new DerStream(data));
  }

  /** The whole element: tag, length and contents. */
  public byte[] getEncoded() throws ProtocolException {
    DerStream out = new DerStream();
    encode(out);
    return out.toByteArray();
  }

  void checkTag(DerStream d) throws ProtocolException {
    if (d.getMark() != tag) {
      throw new ProtocolException(224, "Invalid DER data: tag " + d.getMark() + " where " + tag
          + " was expected.");
    }
  }

  /**
   * Reads a SEQUENCE that starts with the given fields, in order. The stream returned stands
   * after them, for the optional fields that may follow.
   */
  DerStream decodeFields(DerStream in, EncodableBase... fields) throws ProtocolException {
    DerStream d = in.readElement();
    checkTag(d);
    // The whole SEQUENCE contents are kept, so encode writes the sequence back byte for byte even
    // though its fields were also decoded.
    contents = d.toByteArray();
    for (EncodableBase field : fields) {
      field.decode(d);
    }
    return d;
  }
}
