package ZenreZa;

/** The engine's entry behind teltetix.CalRecurrence; CalRecurrenceList keeps these and copies them with clone(). */
public class fj implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
