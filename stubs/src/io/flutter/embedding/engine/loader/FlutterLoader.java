// Stand-in for the Flutter embedding's FlutterLoader (Flutter is not served): the app ships no Dart bundle,
// so it only names the place a bundle would be.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
