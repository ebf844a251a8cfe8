/*
 * An empty public class; it does not implement WhoisEventListener and overrides nothing.
 */
package teltetix;

public class DefaultWhoisEventListener {
}
