/*
 * Decodes a SET OF or SEQUENCE OF. After the outer element's tag is checked, each inner element is
 * read by a fresh newElement() until the contents are used up.
 */
package ZenreZa;

import java.util.Vector;

/** SET OF or SEQUENCE OF: the elements in order, each made by newElement. */
class ElementSet extends EncodableBase {

  Vector elements = new Vector();

  ElementSet(int tag) {
    this.tag = tag;
  }

  EncodableBase newElement() {
    return new EncodableBase();
  }

  @Override
  public void decode(DerStream in) throws ProtocolException {
    DerStream d = decodeFields(in);
    while (!d.isEmpty()) {
      EncodableBase e = newElement();
      e.decode(d);
      elements.add(e);
    }
  }
}
