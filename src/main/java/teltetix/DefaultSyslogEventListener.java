/*
 * An empty public class that implements no listener interface and overrides nothing.
 */
package teltetix;

public class DefaultSyslogEventListener {
}
