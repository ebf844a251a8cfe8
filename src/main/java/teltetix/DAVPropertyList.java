package teltetix;

import ZenreZa.bx;
import ZenreZa.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVPropertyList extends l implements Cloneable
{
	DAVPropertyList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object a(Object obj)
	{
		if (obj instanceof DAVProperty)
			return obj;
		return new DAVProperty((bx) obj);
	}

	/**
	 * A bx passes through; otherwise obj is cast to DAVProperty and its a() is returned.
	 */
	protected Object b(Object obj)
	{
		if (obj instanceof bx)
			return obj;
		return ((DAVProperty)obj).a();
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
		// Rejects the call up front, before the first insert.
		if (b)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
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
		// The copy holds each element's clone() in a new Vector and passes b on as readOnly.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((DAVProperty)get(i)).clone());
		return new DAVPropertyList(new_v, b);
	}

}
