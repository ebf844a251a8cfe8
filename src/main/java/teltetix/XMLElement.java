/*
 * Wraps one ElementNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.ElementNode;

/** An element of XMLElementList: a public face over the engine's ElementNode. */
public class XMLElement implements Cloneable {
  private final ElementNode internal;

  XMLElement(ElementNode internal) {
    this.internal = internal;
  }

  ElementNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new XMLElement((ElementNode) internal.clone());
  }
}
