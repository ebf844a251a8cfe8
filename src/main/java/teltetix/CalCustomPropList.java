/*
 * Exposes a List of CalCustomPropNode objects as CalCustomProp objects through wrap() and
 * unwrap(), and item() gives typed access by position. addAll() inserts copies of the given
 * elements, and clone() copies the whole list; both go through CalCustomProp.clone().
 */
package teltetix;

import ZenreZa.CalCustomPropNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalCustomPropList extends WrapperList implements Cloneable
{
	CalCustomPropList(List list, boolean readOnly)
	{
		super(list, readOnly);
	}

	protected Object wrap(Object obj)
	{
		if (obj instanceof CalCustomProp)
			return obj;
		// Any object that is neither a CalCustomProp nor a CalCustomPropNode fails this cast with
		// ClassCastException.
		return new CalCustomProp((CalCustomPropNode) obj);
	}

	/**
	 * A CalCustomPropNode passes through unchanged; any other object must be a CalCustomProp and yields its getInternal().
	 */
	protected Object unwrap(Object obj)
	{
		if (obj instanceof CalCustomPropNode)
			return obj;
		return ((CalCustomProp)obj).getInternal();
	}

	public CalCustomProp item(int index)
	{
		return (CalCustomProp)get(index);
	}

	public boolean addAll(Collection items)
	{
		// Appending is the same as inserting at the current size.
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection items)
	{
		if (readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator it = items.iterator();
		boolean ret = it.hasNext();
		while (it.hasNext()) {
			CalCustomProp item = (CalCustomProp) it.next();
			try {
				add(index, item.clone());
			}
			catch (CloneNotSupportedException ex) {
				// If the element refuses cloning, the same instance is inserted, so the caller and
				// the list then share it.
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
			new_v.add(((CalCustomProp)get(i)).clone());
		return new CalCustomPropList(new_v, readOnly);
	}

}
