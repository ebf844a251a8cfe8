package teltetix;

import ZenreZa.aT;
import ZenreZa.cQ;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class ConnectionMap extends aT implements Cloneable
{
	ConnectionMap(Map map, boolean readOnly)
	{
		super(map, readOnly);
	}

	/**
	 * A Connection comes back unchanged; any other object must be a cQ and is wrapped in a new
	 * Connection.
	 */
	protected Object a(Object obj)
	{
		if (obj instanceof Connection)
			return obj;
		return new Connection((cQ) obj);
	}

	protected Object b(Object obj)
	{
		if (obj instanceof cQ)
			return obj;
		return ((Connection)obj).a();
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
			// Keys are reused as is; only the values are cloned, and a is passed on as readOnly.
			new_h.put(key, ((Connection)get(key)).clone());
		}
		return new ConnectionMap(new_h, a);
	}

}
