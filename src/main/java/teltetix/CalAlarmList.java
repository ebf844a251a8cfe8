/*
 * Exposes a List of CalAlarmNode objects as CalAlarm objects, converting with wrap() and unwrap(),
 * and rejects bulk inserts when the readOnly flag from WrapperList is set. Both addAll() and
 * clone() copy elements through CalAlarm.clone().
 */
package teltetix;

import ZenreZa.CalAlarmNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalAlarmList extends WrapperList implements Cloneable
{
	CalAlarmList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	/**
	 * A CalAlarm is kept as is; any other object must be a CalAlarmNode and gets wrapped in a new CalAlarm.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof CalAlarm)
			return obj;
		return new CalAlarm((CalAlarmNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		if (obj instanceof CalAlarmNode)
			return obj;
		return ((CalAlarm)obj).getInternal();
	}

	public CalAlarm item(int index)
	{
		return (CalAlarm)get(index);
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
		// The result is true only for a non-empty collection; an empty one changes nothing and
		// yields false.
		boolean ret = it.hasNext();
		while (it.hasNext()) {
			CalAlarm item = (CalAlarm) it.next();
			try {
				// Clones go in at consecutive positions: index 2 with [a, b] puts a's clone at 2
				// and b's at 3.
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
		Vector new_v = new Vector();
		for (int i = 0; i < size(); i++)
			new_v.add(((CalAlarm)get(i)).clone());
		return new CalAlarmList(new_v, readOnly);
	}

}
