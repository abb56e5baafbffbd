// Stand-in for the Flutter engine's JNI bridge, whose native code is not rebuilt.
package io.flutter.embedding.engine

/** Notes calls to the engine. */
class FlutterJNI {

    @JvmField var fontManagerPrefetched = false

    /**
     * Only sets a flag; the real method calls native engine code.
     */
    fun prefetchDefaultFontManager() { fontManagerPrefetched = true }
}
