/*
 * An empty public class; it does not implement IpportEventListener and overrides nothing.
 */
package teltetix;

public class DefaultIpportEventListener {
}
