/*
 * Holds the FirewallSettings passed at construction and hands that same reference back from
 * getInternal, without checking it.
 */
package teltetix;

import ZenreZa.FirewallSettings;

/**
 * The public face of an engine's firewall settings.
 */
public class Firewall {
  private final FirewallSettings internal;

  public Firewall(FirewallSettings settings) {
    internal = settings;
  }

  public FirewallSettings getInternal() {
    return internal;
  }
}
