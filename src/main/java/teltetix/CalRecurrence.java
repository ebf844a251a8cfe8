package teltetix;

import ZenreZa.fj;

/** An element of CalRecurrenceList: a public face over the engine's fj. */
public class CalRecurrence implements Cloneable {
  private final fj internal;

  CalRecurrence(fj internal) {
    this.internal = internal;
  }

  fj a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalRecurrence((fj) internal.clone());
  }
}
