/*
 * Measures elapsed time from nanoTime differences, truncated to whole milliseconds, so 1,999,999
 * ns reads as 1.
 */
package android.os

object SystemClock {
    private val startNanos = System.nanoTime()

    /** Tiempo transcurrido en milisegundos desde la carga de esta clase (monótono). */
    fun elapsedRealtime(): Long = (System.nanoTime() - startNanos) / 1_000_000
}
