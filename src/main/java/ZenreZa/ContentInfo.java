/*
 * DER-encodes and decodes a ContentInfo, which is an object identifier followed by an optional [0]
 * explicitly tagged content. encode writes the identifier and any present content into a scratch
 * stream, wraps that stream in the SEQUENCE tag, and copies the result to the output. decode reads
 * one element, checks its tag and reads the identifier. It then picks the content class to decode
 * by comparing the identifier's dotted string.
 */
package ZenreZa;

/*
ContentInfo ::= SEQUENCE {
  contentType ContentType,
  content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
*/
class ContentInfo extends EncodableBase {

  ObjectIdentifier contentType = new ObjectIdentifier();
  /**
   * 0x80 | 0x20 is the context-specific constructed tag 0xA0, which is the [0] EXPLICIT wrapper
   * around the content.
   */
  ContentData content = new ContentData(0x80 | 0x20);
  boolean detached = false;

  public ContentInfo() {

    // 0x20 | 0x10 gives 0x30, the universal constructed SEQUENCE tag.
    tag = 0x20 | 0x10;
  }


  public ContentInfo(boolean createDetached) {
    
    tag = 0x20 | 0x10;
    detached = createDetached;
  }

  
  @Override
  public void encode(DerStream out) throws ProtocolException {
    
    DerStream encoded = new DerStream();
    contentType.encode(encoded);

    if(content.isPresent())
      content.encode(encoded);
    encoded.wrap(tag);

    out.write(encoded.getBuffer(), encoded.getOffset(), encoded.getLength(), encoded.getMark());
  }


  @Override
  public void decode(DerStream in) throws ProtocolException {
    
    DerStream d = in.readElement();
    checkTag(d);
    contentType.decode(d);
    // The optional content counts as present only when bytes remain in the element after the
    // identifier.
    content.setPresent(!d.isEmpty());

    if(!content.isPresent())
      d.endElement();
    
    else {
     
      // An unknown identifier's error is held until endElement has closed the element, and is
      // thrown after that.
      ProtocolException pe = null;
      if(contentType.value.equals("1.2.840.113549.1.7.3"))
        content.decodeContent(d, new EnvelopedData());

      else if(contentType.value.equals("1.2.840.113549.1.7.2"))
        content.decodeContent(d, new SignedData());

      else if(contentType.value.equals("1.2.840.113549.1.7.1"))
        content.decodeContent(d, new DataContent());

      else if(contentType.value.equals("1.2.840.113549.1.9.16.1.9"))
        content.decodeContent(d, new CompressedData());

      else if(contentType.value.equals("1.2.840.113549.1.7.6"))
        content.decodeContent(d, new EncryptedData());

      else {
        pe = new ProtocolException(224, "Unrecognized Content-Type object identifier " + contentType.value);
      }
      d.endElement();

      if(pe != null)
        throw pe;
    }
  }
}
