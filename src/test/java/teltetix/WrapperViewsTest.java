/*
 * Plain JUnit tests of XMLElementList, ArticleInfoList and ConnectionMap, which keep ElementNode,
 * ArticleInfoNode and ConnectionNode objects in a Vector or Hashtable. They check several
 * behaviours. Reads wrap the stored node without copying it. add stores the wrapper's own node,
 * while addAll stores a copy. clone copies nodes deeply. A true second constructor argument makes
 * add and addAll throw, and clones keep that.
 */
package teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ZenreZa.ElementNode;
import ZenreZa.ArticleInfoNode;
import ZenreZa.ConnectionNode;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.junit.Test;

/** The lists and maps are live views: engine objects inside, public wrappers outside. */
public class WrapperViewsTest {
  @Test
  public void listWrapsOnGetAndStoresEngineObjects() throws Exception {
    ElementNode node = new ElementNode();
    Vector engine = new Vector(Arrays.asList(node));
    // false leaves the list writable; the read-only tests below pass true.
    XMLElementList list = new XMLElementList(engine, false);
    XMLElement element = list.item(0);
    // getInternal gives the very object held in the Vector, so changes made through the wrapper
    // reach the engine list.
    assertSame(node, element.getInternal());

    list.add(element);
    list.addAll(0, Arrays.asList(element));
    // The start node, the one from add, and the one from addAll make three. Because addAll
    // inserted at index 0, add's node moved from index 1 to index 2.
    assertEquals(3, engine.size());
    assertSame(node, engine.get(2));
    // addAll stores a copy, so the source element keeps its own node.
    assertNotSame(node, engine.get(0));
    // The copy is an ElementNode, not a wrapper, so the Vector only ever holds engine objects.
    assertSame(ElementNode.class, engine.get(0).getClass());

    // A clone of the list is deep: a change to a copied node leaves the original alone.
    node.addChild(new ElementNode());
    XMLElementList copy = (XMLElementList) list.clone();
    ElementNode copied = copy.item(2).getInternal();
    copied.setText("copy");
    copied.getChildAt(0).setText("copy");
    assertEquals("", node.getText());
    assertEquals("", node.getChildAt(0).getText());
  }

  @Test
  public void readOnlyListRefusesChangesAndItsCloneStaysReadOnly() throws Exception {
    ArticleInfoNode entry = new ArticleInfoNode();
    ArticleInfoList list = new ArticleInfoList(new Vector(Arrays.asList(entry)), true);
    ArticleInfo info = list.item(0);
    assertSame(entry, info.getInternal());
    assertRefused(list, info);

    ArticleInfoList copy = (ArticleInfoList) list.clone();
    assertEquals(1, copy.size());
    // The clone holds its own copy of the entry yet keeps the read-only flag, so the same refusals
    // follow.
    assertNotSame(entry, copy.item(0).getInternal());
    assertRefused(copy, info);
  }

  private static void assertRefused(ArticleInfoList list, ArticleInfo info) {
    try {
      list.add(info);
      fail("read-only list took an element");
    } catch (UnsupportedOperationException e) {
      // The message of add's refusal is checked word for word; addAll's refusal is checked only by
      // its exception type.
      assertEquals("Operation prohibited: list is read-only.", e.getMessage());
    }
    try {
      list.addAll(Arrays.asList(info));
      fail("read-only list took a collection");
    } catch (UnsupportedOperationException expected) {
    }
  }

  @Test
  public void mapWrapsValuesAndItsCloneCopiesThem() throws Exception {
    ConnectionNode value = new ConnectionNode();
    Hashtable engine = new Hashtable();
    engine.put("a", value);
    ConnectionMap map = new ConnectionMap(engine, false);
    assertSame(value, map.item("a").getInternal());
    Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
    // entrySet wraps values too, so an entry's value is a Connection around the stored node, not
    // the raw node.
    assertSame(value, ((Connection) entry.getValue()).getInternal());

    // The clone has the same keys as the engine table but a fresh value node for "a", even though
    // the source map was built read-only.
    ConnectionMap copy = (ConnectionMap) new ConnectionMap(engine, true).clone();
    assertEquals(engine.keySet(), copy.keySet());
    assertNotSame(value, copy.item("a").getInternal());
  }
}
