package ZenreZa;

/**
 * The firewall settings that an engine holds for its connections.
 */
public class FirewallSettings {
}
