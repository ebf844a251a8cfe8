package teltetix;

import ZenreZa.aV;

/** An element of DAVResourceList: a public face over the engine's aV. */
public class DAVResource implements Cloneable {
  private final aV internal;

  DAVResource(aV internal) {
    this.internal = internal;
  }

  aV a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new DAVResource((aV) internal.clone());
  }
}
