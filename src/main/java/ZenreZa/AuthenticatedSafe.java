/*
 * A SEQUENCE OF ContentInfo: ElementSet builds each element through newElement, and contentInfos
 * names the same elements Vector.
 */
package ZenreZa;

import java.util.Vector;

/** AuthenticatedSafe ::= SEQUENCE OF ContentInfo */
class AuthenticatedSafe extends ElementSet {

  Vector contentInfos = elements;

  AuthenticatedSafe() {
    super(48);
  }

  @Override
  EncodableBase newElement() {
    return new ContentInfo();
  }
}
