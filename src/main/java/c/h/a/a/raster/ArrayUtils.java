package c.h.a.a.raster;

public class ArrayUtils {

  /**
   * 判断两个字节数组是否相等
   *
   * @param origin 字节数组1
   * @param target 字节数组2
   * @return true | false
   */
  public static boolean arraysEqual(byte[] origin, byte[] target) {
    // target must be at least as long as origin; any extra target bytes are ignored.
    for (int i = 0; i < origin.length; i++) {
      if (origin[i] != target[i]) {
        return false;
      }
    }
    return true;
  }
}
