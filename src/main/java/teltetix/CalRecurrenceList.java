/*
 * Maps a List of CalRecurrenceNode objects to CalRecurrence objects with wrap(), and back with
 * unwrap(), under the readOnly flag kept by WrapperList. Bulk inserts and clone() copy each
 * element via CalRecurrence.clone(), and item() returns an element already cast to CalRecurrence.
 */
package teltetix;

import ZenreZa.CalRecurrenceNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalRecurrenceList extends WrapperList implements Cloneable
{
	CalRecurrenceList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * A CalRecurrence passes through; any other object is cast to CalRecurrenceNode, so other types throw
	 * ClassCastException.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof CalRecurrence)
			return obj;
		return new CalRecurrence((CalRecurrenceNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		// A CalRecurrenceNode is returned unchanged; any other object is cast to CalRecurrence,
		// and the result of its getInternal() is returned.
		if (obj instanceof CalRecurrenceNode)
			return obj;
		return ((CalRecurrence)obj).getInternal();
	}

	public CalRecurrence item(int index)
	{
		return (CalRecurrence)get(index);
	}

	public boolean addAll(Collection items)
	{
		// Appending is insertion at size(), so an empty list receives the items at 0, 1, 2 and so
		// on.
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
				add(index++, ((CalRecurrence) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((CalRecurrence)it.next()));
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
			new_v.add(((CalRecurrence)get(i)).clone());
		return new CalRecurrenceList(new_v, readOnly);
	}

}
