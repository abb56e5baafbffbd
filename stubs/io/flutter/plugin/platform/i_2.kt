// Stand-in for Flutter's platform views controller.
package io.flutter.plugin.platform

/** Keeps if views are shown. */
class i_2 {

    @JvmField var shown: Boolean? = null

    fun c(flag: Boolean) { shown = flag }
}
