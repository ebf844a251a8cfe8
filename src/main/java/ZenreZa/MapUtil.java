package ZenreZa;

/**
 * Static helpers shared by the engines.
 */
public class MapUtil {

  public static void arrayCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }
}
