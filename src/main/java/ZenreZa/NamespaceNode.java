package ZenreZa;

/** A namespace declaration in the engines' XML tree. The teltetix XML lists keep these and copy them with clone(). */
public class NamespaceNode implements Cloneable {
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
