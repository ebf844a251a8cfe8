/*
 * Wraps one AttributeNode for public use; only this package can construct it or read the node, and
 * clone pairs a new wrapper with the node's clone.
 */
package teltetix;

import ZenreZa.AttributeNode;

/** An element of XMLAttributeList: a public face over the engine's AttributeNode. */
public class XMLAttribute implements Cloneable {
  private final AttributeNode internal;

  XMLAttribute(AttributeNode internal) {
    this.internal = internal;
  }

  AttributeNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new XMLAttribute((AttributeNode) internal.clone());
  }
}
