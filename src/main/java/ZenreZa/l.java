package ZenreZa;

import java.util.List;

/** WrapperList under its short name: a wraps, b unwraps, and the flag b is readOnly. */
public abstract class l extends WrapperList {
  protected final boolean b;

  protected l(List list, boolean readOnly) {
    super(list, readOnly);
    b = readOnly;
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
