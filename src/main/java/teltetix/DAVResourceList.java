/*
 * Exposes a List of DAVResourceNode objects as DAVResource objects, translating with wrap() and
 * unwrap(), and offers typed item() access. Both addAll() overloads insert clones of the given
 * resources, and clone() copies every element the same way into a new list with the same readOnly
 * flag.
 */
package teltetix;

import ZenreZa.DAVResourceNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVResourceList extends WrapperList implements Cloneable
{
	DAVResourceList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * A DAVResourceNode is wrapped in a new DAVResource; a DAVResource is returned unchanged.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof DAVResource)
			return obj;
		return new DAVResource((DAVResourceNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		if (obj instanceof DAVResourceNode)
			return obj;
		// Any object that is not a DAVResourceNode is cast to DAVResource and yields its
		// getInternal(); other types throw ClassCastException.
		return ((DAVResource)obj).getInternal();
	}

	public DAVResource item(int index)
	{
		return (DAVResource)get(index);
	}

	public boolean addAll(Collection items)
	{
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection items)
	{
		if (readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				// Inserting at index and then incrementing keeps the order: [x, y] added at 1
				// becomes clones at 1 and 2.
				add(index++, ((DAVResource) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((DAVResource)it.next()));
			}
		return ret;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException
	{
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((DAVResource)get(i)).clone());
		return new DAVResourceList(new_v, readOnly);
	}

}
