/*
 * A cloneable entry whose clone() returns Object's shallow copy, so fields are shared.
 */
package ZenreZa;

/** The engine's entry behind teltetix.CalFreeBusy; CalFreeBusyList keeps these and copies them with clone(). */
public class CalFreeBusyNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
