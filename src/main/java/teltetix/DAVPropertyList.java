/*
 * Lets callers work with DAVProperty objects while the underlying List holds DAVPropertyNode
 * objects, converting through wrap() and unwrap(). addAll() inserts clones of the given properties
 * at consecutive positions, and clone() duplicates the list with the same readOnly flag.
 */
package teltetix;

import ZenreZa.DAVPropertyNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVPropertyList extends WrapperList implements Cloneable
{
	DAVPropertyList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object wrap(Object obj)
	{
		if (obj instanceof DAVProperty)
			return obj;
		// An object that is neither a DAVProperty nor a DAVPropertyNode throws ClassCastException
		// here.
		return new DAVProperty((DAVPropertyNode) obj);
	}

	/**
	 * A DAVPropertyNode passes through; otherwise obj is cast to DAVProperty and its getInternal() is returned.
	 */
	protected Object unwrap(Object obj)
	{
		if (obj instanceof DAVPropertyNode)
			return obj;
		return ((DAVProperty)obj).getInternal();
	}

	public DAVProperty item(int index)
	{
		return (DAVProperty)get(index);
	}

	public boolean addAll(Collection items)
	{
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection items)
	{
		// A read-only list rejects the call before the iterator is touched.
		if (readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		// An empty collection returns false and leaves the list as it was.
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				add(index++, ((DAVProperty) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((DAVProperty)it.next()));
			}
		return ret;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The copy holds each element's clone() in a new Vector and passes readOnly on.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((DAVProperty)get(i)).clone());
		return new DAVPropertyList(new_v, readOnly);
	}

}
