/*
 * Presents a backing map as an AbstractMap whose values pass through wrap on every read. put is
 * not overridden, so AbstractMap rejects it.
 */
package ZenreZa;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A live Map view over an engine's map. The map keeps the engine's own values; they are handed
 * out through wrap. unwrap gives back the engine's value of a wrapper.
 */
public abstract class WrapperMap extends AbstractMap {
  private final Map map;
  protected boolean readOnly;

  protected WrapperMap(Map map, boolean readOnly) {
    this.map = map;
    this.readOnly = readOnly;
  }

  protected abstract Object wrap(Object value);

  protected abstract Object unwrap(Object value);

  public Object get(Object key) {
    Object value = map.get(key);
    // A missing key and a null value both return null without calling wrap.
    return value == null ? null : wrap(value);
  }

  public Set entrySet() {
    return new AbstractSet() {
      public int size() {
        return map.size();
      }

      public Iterator iterator() {
        final Iterator entries = map.entrySet().iterator();
        return new Iterator() {
          public boolean hasNext() {
            return entries.hasNext();
          }

          public Object next() {
            Map.Entry entry = (Map.Entry) entries.next();
            // Each entry is a fresh SimpleImmutableEntry, so setValue throws. The iterator defines
            // no remove, so Iterator's default rejects removal as well.
            return new SimpleImmutableEntry(entry.getKey(), wrap(entry.getValue()));
          }
        };
      }
    };
  }
}
