package ZenreZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Reads a binary document from a file and populates ConfigModel with the
// parsed nodes. The format consists of:
//  - a 2-byte signature (0x07 followed by 0x02)
//  - 4-byte length-prefixed strings; zero length denotes empty
//  - Integer counts preceding arrays, processed recursively for the node tree
class DataFileReader
{
  /**
   * Every readInt call overwrites this one buffer, so one instance must not parse two files at the
   * same time.
   */
  private byte[] intBuffer = new byte[4];
  /**
   * Never cleared, so pairs from earlier loads are kept. Every node built gets this same vector.
   */
  private Vector  seenPairs = new Vector();

  public void load(ConfigModel model, String fileName)
    throws ProtocolException
  {
    InputStream fileStream = null;
    try
    {
      fileStream = new FileInputStream(new File(fileName));
      // The signature is checked before model.reset(), so a file with a wrong signature leaves the
      // model untouched.
      checkSignature(fileStream);
      model.reset();
      model.setReady(true);
      model.root = readNode(fileStream, model, null);
    }
    catch (Exception e)
    {
      // Every failure is rethrown wrapped in a ProtocolException, including I/O errors and format
      // errors that are already ProtocolExceptions.
      throw new ProtocolException(e);
    }
    finally
    {
      if (fileStream != null)
        try { fileStream.close(); } catch (IOException ignore) {} // we tried
    }
  }

  private void checkSignature(InputStream stream)
    throws IOException
  {
    byte[] sig = new byte[2];
    boolean read = (stream.read(sig, 0, sig.length) == sig.length);
    boolean ok = read && (sig[0] == 7) && (sig[1] == 2);
    if (!ok)
      throw new ProtocolException(204, "Invalid signature found in file");
  }

  // Reads a node and the attributes, text content and children that belong to it
  private ElementNode readNode(InputStream stream, ConfigModel model, ElementNode parent)
    throws IOException
  {
    // Depth-first walk with explicit stacks instead of recursion, so deep trees cannot overflow
    // the call stack. nodes[i] pairs with remaining[i], the number of children of that node still
    // to read. A child is attached to its parent only after its own subtree is finished, which
    // keeps the children in file order.
    Vector nodes = new Vector();
    Vector remaining = new Vector();
    ElementNode root = readNodeContent(stream, model, parent);
    nodes.add(root);
    remaining.add(Integer.valueOf(readCount(stream)));
    while (!nodes.isEmpty())
    {
      int top = nodes.size() - 1;
      ElementNode node = (ElementNode)nodes.get(top);
      int left = ((Integer)remaining.get(top)).intValue();
      if (left <= 0)
      {
        nodes.remove(top);
        remaining.remove(top);
        // The root sits at index 0, has no parent on the stack and is returned as is.
        if (top > 0)
          ((ElementNode)nodes.get(top - 1)).addChild(node);
      }
      else
      {
        remaining.set(top, Integer.valueOf(left - 1));
        ElementNode child = readNodeContent(stream, model, node);
        nodes.add(child);
        remaining.add(Integer.valueOf(readCount(stream)));
      }
    }
    return root;
  }

  private ElementNode readNodeContent(InputStream stream, ConfigModel model, ElementNode parent)
    throws IOException
  {
    // extract name and list of attributes
    ParsedName name = parseName(model, readString(stream), readString(stream));
    String text = readString(stream);
    Vector attributes = readAttributes(stream, model);

    // create node using accumulated attributes and prefix
    ElementNode node = new ElementNode(parent, name, attributes, seenPairs, 0, 0);
    node.text.append(text);
    return node;
  }

  private int readCount(InputStream stream)
    throws IOException
  {
    int count = readInt(stream);
    // Rejects a count larger than the bytes the stream reports as available, so a corrupt length
    // cannot force a huge allocation.
    if (count > stream.available())
      throw new ProtocolException(204, "Invalid length found in file");
    return count;
  }

  private Vector readAttributes(InputStream stream, ConfigModel model)
    throws IOException
  {
    int count = readCount(stream);
    Vector entries = new Vector(count);
    for (int k = 0; k < count; k++)
      entries.add(readAttribute(stream, model));
    return entries;
  }

  // Reading an attribute involves reading its name and value
  private AttributeNode readAttribute(InputStream stream, ConfigModel model)
    throws IOException
  {
    ParsedName name = parseName(model, readString(stream), readString(stream));
    String value = readString(stream);
    return new AttributeNode(name.localName, name.prefix, name.namespace, value);
  }

  private String readString(InputStream stream)
    throws IOException
  {
    int size = readCount(stream);
    if (size == 0)
      return "";
    else
    {
      byte[] bytes = new byte[size];
      // Only the bytes actually read are decoded.
      int count = stream.read(bytes, 0, size);
      return ByteUtil.bytesToStringRange(bytes, 0, count);
    }
  }

  // Splits a qualified name into prefix and local name, records the
  // (prefix, value) pair and lets the model create the name
  private ParsedName parseName(ConfigModel model, String head, String value)
    throws IOException
  {
    String prefix;
    String name;
    int colon = head.indexOf(':');
    // A colon at index 0 does not split the name. "a:b" gives prefix "a" and name "b", but ":b"
    // gives prefix "" and name ":b".
    if (colon > 0)
    {
      prefix = head.substring(0, colon);
      name   = head.substring(colon + 1);
    }
    else
    {
      prefix = "";
      name   = head;
    }
    addPair(prefix, value);
    return model.createName(head, prefix, name, value);
  }

  // Adds (prefix, value) to the list of seen pairs unless it is already there
  private void addPair(String prefix, String value)
  {
    for (int k = 0; k < seenPairs.size(); k++)
    {
      NamespaceNode pair = (NamespaceNode)seenPairs.get(k);
      if (prefix.equals(pair.prefix()) && value.equals(pair.value()))
        return;
    }
    // The NamespaceNode constructor takes the value first and the prefix second.
    seenPairs.add(new NamespaceNode(value, prefix));
  }

  private int readInt(InputStream stream)
    throws IOException
  {
    stream.read(intBuffer, 0, 4);
    return ByteUtil.readUnsignedInt(intBuffer, 0, 4);
  }
}
