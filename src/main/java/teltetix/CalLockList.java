package teltetix;

import ZenreZa.cD;
import ZenreZa.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalLockList extends l implements Cloneable
{
	CalLockList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object a(Object obj)
	{
		if (obj instanceof CalLock)
			return obj;
		return new CalLock((cD) obj);
	}

	/**
	 * Inverse of a(): a cD is returned as is, and a CalLock becomes the result of its a().
	 */
	protected Object b(Object obj)
	{
		if (obj instanceof cD)
			return obj;
		return ((CalLock)obj).a();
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
		if (b)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		// Non-empty items gives true; empty items gives false and adds nothing.
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				// An element that is not a CalLock throws ClassCastException here, leaving earlier
				// ones inserted.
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
		return new CalLockList(new_v, b);
	}

}
