/*
 * Compiles a pattern once and searches text with it, wrapping each result in a PemBlock.
 */
package ZenreZa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled regular expression. Flag 2 ignores case.
 */
public class RegexPattern {

  private final Pattern pattern;

  public RegexPattern(String regex, int flags) {
    // Only bit 2 of flags is read; every other bit is ignored.
    pattern = Pattern.compile(regex, (flags & 2) != 0 ? Pattern.CASE_INSENSITIVE : 0);
  }

  /** The first match in the text. */
  public PemBlock match(String text) {
    Matcher m = pattern.matcher(text);
    return new PemBlock(m, m.find());
  }

  public static String replaceAll(String text, String regex, String replacement) {
    // Delegates to String.replaceAll, so $ and backslash in replacement have special meaning.
    return text.replaceAll(regex, replacement);
  }
}
