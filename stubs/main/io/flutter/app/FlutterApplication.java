/*
 * Stand-in for Flutter's embedding (io.flutter.app.FlutterApplication), which is not served by a
 * public registry: a plain Application, as the real one is for this app.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
