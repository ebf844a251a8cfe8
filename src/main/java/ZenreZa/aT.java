package ZenreZa;

import java.util.Map;

/** WrapperMap under its short name: a wraps, b unwraps, and the flag a is readOnly. */
public abstract class aT extends WrapperMap {
  protected final boolean a;

  protected aT(Map map, boolean readOnly) {
    super(map, readOnly);
    a = readOnly;
  }

  protected abstract Object a(Object obj);

  protected abstract Object b(Object obj);

  protected final Object wrap(Object value) {
    return a(value);
  }

  protected final Object unwrap(Object value) {
    return b(value);
  }
}
