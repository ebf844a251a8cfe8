package teltetix;

import ZenreZa.ArticleInfoNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ArticleInfoList extends WrapperList implements Cloneable {

  ArticleInfoList(List list, boolean readonly) {
    super(list, readonly);
  }

  protected Object wrap(Object object) {
    // Raw ArticleInfoNode elements are wrapped on the way out. Items that are already ArticleInfo pass through.
    return (object instanceof ArticleInfo) ? object : new ArticleInfo((ArticleInfoNode)object);
  }

  protected Object unwrap(Object object) {
    return (object instanceof ArticleInfoNode) ? object : ((ArticleInfo)object).getInternal();
  }

  public ArticleInfo item(int index) {
    return (ArticleInfo)get(index);
  }

  public boolean addAll(Collection collection) {
    return addAll(size(), collection);
  }

  public boolean addAll(int index, Collection collection) {
    // Inserting is refused whenever readOnly is set.
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    Iterator iterator = collection.iterator();
    // The result is true whenever the collection has any element.
    boolean flag = iterator.hasNext();
    for (; iterator.hasNext(); ) {
      ArticleInfo info = (ArticleInfo)iterator.next();
      try {
        // Clones are stored, so the source collection keeps its own objects.
        Object element = info.clone();
        add(index++, element);
      }
      catch (CloneNotSupportedException cnse) {
        add(index++, info);
      }
    }
    return flag;
  }

  public int size() {
    return super.size();
  }

  /**
   * Elements are cloned one by one and readOnly is carried over, so a copy of a read-only list stays
   * read-only.
   */
  public Object clone() throws CloneNotSupportedException {
    int i = 0;
    Vector vector = new Vector();
    for (int j = size(); i < j; i++) {
      ArticleInfo element = (ArticleInfo)get(i);
      vector.add(element.clone());
    }
    return new ArticleInfoList(vector, readOnly);
  }

}
