/*
 * Adapts the ZpSdk library to CommonPrinter. init creates the SDK object, openConnection and
 * closeConnection manage the link and a cached connected flag, and realSetupPage sets the page
 * size. drawBitmap both renders and sends the job, so print only returns true. Every SDK call
 * needs init first; otherwise an uninitialized-property exception is thrown, which the connection
 * and drawing methods catch and log but realSetupPage passes to its caller.
 */
package com.melrerel.label_hd.printer.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.melrerel.label_hd.printer.PrinterStatus;

import kotlin.jvm.internal.Intrinsics;

import zpsdk.core.ZpSdk;

public final class ZKPrinter extends CommonPrinter {
  private ZpSdk zpSDK;
  /**
   * Holds only the last openConnection result or the reset from closeConnection; the SDK is not
   * asked.
   */
  private boolean isConnected;

  @Override
  public boolean closeConnection() {
    try {
      ZpSdk sdk = zpSDK;
      if (sdk == null) {
        Intrinsics.throwUninitializedPropertyAccessException("zpSDK");
        sdk = null;
      }
      sdk.disconnect();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cleared even when disconnect threw, and the method returns true in every case.
    isConnected = false;
    return true;
  }

  @Override
  public boolean drawBitmap(int x, int y, Bitmap inputBitmap) {
    Intrinsics.checkNotNullParameter(inputBitmap, "bitmap");
    Bitmap reversedBitmap;
    // A 180-degree rotation builds a new bitmap, so the caller's bitmap is not changed.
    if (isReverse()) {
      Matrix matrix = new Matrix();
      matrix.setRotate(180f);
      reversedBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(),
          inputBitmap.getHeight(), matrix, true);
      Intrinsics.checkNotNullExpressionValue(reversedBitmap, "createBitmap(bitmap, 0, \u2026map.height, matrix, true)");
    } else {
      reversedBitmap = inputBitmap;
    }
    try {
      ZpSdk sdk = zpSDK;
      if (sdk == null) {
        Intrinsics.throwUninitializedPropertyAccessException("zpSDK");
        sdk = null;
      }
      sdk.drawGraphic(0, 0,  0, 0, reversedBitmap);

      // Maps paper type to the SDK print type: 0 gives 1, 1 gives 0, 2 gives 2, and any other
      // value keeps the default 1.
      int printType = 1;
      switch (getPaperType()) {
        case 0 -> printType = 1;
        case 1 -> printType = 0;
        case 2 -> printType = 2;
      }
      ZpSdk sdk2 = zpSDK;
      if (sdk2 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("zpSDK");
        sdk2 = null;
      }
      // The job is sent here, which is why print() does no work of its own.
      return sdk2.print(0, printType);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public String getBrand() {
    return "ZhiKe";
  }

  @Override
  public PrinterStatus getPrintStatus() {
    return null;
  }

  @Override
  public void init(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    zpSDK = new ZpSdk(context);
  }

  @Override
  public boolean isConnected() {
    return isConnected;
  }

  @Override
  public boolean openConnection(String mac) {
    Intrinsics.checkNotNullParameter(mac, "mac");
    boolean result = false;
    try {
      ZpSdk sdk = zpSDK;
      if (sdk == null) {
        Intrinsics.throwUninitializedPropertyAccessException("zpSDK");
        sdk = null;
      }
      result = sdk.connect(mac);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A connect that fails or throws leaves the flag false.
    isConnected = result;
    return result;
  }

  @Override
  public boolean print() {
    return true;
  }

  @Override
  public boolean realSetupPage() {
    ZpSdk sdk = zpSDK;
    if (sdk == null) {
      Intrinsics.throwUninitializedPropertyAccessException("zpSDK");
      sdk = null;
    }
    sdk.pageSetup(getWidth(), getHeight());
    return true;
  }

  @Override
  public boolean setPrintDarkness(int value) {
    return false;
  }

  @Override
  public boolean setPrintQuality(int value) {
    return false;
  }

}
