/*
 * Decodes a SEQUENCE of bags, creating one SafeBag per element; bags is the elements vector
 * itself.
 */
package ZenreZa;

import java.util.Vector;

/** SafeContents ::= SEQUENCE OF SafeBag */
class SafeContents extends ElementSet {

  Vector bags = elements;

  SafeContents() {
    super(48);
  }

  @Override
  EncodableBase newElement() {
    return new SafeBag();
  }
}
