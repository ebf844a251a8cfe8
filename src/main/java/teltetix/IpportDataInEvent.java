/*
 * Holds the received bytes in text, the same array the engine passed to Ipport.
 */
package teltetix;

/**
 * Fired with each chunk of bytes that arrives, as it arrives.
 */
public class IpportDataInEvent extends java.util.EventObject {
  private static final long serialVersionUID = 1L;

  public byte[] text;

  public IpportDataInEvent(Object source) {
    super(source);
  }
}
