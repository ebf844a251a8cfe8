/*
 * Error for a null argument: code 202, with the parameter's name in the message.
 */
package ZenreZa;

/** A required argument was null: error 202, bad argument. */
public class NullArgumentException extends ProtocolException {
  private static final long serialVersionUID = 1L;

  public NullArgumentException(String paramName) {
    super(202, "Value cannot be null: " + paramName + ".");
  }
}
