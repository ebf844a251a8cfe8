/*
 * Presents a List of CalLockNode objects as CalLock objects via wrap() and unwrap(), and item()
 * casts what get() returns to CalLock. addAll() inserts clones of the given locks, and clone()
 * builds a new list of cloned locks with the same readOnly setting.
 */
package teltetix;

import ZenreZa.CalLockNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalLockList extends WrapperList implements Cloneable
{
	CalLockList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object wrap(Object obj)
	{
		if (obj instanceof CalLock)
			return obj;
		return new CalLock((CalLockNode) obj);
	}

	/**
	 * Inverse of wrap(): a CalLockNode is returned as is, and a CalLock becomes the result of its getInternal().
	 */
	protected Object unwrap(Object obj)
	{
		if (obj instanceof CalLockNode)
			return obj;
		return ((CalLock)obj).getInternal();
	}

	public CalLock item(int index)
	{
		return (CalLock)get(index);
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
		// Records whether items was non-empty; an empty collection returns false and adds nothing.
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				// Index advances after each insert, so [a, b] added at 0 yields a's clone at 0 and
				// b's at 1.
				add(index++, ((CalLock) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((CalLock)it.next()));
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
			new_v.add(((CalLock)get(i)).clone());
		return new CalLockList(new_v, readOnly);
	}

}
