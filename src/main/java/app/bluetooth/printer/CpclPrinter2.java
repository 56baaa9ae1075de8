/*
 * Builds CPCL-style label commands as GBK text and raw bitmap bytes, pushes them straight out
 * through BluetoothLink.send, and counts every byte in bytesSent. A label starts with beginLabel,
 * which resets state and writes the header, takes text or images in between, and ends with
 * finishLabel, which writes the sensing and PRINT lines. Connect and disconnect outcomes go to the
 * shared static statusText, not to a return value.
 */
package app.bluetooth.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

import c.g.a.bluetooth.BluetoothLink;

import java.io.UnsupportedEncodingException;

public class CpclPrinter2 {
	public static String statusText = "";

	private int bytesSent = 0;
	private Paint paint;
	private int backgroundColor;

	public CpclPrinter2() {
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		backgroundColor = Color.WHITE;
	}

	private Bitmap toGrayscale(Bitmap src) {
		// Rounds the width up to a multiple of 8, e.g. 50 becomes 56, so each row fills whole
		// bytes; the saturation-0 colour matrix then draws the source without colour.
		int w = ((src.getWidth() + 7) / 8) * 8;
		Bitmap result = Bitmap.createBitmap(w, src.getHeight(), Bitmap.Config.RGB_565);

		Canvas c = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(src, 0, 0, paint);

		return result;
	}

	private void writeByte(byte value) {
		bytesSent++;
		BluetoothLink.send(new byte[] {value});
	}

	// Sends the data in 1024-byte chunks, pausing between them
	private void writeChunked(byte[] data, int length) {
		bytesSent += length;

		// For a length of 2500 this sends two 1024-byte chunks, each followed by a 100 ms pause,
		// then a 452-byte remainder with a 50 ms pause; an interrupted pause is only logged.
		int remaining = length - 0;
		int offset = 0;
		byte[] temp;

		while (remaining >= 1024) {
			temp = new byte[1024];
			System.arraycopy(data, offset, temp, 0, 1024);
			BluetoothLink.send(temp);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			offset += 1024;
			remaining -= 1024;
		}

		if (remaining > 0) {
			temp = new byte[remaining];
			System.arraycopy(data, offset, temp, 0, remaining);
			BluetoothLink.send(temp);

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateDisconnectStatus() {
		statusText =  (BluetoothLink.disconnect() ? "断开成功" : "断开失败");
	}

	public void printImage(double x, double y, Bitmap bitmap, boolean compressed) {
		// Wider images return at once with nothing sent.
		if (bitmap.getWidth() > 576) return;

		String format = compressed ? "VCG" : "CG";
		toGrayscale(bitmap);

		// Each row takes ceil(width/8) bytes and positions are scaled by 8, so a 100-pixel width
		// gives 13 bytes per row and x = 2.5 gives 20.
		int bytesX = (bitmap.getWidth() + 7) / 8;
		int bytesY = bitmap.getHeight();
		int sx = (int)(8 * x);
		int sy = (int)(8 * y);

		writeText(String.format("%s %d %d %d %d", format, bytesX, bytesY, sx, sy));
		writeByte((byte) 32);

		int imageSize = bytesX * bytesY;
		byte[] imgData = new byte[imageSize + 1];
		for (int i = 0; i < imageSize; i++) {
			imgData[i] = 0x00;
		}

		for (int rowIndex = 0; rowIndex < bitmap.getHeight(); rowIndex++) {
			for (int colIndex = 0; colIndex < bitmap.getWidth(); colIndex++) {
				int pixelValue = bitmap.getPixel(colIndex, rowIndex);
				int alpha = (pixelValue >> 24) & 0xFF;
				int blue = (pixelValue >> 16) & 0xFF;
				int green = (pixelValue >> 8) & 0xFF;
				int red = (pixelValue) & 0xFF;

				double gray = 0.3 * blue + 0.59 * green + 0.11 * red;
				// A pixel becomes a set bit when it is not fully transparent and its weighted
				// channel sum is below 127; bit 7 of each byte holds the leftmost of its eight
				// pixels.
				if (alpha > 0 && gray < 127) {
					int cell = rowIndex * bytesX + (colIndex / 8);
					int bit = 7 - (colIndex % 8);
					imgData[cell] |= (1 << bit);
				}
			}
		}

		writeChunked(imgData, imageSize);
	}
	public void printImageCopy(double x, double y, Bitmap bitmap, boolean compressed) {
		printImage(x, y, bitmap, compressed);
	}

	public void updateConnectStatus(String address) {
		statusText = (BluetoothLink.connect(address) ? "连接成功" : "连接失败");
	}

	public void beginLabel(double widthInMillimetres, double heightInMillimetres, int quantity) {
		statusText = "";
		bytesSent = 0;
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		backgroundColor = Color.WHITE;

		// Sizes are multiplied by 8 and truncated, so a 40 by 30 label gives a height field of 240
		// and PAGE-WIDTH 320.
		writeText(String.format("! 0 200 200 %d %d\r\n", (int)(8 * heightInMillimetres), quantity));
		writeText(String.format("PAGE-WIDTH %d\r\n", (int)(8 * widthInMillimetres)));
	}

	public void finishLabel(int sensorType) {
		String end = "";

		// Types 1, 2 and 3 pick gap, left-bar or bar sensing, any positive type adds FORM, and
		// every call ends with PRINT; type 0 or below sends PRINT only.
		if (sensorType == 2) {
			end = "BAR-SENSE-LEFT\r\n";
			writeText(end);
		} else  {
			if (sensorType == 3) {
				end = "BAR-SENSE\r\n";
				writeText(end);
			} else  {
				if (sensorType == 1) {
					end = "GAP-SENSE\r\n";
					writeText(end);
				}
			}
		}

		if (sensorType > 0) {
			end = "FORM\r\n";
			writeText(end);
		}

		end = "PRINT\r\n";
		writeText(end);
	}

	public void writeText(String text) {
		try {
			// The count uses the GBK byte length, which can exceed the character count for
			// non-ASCII text; an unsupported encoding is only logged.
			bytesSent += text.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			BluetoothLink.send(text.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
