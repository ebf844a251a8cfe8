/*
 * A list of XMLElement objects over internal element nodes. Reads wrap each node in an XMLElement,
 * and writes unwrap an XMLElement back to its node.
 */
package teltetix;

import ZenreZa.ElementNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class XMLElementList 
	extends WrapperList implements Cloneable {
		
	XMLElementList(List vector, boolean readOnly) {
		super(vector, readOnly);
	}
	@Override
	protected Object wrap(Object value) {
		return value instanceof XMLElement ? value
				: new XMLElement((ElementNode) value);
	}
	@Override
	protected Object unwrap(Object value) {
		return value instanceof ElementNode ? value : ((XMLElement) value).getInternal();
	}
	public XMLElement item(int index) {
		return (XMLElement) get(index);
	}
  	@Override
  	public boolean addAll(Collection c) { return addAll(size(), c); }
  	/**
  	 * Adds clones of the items starting at index, one position further for each: for [a, b],
  	 * addAll(0, [x]) gives [x', a, b]. Items must be XMLElement. If cloning is not supported, the
  	 * item itself is added. Returns whether c had any items.
  	 */
  	@Override
  	public boolean addAll(int index, Collection c) {
  		if (readOnly) 
  			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

	    Iterator iter = c.iterator();
		boolean retValue = iter.hasNext();

  		for(;iter.hasNext(); index++) {
			XMLElement item = (XMLElement) iter.next();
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
	 * Clones every element into a new Vector, and the copy keeps this list's read-only flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Vector vector = new Vector();
		for(int i=0;i<size();i++) {
			vector.add(((XMLElement)get(i)).clone());
		}
		return new XMLElementList(vector, readOnly);
	}
}
