package teltetix;

import ZenreZa.cD;

/** An element of CalLockList: a public face over the engine's cD. */
public class CalLock implements Cloneable {
  private final cD internal;

  CalLock(cD internal) {
    this.internal = internal;
  }

  cD a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalLock((cD) internal.clone());
  }
}
