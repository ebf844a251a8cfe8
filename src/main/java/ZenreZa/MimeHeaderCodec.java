/*
 * Encodes header text into RFC 2047 encoded words with line folding, and decodes encoded words and
 * ISO-2022-JP escape runs back into text. It also holds primary and secondary charset settings for
 * converting message bytes. encodeText groups characters into runs by charset and passes each run
 * to encodeWords. encodeWords writes plain words through appendFolded or splits a run into base64
 * words sized to the line. decodeHeader first replaces each =?charset?method?text?= with its
 * decoded text through TransferState, then converts raw ISO-2022-JP runs.
 */
package ZenreZa;

import java.util.Locale;
import java.util.Vector;

class MimeHeaderCodec extends ByteUtil {

  //private vars
  private int mode;
  private String primaryCharset, secondaryCharset;
  private Vector charsets = new Vector();
  private static Vector CHARSETS = new Vector();

  static {

    CHARSETS.addElement("");
    CHARSETS.addElement("US-ASCII");
  }

  public MimeHeaderCodec(boolean useSecondaryAsDefault) {

    // When false, setMode is never called: mode stays 0 and both charsets stay null.
    if (useSecondaryAsDefault) {

      Locale l = Locale.getDefault();
      // Mode 1 applies only when the default locale equals exactly ja_JP or ja.
      if (l.equals(Locale.JAPAN) || l.equals(Locale.JAPANESE))
        setMode(1);
      else
        setMode(0);
    }
  }

  public MimeHeaderCodec() {

    this(true);
  }


  void setMode(int mode) {

    // Any value outside 0 and 1 falls back to mode 0.
    this.mode = mode < 0 || mode >= 2 ? 0 : mode;
    charsets = new Vector();
   
    switch(this.mode) {
      case 0: 
        // With no secondary charset, encodeHeader passes an empty charset, so non-ASCII runs
        // become UTF-8 words.
        secondaryCharset = primaryCharset = null;                
        charsets.addElement("");
        charsets.addElement("US-ASCII");
        break;
      
      case 1:
        primaryCharset = "";
        // Mode 1 encodes non-ASCII runs as ISO-2022-JP; the empty primary makes toText use default
        // conversion.
        secondaryCharset = "ISO-2022-JP";
        charsets.addElement("");
        charsets.addElement("US-ASCII");
        charsets.addElement("ISO-2022-JP");
        break;
    }
  }

  int getMode() {

    return mode;
  }
  
  
  void reset() {

    setMode(mode);
  }
  

  String getCombinedCharset() {

    // For example, primary "UTF-8" and secondary "ISO-2022-JP" give "UTF-8/ISO-2022-JP", equal
    // values give just one of them, and a null primary with secondary "X" gives "X".
    String s = (primaryCharset == null) ? "" : primaryCharset;
    if(secondaryCharset != null && secondaryCharset.length() > 0 && !s.equals(secondaryCharset)) {

      if(s.length() > 0)
        s += "/";
      s += secondaryCharset;
    }
    return s;
  }


  void setCharsetSpec(String spec) {

    if(spec == null)
      spec = "";
    
    // This is the reverse of getCombinedCharset: "a/b" sets primary a and secondary b, a spec with
    // no slash sets both to the spec, and null sets both to "".
    int slashIndex = spec.indexOf("/");
    primaryCharset = slashIndex == -1 ? spec : spec.substring(0, slashIndex);
    if(slashIndex != -1)
      spec = spec.substring(slashIndex + 1);
    secondaryCharset = spec;
  }

  
  String getPrimaryCharset() {
    
    return primaryCharset == null ? "" : primaryCharset;
  }
  
  
  void setPrimaryCharset(String charset) {
    
    primaryCharset = charset;
  }

  
  void setSecondaryCharset(String spec) {

    secondaryCharset = spec == null ? "" : spec;
  }


  String getSecondaryCharset() {

    return secondaryCharset == null ? "" : secondaryCharset;
  }


  // Characters outside 7-bit ASCII need UTF-8, the rest need no charset
  private static String charsetFor(char c) {

    // The mask is non-zero for any character above 0x7F.
    return (c & 0xFF80) != 0 ? "UTF-8" : "";
  }


  String encodeHeader(String contents, int maxLineLength) {

    // With no tag and no charset, non-ASCII runs are encoded as UTF-8 whatever the secondary
    // charset is.
    return encodeText("", contents, maxLineLength, "");
  }

  String encodeHeader(String headerTag, String contents, int maxLineLength) {

    // A set secondary charset is used for every non-ASCII run.
    return encodeText(headerTag, contents, maxLineLength, secondaryCharset == null ? "" : secondaryCharset);
  }


  private static int appendFolded(ByteBuilder out, byte[] b, int pos, int maxLineLength) {
  
    // Appends first; if the line now passes the limit, CRLF is inserted before the last space or
    // tab in the whole buffer, so that whitespace starts the continuation line. For example, with
    // pos 70, a limit of 76 and " example" (8 bytes), the total is 78, the fold goes before the
    // space, and 8 is returned.
    out.append(b);
    if(b.length + pos > maxLineLength) {

      int limit = Math.max(out.lastIndexOf(SPACE_BYTES),
                           out.lastIndexOf(TAB_BYTES));
      
      // Don't fold where only whitespace follows a line break, nor without a space or tab after
      // the first byte: a fold there would open the text with an empty line.

      boolean doFold = limit > 0;
      // Walks back from the fold point over spaces and tabs; reaching a CR or LF means only
      // whitespace would follow a line break, so the fold is skipped.
      for(int i = limit - 1; i > 0; i--) {
        int x = out.byteAt(i);
        if(x == '\n' || x == '\r') {

          doFold = false;
          break;
        }
        // Must be any WSP
        if(x != '\t' && x != ' ')
          break;
      }

      if(doFold) {

        byte[] t = out.bytesFrom(limit);
        out.truncate(limit).append(CRLF_BYTES).append(t);
        // The new line length is the tail that moved after the CRLF.
        pos = t.length;
      }

      else
        pos += b.length;
    }
    else
      pos += b.length;

    return pos;
  }
  

  /*
  Base64 encoded words can't be folded inside, so the text is split into chunks,
  each encoded as its own word and folded between the words.
  */
  private static void encodeWords(ByteBuilder out, String contents, String charset, String prevCharset, int maxLineLength) {
    
    // lastIndexOf gives -1 when there is no CRLF, making 1, which maps to 0 (the buffer start); a
    // CRLF at 10 gives a line start of 12.
    int lineStart = out.lastIndexOf(CRLF_BYTES) + 2;
    int lastNewLineIndex = lineStart == 1 ? 0 : lineStart;

    int pos, 
        curLineLength = out.length() - lastNewLineIndex;

    // The plain path splits at whitespace; each whitespace character begins the next word, so
    // folds land before whitespace.
    if (charset.equals("") || charset.equals("US-ASCII")){
      
      StringBuffer word = new StringBuffer();
      for (pos = 0; pos < contents.length(); pos ++){
        
        char x = contents.charAt(pos);
        if ( x != ' ' && x != '\t' && x != '\r' && x != '\n')
          word.append(x);

        else{ //check word len vs line len
          curLineLength = appendFolded(out, getLatin1Bytes(word.toString()), curLineLength, maxLineLength);
          word = new StringBuffer("" + x);
        }
      }
      curLineLength = appendFolded(out, getLatin1Bytes(word.toString()), curLineLength, maxLineLength);
    }


    else{
      ByteBuilder tmp = new ByteBuilder();
      // Mode 1 is the mode decodeHeader uses for "B" words, that is base64.
      TransferState state = new TransferState(null, new Object());
      
      pos = 0;
      state.setMode(1);
      state.setLineBreaks(false);
            
      // After plain output, a leading space or tab is written plain before the encoded word; after
      // an encoded word, tmp starts with a space so the two words are separated.
      if(prevCharset.equals("")) {

        char x = contents.charAt(pos);
        if (x == ' ' || x == '\t') {
          
          curLineLength = appendFolded(out, new byte[] {(byte)x}, curLineLength, maxLineLength);
          pos++;
        }
      }

      else {

        tmp.reset(SPACE_BYTES);
      }
      
      
      byte[] head = getLatin1Bytes("=?" + charset + "?B?");
       byte[] tail = getLatin1Bytes("?=");

      // 3 bytes => 4 encoded chars, plus 4 bytes of encoding overhead
      maxLineLength = ((maxLineLength - 4 - (head.length + tail.length)) * 3) / 4;
      

      while (pos < contents.length()) {

        int nxt;
        try {
          
          int howMuch = maxLineLength - curLineLength;
          // With under 16 left on the line, room is measured from the last space or tab, which is
          // the part a fold would move; if that is still under 16, the whole budget less one is
          // used.
          if (howMuch < 16) {

            int limit = Math.max(out.lastIndexOf(SPACE_BYTES),
                                 out.lastIndexOf(TAB_BYTES));
            howMuch = maxLineLength - (out.length() - limit);
          }
          if (howMuch < 16)
            howMuch = maxLineLength - 1;
          
          // For example, howMuch 45 gives 33/2 = 16, so nxt is pos+16, minus 2 unless that passes
          // the end, which makes 14 characters per word.
          howMuch = ((howMuch * 3) / 4) / 2;
          nxt = pos + howMuch;
          if (nxt > contents.length())
            nxt = contents.length();
          else
            nxt -= 2;
          // An empty chunk would be encoded again and again, as a failing one would.
          if (nxt <= pos)
            throw new ProtocolException(202, "Invalid argument: no room for an encoded word in the line length.");
          
          // Each chunk is converted to charset bytes and base64 encoded as its own word.
          state.setData(getBytesWithCharset(contents.substring(pos, nxt), charset));
          state.encode();
          byte[] out64 = state.getBytes();

          tmp.append(head, 0, head.length);
           tmp.append(out64, 0, out64.length);
          tmp.append(tail, 0, tail.length);          

          // Every word except the last ends with CRLF, and tmp is reset to a space so the next
          // word starts an indented continuation line.
          if(nxt < contents.length()) // Will be continued
            tmp.append(CRLF_BYTES, 0, CRLF_BYTES.length);
          
          curLineLength = appendFolded(out, tmp.toByteArray(), curLineLength, maxLineLength);
        }
        catch (Exception e) {
          // Retrying the same chunk would fail again forever (an unknown charset, say).
          throw new ProtocolException(e);
        }

        try {
          tmp.reset(SPACE_BYTES);
        }
        catch (Exception e) {}
          
        pos = nxt;
      }
    }
  }


  /**
   * Walks the text keeping word (the current token, led by its whitespace), preCharsetBuf (pending
   * text in currentCharset) and outCharset (the charset last written, passed on as prevCharset).
   * For example, "Hi café now" writes "Hi" plain, then encodes " café now" as UTF-8, with the
   * leading space written plain.
   */
  private static String encodeText(String headerTag, String contents, int maxLineLength, String actualSpecifiedCharsetToBeUsed) {

    ByteBuilder out = new ByteBuilder();
    out.append(headerTag);

    String
        preCharsetBuf = "",
        pastCharset = "",
        currentCharset = "",
        outCharset = "",
        word = "";

    char x;
    for (int pos = 0; pos < contents.length(); pos ++) {

      x = contents.charAt(pos);
      
      // Line breaks become spaces, so input lines are joined and folded again.
      if (x == '\r' || x == '\n')
        x = ' ';
      

      // Whitespace moves the finished word into the pending buffer and clears pastCharset, so the
      // next character's charset is checked.
      if(x == ' ' || x == '\t') {

        preCharsetBuf += word;
        word = "" + x;
        pastCharset = "";
      }

      else if(x == '"') {

        // An unescaped quote is written out unencoded
        String s = word.toString(); 
        // A quote after a backslash stays in the word; otherwise the pending text is flushed, the
        // quote is written plain and all charset state resets.
        if (!s.endsWith("\\")) {
          
          s = preCharsetBuf + word;
          if(s.length() > 0)
            encodeWords(out, s.toString(), currentCharset, outCharset, maxLineLength);
          encodeWords(out, "\"", "", currentCharset, maxLineLength);
          currentCharset = pastCharset = preCharsetBuf = outCharset = word = "";
        }
    
        else {

          word += x;
        }
      }

      else {

        String charsetOfChar = charsetFor(x);
        // pastCharset holds the charset last seen in this word, so the check runs only when it
        // changes.
        if (!charsetOfChar.equals(pastCharset)) {

          if (charsetOfChar.equals(currentCharset))
            pastCharset = charsetOfChar;

          else {

            // Switches happen only from plain to encoded: once currentCharset is set, later ASCII
            // characters stay in the encoded run until a quote resets the state.
            if(!currentCharset.equals(actualSpecifiedCharsetToBeUsed) && actualSpecifiedCharsetToBeUsed.length() > 0) {
              
              if(preCharsetBuf.length() > 0) 
                encodeWords(out, preCharsetBuf.toString(), currentCharset, outCharset, maxLineLength);
              
              pastCharset = actualSpecifiedCharsetToBeUsed;
              preCharsetBuf = "";
              outCharset = currentCharset;
              currentCharset = actualSpecifiedCharsetToBeUsed;
            }

            else if(!charsetOfChar.equals("") && actualSpecifiedCharsetToBeUsed.length() == 0) {
            
              if(preCharsetBuf.length() > 0) 
                encodeWords(out, preCharsetBuf.toString(), currentCharset, outCharset, maxLineLength);
              
              pastCharset = charsetOfChar;
              preCharsetBuf = "";
              outCharset = currentCharset;
              currentCharset = charsetOfChar;
            }
          }
        }
        word += x;
      }
    }
    
    // Pending text and the last word are flushed together in the final charset.
    word = preCharsetBuf + word;
    encodeWords(out, word.toString(), currentCharset, outCharset, maxLineLength);

    // Bytes map to characters one to one.
    return latin1String(out.toByteArray());
  }
  


  String decodeHeader(String contents) {

    TransferState state = new TransferState(null, new Object());
    
    String
        prcStr,
        charset,
        method,
        out = "";
    
    
    int head = 0,
        wordEnd = 0,
        methIndex,
        bodyIndex,
        termIndex,
        enc;
    
    while(true) {
      
      // Stops when no "=?" remains or no "?=" follows it.
      head = contents.indexOf("=?", head);
      if(head != -1)
        head += 2;

      else 
        break;

      if(contents.indexOf("?=", head) == -1)
        break;

      
      prcStr = contents.substring(wordEnd, head - 2);
      // Whitespace alone between two encoded words is dropped; other text is kept as is.
      out += out.length() > 0 && prcStr.trim().length() == 0 ? "" : prcStr;
      
      // The charset runs up to the next "?", the method is the following segment, and the text
      // runs up to "?=".
      methIndex = contents.indexOf("?", head);
      if(methIndex == -1)
        break;

      charset = contents.substring(head, methIndex);
      bodyIndex = methIndex + 1;
      methIndex = contents.indexOf("?", bodyIndex);

      if(methIndex == -1)
        break;

      method = contents.substring(bodyIndex, methIndex);
      termIndex = contents.indexOf("?=", methIndex + 1);
      prcStr = contents.substring(methIndex + 1, termIndex);
          
      try {
            
        state.setBytes(getLatin1Bytes(prcStr));
            
        // "b" in either case selects mode 1 (base64); any other method selects mode 2, treated as
        // Q.
        enc = method.equalsIgnoreCase("b") ? 1 : 2;
            
        state.setMode(enc);
        state.process(1);

        prcStr = bytesToString(state.getData(), charset);
            
        //Replace '_' according to Q-encoding rules
        //RFC 2047, 4.2:
        //"when it appears within the 'encoded-text' token, represents the hexadecimal value 20"
        out += enc == 2 ? prcStr.replace('_', ' ') : prcStr;
          
      }
      catch (Exception e) {
        // A word that can't be decoded is kept as it came.
        out += contents.substring(head - 2, termIndex + 2);
      }

      // Scanning resumes after "?=", and wordEnd marks where the next plain text starts.
      wordEnd = termIndex + 2;
      
      head = wordEnd;
    }
    String decoded = out + contents.substring(wordEnd);
    

    out = "";
    wordEnd = 0;
    int siHead, siEnd;
    
    // Decode ISO-2022-JP segments in place
    while(true) {

      // A run starts with ESC $ @ or ESC $ B and ends with ESC ( B or ESC ( J; the whole run,
      // escapes included, is converted as ISO-2022-JP.
      siHead = decoded.indexOf("\033$@", wordEnd);
      if(siHead == -1)
        siHead = decoded.indexOf("\033$B", wordEnd);

      if(siHead == -1)
        break;

      siEnd = decoded.indexOf("\033(B", siHead);  //regular ASCII
      if(siEnd == -1)
        siEnd = decoded.indexOf("\033(J", siHead);
        
      if(siEnd == -1)
        break;

      siEnd += 3;
      out += decoded.substring(wordEnd, siHead);
          
      try {

        out += bytesToString(
                 getLatin1Bytes(decoded.substring(siHead, siEnd)),
                                               "ISO-2022-JP");
      }
      catch(Exception e) {}

      wordEnd = siEnd;
    }
    
    // The remaining text is appended and the result trimmed.
    return (wordEnd < decoded.length() ? out + decoded.substring(wordEnd) : out).trim();
  }


  // Converts a byte range to a String using the primary charset, if one is set.
  String toText(byte[] b, int start, int length) {
    
    // A null or empty primary charset falls back to default conversion.
    return primaryCharset != null && primaryCharset.length() > 0 ?
            newStringWithCharset(b, start, length, primaryCharset) :
            bytesToStringRange(b, start, length);
  }

  
  String toText(byte[] b) {
    
    return primaryCharset != null && primaryCharset.length() > 0 ?
            bytesToString(b, primaryCharset) :
            toStringDefault(b);
  }


  byte[] encodeToBytes(String s) throws ProtocolException {

    // The secondary charset, when set, picks the output bytes; otherwise getBytes is used.
    return secondaryCharset != null && secondaryCharset.length() > 0 ? getBytesWithCharset(s, secondaryCharset) : getBytes(s);
  }


  void setCharsetFromContentType(String contentType) {

    // For example, 'text/plain; charset="UTF-8"; format=flowed' gives "UTF-8" after trimming and
    // stripping quotes; with no "charset", primaryCharset is left unchanged.
    int lastCharsetIndex = contentType.toLowerCase().indexOf("charset");
    if (lastCharsetIndex != -1) {

      lastCharsetIndex = contentType.indexOf("=", lastCharsetIndex);
      if (lastCharsetIndex != -1) {

        int semiIndex = contentType.indexOf(";", ++lastCharsetIndex);

        primaryCharset = semiIndex == -1 ? contentType.substring(lastCharsetIndex) : contentType.substring(lastCharsetIndex, semiIndex);
        primaryCharset = primaryCharset.trim();
        if (primaryCharset.startsWith("\""))
          primaryCharset = primaryCharset.substring(1);
        if (primaryCharset.endsWith("\""))
          primaryCharset = primaryCharset.substring(0, primaryCharset.length() - 1);
      }
    }
  }


  /**
   * The bytes that a text in the given charset (encoded with encodingSpec, when one is set) starts
   * with before its first character, with which MimeMessage seeds its header text before a load:
   * none, since Java's encoders write a byte order mark, where they write one, with the first
   * character. So a load reads the header block from its input, and the single-part branch applies
   * no header text over the root's own.
   */
  static byte[] preambleFor(String charset) {
    return EMPTY_BYTES;
  }

  static byte[] preambleFor(String charset, String encodingSpec) {
    return EMPTY_BYTES;
  }

  /**
   * Dot-stuffs the data: every line that starts with "." gets an extra ".", so ".a\n.b" becomes
   * "..a\n..b".
   */
  static ByteBuilder dotStuff(ByteBuilder data) {
    
    int pos = 0;
    byte[] dot = getLatin1Bytes("."),
           lf = getLatin1Bytes("\n.");
    ByteBuilder out = new ByteBuilder();

    // A dot at the very start is not preceded by "\n", so it is handled here.
    if (data.indexOf(dot) == 0) {

      out.append(dot).append(dot);
      pos ++;
    }
    int nxt;
    while((nxt = data.indexOf(lf, pos)) >= 0) {
      
      // Copies the text up to the "\n.", then writes "\n." and one more dot.
      out.append(data.subRange(pos, nxt)).append(lf).append(dot);

      pos = nxt + 2; //+2 for "\n." just searched
    }
    
    return out.append(data.subRange(pos, data.length()));
  }  
}
