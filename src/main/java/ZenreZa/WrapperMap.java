package ZenreZa;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A live Map view over an engine's map. The map keeps the engine's own values; they are handed
 * out through wrap and stored back through unwrap. A read-only view refuses to put.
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
    return value == null ? null : wrap(value);
  }

  public Object put(Object key, Object value) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
    Object old = map.put(key, unwrap(value));
    return old == null ? null : wrap(old);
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
            return new SimpleImmutableEntry(entry.getKey(), wrap(entry.getValue()));
          }
        };
      }
    };
  }
}
