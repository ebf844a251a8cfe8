package teltetix;

import ZenreZa.aV;
import ZenreZa.l;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVResourceList extends l implements Cloneable
{
	DAVResourceList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * An aV is wrapped in a new DAVResource; a DAVResource is returned unchanged.
	 */
	protected Object a(Object obj)
	{
		if (obj instanceof DAVResource)
			return obj;
		return new DAVResource((aV) obj);
	}

	protected Object b(Object obj)
	{
		if (obj instanceof aV)
			return obj;
		return ((DAVResource)obj).a();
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
		if (b)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		// True whenever items is non-empty, computed before adding; empty items returns false.
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				// index grows by one per element, so items land in iteration order starting at
				// index.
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
		return new DAVResourceList(new_v, b);
	}

}
