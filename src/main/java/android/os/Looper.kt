/*
 * Holds one shared Looper exposed as mainLooper; Looper carries no state.
 */
package android.os

class Looper private constructor() {
    companion object {
        private val main = Looper()
        val mainLooper: Looper get() = main
    }
}
