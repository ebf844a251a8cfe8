package teltetix;

import ZenreZa.CalReportFilterNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalReportFilterList extends WrapperList implements Cloneable
{
	CalReportFilterList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object wrap(Object obj)
	{
		if (obj instanceof CalReportFilter)
			return obj;
		return new CalReportFilter((CalReportFilterNode) obj);
	}

	/**
	 * A CalReportFilterNode is returned unchanged; otherwise obj must be a CalReportFilter and its getInternal() is
	 * returned.
	 */
	protected Object unwrap(Object obj)
	{
		if (obj instanceof CalReportFilterNode)
			return obj;
		return ((CalReportFilter)obj).getInternal();
	}

	public CalReportFilter item(int index)
	{
		return (CalReportFilter)get(index);
	}

	public boolean addAll(Collection items)
	{
		// Using size() as the index makes this an append.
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
				add(index++, ((CalReportFilter) it.next()).clone());
			}
			catch (CloneNotSupportedException ex) {
				add(index++, ((CalReportFilter)it.next()));
			}
		return ret;
	}

	public int size()
	{
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// A new Vector of element clones, with readOnly passed on; fails if any element's
		// clone() throws.
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((CalReportFilter)get(i)).clone());
		return new CalReportFilterList(new_v, readOnly);
	}

}
