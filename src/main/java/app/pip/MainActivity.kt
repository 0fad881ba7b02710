/*
 * Flutter host activity: it adds PipPlugin to its engine when the engine is configured, and enters
 * picture-in-picture with default parameters only when PipPlugin reports support.
 */
package app.pip

import android.app.PictureInPictureParams
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(PipPlugin())
    }

    fun requestShowPca() {
        if (PipPlugin.isPipSupported(this)) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }
}
