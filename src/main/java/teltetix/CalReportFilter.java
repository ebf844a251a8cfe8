package teltetix;

import ZenreZa.el;

/** An element of CalReportFilterList: a public face over the engine's el. */
public class CalReportFilter implements Cloneable {
  private final el internal;

  CalReportFilter(el internal) {
    this.internal = internal;
  }

  el a() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalReportFilter((el) internal.clone());
  }
}
