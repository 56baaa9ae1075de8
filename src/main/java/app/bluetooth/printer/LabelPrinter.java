/*
 * Extends BluetoothConnection with binary commands that begin 0x1C 0x4C plus a command byte and
 * end in zero padding. Each is sent through transfer, so every call updates lastResult. The
 * constructor does not keep the Handler it is given.
 */
package app.bluetooth.printer;

import android.graphics.Bitmap;
import android.os.Handler;

public class LabelPrinter extends BluetoothConnection {

	public LabelPrinter(Handler handler) {
	}

	public void setPosition(int x, int y) {
		// Coordinates go low byte first, so x = 300 is sent as 44, 1.
		transfer(new byte[] {0x1C, 0x4C, 0x70, (byte) (x % 256), (byte) (x / 256), (byte) (y % 256), (byte) (y / 256), 0x00});
	}

	public void setOrigin(int x, int y) {
		// Only the low byte of each coordinate is sent.
		transfer(new byte[] {0x1C, 0x4C, 0x6F, (byte) x, (byte) y, 0x00, 0x00});
	}

	public void printBitmap(int sx, int sy, Bitmap bitmap) {
		int dataW = bitmap.getWidth();
		int dataH = bitmap.getHeight();
		int horizontal;
		// A width of 10 gives 2 bytes per row; bits past the image width stay zero.
		if (dataW % 8 != 0) {
			horizontal = (dataW / 8) + 1;
		}
		else {
			horizontal = dataW / 8;
		}

		transfer(new byte[] {0x1C, 0x4C, 0x6D, (byte) (sx % 256), (byte) (sx / 256), (byte) (sy % 256), (byte) (sy / 256),
						(byte) (horizontal % 256), (byte) (horizontal / 256),
						(byte) (dataH % 256), (byte) (dataH / 256), 0x00
		});

		// One bit per pixel, most significant bit first; dark, non-transparent pixels are set
		byte[] imgData = new byte[horizontal * dataH];
		int dataPos = 0;
		for (int rowIndex = 0; rowIndex < dataH; rowIndex++) {
			for (int colIndex = 0; colIndex < horizontal; colIndex++) {
				int imgDataValue = 0;
				for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
					int x = colIndex * 8 + bitIndex;
					int y = rowIndex;
					if (x < dataW) {
						int pixelValue = bitmap.getPixel(x, y);
						int alpha = (pixelValue >> 24) & 0xFF;
						int blue = (pixelValue >> 16) & 0xFF;
						int green = (pixelValue >> 8) & 0xFF;
						int red = (pixelValue) & 0xFF;
						double gray = 0.3 * blue + 0.59 * green + 0.11 * red;
						if (alpha > 0 && gray < 127) {
							imgDataValue |= (128 >> bitIndex);
						}
					}
				}
				imgData[dataPos] = (byte) imgDataValue;
				dataPos++;
			}
		}

		// The header and the packed rows go in separate transfers, so lastResult afterwards
		// reflects only this second one.
		transfer(imgData);
	}
}
