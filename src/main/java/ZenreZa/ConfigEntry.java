package ZenreZa;

/**
 * A single entry parsed from a key=value line.
 *
 *   <p> A line without '=' holds only a key. The key may carry an index in
 * brackets, as in key[2]=value. A value surrounded by double quotes has them
 * removed.</p>
 */
public class ConfigEntry {
  /** The key, without its bracketed index. */
  private String key = "";
  /** The actual value. */
  private String value = "";
  /** Whether the line had no '=' sign. */
  private boolean valueless = false;
  /** The index given in brackets after the key, or -1. */
  private int index = -1;

  /**
   * Create a ConfigEntry Object.
   *
   * @param line The line of text that defines the ConfigEntry using a Key=Value format.
   */
  public ConfigEntry(String line) {
    super();
    // Null or empty input leaves key and value empty, index -1 and valueless false.
    if (line == null || line.length() == 0) {
      return;
    }

    // Splits at the first '=', so the value may itself contain '='.
    int equalsIndex = line.indexOf("=");
    if (equalsIndex == -1) {
      this.valueless = true;
      key = line.trim();
    }
    else {
      this.key = line.substring(0, equalsIndex).trim();
      // An '=' at the very end leaves the value empty.
      if (equalsIndex < line.length() - 1) {
        this.value = line.substring(equalsIndex + 1).trim();
      }

      // The leading quote is always removed; the trailing one only if present. "\"abc\"" and
      // "\"abc" both give abc, and a lone "\"" gives an empty value.
      if (value.startsWith("\"")) {
        int valLen = value.length();
        this.value =
          value.substring(
            1,
            valLen > 1 && value.charAt(valLen - 1) == '"'
              ? valLen - 1
              : valLen);
      }
    }

    // strip an optional [index] from the key
    int openBracketIndex = key.indexOf("[");
    // "name[2]x=v" gives key "namex" and index 2. Without ']', the rest of the key is taken as the
    // index. A non-numeric index makes Integer.parseInt throw NumberFormatException out of the
    // constructor.
    if (openBracketIndex != -1) {
      int closeBracketIndex = key.indexOf("]", openBracketIndex);
      if (closeBracketIndex < 0) closeBracketIndex = key.length();
      if (closeBracketIndex != openBracketIndex) {
        index = Integer.parseInt(key.substring(openBracketIndex + 1, closeBracketIndex));
      }
      key = key.substring(0, openBracketIndex)
         + (closeBracketIndex != key.length() ? key.substring(closeBracketIndex + 1) : "");
    }
  }

  /**
   * Returns the index given in brackets after the key, or -1 if there is none.
   */
  public int getIndex() {
    return this.index;
  }

  /**
   * Returns whether the line had no '=' sign.
   */
  public boolean isValueless() {
    return this.valueless;
  }

  /**
   * Compares keys.
   *   <p> Note that keys are case-insensitive.</p>
   *
   * Returns whether or not this key is the key passed.
   *
   * @param searchKey The key to search for.
   */
  public boolean matchesKey(String searchKey) {
    return ByteUtil.equalsIgnoreCase(this.key, searchKey);
  }

  /**
   * Returns the key portion of the line.
   */
  public String getKey() {
    return this.key;
  }

  /**
   * Get the value portion of the line.
   *   <p> Surrounding quotation marks have been stripped.</p>
   */
  public String getValue() {
    return this.value;
  }

  /**
   * Returns the value portion of the line.
   */
  public String getRawValue() {
    return this.value;
  }

  /**
   * Return the value as a boolean.
   *   <p> Attempts to parse the value portion of the line as a boolean data type.
   * Understands "true", "false", "1", "0", "yes", and "no".  If it cannot
   * understand the value, an exception is thrown.</p>
   *
   * Throws ProtocolException when an error occurs
   */
  public boolean asBoolean() throws ProtocolException {
    // Case and surrounding blanks are ignored, so " YES " is true. Anything else, including an
    // empty value, throws.
    String lcValue = this.value.toLowerCase().trim();
    if (lcValue.equals("1") || lcValue.equals("yes") || lcValue.equals("true"))
    return true;
    else
    if (lcValue.equals("0") || lcValue.equals("no") || lcValue.equals("false"))
    return false;

    throw new ProtocolException(202, "Error parsing boolean value \"" + this.key
       + "\": [" + this.value + "]");
  }

  /**
   * Return the value as an integer.
   *   <p> Attempts to parse the value portion of the line as a integer data
   * type.  Hexadecimal integers, being in "0x" format, will be converted.  If
   * the value cannot be parsed, an exception is thrown.</p>
   *
   * Throws ProtocolException when an error occurs
   */
  public int asInt() throws ProtocolException {
    String lcValue = this.value.toLowerCase().trim();
    try {
      // Lowercasing first lets "0XFF" parse as hex 255. Any parse failure, including an empty
      // value, becomes ProtocolException 202.
      if (lcValue.startsWith("0x"))
      return (int)ByteUtil.parseHexInt(lcValue.substring(2));
      else return Integer.parseInt(lcValue);
    }
    catch(Exception e) {
      throw new ProtocolException(202, "Error parsing integer value \"" + this.key
         + "\": [" + this.value + "]");
    }
  }

  /**
   * Return the value as a long.
   *   <p> Attempts to parse the value portion of the line as a long data type.
   * Hexadecimal integers, being in "0x" format, will be converted.  If the
   * value cannot be parsed, an exception is thrown.</p>
   *
   * Throws ProtocolException when an error occurs
   */
  public long asLong() throws ProtocolException {
    String lcValue = this.value.toLowerCase().trim();
    try {
      // Same rules as asInt, with a long result.
      if (lcValue.startsWith("0x"))
      return ByteUtil.parseHexLong(lcValue.substring(2));
      else return Long.parseLong(lcValue);
    }
    catch(Exception e) {
      throw new ProtocolException(202, "Error parsing long value \"" + this.key
         + "\": [" + this.value + "]");
    }
  }
}
