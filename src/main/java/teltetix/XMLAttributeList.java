/*
 * A list of XMLAttribute objects backed by a list of internal attribute nodes. wrap turns a stored
 * node into an XMLAttribute when it is read, and unwrap turns an XMLAttribute back into its node
 * when it is written.
 */
package teltetix;

import ZenreZa.AttributeNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class XMLAttributeList 
	extends WrapperList implements Cloneable {
		
	XMLAttributeList(List vector, boolean readOnly) {
		super(vector, readOnly);
	}
	@Override
	protected Object wrap(Object value) {
		return value instanceof XMLAttribute ? value
				: new XMLAttribute((AttributeNode) value);
	}
	@Override
	protected Object unwrap(Object value) {
		return value instanceof AttributeNode ? value : ((XMLAttribute) value).getInternal();
	}
	public XMLAttribute item(int index) {
		return (XMLAttribute) get(index);
	}
  	@Override
  	public boolean addAll(Collection c) { return addAll(size(), c); }
  	/**
  	 * Inserts a clone of each item at consecutive positions from index, keeping their order: for
  	 * [a, b], addAll(1, [x, y]) gives [a, x', y', b]. Items must be XMLAttribute. An item that
  	 * cannot be cloned is inserted as is. Returns true only if the collection was non-empty.
  	 */
  	@Override
  	public boolean addAll(int index, Collection c) {
  		if (readOnly) 
  			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

	    Iterator iter = c.iterator();
		boolean retValue = iter.hasNext();

  		for(;iter.hasNext(); index++) {
			XMLAttribute item = (XMLAttribute) iter.next();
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
	 * Makes a deep copy by cloning each element into a new Vector, and keeps the read-only flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Vector vector = new Vector();
		for(int i=0;i<size();i++) {
			vector.add(((XMLAttribute)get(i)).clone());
		}
		return new XMLAttributeList(vector, readOnly);
	}
}
