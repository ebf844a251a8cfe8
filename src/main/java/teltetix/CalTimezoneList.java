/*
 * Backs CalTimezone objects with a List of CalTimezoneNode objects, converting with wrap() and
 * unwrap(). A true readOnly flag makes addAll() throw UnsupportedOperationException before any
 * change; otherwise addAll() inserts clones, and clone() returns a new CalTimezoneList of cloned
 * elements that carries the same flag.
 */
package teltetix;

import ZenreZa.CalTimezoneNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalTimezoneList extends WrapperList implements Cloneable
{
	CalTimezoneList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * Already a CalTimezone: returned as is; otherwise obj must be a CalTimezoneNode, wrapped in a new
	 * CalTimezone.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof CalTimezone)
			return obj;
		return new CalTimezone((CalTimezoneNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		if (obj instanceof CalTimezoneNode)
			return obj;
		// Anything that is not a CalTimezoneNode is cast to CalTimezone, so other types throw
		// ClassCastException.
		return ((CalTimezone)obj).getInternal();
	}

	public CalTimezone item(int index)
	{
		return (CalTimezone)get(index);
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
		// True for any non-empty collection; an empty one yields false and inserts nothing.
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				add(index++, ((CalTimezone) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((CalTimezone)it.next()));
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
			new_v.add(((CalTimezone)get(i)).clone());
		return new CalTimezoneList(new_v, readOnly);
	}

}
