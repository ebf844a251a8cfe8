package ZenreZa;

import java.util.Hashtable;

/**
 * Static helpers shared by the engines.
 */
public class MapUtil {

  public static void arrayCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static void put(Hashtable map, Object key, Object value) {
    map.put(key, value);
  }

  public static Object get(Hashtable map, Object key) {
    return map.get(key);
  }
}
