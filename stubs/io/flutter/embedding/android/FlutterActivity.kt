// Stand-in for Flutter's Android embedding (the host program, which no registry here serves):
// an Activity whose onCreate creates a FlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine that onCreate created; the Dart side's calls reach its messenger. */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * This is empty in the stub, while Flutter's FlutterActivity registers the app's generated
     * plugins here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
