/*
 * Measures elapsed time since boot from nanoTime, truncated to whole milliseconds, so 1,999,999
 * ns reads as 1. The JVM's nanoTime is the monotonic clock, which on Linux and Windows counts from
 * boot; License relies on it growing until the next boot, not restarting with the app.
 */
package android.os

object SystemClock {
    /** Bilgisayar açıldığından beri geçen süre, milisaniye olarak (monoton). */
    fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000
}
