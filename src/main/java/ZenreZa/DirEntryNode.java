/*
 * Has no fields of its own; clone is made public and returns the Object.clone copy.
 */
package ZenreZa;

/** The engine's entry behind teltetix.DirEntry; DirEntryList keeps these and copies them with clone(). */
public class DirEntryNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
