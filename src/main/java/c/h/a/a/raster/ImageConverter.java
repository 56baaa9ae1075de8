/*
 * Turns one row of a bitmap into black and white pixel points, and resizes bitmaps. toPixelRows
 * converts each pixel to grey, compares it with threshold, and returns the row both whole and
 * split into black-only lists. RasterEncoder turns those lists into print bytes. scaleBitmap
 * resizes a bitmap with a Matrix.
 */
package c.h.a.a.raster;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SuspiciousNameCombination")
public class ImageConverter {

  private static int threshold = 127;

  /**
   * Equality and hashCode both use column and value, so two points at the same column with
   * different values are not equal.
   */
  public static class PixelPoint {
    /**
     * 像素点x坐标
     */
    private int column;

    /**
     * 像素点的值
     */
    private int value;

    PixelPoint(int x, int value) {
      this.column = x;
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    public int getColumn() {
      return column;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof PixelPoint) {
        PixelPoint other = (PixelPoint) o;
        if (other.column == this.column && other.value == this.value) {
          return true;
        } else {
          return false;
        }
      } else {
        return super.equals(o);
      }
    }

    @Override
    public int hashCode() {
      return (527 + column) * 31 + value;
    }
  }

  public static List<List<PixelPoint>> toPixelRows(Bitmap bitmap, int imageWidth, int row) {
    List<PixelPoint> black = new ArrayList<>();
    List<PixelPoint> left = new ArrayList<>();
    List<PixelPoint> center = new ArrayList<>();
    List<PixelPoint> right = new ArrayList<>();
    List<PixelPoint> rawPixels = new ArrayList<>();
    List<List<PixelPoint>> result = new ArrayList<>();
    // imageWidth must not exceed the bitmap width and row must lie inside its height, or getPixel
    // throws IllegalArgumentException.
    for (int column = 0; column < imageWidth; column++) {
      int pixel = bitmap.getPixel(column, row);
      int a = (0xff0000 & pixel) >> 16;
      int b = (0x00ff00 & pixel) >> 8;
      int c = 0x0000ff & pixel;
      // Weighted grey with alpha ignored. 0x808080 gives about 128, which truncates to 127 or 128,
      // so it is white; 0x404040 gives about 64, so it is black.
      float final_pixel = a * 0.3f + b * 0.59f + c * 0.11f;
      PixelPoint pixelPoint;
      if ((short) (int) final_pixel < threshold) {
        pixelPoint = new PixelPoint(column, 0);
        black.add(pixelPoint);
        // Black points are also sorted into bands of 192 columns: 0 to 191, 192 to 383, and 384
        // up. The same objects appear in black and in rawPixels.
        if (column < 192) {
          left.add(pixelPoint);
        } else if (column < 384) {
          center.add(pixelPoint);
        } else {
          right.add(pixelPoint);
        }
      } else {
        pixelPoint = new PixelPoint(column, 255);
      }
      rawPixels.add(pixelPoint);
    }
    // The order is fixed and read by index: black, every pixel, then the left, center and right
    // bands.
    result.add(black);
    result.add(rawPixels);
    result.add(left);
    result.add(center);
    result.add(right);
    return result;
  }

  public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {

    int width = origin.getWidth();
    int height = origin.getHeight();
    // Factors are target size over source size; for example, 384 by 200 scaled to 576 by 300 gives
    // 1.5 on both axes.
    float scaleWidth = ((float) newWidth) / width;
    float scaleHeight = ((float) newHeight) / height;
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
  }
}
