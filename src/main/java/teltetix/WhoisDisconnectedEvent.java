/*
 * Holds a status code and description in public fields, left at their defaults until set.
 */
package teltetix;

public class WhoisDisconnectedEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int statusCode;
  public String description;

  public WhoisDisconnectedEvent(Object source) {
    super(source);
  }
}
