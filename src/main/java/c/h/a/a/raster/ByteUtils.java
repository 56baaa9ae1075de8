package c.h.a.a.raster;

import java.util.ArrayList;
import java.util.List;

public class ByteUtils {

  /**
   * 将有符号的字节转成无符号值
   * 
   * @param b 字节
   * @return 其字节无符号值
   */
  public static int toUnsigned(byte b) {
    if (b >= 0) {
      return b;
    } else {
      return 0x100 + b;
    }
  }

  /**
   * 将int值转成大端16进制字节数组
   * @param intValue int值
   * @return 字节数组
   */
  public static byte[] intToHexBytes(int intValue) {
    // Uses the fewest whole bytes, big-endian. Example: 300 gives "12c", padded to "012c", giving
    // {0x01, 0x2C}. 0 gives {0x00}. A negative value gives four bytes, because the hex string is
    // two's complement.
    String hexString = Integer.toHexString(intValue);
    if (hexString.length() % 2 != 0) {
      hexString = "0" + hexString;
    }
    int hexByteCount = hexString.length() / 2;
    byte[] result = new byte[hexByteCount];
    for (int i = 0; i < hexByteCount; i++) {
      result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
    }
    return result;
  }

  /**
   * 按照定长切分字符串
   * @param origin 原始字符串
   * @param splitWidth 按照定长切分的宽度
   * @param splitCount 按照指定的次数切分
   * @return 切分好的字符串列表
   */
  private static List<String> splitFixed(String origin, int splitWidth, int splitCount) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < splitCount; i++) {
      result.add(padSubstring(origin, i * splitWidth, (i + 1) * splitWidth, splitWidth));
    }
    return result;
  }

  /**
   * 按照指定宽度切割字符串
   * @param origin 原始字符串
   * @param width 按照定长切分的宽度
   * @return 切分后的字符串列表
   */
  private static List<String> splitByWidth(String origin, int width) {
    // Ceiling division: 10 characters at width 8 give 2 chunks. A width of 0 throws
    // ArithmeticException.
    int splitCount = origin.length() / width;
    if (origin.length() % width != 0) {
      splitCount += 1;
    }
    return splitFixed(origin, width, splitCount);
  }

  /**
   * 将字节数组转成二进制值列表
   *
   * @param bytes 字节数组
   * @return 二进制值列表
   */
  public static List<Integer> bytesToBitValues(byte[] bytes) {
    // Each byte is appended as decimal text, and parseInt with radix 2 accepts only 0 and 1. Input
    // bytes must therefore be 0 or 1. Example: {0,0,0,0,0,1,0,1} gives "00000101", which is 5. An
    // empty array gives an empty list.
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      builder.append(b);
    }
    List<String> binaryStringValues = splitByWidth(builder.toString(), 8);
    List<Integer> binaries = new ArrayList<>();
    for (int i = 0, length = binaryStringValues.size(); i < length; i++) {
      String s = binaryStringValues.get(i);
      binaries.add(Integer.parseInt(s, 2));
    }
    return binaries;
  }

  /**
   * 整数转大端序列的字节数组
   * @param intValue 要转的整数
   * @return 大端序列的字节数组
   */
  public static byte[] intToBytes(int intValue) {
    // Always four bytes. Example: 300 gives {0x00, 0x00, 0x01, 0x2C}.
    byte[] buffer = new byte[4];
    buffer[0] = (byte) ((intValue >> 24) & 0xFF);
    buffer[1] = (byte) ((intValue >> 16) & 0xFF);
    buffer[2] = (byte) ((intValue >> 8) & 0xFF);
    buffer[3] = (byte) (intValue & 0xFF);
    return buffer;
  }

  /**
   * 从指定位置截取一定长度，如果不够则在前面补0
   *
   * @param origin 原始字符串
   * @param start 开始位置
   * @param end 结束位置
   * @param completeWidth 补齐的宽度
   * @return 截取之后（不够则补0）的字符串
   */
  private static String padSubstring(String origin, int start, int end, int completeWidth) {
    // A short last chunk is left-padded with zeros: "101" at width 8 becomes "00000101".
    if (start > origin.length()) {
      return null;
    } else if (end <= origin.length()) {
      return origin.substring(start, end);
    } else {
      StringBuilder builder = new StringBuilder(origin.substring(start, origin.length()));
      for (int i = 0; i < completeWidth - origin.substring(start, origin.length()).length(); i++) {
        builder.insert(0, "0");
      }
      return builder.toString();
    }
  }
}
