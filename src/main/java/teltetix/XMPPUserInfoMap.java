/*
 * A map whose values are XMPPUserInfo objects backed by internal user-info nodes. wrap and unwrap
 * convert between the two as values are read and written.
 */
package teltetix;

import ZenreZa.WrapperMap;
import ZenreZa.UserInfoNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

final public class XMPPUserInfoMap 
	extends WrapperMap implements Cloneable {
		
	XMPPUserInfoMap(Map map, boolean readOnly) {
		super(map, readOnly);
	}
	@Override
	protected Object wrap(Object value) {
		return value instanceof XMPPUserInfo ? value
				: new XMPPUserInfo((UserInfoNode) value);
	}
	@Override
	protected Object unwrap(Object value) {
		return value instanceof UserInfoNode ? value : ((XMPPUserInfo) value).getInternal();
	}
	public XMPPUserInfo item(Object key) {
		return (XMPPUserInfo) get(key);
	}
	/**
	 * Copies the map into a new Hashtable, cloning each value under its key and keeping the
	 * read-only flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Hashtable table = new Hashtable();
		Iterator keys = keySet().iterator();
		while(keys.hasNext()) {
			Object key = keys.next();
			table.put(key, ((XMPPUserInfo)get(key)).clone());
		}
		return new XMPPUserInfoMap(table, readOnly);
	}
}
