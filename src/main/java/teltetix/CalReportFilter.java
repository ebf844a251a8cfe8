/*
 * Wraps one CalReportFilterNode for public use; only code in this package can build one or reach
 * the node, and clone pairs a new wrapper with the node's own clone.
 */
package teltetix;

import ZenreZa.CalReportFilterNode;

/** An element of CalReportFilterList: a public face over the engine's CalReportFilterNode. */
public class CalReportFilter implements Cloneable {
  private final CalReportFilterNode internal;

  CalReportFilter(CalReportFilterNode internal) {
    this.internal = internal;
  }

  CalReportFilterNode getInternal() {
    return internal;
  }

  /** A copy over a copy of the engine's entry, so that the two do not share it. */
  public Object clone() throws CloneNotSupportedException {
    return new CalReportFilter((CalReportFilterNode) internal.clone());
  }
}
