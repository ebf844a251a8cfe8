/*
 * Exposes a List of DNSRecordNode objects as DNSRecord objects through wrap() and unwrap(), and
 * item() returns a typed element by position. addAll() inserts cloned records unless the list is
 * read-only, and clone() returns a new list of cloned records.
 */
package teltetix;

import ZenreZa.DNSRecordNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DNSRecordList extends WrapperList implements Cloneable
{
	DNSRecordList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object wrap(Object obj)
	{
		if (obj instanceof DNSRecord)
			return obj;
		// Objects that are not a DNSRecord are cast to DNSRecordNode, so other types throw
		// ClassCastException.
		return new DNSRecord((DNSRecordNode) obj);
	}

	/**
	 * A DNSRecordNode is returned as is; any other object must be a DNSRecord and yields its getInternal().
	 */
	protected Object unwrap(Object obj)
	{
		if (obj instanceof DNSRecordNode)
			return obj;
		return ((DNSRecord)obj).getInternal();
	}

	public DNSRecord item(int index)
	{
		return (DNSRecord)get(index);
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
		// True only when items is non-empty.
		boolean ret = it.hasNext();
		while (it.hasNext())
			try {
				add(index++, ((DNSRecord) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((DNSRecord)it.next()));
			}
		return ret;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// A CloneNotSupportedException from any record propagates, so no partial copy is returned.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((DNSRecord)get(i)).clone());
		return new DNSRecordList(new_v, readOnly);
	}

}
