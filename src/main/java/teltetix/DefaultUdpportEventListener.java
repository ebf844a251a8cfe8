/*
 * An empty public class; it does not implement UdpportEventListener and overrides nothing.
 */
package teltetix;

public class DefaultUdpportEventListener {
}
