/*
 * Holds an error code and description in public fields, set after construction.
 */
package teltetix;

public class WhoisErrorEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public int errorCode;
  public String description;

  public WhoisErrorEvent(Object source) {
    super(source);
  }
}
