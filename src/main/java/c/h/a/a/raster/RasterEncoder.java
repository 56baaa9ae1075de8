/*
 * Packs a row's PixelPoint list into print bytes, keeping at most the first 576 points.
 */
package c.h.a.a.raster;

import java.util.List;

public class RasterEncoder {

  /**
   * 将像素点的列坐标转成每点两字节的数据（最多576个点）
   *
   * @param values 待打印的数据
   * @return 打印数据
   */
  public static byte[] encodeValues(List<ImageConverter.PixelPoint> values) {
    byte[] binaries = new byte[Math.min(values.size(), 576) * 2];
    for (int i = 0, length = Math.min(values.size(), 576); i < length; i++) {
      int x = values.get(i).getColumn();
      byte[] data = ByteUtils.intToHexBytes(x);
      // Two bytes per point, big-endian: column 300 gives 0x01, 0x2C and column 5 gives 0x00,
      // 0x05.
      if (x > 255) {
        binaries[i * 2] = data[0];
        binaries[i * 2 + 1] = data[1];
      } else {
        binaries[i * 2] = 0x00;
        binaries[i * 2 + 1] = data[0];
      }
    }
    return binaries;
  }

  /**
   * 将数据转成0x00和0x01
   */
  public static byte[] encodeBlackMask(List<ImageConverter.PixelPoint> values) {
    int length = Math.min(values.size(), 576);
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++) {
      // Value 0, which ImageConverter gives to black pixels, becomes 0x01; any other value becomes
      // 0x00.
      result[i] = (byte) (values.get(i).getValue() == 0 ? 0x01 : 0x00);
    }
    return result;
  }
}
