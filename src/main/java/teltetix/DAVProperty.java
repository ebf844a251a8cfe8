package teltetix;

import ZenreZa.bx;

/** An element of DAVPropertyList: a public face over the engine's bx. */
public class DAVProperty implements Cloneable {
  private final bx internal;

  DAVProperty(bx internal) {
    this.internal = internal;
  }

  bx a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DAVProperty((bx) internal.clone());
  }
}
