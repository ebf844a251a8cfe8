/*
 * A cloneable entry whose clone() returns Object's shallow field-by-field copy, so fields are
 * shared.
 */
package ZenreZa;

/** The engine's entry behind teltetix.CalRecurrence; CalRecurrenceList keeps these and copies them with clone(). */
public class CalRecurrenceNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
