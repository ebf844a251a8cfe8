/*
 * Makes Message-Id values: generateId gives a local part from the time, the sender's identity hash
 * and a random number, and buildMessageId adds a domain taken from the from address.
 */
package ZenreZa;

import java.security.SecureRandom;

/**
 * Builds Message-Id values.
 */
class AddressUtils {
    private static final SecureRandom random = new SecureRandom();

    /** A local part unique to this moment and this sender. */
    static String generateId(Object sender) {
        // Three base-36 fields joined by dots; masking with Long.MAX_VALUE clears the sign bit, so
        // the random field never starts with a minus.
        return Long.toString(System.currentTimeMillis(), 36) + "."
            + Integer.toString(System.identityHashCode(sender), 36) + "."
            + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /** The id as given when it has a domain, else the id at the domain of the from address. */
    static String buildMessageId(String id, String from) {
        if (id.indexOf('@') >= 0)
            return id;
        int at = from.lastIndexOf('@');
        String domain = at < 0 ? "localhost" : from.substring(at + 1).replaceAll("[>\\s\"]", "");
        // An address ending in @ leaves an empty domain, which also falls back to localhost.
        return id + "@" + (domain.length() > 0 ? domain : "localhost");
    }
}
