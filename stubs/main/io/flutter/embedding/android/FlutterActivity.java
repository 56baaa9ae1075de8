/*
 * Stand-in for Flutter's embedding (io.flutter.embedding.android.FlutterActivity): a plain
 * Activity that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine, so the
 * app registers its channels as it does under the real host. No Dart VM or UI is started.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
