package ZenreZa;

import java.util.Vector;

/**
  * Do NOT use this class directly.
  */
class DelimitedParser {

  /**
   * State 0 skips separators, state 1 reads a label or a bare item, state 2 reads the item after
   * '<'. The state persists between calls to next().
   */
  private int state  = 0;
  private int pos    = 0;
  private int length = 0;

  private char[] chars = null;

  private String item  = "";
  private String label = "";

  /**
   * Replaces all entries of the given type with those parsed from list, and keeps other types in
   * order. Walking backward keeps indices valid while removing.
   */
  public static void parseInto(Vector addresses, String list, int type) {
    //remove previous addresses with this type
    for (int i = addresses.size()-1; i >= 0; i--)
      if (((EmailAddress) addresses.get(i)).getType() == type)
        addresses.removeElementAt(i);

    //add new addresses to our list
    DelimitedParser parser = new DelimitedParser(list);
    while (parser.next())
      addresses.add(new EmailAddress(parser.getLabel(), parser.getItem(), "", type));
  }

  /**
   * Joins the display strings of one type's entries with ", ".
   */
  public static String joinItems(Vector addresses, int type) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < addresses.size(); i++) {
      EmailAddress addr = ((EmailAddress) addresses.elementAt(i));
      if (addr.getType() == type) {
        if (buffer.length() != 0)
          buffer.append(", ");
        buffer.append(addr.toDisplayString());
      }
    }

    return buffer.toString();
  }

  DelimitedParser(String list) {
    chars = list.toCharArray();
    length = chars.length;
  }

  /**
   * Whitespace is skipped and never ends an entry. A comma ends one only outside double quotes.
   */
  public boolean next() {
    if (pos == length)
      return false;

    // reset the value of item and label
    item = "";
    label = "";

    char ch;
    int start = pos;
    int end = pos;
    boolean quotes = false;

    while (pos < length) {
      ch = chars[pos++];

      // skip whitespace
      if (Character.isWhitespace(ch))
        continue;

      switch (state) {
        case 0: // skip any commas

          // continue skipping up to the first non-comma
          if (ch == ',') {
            // careful:
            ///  start & end are not reset here to leave the position
            //   set to the end of any whitespace following a comma.
            continue;
          }
          else {
            // non-whitespace, non-comma character, move on to next state
            start = pos - 1;
            state = 1;
          }

          // do not add a break!

        case 1: // either retrieve an item or a label/item combo

          // end > start means label text precedes '<'. A bare "<item>" stays in state 1, and its
          // brackets are stripped later.
          if (ch == '<' && end > start && !quotes) {
            // the '<' after the sequence of characters
            //  marks the beginning of the item

            if (chars[start] == '\"')
              start++;

            // since we are looking ahead, we need to go back
            //  one character to get the most recent ending character
            if (chars[end - 1] == '\"')
              end--;

            // now we can retrieve the label
            label = new String(chars, start, end - start);

            // reset our pointers on the item
            start = pos - 1;  // we're reading from start + 1

            // move into the next state
            state = 2;
          }
          else {
            // just another character in the 'label'?
            if (!Character.isWhitespace(ch)) {

              if (ch == '\"')
                quotes = (!quotes ? true : false);

              if (quotes) {
                // commas inside quotes do not end the item
                // keep going
              }
              else {
                if (ch == ',') {
                  // no label was found, the whole text is the item
                  if (chars[start] == '<')
                    start++;

                  if (chars[end - 1] == '>')
                    end--;

                  item = new String(chars, start, end - start);

                  // reset our state for next call to next()
                  state = 0;

                  return true;
                }
              }
            }
          }

          // update the end position
          //  we do not do this in the check for quotes because we
          //  want the option to have the list of characters change,
          //  ie: from label -> item
          end = pos;
          break;

        default: // ie, case 2:

          // In state 2 only a comma ends the item, since this test holds for every other
          // character.
          if (Character.isWhitespace(ch) || ch != ',') {
            end = pos;
            continue;
          }

          // all the characters have been collected - or else the string is formatted
          //  incorrectly
          if (chars[start] == '<')
            start++;

          if (chars[end - 1] == '>')
            end--;

          item = new String(chars, start, end - start);

          // reset our state for next call to next()
          state = 0;

          return true;
      }
    }

    // Example: "Bob <a@b>" with no trailing comma yields label "Bob" and item "a@b".
    if (start != end) {
      // condition where no comma was found, only text up to end of the
      //  string.
      //  ie, assume we need to use the characters we parsed as the
      //      breakdown of the item, not the label.

      // substitute the current position with our starting position on item
      //  so we get everything after the label
      if (chars[start] == '<')
        start++;

      if (chars[end - 1] == '>')
        end--;

      item = new String(chars, start, end - start);
    }

    // there is a next item if any characters other than the enclosing brackets remain
    return (start != end);
  }

  public String getItem() {
    return item;
  }

  public String getLabel() {
    return label;
  }
}
