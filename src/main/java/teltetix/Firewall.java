package teltetix;

public class Firewall {
}
