/*
 * Wraps a List of CalFreeBusyNode objects so that callers see CalFreeBusy objects, with wrap() and
 * unwrap() converting in each direction and readOnly guarding bulk inserts. Elements added with
 * addAll() or copied by clone() are cloned first.
 */
package teltetix;

import ZenreZa.CalFreeBusyNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalFreeBusyList extends WrapperList implements Cloneable
{
	CalFreeBusyList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * Wraps a CalFreeBusyNode in a new CalFreeBusy; an object that is already a CalFreeBusy comes back
	 * unchanged.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof CalFreeBusy)
			return obj;
		return new CalFreeBusy((CalFreeBusyNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		if (obj instanceof CalFreeBusyNode)
			return obj;
		// Throws ClassCastException for an object that is neither a CalFreeBusyNode nor a
		// CalFreeBusy.
		return ((CalFreeBusy)obj).getInternal();
	}

	public CalFreeBusy item(int index)
	{
		return (CalFreeBusy)get(index);
	}

	public boolean addAll(Collection items)
	{
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection items)
	{
		// The check comes before any insert, so a read-only list is never partly changed by this
		// call.
		if (readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		boolean ret = it.hasNext();
		while (it.hasNext()) {
			CalFreeBusy item = (CalFreeBusy) it.next();
			try {
				add(index, item.clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index, item);
			}
			// Moving index forward after each insert keeps the inserted items in the collection's
			// order.
			index++;
		}
		return ret;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Fills a new Vector with each element's clone() and passes readOnly on.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((CalFreeBusy)get(i)).clone());
		return new CalFreeBusyList(new_v, readOnly);
	}

}
