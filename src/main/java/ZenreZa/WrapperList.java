/*
 * Adapts a backing list to AbstractList: size and get read through to it, and add writes through
 * unwrap.
 */
package ZenreZa;

import java.util.AbstractList;
import java.util.List;

/**
 * A live List view over an engine's list. The list keeps the engine's own objects; get hands each
 * out through wrap, and add stores it back through unwrap. A read-only view refuses to add.
 */
public abstract class WrapperList extends AbstractList {
  private final List list;
  protected boolean readOnly;

  protected WrapperList(List list, boolean readOnly) {
    this.list = list;
    this.readOnly = readOnly;
  }

  protected abstract Object wrap(Object value);

  protected abstract Object unwrap(Object value);

  public Object get(int index) {
    // wrap runs on every get, so no wrapped objects are stored.
    return wrap(list.get(index));
  }

  public int size() {
    return list.size();
  }

  public void add(int index, Object value) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    list.add(index, unwrap(value));
    // Bumping modCount makes open iterators fail fast after an add. set and remove are not
    // overridden, so AbstractList rejects them.
    modCount++;
  }
}
