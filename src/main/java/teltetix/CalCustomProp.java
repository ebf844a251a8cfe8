/*
 * A public wrapper around one engine custom-property node; list code builds it with the
 * package-private constructor and unwraps it through getInternal.
 */
package teltetix;

import ZenreZa.CalCustomPropNode;

/** An element of CalCustomPropList: a public face over the engine's CalCustomPropNode. */
public class CalCustomProp implements Cloneable {
  private final CalCustomPropNode internal;

  CalCustomProp(CalCustomPropNode internal) {
    this.internal = internal;
  }

  CalCustomPropNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    // The copy is only as deep as the node's own clone makes it.
    return new CalCustomProp((CalCustomPropNode) internal.clone());
  }
}
