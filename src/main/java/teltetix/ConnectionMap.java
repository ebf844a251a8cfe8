package teltetix;

import ZenreZa.WrapperMap;
import ZenreZa.ConnectionNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class ConnectionMap extends WrapperMap implements Cloneable
{
	ConnectionMap(Map map, boolean readOnly)
	{
		super(map, readOnly);
	}

	/**
	 * A Connection comes back unchanged; any other object must be a ConnectionNode and is wrapped in a new
	 * Connection.
	 */
	protected Object wrap(Object obj)
	{
		if (obj instanceof Connection)
			return obj;
		return new Connection((ConnectionNode) obj);
	}

	protected Object unwrap(Object obj)
	{
		if (obj instanceof ConnectionNode)
			return obj;
		return ((Connection)obj).getInternal();
	}

	public Connection item(Object key)
	{
		return (Connection)get(key);
	}

	public Object clone() throws CloneNotSupportedException
	{
		Hashtable new_h = new Hashtable();
		Iterator it = keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			// Keys are reused as is; only the values are cloned, and readOnly is passed on.
			new_h.put(key, ((Connection)get(key)).clone());
		}
		return new ConnectionMap(new_h, readOnly);
	}

}
