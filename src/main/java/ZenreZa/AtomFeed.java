package ZenreZa;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An Atom feed held as a tree of XML elements under a <b>feed</b> root.
 *
 * Values are addressed by paths such as <b>author/name</b>, where each segment
 * names a child element. A segment may end with an "@" and an attribute name;
 * for example <b>link@href</b> addresses the <b>href</b> attribute of the
 * <b>link</b> element.
 *
 * Content types are 0 (text), 1 (html) and 2 (xhtml).
 */
public class AtomFeed    
extends
  CloneableObject
{

  private int contentType      = 0;

  /** Rights type used when the rights element has no type attribute */
  private int rightsType    = 0;

  /** Subtitle type used when the subtitle element has no type attribute */
  private int subtitleType = 0;

  /** Title type used when the title element has no type attribute */
  private int titleType = 0;

  /** Root feed element */
  private ElementNode root    = null;

  public boolean strict      = false;

  /**
   * Initializes a new instance of the Atom class.
   */
  public AtomFeed()
  {
    super();

    // A new feed starts as an empty "feed" root.
    root = new ElementNode();
    root.setName("feed");
  }


  /**
   * Sets the root element.
   */
  public void setRoot(ElementNode aRoot)
  {
    root = aRoot;
  }

  /**
   * Returns the root element.
   */
  public ElementNode getRoot()
  {
    return root;
  }

  /**
   * Finds the attribute with the given name.
   */
  protected AttributeNode findAttribute(Vector aAttributes, String aName)
  {
    // Names are compared exactly, with case, and the first match wins.
    for (int i = 0; i < aAttributes.size(); i++) {
      if (((AttributeNode)aAttributes.elementAt(i)).getName().equals(aName)) {
        return ((AttributeNode)aAttributes.elementAt(i));
      }
    }
    return null;
  }

  /**
   * Parses an attribute into a known type; returns -1 if it is absent.
   */
  private int getTypeAttr(String aName)
  {
    ElementNode lvCurr = root;
    // aName must contain "@". For example, "title@type" reads the "type" attribute of the root's
    // "title" child.
    String lvName = aName.substring(aName.indexOf("@") + 1);

    // Find the element and fetch the attribute:
    lvCurr = lvCurr.getChild(
      aName.substring(0, aName.indexOf("@")));

    if (lvCurr != null && findAttribute(lvCurr.attributes, lvName) != null) {
      // Unknown type values parse as 0 (text).
      return parseType(findAttribute(lvCurr.attributes, lvName).getValue());
    }

    return -1;
  }

  /**
   * Returns a value from a particular element.
   */
  protected String getValue(String aPath)
  {
    // Path segments are followed one child at a time from the root. A missing element gives ""
    // rather than null.
    String lvAtt = "";
    // Split the path into its segments
    String[] path = ByteUtil.split(aPath, "/");

    int x;
    ElementNode lvCurr = root;
    for (x = 0; x < path.length; x++) {
      String lvPathSeg = path[x];

      int iAt = lvPathSeg.indexOf("@");

      if (iAt > 0) {

        if (ByteUtil.substringRange(lvPathSeg, iAt - 1, iAt).equals("[")) {
          if (lvPathSeg.indexOf("@", iAt + 1) > iAt) {
            iAt++;
            int iAtNext = lvPathSeg.indexOf("@", iAt);
            lvAtt = ByteUtil.substringFrom(lvPathSeg, iAtNext + 1);
            String lvVal = ByteUtil.substringRange(lvPathSeg, 0, iAtNext);
            StringTokenizer lvToks = new StringTokenizer(lvVal, "/");
            if (lvToks.hasMoreTokens() && lvCurr != null) {
              lvCurr = lvCurr.resolvePath(lvToks, false);
            }
          }
        }
        else {
          lvAtt = ByteUtil.substringFrom(lvPathSeg, iAt + 1);
          lvCurr = lvCurr.getChild(ByteUtil.substringRange(lvPathSeg, 0, iAt));
        }
      }
      else {
        lvCurr = lvCurr.getChild(lvPathSeg);
      }

      if (lvCurr == null) {
        return "";
      }
    }

    if (lvAtt.length() > 0) {
      // A missing attribute also gives "".
      return findAttribute(lvCurr.attributes, lvAtt) == null ? "" : findAttribute(lvCurr.attributes, lvAtt).getValue();
    }
    else {
      return lvCurr.getText();
    }
  }

  /**
   * A human-readable e-mail that pertains to the author of the Atom element.
   */
  public String getAuthorEmail()
  {
    return getValue("author/email");
  }

  /**
   * Human-readable name that pertains to the author of the Atom element.
   */
  public String getAuthorName()
  {
    return getValue("author/name");
  }

  /**
   * A URI that pertains to the author of the Atom element.
   */
  public String getAuthorUri()
  {
    return getValue("author/uri");
  }

  /**
   * A human-readable label for the category of the Atom element.
   */
  public String getCategoryLabel()
  {
    return getValue("category@label");
  }

  /**
   * A URI that identifies a categorization scheme.
   */
  public String getCategoryScheme()
  {
    return getValue("category@scheme");
  }

  /**
   * Identifies the category of the Atom element.
   */
  public String getCategoryTerm()
  {
    return getValue("category@term");
  }

  /**
   * A human-readable e-mail that pertains to the contributor of the Atom element.
   */
  public String getContributorEmail()
  {
    return getValue("contributor/email");
  }

  /**
   * Human-readable name that pertains to the contributor of the Atom element.
   */
  public String getContributorName()
  {
    return getValue("contributor/name");
  }

  /**
   * A URI that pertains to the contributor of the Atom element.
   */
  public String getContributorUri()
  {
    return getValue("contributor/uri");
  }

  /**
   * Identifies the agent that was used to generate a feed.
   */
  public String getGenerator()
  {
    return getValue("generator");
  }

  /**
   * The icon of the feed.
   */
  public String getIcon()
  {
    return getValue("icon");
  }

  /**
   * The identifier for the feed.
   */
  public String getId()
  {
    return getValue("id");
  }


  /**
   * The URI of the linked resource.
   */
  public String getLinkHref()
  {
    return getValue("link@href");
  }

  /**
   * The hreflang of the resource.
   */
  public String getLinkHreflang()
  {
    return getValue("link@hreflang");
  }

  /**
   * The link length of the resource.
   */
  public String getLinkLength()
  {
    return getValue("link@length");
  }

  /**
   * The link relationship of the resource.
   */
  public String getLinkRel()
  {
    return getValue("link@rel");
  }

  /**
   * The title of the resource.
   */
  public String getLinkTitle()
  {
    return getValue("link@title");
  }

  /**
   * The link type of the resource.
   */
  public String getLinkType()
  {
    return getValue("link@type");
  }

  /**
   * The logo of the feed.
   */
  public String getLogo()
  {
    return getValue("logo");
  }

  /**
   * Information about rights held in and over the Atom element.
   */
  public String getRights()
  {
    return getValue("rights");
  }
  
  /**
   * Specifies how the rights element is represented in the feed.
   */
  public int getRightsType()
  {
    int retval = getTypeAttr("rights@type");
    // The element's type attribute wins when present. Otherwise the value last given to
    // setRightsType is returned, which starts as 0 (text).
    return retval == -1 ? this.rightsType : retval;
  }

  /**
   * Conveys a human-readable description or subtitle for a feed.
   */
  public String getSubtitle()
  {
    return getValue("subtitle");
  }

  /**
   * Specifies how the subtitle element is represented in the feed.
   */
  public int getSubtitleType()
  {
    int retval = getTypeAttr("subtitle@type");
    return retval == -1 ? this.subtitleType : retval;
  }

  /**
   * A human-readable title for a feed.
   */
  public String getTitle()
  {
    return getValue("title");
  }


  /**
   * Specifies how the title element is represented in the feed.
   */
  public int getTitleType()
  {
    int retval = getTypeAttr("title@type");
    return retval == -1 ? this.titleType : retval;
  }

  /**
   * The time when the feed was last updated.
   */
  public String getUpdated()
  {
    return getValue("updated");
  }

  /**
   * A human-readable e-mail that pertains to the feed.
   */
  public void setAuthorEmail(String aAuthorEmail)
  {
    setValue("author/email", aAuthorEmail);
  }
  
  /**
   * Human-readable name that pertains to the author of the feed element.
   */
  public void setAuthorName(String aAuthorName)
  {
    setValue("author/name", aAuthorName);
  }
  
  /**
   * A URI that pertains to the author of the feed element.
   */
  public void setAuthorUri(String aAuthorUri)
  {
    setValue("author/uri", aAuthorUri);
  }
  
  /**
   * A human-readable label for the category of the feed element.
   */
  public void setCategoryLabel(String aCategoryLabel)
  {
    setValue("category@label", aCategoryLabel);
  }

  /**
   * A URI that identifies a categorization scheme.
   */
  public void setCategoryScheme(String aCategoryScheme)
  {
    setValue("category@scheme", aCategoryScheme);
  }
  
  /**
   * Identifies the category of the feed element.
   */
  public void setCategoryTerm(String aCategoryTerm)
  {
    setValue("category@term", aCategoryTerm);
  }
  
  /**
   * A human-readable e-mail that pertains to the contributor of the feed.
   */
  public void setContributorEmail(String aContributorEmail)
  {
    setValue("contributor/email", aContributorEmail);
  }
  
  /**
   * Human-readable name that pertains to the contributor of the feed element.
   */
  public void setContributorName(String aContributorName)
  {
    setValue("contributor/name", aContributorName);
  }
  
  /**
   * A URI that pertains to the contributor of the feed element.
   */
  public void setContributorUri(String aContributorUri)
  {
    setValue("contributor/uri", aContributorUri);
  }
  
  /**
   * Identifies the agent that was used to generate a feed.
   */
  public void setGenerator(String aGenerator)
  {
    setValue("generator", aGenerator);
  }
  
  /**
   * The icon of the feed.
   */
  public void setIcon(String aIcon)
  {
    setValue("icon", aIcon);
  }
  
  /**
   * The identifier for the feed.
   */
  public void setId(String aId)
  {
    setValue("id", aId);
  }
  
  /**
   * The URI to the resource.
   */
  public void setLinkHref(String aLinkHref)
  {
    setValue("link@href", aLinkHref);
  }
  
  /**
   * The hreflang of the resource.
   */
  public void setLinkHreflang(String aLinkHreflang)
  {
    setValue("link@hreflang", aLinkHreflang);
  }
  
  /**
   * The link length of the resource.
   */
  public void setLinkLength(String aLinkLength)
  {
    setValue("link@length", aLinkLength);
  }
  
  /**
   * The link relationship of the resource.
   */
  public void setLinkRel(String aLinkRel)
  {
    setValue("link@rel", aLinkRel);
  }
  
  /**
   * The title of the linked resource.
   */
  public void setLinkTitle(String aLinkTitle)
  {
    setValue("link@title", aLinkTitle);
  }
  
  /**
   * The link type of the resource.
   */
  public void setLinkType(String aLinkType)
  {
    setValue("link@type", aLinkType);
  }
  
  /**
   * The logo of the feed.
   */
  public void setLogo(String aLogo)
  {
    setValue("logo", aLogo);
  }
  
  /**
   * Information about rights held in and over the feed.
   */
  public void setRights(String aRights)
  {
    setValue("rights", aRights);
    // The current type is read before any removal. Empty text removes the whole rights element,
    // even if a type attribute would otherwise keep it. Otherwise the type attribute is written to
    // match.
    setTypeAttr("rights@type", this.getRightsType(), aRights.length() == 0);
  }
  
  /**
   * Specifies how the rights element is represented in the feed.
   */
  public void setRightsType(int aRightsType)
  {
    this.rightsType = aRightsType;
    // The attribute is written only if the element already exists. Otherwise the stored type is
    // applied by a later setRights.
    setTypeAttr("rights@type", aRightsType, false);
  }
  
  /**
   * Conveys a human-readable description or subtitle for the feed.
   */
  public void setSubtitle(String aSubtitle)
  {
    setValue("subtitle", aSubtitle);
    setTypeAttr("subtitle@type", this.getSubtitleType(), aSubtitle.length() == 0);
  }
  
  /**
   * Specifies how the subtitle element is represented in the feed.
   */
  public void setSubtitleType(int aSubtitleType)
  {
    this.subtitleType = aSubtitleType;
    setTypeAttr("subtitle@type", aSubtitleType, false);
  }
  
  /**
   * A human-readable title for the feed.
   */
  public void setTitle(String aTitle)
  {
    setValue("title", aTitle);
    setTypeAttr("title@type", this.getTitleType(), aTitle.length() == 0);
  }


  /**
   * Specifies how the title element is represented in the feed.
   */
  public void setTitleType(int aTitleType)
  {
    this.titleType = aTitleType;
    setTypeAttr("title@type", aTitleType, false);
  }
  
  /**
   * The time when the feed was last updated.
   */
  public void setUpdated(String aUpdated)
  {
    setValue("updated", aUpdated);
  }

  /**
   * Sets the value of a type, such as rights or title, into the XML entry.
   */
  private void setTypeAttr(String aName, int aValue, boolean aRemove)
  {
    ElementNode lvCurr = root;
    String lvName = aName.substring(aName.indexOf("@") + 1);

    aName = aName.substring(0, aName.indexOf("@"));
    // The element is removed only when asked and when it exists. After removal no attribute is
    // set.
    boolean lvRemove = (aRemove && root.getChild(aName) != null);

    if (lvRemove) {
      this.root.removeChildNamed(aName);
    }

    // Find the element and set the attribute:
    if (lvCurr.getChild(aName) != null) {
      lvCurr = lvCurr.getChild(aName);
      AttributeNode lvAtt = findAttribute(lvCurr.attributes, lvName);
      if (lvAtt == null) {
        lvAtt = new AttributeNode(
          lvName, 
          "", 
          "", 
          typeName(aValue));
        lvCurr.attributes.add(lvAtt);
      }
      else {
        // typeName returns "" for integers outside 0 to 2, so for example 5 writes type="".
        lvAtt.value = typeName(aValue);
      }
    }
  }

  /**
   * Sets a value into an element, or removes it when the value is empty.
   */
  public void setValue(String aPath, String aValue)
  {
    // aValue must not be null. An empty value removes the element or attribute instead of storing
    // "".
    if (aValue.length() == 0) {
      removeValue(aPath);
      return;
    }

    String lvAtt = "";
    // Split the path into its segments
    String[] path = ByteUtil.split(aPath, "/");

    int x;
    ElementNode lvCurr = root;
    for (x = 0; x < path.length; x++) {
      String lvPathSeg = path[x];

      // Only an "@" after the first character marks an attribute.
      if (lvPathSeg.indexOf("@") > 0) {
        lvAtt = lvPathSeg.substring(lvPathSeg.indexOf("@") + 1);
        lvPathSeg = lvPathSeg.substring(0, lvPathSeg.indexOf("@"));
      }

      // Missing elements are created along the path. Plain names get the Atom namespace, while
      // indexed names such as "entry[2]" are created by findElement with an empty namespace.
      if (findElement(lvPathSeg, lvCurr) != null) {
        lvCurr = findElement(lvPathSeg, lvCurr);
      }
      else {
        ElementNode lvElem = new ElementNode();
        lvElem.setQualifiedName("", lvPathSeg, "http://www.w3.org/2005/Atom");

        lvCurr.addChild(lvElem);
        lvCurr = lvCurr.getChild(lvPathSeg);
      }
    }

    if (lvAtt.length() > 0) {

      AttributeNode lvA = findAttribute(lvCurr.attributes, lvAtt);
      if (lvA == null) {
        lvA = new AttributeNode(lvAtt, "", "", aValue);
        lvCurr.attributes.add(lvA);
      }
      else {
        //Set the attribute value
        lvA.value = aValue;
      }
    }
    else {
      lvCurr.setText(aValue);
    }
  }

  /**
   * Removes a value from an element, then removes elements left empty.
   */
  private void removeValue(String aPath)
  {
    String lvAtt = "";
    // Split the path into its segments
    String[] path = ByteUtil.split(aPath, "/");

    // Stop if one of the elements isn't found.
    ElementNode lvCurr = root;
    for (int x = 0; x < path.length; x++) {
      String lvPathSeg = path[x];

      if (lvPathSeg.indexOf("@") > 0) {
        lvAtt = lvPathSeg.substring(lvPathSeg.indexOf("@") + 1);
        lvPathSeg = lvPathSeg.substring(0, lvPathSeg.indexOf("@"));
      }

      if (lvCurr.getChild(lvPathSeg) != null) {
        lvCurr = lvCurr.getChild(lvPathSeg);
      }
      else {
        return;
      }
    }

    if (lvAtt.length() > 0) {

      AttributeNode lvA = findAttribute(lvCurr.attributes, lvAtt);
      if (lvA == null) {
        return;
      }
      else {
        //Remove the attribute value
        lvCurr.attributes.remove(lvA);
      }
    }

    // Empty elements are pruned upward, at most one per segment, so the root is never removed.
    // Removing "author/name" when author holds only name removes both. An attribute path can
    // remove an element that still has text, once its last attribute and children are gone.
    for (int x = path.length - 1; x >= 0 && lvCurr.getChildCount() == 0; x--) {
      if (lvCurr.attributes.size() != 0) {
        break;
      }

      ElementNode lvTemp = lvCurr;
      lvCurr = lvCurr.getParent();

      lvCurr.removeChild(lvTemp);
    }
  }

  /**
   * Find an element with the given name under the current element.
   * A name like "entry[2]" selects the second such child, creating missing ones.
   */
  private ElementNode findElement(String aName, ElementNode aCurr)
  {
    // The index is 1-based and the name must end with "]". With no "entry" children, "entry[2]"
    // creates two elements and returns the second.
    if (aName.indexOf("[") > -1) {
      String lvName = aName.substring(0, aName.indexOf("["));
      int ix = Integer.parseInt(aName.substring(aName.indexOf("[") + 1, aName.length() - 1));

      boolean lvFound = false;
      ElementNode lvCurr = aCurr;
      int lvC = 1;

      // When no match is found, lvCurr is left at the last child and is reset below.
      for (int x = 0; x < aCurr.getChildCount(); x++) {
        lvCurr = aCurr.getChildAt(x);
        if (lvCurr.hasName(lvName)) {

          if (lvC == ix) {
            lvFound = true;
            break;
          }

          lvC++;
        }
      }

      if (!lvFound) {
        lvCurr = null;
        for (int x = lvC; x <= ix; x++) {
          lvCurr = new ElementNode();
          lvCurr.setQualifiedName("", lvName, "");
          aCurr.addChild(lvCurr);
        }
      }

      return lvCurr;
    }

    return aCurr.getChild(aName);
  }

  /**
   * Writes the feed to the given bytebuilder.
   */
  public void writeTo(ByteBuilder aBB)
  {
    // Two passes write all non-entry children before any "entry" children, whatever their order in
    // the tree. The root element itself is not written.
    writeElements(root, aBB, "\t", false);
    writeElements(root, aBB, "\t", true);
  }

  /**
   * Writes child elements to the builder.
   */
  private void writeElements(ElementNode aParent, ByteBuilder aBB, String aIndent, boolean aEntryPass)
  {
    int x, y;
    ElementNode lvCurrElem;

    for (x = 0; x < aParent.getChildCount(); x++) {
      lvCurrElem = aParent.getChildAt(x);

      // At the root, the first pass writes everything except entries,
      // the second pass writes only the entries.
      if (aParent == root && aEntryPass == false && "entry".equalsIgnoreCase(lvCurrElem.getName())) {
        continue;
      }

      // These filters apply only at the root. Inside an entry, all children are written.
      if (aParent == root && aEntryPass && "entry".equalsIgnoreCase(lvCurrElem.getName()) == false) {
        continue;
      }

      // Each element starts on a new CRLF line, indented with one tab per depth.
      aBB.append("\r\n" + aIndent + "<" + lvCurrElem.getName());

      //Output the attributes, if any:
      for (y = 0; y < lvCurrElem.attributes.size(); y++) {
        AttributeNode lvAtt = (AttributeNode)lvCurrElem.attributes.elementAt(y);
        // Attribute values also escape double quotes. Element text does not.
        aBB.append(" " + (lvAtt.getPrefix().length() > 0 ? lvAtt.getPrefix() + ":" + lvAtt.getName() : lvAtt.getName()) + "=\"" + escape(lvAtt.getValue(), true) + "\"");
      }

      // An element with no children and no text is written self-closing.
      if (lvCurrElem.getChildCount() == 0 && lvCurrElem.getText().length() == 0) {
        aBB.append("/>");
        continue;
      }

      aBB.append(">");
      // When an element has children, its text is not written.
      if (lvCurrElem.getChildCount() > 0) {
        writeElements(lvCurrElem, aBB, aIndent + "\t", aEntryPass);
        aBB.append("\r\n" + aIndent + "</" + lvCurrElem.getName() + ">");
      }
      else if (lvCurrElem.getText().length() > 0) {
        writeContent(lvCurrElem, aBB);
        aBB.append("</" + lvCurrElem.getName() + ">");
      }
    }
  }

  /**
   * Writes element content, taking into account content type.
   */
  private void writeContent(ElementNode aContent, ByteBuilder aBB)
  {
    if (findAttribute(aContent.attributes, "type") == null) {
      aBB.append(escape(aContent.getText(), false));
      return;
    }

    switch (parseType(findAttribute(aContent.attributes, "type").getValue())) {
      case 0:
      case 1:
        aBB.append(escape(aContent.getText(), false));
        break;
      case 2:
        String lvX = aContent.getText();
        // XHTML text is written unescaped. It is wrapped in an XHTML div unless "div" occurs
        // before the first ">". So "<div>x</div>" is left as is, while "<p>div</p>" is wrapped.
        if (lvX.indexOf("div") < 0 || lvX.indexOf(">") < lvX.indexOf("div")) {
          lvX = 
            "<div xmlns=\"http://www.w3.org/1999/xhtml\">" 
            + lvX 
            + "</div>";
        }
        aBB.append(lvX);
        break;
      default:
        aBB.append(escape(aContent.getText(), false));
        break;
    }
  }

  /**
   * Escapes htmltext to be placed in xml.
   */
  private static String escape(String aTxt, boolean aEscapequotes)
  {
    StringBuffer sb = new StringBuffer();
    int len = aTxt.length();
    for (int i = 0; i < len; i++) {
      char c = aTxt.charAt(i);
      // Only <, > and & are always escaped, plus " when asked. Apostrophes pass through.
      switch (c) {
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '&':
          sb.append("&amp;");
          break;
        case '"':
          if (aEscapequotes) {
            sb.append("&quot;");
          }
          else {
            sb.append(c);
          }
          break;
        default:
          sb.append(c);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Returns the name of a content type according to the given integer.
   */
  private String typeName(int aType)
  {
    String retval = "";
    switch (aType) {
      case 0:
        retval = "text";
        break;
      case 1:
        retval = "html";
        break;
      case 2:
        retval = "xhtml";
        break;
      default:
        retval = "";
        break;
    }
    return retval;
  }

  /**
   * Returns the content type according to the given string.
   */
  private int parseType(String aType)
  {
    // Matching ignores case. Anything other than html or xhtml, including "text" and "", maps to
    // 0.
    if (aType.equalsIgnoreCase("html")) {
      return 1;
    }
    else if (aType.equalsIgnoreCase("xhtml")) {
      return 2;
    }

    return 0;
  }

  /**
   * Creates a copy of the feed, with its own copy of the element tree.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    AtomFeed x = (AtomFeed)super.clone();
    x.root = (ElementNode)root.clone();
    return x;
  }
}
