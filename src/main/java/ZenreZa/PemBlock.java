/*
 * Wraps a Matcher after a single find and hands its groups out as byte arrays.
 */
package ZenreZa;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/** The result of RegexPattern.match: whether it matched, and its groups as Latin-1 bytes. */
public class PemBlock {

  private final Matcher matcher;
  private final boolean matched;

  PemBlock(Matcher matcher, boolean matched) {
    this.matcher = matcher;
    this.matched = matched;
  }

  public boolean matched() {
    return matched;
  }

  /** The text of a group, or null when the group took no part in the match. */
  public byte[] group(int index) {
    // When nothing matched, the matcher is not asked, since Matcher.group would throw. Each
    // character then becomes a single byte.
    String s = matched ? matcher.group(index) : null;
    return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
  }
}
