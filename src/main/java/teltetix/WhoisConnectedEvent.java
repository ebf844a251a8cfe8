/*
 * Holds a status code and description in public fields, left at their defaults until the firer
 * sets them.
 */
package teltetix;

public class WhoisConnectedEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int statusCode;
  public String description;

  public WhoisConnectedEvent(Object source) {
    super(source);
  }
}
