/*
 * A list of XMPPBuddy objects backed by internal buddy nodes. wrap converts a node to an XMPPBuddy
 * on read, and unwrap converts back to the node on write.
 */
package teltetix;

import ZenreZa.BuddyNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class XMPPBuddyList 
	extends WrapperList implements Cloneable {
		
	XMPPBuddyList(List list, boolean readOnly) {
		super(list, readOnly);
	}
	@Override
	protected Object wrap(Object value) {
		return value instanceof XMPPBuddy ? value
				: new XMPPBuddy((BuddyNode) value);
	}
	@Override
	protected Object unwrap(Object value) {
		return value instanceof BuddyNode ? value : ((XMPPBuddy) value).getInternal();
	}
	public XMPPBuddy item(int index) {
		return (XMPPBuddy) get(index);
	}
  	@Override
  	public boolean addAll(Collection c) { return addAll(size(), c); }
  	/**
  	 * Places a clone of each item at index, index + 1 and so on: for [a, b], addAll(2, [x]) gives
  	 * [a, b, x']. Items must be XMPPBuddy. The item itself is used if cloning is not supported.
  	 * Returns true only when c was non-empty.
  	 */
  	@Override
  	public boolean addAll(int index, Collection c) {
  		if (readOnly) 
  			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

	    Iterator iter = c.iterator();
		boolean retValue = iter.hasNext();

  		for(;iter.hasNext(); index++) {
			XMPPBuddy item = (XMPPBuddy) iter.next();
			try {
				add(index, item.clone());
      	}
			catch (CloneNotSupportedException e) {
    				add(index, item);
	      }
		}

    	return retValue;
  	}
	@Override
	public int size() { return super.size(); }
	/**
	 * Clones each buddy into a new Vector and keeps the read-only flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Vector vector = new Vector();
		for(int i=0;i<size();i++) {
			vector.add(((XMPPBuddy)get(i)).clone());
		}
		return new XMPPBuddyList(vector, readOnly);
	}
}
