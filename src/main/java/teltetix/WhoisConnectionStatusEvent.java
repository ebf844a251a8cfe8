/*
 * Holds a connection event name, status code and description in public fields, set after
 * construction.
 */
package teltetix;

public class WhoisConnectionStatusEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public String connectionEvent;
  public int statusCode;
  public String description;

  public WhoisConnectionStatusEvent(Object source) {
    super(source);
  }
}
