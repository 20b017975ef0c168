/*
 * Runs Runnables on the Swing event thread, either at once or after a delay through one scheduler
 * shared by all Handlers. Delayed futures are kept per Runnable, so they can be cancelled by
 * Runnable or all together.
 */
package android.os

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class Handler(looper: Looper) {

    private val pending = HashMap<Runnable, MutableList<ScheduledFuture<*>>>()

    fun post(r: Runnable): Boolean {
        SwingUtilities.invokeLater(r)
        return true
    }

    fun postDelayed(r: Runnable, ms: Long): Boolean {
        // lateinit lets the scheduled task reach its own future and remove it from pending when it
        // fires. The lock is held until f is assigned and listed, so a task that fires at once
        // waits for it.
        lateinit var f: ScheduledFuture<*>
        synchronized(pending) {
            f = timer.schedule({
                synchronized(pending) { pending[r]?.remove(f) }
                SwingUtilities.invokeLater(r)
            }, ms, TimeUnit.MILLISECONDS)
            pending.getOrPut(r) { mutableListOf() }.add(f)
        }
        return true
    }

    fun removeCallbacks(r: Runnable) {
        // cancel(false) does not interrupt a task that is already running, but tasks that have not
        // started never post.
        synchronized(pending) { pending.remove(r)?.forEach { it.cancel(false) } }
    }

    /**
     * The token is not read, so every pending delayed callback is cancelled.
     */
    fun removeCallbacksAndMessages(token: Any?) {
        synchronized(pending) {
            pending.values.flatten().forEach { it.cancel(false) }
            pending.clear()
        }
    }

    companion object {
        /**
         * A daemon thread, so it never keeps the JVM alive.
         */
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "seltator-handler").apply { isDaemon = true }
        }
    }
}
