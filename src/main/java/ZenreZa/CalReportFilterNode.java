/*
 * A cloneable entry whose clone() returns Object's shallow field-by-field copy, so fields are
 * shared.
 */
package ZenreZa;

/** The engine's entry behind teltetix.CalReportFilter; CalReportFilterList keeps these and copies them with clone(). */
public class CalReportFilterNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
