package teltetix;

import ZenreZa.M;
import ZenreZa.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalFreeBusyList extends l implements Cloneable
{
	CalFreeBusyList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * Wraps an M in a new CalFreeBusy; an object that is already a CalFreeBusy comes back
	 * unchanged.
	 */
	protected Object a(Object obj)
	{
		if (obj instanceof CalFreeBusy)
			return obj;
		return new CalFreeBusy((M) obj);
	}

	protected Object b(Object obj)
	{
		if (obj instanceof M)
			return obj;
		return ((CalFreeBusy)obj).a();
	}

	public CalFreeBusy item(int index)
	{
		return (CalFreeBusy)get(index);
	}

	public boolean addAll(Collection items)
	{
		// Passing size() as the index appends items after the last element.
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection items)
	{
		if (b)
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
		// Fills a new Vector with each element's clone() and passes b on as readOnly.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((CalFreeBusy)get(i)).clone());
		return new CalFreeBusyList(new_v, b);
	}

}
