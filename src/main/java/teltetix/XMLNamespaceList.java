/*
 * A list of XMLNamespace objects stored as internal namespace nodes. wrap builds an XMLNamespace
 * for a node when it is read, and unwrap extracts the node when it is written.
 */
package teltetix;

import ZenreZa.NamespaceNode;
import ZenreZa.WrapperList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final public class XMLNamespaceList 
	extends WrapperList implements Cloneable {
		
	XMLNamespaceList(List vector, boolean readOnly) {
		super(vector, readOnly);
	}
	@Override
	protected Object wrap(Object value) {
		return value instanceof XMLNamespace ? value
				: new XMLNamespace((NamespaceNode) value);
	}
	@Override
	protected Object unwrap(Object value) {
		return value instanceof NamespaceNode ? value : ((XMLNamespace) value).getInternal();
	}
	public XMLNamespace item(int index) {
		return (XMLNamespace) get(index);
	}
  	@Override
  	public boolean addAll(Collection c) { return addAll(size(), c); }
  	/**
  	 * Inserts clones from index onward, keeping the collection's order: for [a], addAll(1, [x, y])
  	 * gives [a, x', y']. Items must be XMLNamespace. An uncloneable item is inserted itself.
  	 * Returns false for an empty collection and true otherwise.
  	 */
  	@Override
  	public boolean addAll(int index, Collection c) {
  		if (readOnly) 
  			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

	    Iterator iter = c.iterator();
		boolean retValue = iter.hasNext();

  		for(;iter.hasNext(); index++) {
			XMLNamespace item = (XMLNamespace) iter.next();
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
	 * Returns a deep copy whose elements are clones held in a new Vector, with the same read-only
	 * flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Vector vector = new Vector();
		for(int i=0;i<size();i++) {
			vector.add(((XMLNamespace)get(i)).clone());
		}
		return new XMLNamespaceList(vector, readOnly);
	}
}
