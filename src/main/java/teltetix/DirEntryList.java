package teltetix;

import ZenreZa.DirEntryNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DirEntryList extends WrapperList implements Cloneable
{
	DirEntryList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * A DirEntry is kept; any other object must be a DirEntryNode and is wrapped in a new DirEntry.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof DirEntry)
			return obj;
		return new DirEntry((DirEntryNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		if (obj instanceof DirEntryNode)
			return obj;
		return ((DirEntry)obj).getInternal();
	}

	public DirEntry item(int index)
	{
		return (DirEntry)get(index);
	}

	public boolean addAll(Collection items)
	{
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection items)
	{
		// Rejected before the loop, so a read-only list stays untouched.
		if (readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				add(index++, ((DirEntry) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((DirEntry)it.next()));
			}
		return ret;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Builds a new Vector of element clones and passes readOnly on.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((DirEntry)get(i)).clone());
		return new DirEntryList(new_v, readOnly);
	}

}
