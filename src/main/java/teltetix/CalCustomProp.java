package teltetix;

import ZenreZa.bj;

/** An element of CalCustomPropList: a public face over the engine's bj. */
public class CalCustomProp implements Cloneable {
  private final bj internal;

  CalCustomProp(bj internal) {
    this.internal = internal;
  }

  bj a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalCustomProp((bj) internal.clone());
  }
}
